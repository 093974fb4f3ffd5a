import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * Every map the level select offers loads through DoomCanvas.changeMap (Renderer.loadMap,
 * Renderer.loadLevel, Combat.loadAssets) with its name, walls and things, each thing joined to an
 * Actor of Combat and linked to its cell.
 */
public class MapTest extends GameHarness {
	static final int SIX = '6';
	@Test
	public void everyMapLoadsWithNameWallsAndActors() throws Exception {
		boot();
		// The ending map goes last: its cast parade does not return to a menu.
		for (int m : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 12 }) {
			String map = Combat.MAPS[m];
			if (DoomCanvas.state == 1) press(MENU);
			press(THREE);
			press(SIX, 3);
			assertEquals("the debug menu", 29, MenuSystem.menuState);
			press(DOWN, 2);
			press(FIRE);
			assertEquals("the level select", 32, MenuSystem.menuState);
			press(DOWN, m);
			press(FIRE);
			if (m == 12) {
				// The ending map shows its pages first, then loads for the cast parade.
				fireUntil("the cast parade", () -> DoomCanvas.state == 15 || error() != null);
			} else {
				waitFor(map, () -> DoomCanvas.state != 4 && DoomCanvas.state != 8 || error() != null, true);
				Thread.sleep(300); // play begins, then the start cell's events may open a message
				fireUntil("the arrival message closed", () -> DoomCanvas.state != 5 || error() != null);
				Thread.sleep(200);
			}
			assertNull(map, error());
			assertEquals(map + " in play", m == 12 ? 15 : 1, DoomCanvas.state);
			DataInputStream in = new DataInputStream(MapTest.class.getResourceAsStream(map.replace(".bsp", ".str")));
			assertEquals(map, ResourceStrings.readStringAt(in, 0), Renderer.mapName.toString());
			assertTrue(map + " walls", Renderer.segments.length > 4);
			assertEquals(map, m, Renderer.levelNumber);
			int things = Renderer.thingCount - 8, shown = 0;
			assertTrue(map + " things", things > 0);
			for (int i = 0; i < things; ++i) {
				ActorNode node = Renderer.things[i];
				Actor actor = (Actor) node.ownerActor;
				assertNotNull(map + " thing " + i + " type " + (node.flags & 0x1FF), actor);
				int a = actorIndex(actor);
				assertTrue(map + " thing " + i + " actor", a >= 0 && a < Combat.poolBase && actor.type.typeId == (node.flags & 0x1FF));
				if ((node.flags & 0x10000) == 0) {
					++shown;
					// The cast parade walks the ending's monsters about.
					assertTrue(map + " thing " + i + " on its cell", Combat.isLinked(actor)
							&& (m == 12 || actor.cellIndex == (node.x >> 6) + (node.y >> 6) * 32));
				}
			}
			assertTrue(map + " shown things", shown > 0);
			int start = DoomCanvas.camX >> 6 | (DoomCanvas.camY >> 6) << 5;
			assertEquals(map + " start cell open", 0, Renderer.blockFlags[start] & 1);
		}
	}

	static int actorIndex(Actor actor) {
		for (int i = 0; i < Combat.actorCount; ++i) if (Combat.actors[i] == actor) return i;
		return -1;
	}

	static String error() {
		Object current = DoomRPG.display.getCurrent();
		return current instanceof Alert ? ((Alert) current).getString() : null;
	}
}
