import static org.junit.Assert.*;

import org.junit.Test;

/** The start command shows the splash, the loading spinner, the sound prompt, then the title. */
public class StartTest extends GameHarness {
	@Test
	public void startsThroughTheSoundPromptToTheTitleMenu() throws Exception {
		start();
		assertEquals(8, DoomCanvas.state);
		assertNotNull("the resources loaded behind the spinner", Renderer.sinTable);
		press(FIRE);
		waitFor("the title menu", () -> MenuSystem.menuState == 1, true);
		assertTrue("yes on the prompt turns sound on", SoundPlayer.enabled);
	}
}
