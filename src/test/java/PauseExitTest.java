import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The host pauses and resumes the MIDlet, exit asks and ends it, destroyApp frees the game. */
public class PauseExitTest extends GameHarness {
	@Test
	public void pauseFreezesTimeAndMusicExitEndsTheMidlet() throws Exception {
		boot();
		DoomRPG app = DoomRPG.app;
		assertSame(app, MIDletBridge.getCurrentMIDlet());
		boolean playing = SoundPlayer.isPlaying();
		app.pauseApp();
		assertEquals("resume restores music only if it was playing", playing, app.musicWasPlaying);
		assertNull("the music stops", SoundPlayer.player);
		Thread.sleep(50);
		long frozen = DoomCanvas.now;
		Thread.sleep(300);
		assertEquals(frozen, DoomCanvas.now);
		// No sound device here: take the host's word that the title track was playing.
		app.musicWasPlaying = true;
		SoundPlayer.looping = false;
		app.startApp();
		assertTrue("the title track starts again", SoundPlayer.looping && SoundPlayer.mode == 2);
		waitFor("time running again", () -> DoomCanvas.now > frozen + 300, false);

		// Exit asks first; no returns to the title, yes ends the MIDlet.
		press(DOWN, 3);
		press(FIRE);
		assertEquals(3, MenuSystem.menuState);
		press(FIRE);
		assertEquals(1, MenuSystem.menuState);
		press(DOWN, 3);
		press(FIRE);
		assertEquals(3, MenuSystem.menuState);
		press(UP);
		press(FIRE);
		waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != app, false);

		app.destroyApp(true);
		assertTrue(DoomCanvas.paused);
		assertNull(Renderer.texels);
		assertNull(Renderer.pixels);
		assertNull(Combat.actors);
		assertNull(DoomCanvas.fontImage);
	}
}
