import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet in MicroEmulator's Headless host inside the test JVM, as the start command
 * does, and drives it with DoomCanvas.keyPressed. Each test class runs in a JVM of its own.
 */
public abstract class GameHarness {
	public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', MENU = '0',
			STAR = '*', SEVEN = '7', HASH = '#', ONE = '1', THREE = '3', NINE = '9';

	/** Starts the MIDlet as the start command does and waits for the sound prompt (menu 10). */
	public static void start() throws Exception {
		if (DoomRPG.game == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "game.jad", "DoomRPG" });
		}
		waitFor("the canvas", () -> DoomRPG.game != null, true);
		// A key skips each splash frame; none is pressed once the sound prompt is being opened.
		for (int i = 0; i < 1000 && DoomCanvas.state == 0 && MenuSystem.menuState == 0; ++i) {
			DoomRPG.game.keyPressed(FIRE);
			Thread.sleep(30);
		}
		waitFor("the sound prompt", () -> DoomCanvas.state == 8 && MenuSystem.menuState == 10, true);
	}

	/** Starts the MIDlet and answers the sound prompt, which leads to the title menu (menu 1). */
	public static void boot() throws Exception {
		start();
		waitFor("the splash keys taken", () -> DoomCanvas.keyQueueCount == 0, true);
		if (MenuSystem.menuState == 10) press(FIRE);
		waitFor("the title menu", () -> DoomCanvas.state == 8 && MenuSystem.menuState == 1, true);
	}

	/** Waits until the game has taken the key, so no press is dropped by its one-key queue. */
	public static void press(int key) throws Exception {
		waitFor("an empty key queue", () -> DoomCanvas.keyQueueCount == 0, false);
		DoomRPG.game.keyPressed(key);
		waitFor("the key taken", () -> DoomCanvas.keyQueueCount == 0, false);
		Thread.sleep(60);
	}

	public static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; ++i) press(key);
	}

	/** Presses fire until the condition holds, for screens that reveal text before they page. */
	public static void fireUntil(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 60 && !done.call(); ++i) press(FIRE);
		waitFor(what, done, true);
	}

	public static void waitFor(String what, Callable<Boolean> done, boolean slow) throws Exception {
		long end = System.currentTimeMillis() + (slow ? 60000 : 10000);
		while (!done.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
