/*
 * Runs in name order as one session, with each test starting where the previous one left the game;
 * a_saveAndLoad starts the game and the later tests depend on that. Covers the save and load rows,
 * the level exit and the return to the hub, the shop, and the death menu. The "rules" tests then
 * call Combat's save, checkpoint and timer code directly. The helpers are shared: playing waits
 * out a map load and its arrival message, menuRow moves the selection and fires, and at loads a
 * map only when needed and places the camera.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Save and load, levels, the shop and death; then the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavesTest extends GameHarness {
	static void playing(String map) throws Exception {
		// state % 4 == 1 accepts both 1 (play) and 5, the state in which an arrival message is
		// open.
		waitFor(map, () -> DoomCanvas.state % 4 == 1 && map.equals(DoomCanvas.mapName), true);
		Thread.sleep(300); // play begins, then the start cell's events may open a message
		fireUntil("the arrival message closed", () -> DoomCanvas.state != 5);
		// Also waits for Combat.waiting to clear, so the next key is not lost while a turn is
		// still running.
		waitFor(map, () -> DoomCanvas.state == 1 && !Combat.waiting, true);
		Thread.sleep(100);
	}

	/**
	 * Steps one row at a time, so it works from any current selection, then fires.
	 */
	static void menuRow(int row) throws Exception {
		while (MenuSystem.selectedIndex < row) press(DOWN);
		while (MenuSystem.selectedIndex > row) press(UP);
		press(FIRE);
	}

	/** Loads a map as the debug level select does, and stands the player on a cell. */
	static void at(String map, int cx, int cy, int angle) throws Exception {
		// Reloads only when the map differs, so repeated calls on the same map keep that map's
		// state.
		if (!map.equals(DoomCanvas.mapName)) {
			DoomCanvas.changeMap(map);
			playing(map);
		}
		// Current and target are both set, so no slide back to an old target follows.
		DoomCanvas.camX = DoomCanvas.targetX = cx * 64 + 32;
		DoomCanvas.camY = DoomCanvas.targetY = cy * 64 + 32;
		DoomCanvas.angle = DoomCanvas.targetAngle = angle;
		DoomCanvas.updateAngle();
	}

	@Test
	public void a_saveAndLoad() throws Exception {
		start();
		// Sets the debug toggles directly instead of going through the menu.
		Player2.stealthMode = Combat.aiFrozen = true; // the debug toggles: monsters stay asleep
		fireUntil("the intro map", () -> DoomCanvas.state == 1); // no save: play starts the intro
		playing("/intro.bsp");
		assertTrue("entering the map wrote the checkpoint", DoomCanvas.hasSave);
		press(UP);
		playing("/intro.bsp");
		// UP stepped the player one cell east, from 96 (cell 1's centre) to 160 (cell 2's centre).
		assertEquals(160, DoomCanvas.targetX);
		Player2.points = 123;
		press(MENU);
		menuRow(2); // save game
		playing("/intro.bsp");
		Player2.points = 0;
		press(MENU);
		menuRow(3); // load game
		assertEquals(40, MenuSystem.menuState);
		menuRow(2);
		playing("/intro.bsp");
		assertEquals(123, Player2.points);
		// The save was made at 160, but loading returns to 96, the start cell, while the points
		// come back as 123.
		assertEquals("back at the checkpoint", 96, DoomCanvas.targetX);
		press(MENU);
		menuRow(8);
		menuRow(3); // just quit
		waitFor("the title", () -> DoomCanvas.state == 8 && MenuSystem.menuState == 1, true);
		menuRow(0);
		// A new game over an existing save passes through two confirm states, 4 and then 5, before
		// the intro starts.
		menuRow(1); // new game over the save asks twice
		assertEquals(4, MenuSystem.menuState);
		menuRow(2);
		assertEquals(5, MenuSystem.menuState);
		menuRow(2);
		waitFor("the intro", () -> DoomCanvas.state == 7, true);
		assertFalse(DoomCanvas.hasSave);
		assertEquals(0, Player2.points);
		fireUntil("the intro map", () -> DoomCanvas.state == 1);
		playing("/intro.bsp");
	}

	@Test
	public void b_levelExitStatsNextMapAndBack() throws Exception {
		// Stands on cell (14,3) facing east (angle 0), where fire uses the exit.
		at("/intro.bsp", 14, 3, 0);
		press(FIRE); // the exit
		waitFor("level complete", () -> MenuSystem.menuState == 11, true);
		// The intro's completion sets bit 0 of completedMask; level01 later sets bit 2.
		assertEquals(1, Player2.completedMask & 1);
		fireUntil("the hub", () -> DoomCanvas.state == 1);
		playing("/junction.bsp");
		assertEquals("/junction.bsp", DoomCanvas.savedLevel);
		at("/junction.bsp", 16, 16, 64);
		press(FIRE); // the way into level01
		playing("/level01.bsp");
		at("/level01.bsp", 16, 6, 0);
		press(FIRE);
		waitFor("level complete", () -> MenuSystem.menuState == 11, true);
		fireUntil("the hub", () -> DoomCanvas.state == 1);
		playing("/junction.bsp");
		// Returning from level01 puts the player back at x = 16 * 64 + 32, the cell that led into
		// it.
		assertEquals(16 * 64 + 32, DoomCanvas.targetX);
		assertEquals(4, Player2.completedMask & 4);
	}

	@Test
	public void c_shopBuysAndRefuses() throws Exception {
		at("/junction.bsp", 16, 16, 128);
		// Ten points and a stock of 98 mean one purchase at 8 points leaves 2 points and a stock
		// of 99, which the following refusals rely on.
		Player2.points = 10;
		Player2.powerups[0] = 98;
		press(FIRE); // the terminal
		assertEquals(35, MenuSystem.menuState);
		menuRow(4);
		assertEquals(36, MenuSystem.menuState);
		menuRow(2); // first powerup, 8 points
		assertEquals(37, MenuSystem.menuState);
		menuRow(2);
		assertEquals(36, MenuSystem.menuState);
		assertEquals(2, Player2.points);
		assertEquals(99, Player2.powerups[0]);
		// Two points are below the price, so the purchase is refused with a 4-item menu, and row 3
		// backs out of it.
		menuRow(2); // too poor
		assertEquals(4, MenuSystem.menuItems.length);
		menuRow(3);
		Player2.points = 50;
		// With enough points but a stock of 99 the purchase is refused the same way, and both
		// points and stock stay unchanged.
		menuRow(2); // stock 99
		assertEquals(4, MenuSystem.menuItems.length);
		menuRow(3);
		assertEquals(50, Player2.points);
		assertEquals(99, Player2.powerups[0]);
		menuRow(0);
		playing("/junction.bsp");
	}

	@Test
	public void d_deathMenuRows() throws Exception {
		at("/intro.bsp", 1, 1, 0);
		// Health is set to zero and a redraw is requested; the death menu, state 27, follows and
		// deathCount rises.
		Player2.stats.setHealth(0);
		DoomCanvas.requestRedraw();
		waitFor("the death menu", () -> DoomCanvas.state == 8 && MenuSystem.menuState == 27, true);
		assertEquals(1, Player2.deathCount);
		menuRow(3); // the intro again
		playing("/intro.bsp");
		assertEquals(30, Player2.stats.getHealth());
		at("/reactor.bsp", 1, 1, 0);
		Player2.stats.setHealth(0);
		DoomCanvas.requestRedraw();
		waitFor("the death menu", () -> MenuSystem.menuState == 27, true);
		// On the reactor map the same row goes to a warning, state 28, before the hub.
		menuRow(3); // back to the hub: the warning first
		assertEquals(28, MenuSystem.menuState);
	}

	@Test
	public void rulesSaveRoundTripsMissingAndDamagedRecords() throws Exception {
		Player2.stats.setHealth(30); // the death test left the player dead
		at("/level02.bsp", 2, 2, 192);
		// Every field gets a distinct value, so a field saved or restored in the wrong place fails
		// an assertion.
		Player2.stats.packed1 = 0x01020304;
		Player2.stats.packed2 = 0x05060708;
		Player2.weaponMask = 0x1C;
		Player2.currentWeapon = 3;
		Arrays.fill(Player2.ammo, (byte)7);
		Arrays.fill(Player2.powerups, (byte)9);
		Player2.keyMask = 5;
		Player2.level = 4;
		Player2.experience = 77;
		Player2.completedMask = 0x41;
		Player2.allItemsMask = 1;
		Player2.fullyClearedMask = 0x40;
		Player2.totalPlayTime = 60000;
		Player2.deathCount = 2;
		// Saves position (160, 224), the centre of cell (2,3), with angle 192 as a checkpoint.
		Combat.saveGame("/level02.bsp", 160, 224, 192, true);
		// startGame resets the player first, so every asserted value must come back from the
		// record.
		Player2.startGame();
		Combat.loadCheckpoint(1);
		playing("/level02.bsp");
		assertEquals(160, DoomCanvas.targetX);
		assertEquals(224, DoomCanvas.targetY);
		assertEquals(192, DoomCanvas.angle);
		assertEquals(0x01020304, Player2.stats.packed1);
		assertEquals(0x05060708, Player2.stats.packed2);
		assertEquals(0x1C, Player2.weaponMask);
		assertEquals(3, Player2.currentWeapon);
		assertEquals(7, Player2.ammo[5]);
		assertEquals(9, Player2.powerups[4]);
		assertEquals(5, Player2.keyMask);
		assertEquals(4, Player2.level);
		assertEquals(77, Player2.experience);
		assertEquals(0x41, Player2.completedMask);
		assertEquals(1, Player2.allItemsMask);
		assertEquals(0x40, Player2.fullyClearedMask);
		// Play time keeps counting after loading, so only a lower bound is checked.
		assertTrue(Player2.totalPlayTime >= 60000);
		assertEquals(2, Player2.deathCount);
		// a record cut short is no save: continue refuses it, the death menu says so
		RecordStore rs = RecordStore.openRecordStore("Save", false);
		byte[] data = rs.getRecord(1);
		// Rewrites record 1 three bytes shorter, leaving a damaged save.
		rs.setRecord(1, data, 0, data.length - 3);
		rs.closeRecordStore();
		assertFalse(Combat.canContinue());
		Player2.stats.setHealth(0);
		DoomCanvas.requestRedraw();
		waitFor("the death menu", () -> MenuSystem.menuState == 27, true);
		menuRow(2); // the saved game
		// Choosing the saved game with a damaged record leads to state 41 instead of loading.
		assertEquals(41, MenuSystem.menuState);
		Combat.abandonRun();
		assertFalse(Combat.canContinue());
	}

	@Test
	public void rulesTimedTransitionFiresOnce() throws Exception {
		Player2.startGame();
		at("/level07.bsp", 12, 6, 0);
		press(FIRE);
		long deadline = Combat.timerDeadline;
		assertTrue("the timer is set", deadline != 0L);
		// Probing the switch cell again with 0x100 leaves the deadline unchanged, which shows the
		// event fires once.
		Combat.probeTile(13 * 64, 6 * 64, 0x100); // used again: the one-shot event is spent
		assertEquals(deadline, Combat.timerDeadline);
		waitFor("level complete", () -> MenuSystem.menuState == 11, true);
		// The deadline is cleared back to 0 once the timed transition has fired.
		assertEquals(0L, Combat.timerDeadline);
		fireUntil("the ruined hub", () -> DoomCanvas.state == 1 && "/junction_destroyed.bsp".equals(DoomCanvas.mapName));
		playing("/junction_destroyed.bsp");
		// After 3.5 s on the ruined hub, neither the map nor the state has changed, so the timer
		// did not fire again.
		Thread.sleep(3500);
		assertEquals("/junction_destroyed.bsp", DoomCanvas.mapName);
		assertEquals(1, DoomCanvas.state);
	}
}
