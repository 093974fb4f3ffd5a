import static org.junit.Assert.*;

import org.junit.Test;

/** J1: the start command shows the splash, the loading spinner, the sound prompt, then the title. */
public class StartTest extends GameHarness {
	@Test
	public void startsThroughTheSoundPromptToTheTitleMenu() throws Exception {
		Thread boot = new Thread(() -> {
			try { GameHarness.boot(); } catch (Exception e) { throw new RuntimeException(e); }
		});
		boot.start();
		waitFor("the sound prompt", () -> DoomCanvas.state == 8 && MenuSystem.menuState == 10, true);
		press(FIRE);
		boot.join();
		assertEquals(1, MenuSystem.menuState);
	}
}
