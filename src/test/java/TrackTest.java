/*
 * Drives the track editor in the running program with key presses and held keys, and checks the
 * effects on the static Physics state. The class reaches the main menu once. Before each test,
 * emptyTrackScreen fixes the settings and control scheme and calls Physics.restart. It then waits
 * for state 1, so every test begins on a new empty track. All tests share one program instance, so
 * settings changed inside a test either are reset by that setup or are set back by the test
 * itself.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TrackTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.startAtMainMenu();
	}

	/** Opens the track screen on a new empty track, standard keys, layout 0, no tips. */
	@Before
	public void emptyTrackScreen() throws Exception {
		BaseCanvas.settings[5] = 1;
		BaseCanvas.settings[1] = 0;
		Physics.controlScheme = 0;
		// restart requests state 1 through nextState, and waitFor only returns true once that
		// switch has finished.
		Physics.restart();
		assertTrue(Phone.waitFor(1));
	}

	/**
	 * Unlike Phone.press, which releases after 60 ms, hold keeps the key down for the given time
	 * so the cursor keeps moving.
	 */
	private static void hold(int keyCode, int millis) throws Exception {
		LineRider.canvas.KEYPRESSED(keyCode);
		Thread.sleep(millis);
		LineRider.canvas.KEYRELEASED(keyCode);
		Thread.sleep(100);
	}

	/**
	 * RIGHT_SOFT opens the in-game menu, page 0x0C, where choose moves to the item and selects it.
	 */
	private static void inGameMenu(int item) throws Exception {
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(Phone.waitForPage(0x0C));
		Phone.choose(item);
	}

	@Test
	public void tipsComeBeforeTheTrackScreen() throws Exception {
		BaseCanvas.settings[5] = 0;
		LineRiderScreen.tipsShown = 0;
		inGameMenu(5);
		assertTrue(Phone.waitForPage(0));
		Phone.choose(0);
		// Four tips, texts 0x86 to 0x89, each start the body and are dismissed with FIRE before
		// the track screen appears.
		for (int tip = 0; tip < 4; tip++) {
			assertTrue(Phone.waitFor(3));
			assertTrue(BaseCanvas.getText(0x86 + tip).startsWith(LineRiderScreen.bodyLines[0]));
			Phone.press(Phone.FIRE);
		}
		assertTrue(Phone.waitFor(1));
	}

	@Test
	public void standardKeysDrawLinesThatUndoTakesBack() throws Exception {
		final TrackScreen screen = BaseCanvas.trackScreen;
		Phone.press(Phone.FIRE);
		hold(-4, 800);
		hold(-2, 300);
		// Read before the second FIRE, because the line's end x, lines[2], becomes the cursor's
		// world x at that moment.
		final int x = Physics.screenToWorldX(screen.cursorX, 0);
		Phone.press(Phone.FIRE);
		assertEquals(1, Physics.lineCount);
		assertEquals(x, Physics.lines[2]);
		// Snapping on: the next line starts at the end of the last one
		hold(-3, 100);
		Phone.press(Phone.FIRE);
		hold(-2, 500);
		Phone.press(Phone.FIRE);
		assertEquals(2, Physics.lineCount);
		// lines holds four shorts per line, so lines[4], the second line's start x, equals
		// lines[2], the first line's end x.
		assertEquals(Physics.lines[2], Physics.lines[4]);
		// Each '3' takes back one line; two presses leave none.
		Phone.press('3');
		Phone.press('3');
		assertEquals(0, Physics.lineCount);
	}

	@Test
	public void simpleKeysDrawWithThePencil() throws Exception {
		// With settings[1] = 1, a hold between two FIREs draws several lines along the path, and
		// moving afterwards adds none.
		BaseCanvas.settings[1] = 1;
		Phone.press(Phone.FIRE);
		hold(-4, 1000);
		Phone.press(Phone.FIRE);
		final int count = Physics.lineCount;
		assertTrue(count > 2);
		hold(-2, 500);
		assertEquals(count, Physics.lineCount);
	}

	@Test
	public void rideFollowsTheRiderAndStops() throws Exception {
		// cameraX is read before riding, so both the follow check and the new-track check below
		// compare against the starting view.
		Physics.addLine(-20, 5, 400, 120);
		final int camera = Physics.cameraX;
		// '1' toggles the ride: the first press starts it, the second stops it and freezes the
		// points.
		Phone.press('1');
		assertTrue(Physics.riding);
		Thread.sleep(2000);
		assertTrue(Physics.points[0] > 200);
		assertTrue(Physics.cameraX > camera);
		Phone.press('1');
		assertFalse(Physics.riding);
		final int x = Physics.points[0];
		Thread.sleep(200);
		assertEquals(x, Physics.points[0]);
		// Follow off: the view stays
		BaseCanvas.settings[3] = 1;
		Phone.press('1');
		final int still = Physics.cameraX;
		Thread.sleep(500);
		assertEquals(still, Physics.cameraX);
		// settings is static and shared, so following is turned back on right away.
		BaseCanvas.settings[3] = 0;
		// New track: the view is back at the rider's start
		Phone.press('1');
		inGameMenu(4);
		assertTrue(Phone.waitFor(3));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(1));
		assertEquals(camera, Physics.cameraX);
	}

	@Test
	public void zoomKeepsTheCursorsPoint() throws Exception {
		final TrackScreen screen = BaseCanvas.trackScreen;
		final int x = Physics.screenToWorldX(screen.cursorX, 0);
		final int zoom = Physics.zoom;
		// '7' doubles zoom while keeping the world x under the cursor; '9' halves it back.
		Phone.press('7');
		assertEquals(zoom * 2, Physics.zoom);
		assertEquals(x, Physics.screenToWorldX(screen.cursorX, 0));
		Phone.press('9');
		assertEquals(zoom, Physics.zoom);
	}

	@Test
	public void controlsMenuChangesTheKeys() throws Exception {
		inGameMenu(3);
		assertTrue(Phone.waitFor(0x15));
		// Two '8' presses and FIRE pick the third entry of the controls list, scheme 2, under
		// which '1' no longer rides and '#' does.
		Phone.press('8');
		Phone.press('8');
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(1));
		assertEquals(2, Physics.controlScheme);
		Phone.press('1');
		assertFalse(Physics.riding);
		Phone.press('#');
		assertTrue(Physics.riding);
	}

	@Test
	public void saveNewTrackAndLoadItBack() throws Exception {
		Physics.addLine(0, 10, 100, 40);
		// With the value at 0x35 empty, saving passes through state 0x1A, where '2' is pressed;
		// the load list later shows the track as "A".
		BaseCanvas.setValue("", 0x35);
		inGameMenu(1);
		assertTrue(Phone.waitFor(0x13));
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(0x1A));
		Phone.press('2');
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(1));
		assertEquals(1, BaseCanvas.settings[2]);
		inGameMenu(4);
		assertTrue(Phone.waitFor(3));
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(Phone.waitFor(1));
		// The new track is empty, so the single line seen after loading must come from the saved
		// track.
		assertEquals(0, Physics.lineCount);
		inGameMenu(2);
		assertTrue(Phone.waitFor(0x14));
		assertEquals("A", LineRiderScreen.savedTrackNames[0]);
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(1));
		assertArrayEquals(new short[] {0, 10, 100, 40}, Physics.lines);
	}

	@Test
	public void bundledTrackLoadsAndRides() throws Exception {
		inGameMenu(2);
		assertTrue(Phone.waitFor(0x14));
		// Two '8' presses and FIRE load the third entry, whose name must be text 0xAB.
		Phone.press('8');
		Phone.press('8');
		Phone.press(Phone.FIRE);
		assertTrue(Phone.waitFor(1));
		assertEquals(BaseCanvas.getText(0xAB), BaseCanvas.getValue(0x35));
		assertTrue(Physics.lineCount > 0);
		Phone.press('1');
		Thread.sleep(1500);
		assertFalse(Constraint.snapped);
		assertTrue(Physics.points[0] > 200);
	}
}
