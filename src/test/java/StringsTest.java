import static org.junit.Assert.*;

import java.util.BitSet;

import org.junit.Test;

/**
 * base.str, read through ResourceStrings as the callers read it, still fits them: each
 * menu that MenuController.splitLines builds gets exactly its row count, and each listed entry
 * uses exactly the %N arguments its caller fills.
 */
public class StringsTest {
	@Test
	public void splitLinesMenusGetTheirRowCounts() {
		Object[][] menus = { // menu, entry, rows its builder asks splitLines for
				{ 0x1d, ResourceStrings.debugMenuLabels, 5 }, { 0x1e, ResourceStrings.renderMenuFormat, 10 },
				{ 0x20, ResourceStrings.levelSelectLabels, 14 }, { 0x21, ResourceStrings.cheatsMenuLabels, 8 },
				{ 0x22, ResourceStrings.memoryMenuLabels, 8 }, { 0x26, ResourceStrings.toolsMenuLabels, 10 } };
		for (Object[] m : menus) {
			String text = (String) m[1];
			assertEquals("menu " + m[0] + " rows", m[2], text.length() - text.replace("\n", "").length());
			for (Label row : MenuController.splitLines((Integer) m[2], text)) assertNotNull("menu " + m[0], row);
		}
	}

	@Test
	public void entriesUseTheArgumentsTheirCallersFill() {
		Object[][] entries = { // entry, arguments its caller adds
				{ ResourceStrings.errorAlertFormat, 2 }, // DoomRPG.showError: operation, message
				{ ResourceStrings.currentOfMaxFormat, 2 }, // MenuController.formatPair: max, current
				{ ResourceStrings.captureResistFormat, 2 }, // Player2: monster, player name
				{ ResourceStrings.powerLossFormat, 2 }, // BattleScene: reactor target, damage
				{ ResourceStrings.endingFormat, 1 }, // DoomCanvas.startEnding: rank
				{ ResourceStrings.pickupFormat, 1 }, { ResourceStrings.logHeaderFormat, 1 },
				{ ResourceStrings.moveFramesFormat, 1 }, { ResourceStrings.damageFormat, 1 } };
		for (Object[] e : entries) {
			String text = (String) e[0];
			BitSet used = new BitSet();
			for (int i = text.indexOf('%'); i >= 0; i = text.indexOf('%', i + 2)) {
				char c = text.charAt(i + 1);
				if (c >= '1' && c <= '9') used.set(c - '1');
			}
			int n = (Integer) e[1];
			assertEquals(text, n, used.cardinality());
			assertEquals(text, n, used.length());
		}
	}
}
