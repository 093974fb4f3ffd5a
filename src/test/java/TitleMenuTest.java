import static org.junit.Assert.*;

import org.junit.Test;

/** The title rows: options (settings survive a restart), about, continue, new game over a save. */
public class TitleMenuTest extends GameHarness {
	static boolean aboutShows(String text) {
		for (Label l : MenuSystem.menuItems) if (l != null && text.equals(l.text)) return true;
		return false;
	}

	@Test
	public void titleRowsLeadWhereTheyShould() throws Exception {
		boot();
		// Options: vibration and sound toggle; the vibration toggle writes the settings record.
		boolean vibrate = DoomCanvas.vibrateEnabled, sound = SoundPlayer.enabled;
		press(DOWN);
		press(FIRE);
		assertEquals(7, MenuSystem.menuState);
		press(DOWN, 2);
		press(FIRE);
		assertEquals(!sound, SoundPlayer.enabled);
		press(UP);
		press(FIRE);
		assertEquals(!vibrate, DoomCanvas.vibrateEnabled);
		// A restart reads back what saveSettings wrote (RMS).
		DoomCanvas.vibrateEnabled = vibrate;
		SoundPlayer.enabled = sound;
		DoomCanvas.setMoveFrames(9);
		DoomCanvas.loadStatics();
		Combat.loadMoveFrames();
		assertEquals(!vibrate, DoomCanvas.vibrateEnabled);
		assertEquals(!sound, SoundPlayer.enabled);
		assertEquals(4, DoomCanvas.moveFrames);
		press(MENU);
		assertEquals(1, MenuSystem.menuState);

		// About lists the version lines with the JAD's MIDlet-Version.
		press(DOWN, 2);
		press(FIRE);
		assertEquals(2, MenuSystem.menuState);
		assertTrue(aboutShows(DoomRPG.app.getAppProperty("MIDlet-Version")));
		press(FIRE);
		assertEquals(1, MenuSystem.menuState);

		// With a saved game the first row offers continue or new game; new game asks twice.
		Combat.saveCheckpoint("/junction.bsp", 1632, 1312, 0, false);
		press(UP, 2);
		press(FIRE);
		assertEquals(6, MenuSystem.menuState);
		press(DOWN);
		press(FIRE);
		assertEquals(4, MenuSystem.menuState);
		press(FIRE);
		assertEquals("no goes back", 1, MenuSystem.menuState);
		press(FIRE);
		press(FIRE);
		waitFor("the saved map", () -> DoomCanvas.state == 1 && "/junction.bsp".equals(DoomCanvas.mapName), true);
		assertEquals(1632, DoomCanvas.targetX);
		assertEquals(1312, DoomCanvas.targetY);
	}
}
