/*
 * Boots once and runs in name order, with each test continuing from the screen the previous one
 * left. It goes from the title through the intro to the start map, then the debug menu and cheat
 * codes typed least significant digit first. It continues through the reactor's two reserves and
 * switches, the exit sequence, the ending pages with their rank, the cast parade, the credits, the
 * post-game menu and the sound menu. The rules_ tests call DoomCanvas.startEnding and SoundPlayer
 * directly. shootUntil fires until a condition holds and records every HUD line seen along the way
 * in shown.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the debug menu, the reactor and ending, sound; one boot, run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends GameHarness {
	/**
	 * Digit keys are passed as their character codes.
	 */
	static final int SIX = '6', FOUR = '4', TWO = '2';

	static void keys(int... k) throws Exception {
		for (int c : k) press(c);
	}

	/**
	 * Returns the newest HUD line; with lineCount at zero the index is -1 and throws.
	 */
	static String line() {
		return Hud.lines[Hud.lineCount - 1].toString();
	}

	/**
	 * Builds a message through Template the way the game does, so expected HUD text comes from the
	 * same format and arguments.
	 */
	static String text(String format, String... args) {
		Template t = Template.of(format);
		for (String a : args) t.addArgument(a);
		return t.toString();
	}

	@Test
	public void a_newGameIntroThenTheStartMap() throws Exception {
		boot();
		assertEquals("/t.mid", SoundPlayer.currentTrack);
		assertNotNull("played through MMAPI", SoundPlayer.player);
		press(FIRE);
		assertEquals(7, DoomCanvas.state);
		assertEquals("the intro queues its track", "/i.mid", SoundPlayer.currentTrack);
		press(FIRE);
		assertTrue("fire reveals the page", DoomCanvas.pagePaused);
		press(FIRE);
		assertEquals(1, DoomCanvas.introPage);
		fireUntil("the animation", () -> DoomCanvas.introPhase == 1);
		press(FIRE);
		assertEquals("fire skips the animation to the last page", 2, DoomCanvas.introPhase);
		fireUntil("the start map", () -> DoomCanvas.state == 1);
		// The start map is named by the application property DoomRPG-Map.
		assertEquals(DoomRPG.app.getAppProperty("DoomRPG-Map"), DoomCanvas.mapName);
		assertNotNull(Renderer.mapName);
		assertNull("the intro's images are freed", DoomCanvas.introLayer1);
	}

	@Test
	public void b_debugMenuAndCodes() throws Exception {
		press(MENU);
		keys(THREE, SIX, SIX, SIX);
		assertEquals(29, MenuSystem.menuState);
		keys(DOWN, FIRE); // cheats
		assertEquals(33, MenuSystem.menuState);
		keys(DOWN, DOWN, FIRE);
		assertTrue("AI frozen", Combat.aiFrozen);
		keys(DOWN, FIRE);
		// 2559 is 0x9FF, so bits 0 to 8 and bit 11 of weaponMask are set.
		assertEquals(2559, Player2.weaponMask);
		keys(DOWN, DOWN, FIRE);
		assertTrue("god mode", Player2.godMode);
		int level = Player2.level;
		keys(DOWN, FIRE);
		assertEquals(level + 1, Player2.level);
		assertEquals("the level-up track", "/e.mid", SoundPlayer.currentTrack);
		keys(MENU, DOWN, DOWN, DOWN, FIRE); // memory info
		assertEquals(34, MenuSystem.menuState);
		for (int i = 0; i < 8; ++i) assertNotNull(MenuSystem.menuItems[i].subtext);
		keys(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE); // debug screen
		assertEquals(38, MenuSystem.menuState);
		keys(DOWN, FIRE); // render screen
		assertEquals(30, MenuSystem.menuState);
		int frames = DoomCanvas.moveFrames;
		keys(DOWN, FIRE);
		// moveFrames cycles from 1 to 15: 7 becomes 8 and 15 wraps to 1.
		assertEquals(frames % 15 + 1, DoomCanvas.moveFrames);
		boolean stats = DoomCanvas.showStats;
		keys(DOWN, FIRE);
		assertEquals(!stats, DoomCanvas.showStats);
		press(FIRE);
		assertEquals(stats, DoomCanvas.showStats);
		keys(MENU, DOWN, DOWN, DOWN, DOWN, FIRE); // shop layout 1
		assertEquals(35, MenuSystem.menuState);
		assertEquals(1, MenuSystem.shopIndex);
		// 92634 and 2334, typed least significant digit first
		Player2.weaponMask = 0;
		keys(FOUR, THREE, SIX, TWO, NINE);
		assertEquals(99, Player2.stats.getDefense());
		keys(FOUR, THREE, THREE, TWO);
		assertEquals(2559, Player2.weaponMask);
		keys(THREE, SIX, SIX, SIX, DOWN, DOWN, DOWN, DOWN, FIRE);
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue("the forced error alert", DoomRPG.display.getCurrent() instanceof Alert);
		// Puts the canvas back on the display so the later tests drive the game and not the alert.
		DoomRPG.display.setCurrent(DoomRPG.game);
	}

	@Test
	public void c_digitsBuildLeastSignificantFirst() throws Exception {
		waitFor("play", () -> DoomCanvas.state == 1, true);
		keys(MENU, SIX, SIX, SIX, THREE);
		// Typing 6, 6, 6, 3 reaches state 20 rather than the debug menu, while 3, 6, 6, 6 reaches
		// state 29.
		assertEquals("6663 as typed is 3666", 20, MenuSystem.menuState);
		keys(MENU, MENU, THREE, SIX, SIX, SIX);
		assertEquals(29, MenuSystem.menuState);
	}

	/** The HUD lines shown during the last shootUntil: a line scrolls away after its time. */
	static final java.util.Set<String> shown = new java.util.HashSet<>();

	static int shootUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		int shots = 0;
		shown.clear();
		// Presses fire at most 10 times. If the condition already holds no shot is fired, and the
		// return value is the number of presses.
		while (!done.call() && shots++ < 10) {
			press(FIRE);
			waitFor("the round", () -> {
				int n = Hud.lineCount;
				// The top line is sampled on every poll, because lines scroll away after their
				// time.
				if (n > 0) shown.add(Hud.lines[n - 1].toString());
				return DoomCanvas.state == 1;
			}, true);
		}
		assertTrue(done.call());
		return shots;
	}

	@Test
	public void d_reservesFallToZero() throws Exception {
		keys(DOWN, DOWN, FIRE); // the level select
		assertEquals(32, MenuSystem.menuState);
		press(DOWN, 11);
		press(FIRE);
		waitFor("the reactor", () -> DoomCanvas.state == 5 && "/reactor.bsp".equals(DoomCanvas.mapName), true);
		fireUntil("play", () -> DoomCanvas.state == 1);
		assertArrayEquals("the arrival event arms the switches", new int[] { 3, 3 }, Combat.reserves);
		assertTrue(Combat.exitLocked);
		press(THREE);
		// Raising the reserve to 100 means one hit cannot empty it, and the damage dealt equals
		// 100 - reserves[0].
		Combat.reserves[0] = 100;
		shootUntil(() -> Combat.reserves[0] < 100);
		// The label of the actor at cell (3,2) fills the power-loss and destroyed messages.
		String label = Combat.findActorAt(3 << 6, 2 << 6).type.label.toString();
		assertTrue(shown.contains(text(ResourceStrings.powerLossFormat, label, Integer.toString(100 - Combat.reserves[0]))));
		assertEquals("a reserve left keeps the switch", 0, Combat.switchCount);
		// With a reserve of 1, the next hit empties it and raises switchCount to 1, but the exit
		// stays locked while another switch remains.
		Combat.reserves[0] = 1;
		shootUntil(() -> Combat.switchCount == 1);
		assertTrue(Combat.reserves[0] <= 0);
		assertTrue(shown.contains(text(ResourceStrings.destroyedFormat, label)));
		assertTrue(Combat.exitLocked);
	}

	@Test
	public void e_exitSequenceEndingParadeCredits() throws Exception {
		keys(ONE);
		press(UP, 11);
		press(RIGHT);
		// Emptying the second switch starts the exit sequence: Combat.locked holds until it ends,
		// and exitLocked clears.
		shootUntil(() -> Combat.switchCount == 2);
		assertTrue("the exit sequence", Combat.locked);
		assertFalse(Combat.exitLocked);
		waitFor("the sequence's end", () -> !Combat.locked, true);
		keys(THREE, UP, UP, FIRE);
		Thread.sleep(500);
		keys(UP, UP, UP, LEFT, UP, UP, UP);
		assertEquals(14 * 64 + 32, DoomCanvas.camX);
		press(FIRE);
		waitFor("the stats screen", () -> DoomCanvas.state == 8, true);
		press(FIRE);
		assertEquals(14, DoomCanvas.state);
		assertEquals("/i.mid", SoundPlayer.currentTrack);
		// The rank bands are a score of 80 and up, 70 and up, 50 and up, and below 50.
		String rank = DoomCanvas.endingScore() >= 80 ? ResourceStrings.rankTitle1 : DoomCanvas.endingScore() >= 70 ? ResourceStrings.rankTitle2
				: DoomCanvas.endingScore() >= 50 ? ResourceStrings.rankTitle3 : ResourceStrings.rankTitle4;
		assertTrue(DoomCanvas.endingPages[0].toString().contains(rank));
		castAndCredits();
		keys(DOWN, FIRE);
		assertEquals(9, MenuSystem.menuState);
		keys(DOWN, FIRE);
		assertEquals(8, MenuSystem.menuState);
		press(FIRE);
		waitFor("the junction", () -> DoomCanvas.state == 1 && "/junction.bsp".equals(DoomCanvas.mapName), true);
		// After the credits and the post-game rows, the game resumes at the junction with a
		// checkpoint saved there.
		assertTrue("the checkpoint there", Combat.canContinue() && "/junction.bsp".equals(DoomCanvas.savedLevel));
		// the ending again from the endgame map; quit, and yes: the game is kept at the hub's start
		keys(MENU, THREE, SIX, SIX, SIX, DOWN, DOWN, FIRE);
		// Row 12 is the endgame map, which goes straight to the ending, state 14.
		press(DOWN, 12);
		press(FIRE);
		assertEquals(14, DoomCanvas.state);
		castAndCredits();
		keys(DOWN, FIRE);
		// Points are set before the choice so the kept game is seen to carry them back to the hub.
		Player2.points = 4321;
		press(FIRE);
		assertEquals("the title", 1, MenuSystem.menuState);
		keys(FIRE, FIRE);
		waitFor("the hub", () -> DoomCanvas.state == 1 && "/junction.bsp".equals(DoomCanvas.mapName), true);
		// 1632 is 25 * 64 + 32, the x of the hub's start cell.
		assertEquals(1632, DoomCanvas.targetX);
		assertEquals("the game kept there", 4321, Player2.points);
	}

	/** From the ending pages through the cast parade and the credits to the post-game menu. */
	static void castAndCredits() throws Exception {
		// Up to 60 presses advance the ending pages until page 2.
		for (int i = 0; i < 60 && DoomCanvas.endingPage < 2; ++i) press(FIRE);
		waitFor("the cast parade", () -> DoomCanvas.state == 15, true);
		assertEquals("/e.mid", SoundPlayer.currentTrack);
		waitFor("the first of the cast", () -> DoomCanvas.castActor != null && DoomCanvas.castStep == 2, true);
		EntityDef first = DoomCanvas.castActor.type;
		waitFor("the next of the cast", () -> DoomCanvas.castActor.type != first, true);
		// Setting scanCellY to 6 shortens the parade, so the credits begin sooner.
		DoomCanvas.scanCellY = 6; // cut the cast short: the rows below hold no one
		waitFor("the credits", () -> DoomCanvas.state == 16 && DoomCanvas.creditsTimer > 0, true);
		assertEquals("/t.mid", SoundPlayer.currentTrack);
		// Taking 24 s off creditsTimer lets fire leave the credits as if the scroll had finished.
		DoomCanvas.creditsTimer -= 24000L; // the scroll's 24 s
		press(FIRE);
		assertEquals(8, MenuSystem.menuState);
	}

	@Test
	public void f_soundTracksAndOff() throws Exception {
		press(STAR);
		waitFor("play", () -> DoomCanvas.state == 1, true);
		// During play the current weapon's number picks the track, "/<weapon>.mid".
		assertEquals("the weapon's track", "/" + Player2.currentWeapon + ".mid", SoundPlayer.currentTrack);
		keys(MENU, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
		// These rows turn sound off, state 23, and stop the player; fire then turns sound back on
		// with /m.mid.
		assertEquals(23, MenuSystem.menuState);
		assertFalse(SoundPlayer.enabled);
		assertNull("sound off stops the music", SoundPlayer.player);
		press(FIRE);
		waitFor("sound on", () -> SoundPlayer.enabled, false);
		assertEquals("/m.mid", SoundPlayer.currentTrack);
	}

	static String rank(int bits, int deaths) {
		// Bits fill in order: the first 11 go to completedMask, the next 11 to allItemsMask and
		// the rest to fullyClearedMask. For example, 25 bits give 0x7FF, 0x7FF and 0x7.
		// startEnding then writes the rank text on page 1.
		Player2.completedMask = Player2.allItemsMask = Player2.fullyClearedMask = 0;
		for (int i = 0; i < bits; ++i) {
			if (i < 11) Player2.completedMask |= 1 << i;
			else if (i < 22) Player2.allItemsMask |= 1 << i - 11;
			else Player2.fullyClearedMask |= 1 << i - 22;
		}
		Player2.deathCount = deaths;
		DoomCanvas.startEnding();
		return DoomCanvas.endingPages[1].toString();
	}

	@Test
	public void rules_rankBands() {
		assertEquals(ResourceStrings.endingText1, rank(30, 1)); // 80
		assertEquals(ResourceStrings.endingText2, rank(27, 0)); // 79
		assertEquals(ResourceStrings.endingText2, rank(25, 1)); // 70
		assertEquals(ResourceStrings.endingText3, rank(22, 0)); // 69
		assertEquals(ResourceStrings.endingText3, rank(25, 9)); // 50: deaths past five take nothing
		assertEquals(ResourceStrings.endingText4, rank(22, 4)); // 49
	}

	@Test
	public void rules_trackPriorities() {
		// A start time of 0 means no earlier track is still within a guarded playing time.
		SoundPlayer.trackStartTime = 0L;
		SoundPlayer.queueTrack("/m.mid", false);
		SoundPlayer.playWithPriority(2);
		javax.microedition.media.Player music = SoundPlayer.player;
		assertFalse(SoundPlayer.looping);
		// A non-looping track gives way to priority 0, so a new player replaces it.
		SoundPlayer.playWithPriority(0);
		assertNotSame("an effect replaces a plain track", music, SoundPlayer.player);
		SoundPlayer.queueTrack("/t.mid", true);
		SoundPlayer.playWithPriority(2);
		music = SoundPlayer.player;
		assertTrue(SoundPlayer.looping);
		SoundPlayer.playWithPriority(0);
		SoundPlayer.playWithPriority(1);
		// With a looping track, neither priority 0 nor priority 1 replaces the player.
		assertSame("effects never cut an exclusive track", music, SoundPlayer.player);
		SoundPlayer.queueTrack("/e.mid", true);
		SoundPlayer.playWithPriority(2);
		music = SoundPlayer.player;
		SoundPlayer.queueTrack("/t.mid", true);
		SoundPlayer.playWithPriority(2);
		// /e.mid keeps playing through a new looping request until 13 s have passed; moving its
		// start back 13000 ms lets the next request replace it.
		assertSame("the level-up track plays its 13 s", music, SoundPlayer.player);
		SoundPlayer.trackStartTime -= 13000L;
		SoundPlayer.playWithPriority(2);
		assertNotSame(music, SoundPlayer.player);
		SoundPlayer.muted = true;
		SoundPlayer.queueTrack("/m.mid", false);
		// While muted, queueTrack leaves currentTrack at "/t.mid" and playWithPriority keeps the
		// same player.
		assertEquals("muted queues nothing", "/t.mid", SoundPlayer.currentTrack);
		music = SoundPlayer.player;
		SoundPlayer.playWithPriority(2);
		assertSame(music, SoundPlayer.player);
		SoundPlayer.muted = false;
		SoundPlayer.enabled = false;
		SoundPlayer.playWithPriority(2);
		// With sound disabled, playWithPriority starts nothing new either.
		assertSame("sound off plays nothing", music, SoundPlayer.player);
	}
}
