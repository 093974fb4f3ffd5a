/*
 * Drives level01 and the junction with scripted key presses to check map objects: a crate opened
 * with fire, a pushwall that gives 5 experience, a secret counted on arrival, and a vault door's
 * code panel. containerOutcomeTable skips walking. It swaps DoomRPG.random for a Random whose
 * nextInt returns a fixed roll, re-arms the crate and calls resolveEvent to check which type each
 * roll yields. Movement and position checks reuse MoveTest.level, keys and at.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/** Containers, pushwall, secret, message panel and the code panel. */
public class MapObjectsTest extends GameHarness {
	/**
	 * Scans the first Combat.actorCount actors and returns the first whose type is non-null with
	 * the given id; if none matches, the test fails, so callers never get null.
	 */
	static Actor thing(int typeId) {
		for (int i = 0; i < Combat.actorCount; ++i)
			if (Combat.actors[i].type != null && Combat.actors[i].type.typeId == typeId) return Combat.actors[i];
		throw new AssertionError("no thing " + typeId);
	}

	@Test
	public void crateSignPushwallAndSecretInStorage() throws Exception {
		MoveTest.level(3); // level01: start (1,1) facing east
		Actor crate = thing(116);
		MoveTest.keys("624222624"); MoveTest.at(4, 3);
		MoveTest.keys("5222426"); MoveTest.at(7, 2); // door D opened, facing the crate
		press(FIRE);
		// Waits for bit 0x40000 of the crate's flags to clear and for the canvas to be back in
		// state 1, the play state these tests wait on.
		waitFor("the crate opened", () -> (crate.flags & 0x40000) == 0 && DoomCanvas.state == 1, true);
		// The low 16 bits of the crate's flags are a one-based index into Renderer.things, so a
		// value of 5 selects things[4]. The check passes if the crate's type changed or its node
		// has bit 0x10000 set.
		assertTrue("a pickup or gone", crate.type.typeId != 116 || (Renderer.things[(crate.flags & 0xFFFF) - 1].flags & 0x10000) != 0);
		MoveTest.keys("624222426"); MoveTest.at(10, 2);
		MoveTest.keys("22226"); MoveTest.at(14, 2);
		MoveTest.keys("5224"); MoveTest.at(14, 4);
		// Experience is sampled right before the steps that move the pushwall, so only that reward
		// is measured.
		int xp = Player2.experience;
		MoveTest.keys("225"); MoveTest.at(16, 4);
		assertEquals("the pushwall gives 5 XP", xp + 5, Player2.experience);
		MoveTest.keys("22"); MoveTest.at(18, 4);
		assertEquals("the secret counts", 1, Player2.secrets);
	}

	@Test
	public void containerOutcomeTable() throws Exception {
		MoveTest.level(3);
		Actor crate = thing(116);
		// Each row pairs a fixed roll with the type id the crate must turn into; neighbouring
		// rolls such as 149 giving 92 and 150 giving 81 pin the band edges.
		int[][] table = { { 2, 96 }, { 4, 95 }, { 12, 99 }, { 24, 92 }, { 149, 92 }, { 150, 81 }, { 212, 85 } };
		for (int[] row : table) {
			final int v = row[0];
			DoomRPG.random = new Random() { public int nextInt() { return v; } };
			// Before every roll the crate is reset to the kind found by findByKind(12, 2) with bit
			// 0x40000 set again, so each row starts from an unopened crate.
			crate.type = EntityDef.findByKind((byte) 12, (byte) 2);
			crate.flags |= 0x40000;
			crate.resolveEvent();
			assertEquals("roll " + v, row[1], crate.type.typeId);
			// The crate's render node must carry the same type id in its low 9 bits.
			assertEquals(row[1], Renderer.things[(crate.flags & 0xFFFF) - 1].flags & 0x1FF);
		}
		DoomRPG.random = new Random() { public int nextInt() { return 213; } };
		crate.type = EntityDef.findByKind((byte) 12, (byte) 2);
		crate.flags |= 0x40000;
		crate.resolveEvent();
		assertEquals("213 and up: empty", 116, crate.type.typeId);
		// Restores a real random source so later tests are not pinned to one roll.
		DoomRPG.random = new Random();
	}

	@Test
	public void codePanelRefusesAWrongCodeAndEntersWithTheRight() throws Exception {
		MoveTest.level(2); // junction: start (25,20) facing east, vault door C at (14,19)
		MoveTest.keys("442222222222624"); MoveTest.at(15, 19);
		press(FIRE);
		waitFor("the code panel", () -> DoomCanvas.state == 6, false);
		// Key -3 removes the last digit, leaving only "1".
		press('1'); press('2'); press(-3);
		assertEquals("left deletes a digit", "1", DoomCanvas.codeEntered.toString());
		press('2'); press('3'); press('4');
		// A wrong fourth digit closes the panel with no confirm press and returns to play on the
		// same cell.
		waitFor("refused", () -> DoomCanvas.state == 1, false);
		MoveTest.at(15, 19);
		press(FIRE);
		waitFor("the code panel", () -> DoomCanvas.state == 6, false);
		for (char k : "4096".toCharArray()) press(k);
		// The right code moves the camera to the centre of cell 13 (13 * 64 + 32 = 864), the far
		// side of the door.
		waitFor("entered", () -> DoomCanvas.state == 1 && DoomCanvas.camX == 13 * 64 + 32, false);
		MoveTest.at(13, 19);
	}
}
