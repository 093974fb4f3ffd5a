import static org.junit.Assert.*;

import java.util.Random;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Splash weapons, the brood's release, the 3-step movers, the health warnings and a kill's drop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MonsterKindsTest extends GameHarness {
	static ActorNode place(Actor a, int cx, int cy) {
		ActorNode n = FightTest.node(a);
		Combat.removeFromCell(a);
		n.x = a.move.slideX = cx * 64 + 32;
		n.y = a.move.slideY = cy * 64 + 32;
		Combat.linkToCell(a, cx, cy);
		return n;
	}

	static int hp(Actor a) {
		return a.move.statBlock.getHealth();
	}

	/**
	 * Fires weapon w at the target ahead until a shot hits. Each result is read once the game
	 * thread has spent the shot's ammo, played the round out and handed the turn back.
	 */
	static void fireAndHit(int w, Actor target) throws Exception {
		int slot = ItemSpec.ITEMS[w].type;
		Player2.weaponMask |= 1 << w;
		Player2.currentWeapon = w;
		for (int before = hp(target), i = 0; hp(target) == before; i++) {
			assertTrue("no hit in 10 shots", i < 10);
			Player2.ammo[slot] = 50;
			Player2.stats.setHealth(99);
			DoomCanvas.updateHitTarget();
			press(FIRE);
			waitFor("the shot", () -> Player2.ammo[slot] < 50, false);
			FightTest.idle();
		}
	}

	@After
	public void monstersThinkAgain() {
		Combat.aiFrozen = false;
	}

	@Test
	public void a_splashHitsFourOrEightNeighboursAndTheBroodReleasesItsTwo() throws Exception {
		FightTest.playMap(5); // level03: the player (1,1) facing east
		Actor knight = FightTest.actorOfType(35), brood = FightTest.actorOfType(38);
		Actor ghoul = FightTest.actorOfType(17), imp = FightTest.actorOfType(20);
		Player2.stats.setMaxHealth(99);
		Combat.aiFrozen = true; // the monsters stay put: only the player's shots act
		knight.move.statBlock.setMaxHealth(250);
		knight.move.statBlock.setHealth(250);
		place(knight, 2, 1); // next to the player
		ActorNode b = place(brood, 3, 2); // diagonal to the knight
		int broodHp = hp(brood);
		fireAndHit(7, knight);
		assertEquals("weapon 7 splashes only the 4 side cells", broodHp, hp(brood));
		assertEquals("the player's own splash spares the player", 99, Player2.stats.getHealth());
		place(knight, 2, 1); // next to the player
		b = place(brood, 3, 2);
		brood.move.statBlock.setHealth(10); // under the least splash: its health and the damage are rolled
		fireAndHit(8, knight);
		assertTrue("weapon 8 splashes the diagonals too", hp(brood) <= 0);
		assertEquals("the brood's corpse", 0x1000400, b.flags & 0x1001E00);
		assertSame("the first released stands on the brood's cell", ghoul, Combat.actorAt(b.x, b.y, 2));
		assertSame("the second west of it", imp, Combat.actorAt(b.x - 64, b.y, 2));
		assertEquals("both visible", 0, (FightTest.node(ghoul).flags | FightTest.node(imp).flags) & 0x10000);
	}

	@Test
	public void b_subKinds4And13MoveThreeCellsATurn() throws Exception {
		int[][] cases = {{4, 29, 3, 4}, {9, 54, 4, 3}}; // level02 wisp, level07 titan: moved into the start room
		for (int[] c : cases) {
			FightTest.playMap(c[0]);
			fireUntil("the arrival message closed", () -> DoomCanvas.state == 1);
			FightTest.idle();
			Actor m = FightTest.actorOfType(c[1]);
			ActorNode n = place(m, c[2], c[3]);
			m.flags |= 0x80000;
			Player2.stats.setMaxHealth(250);
			Player2.stats.setHealth(250);
			press(RIGHT, 2);
			press(DOWN); // the player steps east to (2,1), facing west
			FightTest.idle();
			assertEquals("cells moved", 3, Math.abs((n.x >> 6) - c[2]) + Math.abs((n.y >> 6) - c[3]));
		}
	}

	@Test
	public void c_healthWarningsAndAKillsDrop() throws Exception {
		FightTest.playMap(9);
		fireUntil("the arrival message closed", () -> DoomCanvas.state == 1);
		Player2.stats.setMaxHealth(100);
		int[][] hits = {{100, 75, 30}, {25, 20, 31}, {100, 95, 31}}; // only the lower of two crossed
		for (int[] h : hits) {
			Player2.stats.setHealth(h[0]);
			Player2.stats.setArmor(0);
			Hud.lineCount = 0;
			Player2.takeDamage(h[1], 0);
			assertEquals(h[0] + "-" + h[1], MenuSystem.padTitle(h[2] == 30 ? ResourceStrings.healthLowText : ResourceStrings.nearDeathText), Hud.lines[0].toString());
			assertEquals("the warning replaces the queue", 1, Hud.lineCount);
		}
		Actor ogre = FightTest.actorOfType(45); // level07, subKind 9
		ActorNode n = FightTest.node(ogre);
		Random r = DoomRPG.random;
		DoomRPG.random = new Random() {
			public int nextInt() {
				return 0xFF; // a drop, the ammo branch, both low thresholds: a box of rockets
			}
		};
		ogre.deductStat(999, 0);
		ogre.resolveEvent();
		DoomRPG.random = r;
		Actor drop = Combat.actorAt(n.x, n.y, 1 << 16);
		assertNotNull("the drop lies on the kill's cell", drop);
		assertEquals(90, drop.type.typeId);
		assertEquals("drawn as a box", 90 | 0x4000000, FightTest.node(drop).flags & (0x4000000 | 0x11FFF));
	}
}
