/*
 * Checks weapon handling in two steps: first through key presses on a live map, then by calling
 * Player2's cycling methods directly with a hand-built weapon mask and ammo. The a_ and b_
 * prefixes, together with NAME_ASCENDING, fix the run order. Ammo for a weapon is looked up
 * through its ItemSpec type.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Weapons picked up, switched with * and 7, refused when empty; then the cycling rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponsTest extends GameHarness {
	static void hudShows(String ammo) throws Exception {
		DoomCanvas.requestRedraw();
		waitFor("the HUD ammo " + ammo, () -> Hud.ammoCountText.toString().equals(ammo), false);
	}

	@Test
	public void a_picksUpTheAxeThenSwitchesAndRefusesAnEmptyGun() throws Exception {
		FightTest.playMap(13); // items: start (1,1) facing east, the axe at (1,2)
		assertEquals("the start kit: the shotgun", 1 << 2, Player2.weaponMask);
		press(THREE);
		waitFor("the axe's introduction", () -> DoomCanvas.state == 5, true);
		assertEquals(1 << 0 | 1 << 2, Player2.weaponMask);
		assertEquals("a new weapon is selected", 0, Player2.currentWeapon);
		fireUntil("the panel closed", () -> DoomCanvas.state == 1);
		hudShows("--");
		press(SEVEN);
		assertEquals(2, Player2.currentWeapon);
		hudShows("8");
		press(SEVEN);
		assertEquals("7 wraps round", 0, Player2.currentWeapon);
		press(STAR);
		assertEquals("* wraps the other way", 2, Player2.currentWeapon);
		// Emptying ammo slot 1 makes 7 from the axe skip weapon 2, so the selection stays on 0.
		Player2.ammo[1] = 0;
		press(SEVEN);
		assertEquals(0, Player2.currentWeapon);
		press(SEVEN);
		assertEquals("the empty gun is skipped", 0, Player2.currentWeapon);
		FightTest.playMap(1); // intro: the ghoul ahead
		Player2.currentWeapon = 2;
		press(FIRE);
		assertEquals("an empty gun does not fire", 1, DoomCanvas.state);
		assertEquals(ResourceStrings.notEnoughAmmoText, Hud.lines[Hud.lineCount - 1].toString());
	}

	@Test
	public void b_cyclingSkipsUnownedAndEmptyWeaponsAndWraps() {
		// Owned weapons are 0, 2, 5 and 11. Next from 2 skips the empty 5 and lands on 11, then
		// wraps to 0. Previous goes 0 to 11, then skips 5 back to 2.
		Player2.weaponMask = 1 << 0 | 1 << 2 | 1 << 5 | 1 << 11;
		Player2.ammo[ItemSpec.ITEMS[2].type] = 3;
		Player2.ammo[ItemSpec.ITEMS[5].type] = 0;
		Player2.currentWeapon = 2;
		Player2.nextWeapon();
		assertEquals("5 is empty, 11 needs no ammo", 11, Player2.currentWeapon);
		Player2.nextWeapon();
		assertEquals(0, Player2.currentWeapon);
		Player2.previousWeapon();
		assertEquals(11, Player2.currentWeapon);
		Player2.previousWeapon();
		assertEquals(2, Player2.currentWeapon);
		// With only an empty weapon 2 owned, cycling in either direction leaves it selected.
		Player2.weaponMask = 1 << 2;
		Player2.ammo[ItemSpec.ITEMS[2].type] = 0;
		Player2.nextWeapon();
		Player2.previousWeapon();
		assertEquals("nothing else to take: the weapon stays", 2, Player2.currentWeapon);
	}
}
