/*
 * Checks grid movement on the intro map through the numeric keys: 2 and 8 step forward and back, 4
 * and 6 turn a quarter, 1 and 3 strafe, 5 uses a door, and # toggles the automap. Other tests
 * share its helpers: level reaches the debug level select, keys presses one key at a time and
 * waits for each move to settle, and at asserts that the camera is on a cell's centre.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Moving a cell or a quarter turn, walls and closed doors block, arrival events, the automap. */
public class MoveTest extends GameHarness {
	/** Through a menu, code 3666 (6663 read backwards) to the debug menu, monsters asleep, level select row. */
	static void level(int row) throws Exception {
		// Boots only on first use, so later calls reuse the running game.
		if (DoomRPG.game == null) boot();
		if (DoomCanvas.state == 1) press(MENU);
		for (char k : "3666".toCharArray()) press(k);
		waitFor("the debug menu", () -> MenuSystem.menuState == 29, false);
		// When stealth is off, these rows are pressed and the menu reopened; the assertion at the
		// end requires Player2.stealthMode to be on afterwards.
		if (!Player2.stealthMode) {
			press(DOWN); press(FIRE); press(DOWN); press(FIRE); press(MENU);
			waitFor("the debug menu", () -> MenuSystem.menuState == 29, false);
		}
		press(DOWN, 2); press(FIRE);
		// The row index picks the map; level(3) opens level01 and level(2) the junction.
		press(DOWN, row); press(FIRE);
		waitFor("play", () -> DoomCanvas.state == 1 && Renderer.segments != null, true);
		assertTrue("monsters asleep", Player2.stealthMode);
	}

	static void keys(String keys) throws Exception {
		for (char k : keys.toCharArray()) {
			press(k);
			// A key counts as done only once position and angle reach their targets and moveCount
			// is zero, so the next key never lands mid-animation.
			waitFor("the move", () -> DoomCanvas.camX == DoomCanvas.targetX && DoomCanvas.camY == DoomCanvas.targetY && DoomCanvas.angle == DoomCanvas.targetAngle && DoomCanvas.moveCount == 0, false);
			Thread.sleep(50);
		}
	}

	static void at(int cx, int cy) {
		assertEquals("x", cx * 64 + 32, DoomCanvas.camX);
		assertEquals("y", cy * 64 + 32, DoomCanvas.camY);
	}

	@Test
	public void movesTurnsStrafesAndShowsTheAutomap() throws Exception {
		level(1); // intro: start (1,1) facing east
		at(1, 1);
		keys("2"); at(2, 1);
		keys("8"); at(1, 1);
		// A quarter turn is 64 angle units, so one turn from east (0) reads 256 - 64 = 192 in the
		// low 8 bits.
		keys("6"); assertEquals(192, DoomCanvas.angle & 0xFF);
		keys("3"); at(1, 1); // strafe right while facing south is west: a wall
		keys("1"); at(2, 1);
		keys("4"); assertEquals(0, DoomCanvas.angle & 0xFF);
		keys("42"); at(2, 1); // north: a wall
		// Cells are indexed x + y * 32. Cell (2,1), index 34, has bit 0x10 set after being walked,
		// while the distant cell (8,3) does not.
		assertTrue("seen", (Renderer.blockFlags[2 + 32] & 0x10) != 0);
		assertFalse("not seen", (Renderer.blockFlags[8 + 3 * 32] & 0x10) != 0);
		press(HASH);
		waitFor("the automap", () -> DoomCanvas.state == 3, false);
		press(HASH);
		waitFor("play", () -> DoomCanvas.state == 1, false);
	}

	static boolean doorOpen() {
		// Finds the segment with flag 4 whose midpoint lies in cell (5,3). The door counts as open
		// when both endpoints of that segment coincide.
		for (Slot s : Renderer.segments)
			if ((s.segFlags & 4) != 0 && (s.first.x + s.second.x) / 2 >> 6 == 5 && (s.first.y + s.second.y) / 2 >> 6 == 3)
				return s.first.x == s.second.x && s.first.y == s.second.y;
		throw new AssertionError("no door at (5,3)");
	}

	@Test
	public void aClosedDoorBlocksUntilUsed() throws Exception {
		level(1);
		keys("6224222"); at(4, 3);
		assertFalse(doorOpen());
		keys("2"); at(4, 3);
		keys("5");
		assertTrue(doorOpen());
		keys("2"); at(5, 3);
	}
}
