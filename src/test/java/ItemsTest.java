/*
 * Plays items.bsp (level select row 13) and the intro map in one running game, checking pickups
 * and their caps, where each in-game menu row leads, the heal and tint powerups, and the
 * captured-monster shield. The game boots once per class, and each test first calls level, which
 * runs Player2.resetGame(true) and reloads the map. walk moves one cell per press, waits for the
 * camera to reach its target and closes any message panel the step opened. shown searches the HUD
 * lines, which level empties, and at looks up a pickup on a cell by kind.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pickups, the in-game menu and the powerups, on items.bsp and the intro's imp. */
public class ItemsTest extends GameHarness {
	@BeforeClass
	public static void up() throws Exception {
		boot();
	}

	/** Loads a map from the debug level select (code 6663, typed least significant digit first). */
	static void level(int row, int light) throws Exception {
		Player2.resetGame(true);
		// Boot waits for state 8 when it reaches the title menu, so MENU is pressed only when
		// coming from play.
		if (DoomCanvas.state != 8) press(MENU);
		for (char c : "3666".toCharArray()) press(c);
		// Row 2 of the debug menu is the level select; the second call picks the map.
		row(2);
		row(row);
		waitFor("the map", () -> DoomCanvas.state == 1 && Renderer.levelNumber == light, true);
		// Zeroing lineCount empties what shown reads, so messages from before the load never
		// match.
		Hud.lineCount = 0;
	}

	/** Moves the menu cursor to the row and selects it. */
	static void row(int row) throws Exception {
		while (MenuSystem.selectedIndex < row) press(DOWN);
		while (MenuSystem.selectedIndex > row) press(UP);
		press(FIRE);
	}

	static int rowOf(String label) {
		// Returns the first row whose text matches exactly and skips null rows; a missing label
		// fails the test.
		for (int i = 0; i < MenuSystem.menuItems.length; i++)
			if (MenuSystem.menuItems[i] != null && label.equals(MenuSystem.menuItems[i].text)) return i;
		throw new AssertionError("no row " + label);
	}

	/** Steps cell by cell, closing the message panels that pickups open. */
	static void walk(int key, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			press(key);
			// The step is over once camX/camY reach targetX/targetY; a pickup's message panel
			// shows as state 5.
			waitFor("the move", () -> DoomCanvas.camX == DoomCanvas.targetX && DoomCanvas.camY == DoomCanvas.targetY, false);
			Thread.sleep(150);
			if (DoomCanvas.state == 5) fireUntil("the panel closed", () -> DoomCanvas.state == 1);
		}
	}

	/** An entity's label as entities.db holds it: mirrored for the right-to-left drawer. */
	static String label(String name) {
		return new StringBuilder(name).reverse().toString();
	}

	static boolean shown(String text) {
		for (int i = 0; i < Hud.lineCount; i++) if (Hud.lines[i].toString().contains(text)) return true;
		return false;
	}

	/** The pickup of kind on cell (x, y), or null once taken. */
	static Actor at(int x, int y, int kind) {
		// Cell to map units at the cell centre, and the kind becomes a mask bit: at(1, 6, 3) looks
		// at (96, 416) with mask 8.
		return Combat.actorAt(x * 64 + 32, y * 64 + 32, 1 << kind);
	}

	@Test
	public void pickupsAreTakenWithTheirMessageOrStayAtTheCap() throws Exception {
		level(13, 13);
		walk(THREE, 3);
		assertEquals("the fuel on (1,4)", 10, Player2.ammo[0]);
		walk(THREE, 2);
		assertEquals(30, Player2.stats.getHealth());
		assertTrue("full health refuses the medkit", shown(ResourceStrings.healthFullText));
		assertNotNull("the medkit stays", at(1, 6, 3));
		walk(UP, 1);
		assertEquals(25, Player2.stats.getArmor());
		assertTrue(shown(label("Armor Vest")));
		assertNull("the vest is taken", at(2, 6, 3));
		walk(UP, 3);
		assertEquals(10, Player2.points);
		walk(UP, 2);
		assertEquals("the red key card", 1, Player2.keyMask & 1);
		walk(UP, 3);
		assertEquals("the small stim", 1, Player2.powerups[0]);
	}

	@Test
	public void capsAt99() throws Exception {
		level(13, 13);
		// 95 plus a box of 6 would be 101, which is held at 99; a stim count already at 99 leaves
		// the stim on the map.
		Player2.ammo[4] = 95;
		Player2.powerups[0] = 99;
		walk(UP, 9);
		walk(THREE, 3);
		assertEquals("95 + a box of 6 stops at 99", 99, Player2.ammo[4]);
		assertNull(at(10, 4, 16));
		walk(THREE, 2);
		assertEquals(99, Player2.powerups[0]);
		assertNotNull("a stim at 99 stays", at(10, 6, 4));
		assertTrue(shown(label("Small Stim")));
		Player2.powerups[0] = 0;
	}

	@Test
	public void menuRowsLeadWhereTheyShould() throws Exception {
		level(13, 13);
		walk(THREE, 1);
		walk(ONE, 1);
		assertTrue("the start cell's log line", Player2.logText.length() > 0);
		// Pairs of menu row and the menu state it opens; MENU returns to menu 20 after each one.
		int[][] rows = { { 5, 22 }, { 6, 14 }, { 7, 23 }, { 8, 24 } };
		press(MENU);
		assertEquals(20, MenuSystem.menuState);
		for (int[] r : rows) {
			row(r[0]);
			assertEquals(r[1], MenuSystem.menuState);
			press(MENU);
			assertEquals(20, MenuSystem.menuState);
		}
		row(3);
		assertEquals("the checkpoint written on arrival", 40, MenuSystem.menuState);
		press(MENU);
		row(4);
		assertEquals("automap", 3, DoomCanvas.state);
		press(HASH);
		press(MENU);
		row(1);
		assertEquals(25, MenuSystem.menuState);
		row(rowOf(ResourceStrings.logLabel));
		assertEquals("the log", 13, MenuSystem.menuState);
		assertTrue("a row per logged line", MenuSystem.menuItems.length > 2);
		press(MENU);
		assertEquals(25, MenuSystem.menuState);
		row(rowOf(label("Axe")));
		assertEquals(1, DoomCanvas.state);
		assertEquals("the weapon row selects", 0, Player2.currentWeapon);
		press(MENU);
		row(2);
		// 96 is 1 * 64 + 32, the centre of cell row 1, where the checkpoint puts the camera.
		waitFor("the checkpoint", () -> DoomCanvas.state == 1 && DoomCanvas.camY == 96, true);
		press(MENU);
		row(0);
		assertEquals(1, DoomCanvas.state);
	}

	@Test
	public void theHealItemsAreRefusedAtFullHealth() throws Exception {
		level(13, 13);
		Player2.powerups[0] = 1;
		Player2.powerups[2] = 1;
		press(MENU);
		row(1);
		row(rowOf(label("Small Stim")));
		assertEquals(26, MenuSystem.menuState);
		assertEquals("the screen that says health is full", ResourceStrings.useHealthFullText, MenuSystem.menuItems[0].text);
		press(FIRE);
		assertEquals(25, MenuSystem.menuState);
		row(rowOf(label("Mega Charge")));
		assertEquals("armor is not full: it asks", 2, MenuSystem.selectedIndex);
		press(MENU);
		Player2.stats.setHealth(4);
		row(rowOf(label("Small Stim")));
		row(2);
		assertEquals(1, DoomCanvas.state);
		// 4 + 25 = 29: the stim adds 25.
		assertEquals(4 + 25, Player2.stats.getHealth());
		assertEquals(0, Player2.powerups[0]);
		assertTrue("the heal is reported", shown("25"));
	}

	@Test
	public void theTintCountsDownAndRestoresTheColours() throws Exception {
		level(13, 13);
		int floor = Renderer.floorColors[0], ceil = Renderer.ceilColors[0];
		Player2.powerups[3] = 1;
		press(MENU);
		row(1);
		row(rowOf(label("Fury Tonic")));
		row(2);
		assertEquals(1, DoomCanvas.state);
		assertEquals(0, Player2.powerups[3]);
		assertEquals(30, Player2.tintTimer);
		assertNotEquals(floor, Renderer.floorColors[5]);
		assertNotEquals(ceil, Renderer.ceilColors[0]);
		// Thirty steps, the timer's starting value, each one counting it down by one; alternating
		// THREE and ONE moves back and forth.
		for (int i = 0; i < 30; i++) walk(i % 2 == 0 ? THREE : ONE, 1);
		assertEquals(0, Player2.tintTimer);
		assertEquals(floor, Renderer.floorColors[5]);
		assertEquals(ceil, Renderer.ceilColors[0]);
		assertTrue(shown(ResourceStrings.furyFadesText));
	}

	@Test
	public void theCaptiveShieldsUntilSpentAndStaysDownWhenDropped() throws Exception {
		Player2.stealthMode = true; // the debug toggle: seen monsters do not wake
		level(1, 1);
		Player2.powerups[4] = 1;
		walk(THREE, 2);
		walk(UP, 3);
		press(FIRE);
		walk(UP, 4);
		walk(LEFT, 1);
		Actor imp = at(8, 2, 1);
		imp.flags |= 0x80000; // it has seen the player
		press(MENU);
		row(1);
		row(rowOf(label("Soul Jar")));
		row(2);
		waitFor("the capture message", () -> DoomCanvas.state == 5, false);
		assertSame(imp, Player2.capturedActor);
		assertEquals(9, Player2.currentWeapon);
		assertEquals(99, Player2.ammo[5]);
		assertNull("it left the map", at(8, 2, 1));
		fireUntil("play", () -> DoomCanvas.state == 1);
		int hp = Player2.stats.getHealth();
		// 5 damage costs the shield 10 ammo (99 to 89) and no health.
		Player2.takeDamage(5, 5);
		assertEquals("absorbed", 89, Player2.ammo[5]);
		assertEquals(hp, Player2.stats.getHealth());
		// 60 damage is more than the 89 left: the shield drops to 0, health is still untouched,
		// and weapon bits 0xE00 are cleared.
		Player2.takeDamage(60, 60);
		assertEquals(0, Player2.ammo[5]);
		assertEquals(hp, Player2.stats.getHealth());
		assertEquals("dropped", 0, Player2.weaponMask & 0xE00);
		assertNotEquals(9, Player2.currentWeapon);
		assertTrue(shown(ResourceStrings.shieldBrokeText));
		assertTrue("the remains lie on the map", (Renderer.things[(imp.flags & 0xFFFF) - 1].flags & 0x1010000) == 0x1000000);
		// Four steps, each one followed by a full monsters' turn, must leave health unchanged.
		for (int i = 0; i < 4; i++) {
			walk(i % 2 == 0 ? DOWN : UP, 1);
			waitFor("the monsters' turn", () -> DoomCanvas.state == 1 && !Combat.waiting, false);
		}
		assertEquals("the remains do not fight", hp, Player2.stats.getHealth());
		Player2.stealthMode = false;
	}
}
