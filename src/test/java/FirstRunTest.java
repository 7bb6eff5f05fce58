/*
 * A first start opens language page 0x0B, where '8' and fire store language 2 and load its texts.
 * The right soft key then sets settings[1] to 1, and the left soft key reaches a German main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FirstRunTest {
	@Test
	public void asksLanguageThenControlsThenIntroThenMainMenu() throws Exception {
		Phone.start();
		assertTrue(Phone.waitForPage(0x0B));
		Phone.press('8');
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(3));
		assertEquals(2, BaseCanvas.settings[0]);
		assertTrue(BaseCanvas.getText(0x67).startsWith(LineRiderScreen.bodyLines[0]));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitFor(0));
		assertEquals(1, BaseCanvas.settings[1]);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForPage(0));
		// German texts
		assertEquals("Spielen", LineRiderScreen.itemLabels[0]);
	}
}
