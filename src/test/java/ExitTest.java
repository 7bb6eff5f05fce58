/*
 * Walks the right soft key to page 2 twice: choosing item 1 there returns to the main menu, and
 * choosing item 0 sets exitRequested.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void backAndExitEndTheProgram() throws Exception {
		Phone.startAtMainMenu();
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForPage(2));
		Phone.choose(1);
		assertTrue(Phone.waitForPage(0));
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForPage(2));
		Phone.choose(0);
		assertTrue(Phone.waitUntil(() -> LineRider.exitRequested));
	}
}
