import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/**
 * The cast parade on the ending map reaches its last member and goes on to the credits. Each
 * member walks up and attacks (BattleScene's attack frame), so only types whose attack frames
 * loadLevel loads (Renderer.queueShape: 17..54) may stand in the cast.
 */
public class EndingCastTest extends GameHarness {
	@Test
	public void lastOfTheCastThenTheCredits() throws Exception {
		boot();
		press(THREE);
		press('6', 3);
		press(DOWN, 2);
		press(FIRE);
		assertEquals("the level select", 32, MenuSystem.menuState);
		press(DOWN, 12);
		press(FIRE);
		fireUntil("the cast parade", () -> DoomCanvas.state == 15);
		Player2.godMode = true; // as after the overseer's death on the way here
		waitFor("the first of the cast", () -> DoomCanvas.castActor != null && DoomCanvas.castStep == 2, true);
		DoomCanvas.scanCellX = 9; // skip to the last row's end: (10,5) onwards
		DoomCanvas.scanCellY = 5;
		waitFor("the credits", () -> DoomCanvas.state == 16 || DoomRPG.display.getCurrent() instanceof Alert, true);
		Object current = DoomRPG.display.getCurrent();
		assertFalse(current instanceof Alert ? ((Alert) current).getString() : "", current instanceof Alert);
		assertEquals(16, DoomCanvas.state);
	}
}
