/*
 * Drives the menus through the simulated phone. The program starts once for the class, and before
 * each test it returns to main menu page 0 by setting menuPage and requesting state 2. Each test
 * picks items by index and checks the page or state reached, the texts shown and the settings
 * bytes changed. Tests that change settings, language or nickname put them back where later tests
 * rely on them.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtMainMenu();
	}

	@Before
	public void mainMenu() throws Exception {
		LineRiderScreen.menuPage = 0;
		BaseCanvas.nextState = 2;
		assertTrue(Phone.waitForPage(0));
	}

	@Test
	public void helpShowsSixPagesThatScroll() throws Exception {
		Phone.choose(3);
		assertTrue(Phone.waitForPage(6));
		int paged = 0;
		for (int page = 0; page < 6; page++) {
			Phone.choose(page);
			assertTrue(Phone.waitFor(3));
			assertEquals(BaseCanvas.getText(0x2F + page), LineRiderScreen.title);
			// Only a text longer than the screen scrolls
			final boolean tall = LineRiderScreen.titleHeight + 1
					+ LineRiderScreen.bodyLines.length * (BaseCanvas.smallFontHeight + 2) > BaseCanvas.contentHeight;
			// '8' moves scrollPos to 1 only on a tall page, and '2' returns it to 0.
			Phone.press('8');
			assertEquals(tall ? 1 : 0, LineRiderScreen.scrollPos);
			Phone.press('2');
			assertEquals(0, LineRiderScreen.scrollPos);
			paged += tall ? 1 : 0;
			Phone.press(Phone.LEFT_SOFT);
			assertTrue(Phone.waitForPage(6));
		}
		assertTrue(paged > 0);
	}

	@Test
	public void optionsToggleTheirLabelsAndKeepTheirValues() throws Exception {
		Phone.choose(4);
		assertTrue(Phone.waitForPage(1));
		// These are the settings byte and the two labels of option items 0 to 3. Choosing item 0,
		// for example, turns settings[1] from 0 to 1 and its label from text 0x24 to 0x25.
		final int[] offsets = {1, 5, 4, 3};
		final int[][] labels = {{0x24, 0x25}, {0x2A, 0x2B}, {0x28, 0x29}, {0x27, 0x26}};
		for (int i = 0; i < 4; i++) {
			assertEquals(BaseCanvas.getText(labels[i][0]), LineRiderScreen.itemLabels[i]);
			Phone.choose(i);
			assertEquals(1, BaseCanvas.settings[offsets[i]]);
			assertEquals(BaseCanvas.getText(labels[i][1]), LineRiderScreen.itemLabels[i]);
		}
		// Kept when the program goes to the background, read back on the next start
		LineRider.canvas.hideNotify();
		LineRider.canvas.showNotify();
		// initialize copies record 1 of the store into this zeroed array, so the 1s checked next
		// can only come from saved settings; the loop then toggles each back to 0.
		BaseCanvas.settings = new byte[359];
		BaseCanvas.initialize();
		for (int i = 0; i < 4; i++) {
			assertEquals(1, BaseCanvas.settings[offsets[i]]);
			Phone.choose(i);
			assertEquals(0, BaseCanvas.settings[offsets[i]]);
		}
	}

	@Test
	public void nicknameFormTypesWithMultiTapAndNeedsText() throws Exception {
		Phone.choose(4);
		assertTrue(Phone.waitForPage(1));
		Phone.choose(4);
		assertTrue(Phone.waitFor(10));
		Phone.press('2');
		Phone.press('2');
		assertEquals("B", BaseCanvas.getValue(0x93));
		// The pause lets the multi-tap letter end, so '3' starts a new letter instead of cycling
		// the B.
		Thread.sleep(700);
		Phone.press('3');
		Phone.press('#');
		assertEquals("Bd ", BaseCanvas.getValue(0x93));
		// Cursor left, then backspace takes the letter before it
		Phone.press(-3);
		Phone.press(-8);
		assertEquals("B ", BaseCanvas.getValue(0x93));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForPage(1));
		assertEquals("B ", BaseCanvas.getValue(0x93));
	}

	@Test
	public void uploadAsksForANicknameThatCannotStayEmpty() throws Exception {
		// The nickname in settings slot 0x93 is emptied so the form opens blank. With no text
		// there is no left soft key and fire stays in state 10; one letter brings the label back
		// and backspace removes it again.
		BaseCanvas.setValue("", 0x93);
		Phone.choose(2);
		assertTrue(Phone.waitForPage(4));
		Phone.choose(0);
		assertTrue(Phone.waitForPage(5));
		Phone.choose(0);
		assertTrue(Phone.waitFor(10));
		assertNull(BaseCanvas.softKeyLabels[0]);
		Phone.press(Phone.FIRE);
		assertEquals(10, BaseCanvas.state);
		Phone.press('6');
		assertEquals(BaseCanvas.getText(0x03), BaseCanvas.softKeyLabels[0]);
		Phone.press(-8);
		assertNull(BaseCanvas.softKeyLabels[0]);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForPage(5));
	}

	@Test
	public void bluetoothSearchWithoutARadioShowsItsError() throws Exception {
		Phone.choose(2);
		assertTrue(Phone.waitForPage(4));
		Phone.choose(1);
		assertTrue(Phone.waitForPage(7));
		Phone.choose(0);
		assertTrue(Phone.waitFor(3));
		// The body is wrapped into lines, so they are joined with spaces before the comparison
		// with text 0x6D.
		assertEquals(BaseCanvas.getText(0x6D), String.join(" ", LineRiderScreen.bodyLines));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitForPage(7));
	}

	@Test
	public void aboutShowsTheJadNameAndVersion() throws Exception {
		Phone.choose(4);
		assertTrue(Phone.waitForPage(1));
		Phone.choose(5);
		assertTrue(Phone.waitFor(3));
		final String text = String.join(" ", LineRiderScreen.bodyLines);
		assertTrue(text, text.contains("Line Rider") && text.contains("1.1.17"));
	}

	@Test
	public void creditsScrollAndReturn() throws Exception {
		Phone.choose(4);
		assertTrue(Phone.waitForPage(1));
		Phone.choose(6);
		assertTrue(Phone.waitFor(5));
		// No key is pressed here, so scrollPos must grow by itself within 300 ms.
		final int start = LineRiderScreen.scrollPos;
		Thread.sleep(300);
		assertTrue(LineRiderScreen.scrollPos > start);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(2));
	}

	@Test
	public void languageSwitchesEveryText() throws Exception {
		Phone.choose(4);
		assertTrue(Phone.waitForPage(1));
		Phone.choose(7);
		assertTrue(Phone.waitForPage(0x0B));
		Phone.choose(2);
		assertTrue(Phone.waitForPage(0));
		// Item 2 of the language page stores 3, the resource id that reloadResources reads the
		// texts from. Choosing item 0 at the end brings back the "Play" label that later tests
		// expect.
		assertEquals(3, BaseCanvas.settings[0]);
		assertEquals(BaseCanvas.getText(0x20), LineRiderScreen.itemLabels[0]);
		assertNotEquals("Play", LineRiderScreen.itemLabels[0]);
		Phone.choose(4);
		assertTrue(Phone.waitForPage(1));
		Phone.choose(7);
		assertTrue(Phone.waitForPage(0x0B));
		Phone.choose(0);
		assertTrue(Phone.waitForPage(0));
		assertEquals("Play", LineRiderScreen.itemLabels[0]);
	}

	@Test
	public void pendingStateWaitsForTheLettersToSlideOut() throws Exception {
		LineRiderScreen.selectedItem = 1;
		Thread.sleep(1000);
		// Keys go straight to the canvas so the test can catch the request while it is pending.
		// nextState is 0x16 but state stays 2, because tick takes a request only when updateState
		// leaves transitionReady true.
		LineRider.canvas.KEYPRESSED(Phone.FIRE);
		LineRider.canvas.KEYRELEASED(Phone.FIRE);
		Phone.waitUntil(() -> BaseCanvas.nextState == 0x16);
		assertEquals(2, BaseCanvas.state);
		assertFalse(BaseCanvas.transitionReady);
		assertTrue(Phone.waitFor(0x16));
	}

	@Test
	public void playSwitchesToTheTrackScreenAndItsMenuBack() throws Exception {
		// State 1 belongs to the track screen, so GameCanvas.screen must become the shared
		// trackScreen; settings[5] is set for this test only and cleared at the end.
		BaseCanvas.settings[5] = 1;
		Phone.choose(0);
		assertTrue(Phone.waitFor(1));
		assertSame(BaseCanvas.trackScreen, GameCanvas.screen);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForPage(0x0C));
		assertTrue(GameCanvas.screen instanceof LineRiderScreen);
		Phone.choose(5);
		assertTrue(Phone.waitForPage(0));
		BaseCanvas.settings[5] = 0;
	}
}
