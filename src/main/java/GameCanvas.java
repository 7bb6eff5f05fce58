/*
 * Drives the game's screens: each tick counts frames, turns a held key into a repeated key action,
 * updates the current screen, switches screens on request and repaints. Input and screen state
 * live in BaseCanvas static fields, which the key callbacks write and tick consumes. Painting
 * draws the screen and then the two soft-key labels along the footer, ignoring any exception.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullScreenCanvas {
	public static BaseCanvas screen;
	public static boolean busy = false;
	public static int repeatCount = 0;

	public final void setup() {
		// Full-screen mode is set before the width is read so the width covers the whole display.
		setFullScreenMode(true);
		BaseCanvas.initialize();
		BaseCanvas.state = 0;
		BaseCanvas.screenWidth = getWidth();
	}

	public final void switchScreen() {
		BaseCanvas.heldKey = 0;
		BaseCanvas.keyAction = 0;
		BaseCanvas.frameCount = 0;
		// State 7 ends the program through exitRequested instead of opening another screen.
		if (BaseCanvas.state == 7) {
			LineRider.exitRequested = true;
			return;
		}
		if (screen != null) {
			screen.release();
		}
		BaseCanvas.previousState = BaseCanvas.state;
		// A state of -1 keeps tick from starting another switch until the new screen sets a state
		// of 0 or more.
		BaseCanvas.state = -1;
		// State 1 reuses the existing track screen; any other state builds a new LineRiderScreen.
		if (BaseCanvas.previousState == 1) {
			screen = BaseCanvas.trackScreen;
		} else {
			screen = new LineRiderScreen();
		}
		screen.setup();
	}

	public final void tick() {
		BaseCanvas.frameCount++;
		if (BaseCanvas.heldKey != 0) {
			repeatCount++;
		}

		// Held keys repeat after a few frames, except select and the soft keys
		if (BaseCanvas.heldKey != 0
				&& BaseCanvas.keyAction == 0
				&& BaseCanvas.heldKey != 8
				&& BaseCanvas.heldKey != -7
				&& BaseCanvas.heldKey != -11
				&& repeatCount > 5) {
			// Starting on the sixth tick a key is held, the held key is fed again as an action on
			// every tick.
			BaseCanvas.keyAction = BaseCanvas.heldKey;
		}

		screen.tick();
		// Cleared after the screen's tick so each press or repeat acts for one frame only.
		BaseCanvas.keyAction = 0;

		if (BaseCanvas.state >= 0 && BaseCanvas.switchRequested) {
			switchScreen();
		}

		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g) {
		try {
			drawScreen(g);
		} catch (Exception e) {
		}
	}

	public final void drawScreen(Graphics g) {
		try {
			// Layout is measured on the first paint, reserving the footer height plus 2 pixels at
			// the bottom.
			if (BaseCanvas.contentHeight <= 0) {
				BaseCanvas.screenWidth = getWidth();
				BaseCanvas.screenHeight = getHeight();
				BaseCanvas.contentHeight = getHeight() - (BaseCanvas.footerHeight + 2);
			}

			g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			g.setColor(0);

			if (screen != null) {
				screen.render(g);
			}

			g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
			int y = BaseCanvas.contentHeight;
			g.setColor(0xFF);

			if (BaseCanvas.softKeyLabels[0] != null) {
				// Anchor 20 is TOP plus LEFT and anchor 24 is TOP plus RIGHT in Graphics.
				BaseCanvas.drawSoftKey(g, BaseCanvas.softKeyLabels[0], 1, y + 1, 20, 0);
			}

			if (BaseCanvas.softKeyLabels[1] != null) {
				BaseCanvas.drawSoftKey(g, BaseCanvas.softKeyLabels[1], BaseCanvas.screenWidth - 1, y + 1, 24, 0);
			}
		} catch (Exception e) {
		}
	}

	public final void KEYPRESSED(int keyCode) {
		// Presses are ignored while a screen switch is pending.
		if (BaseCanvas.switchRequested) {
			return;
		}

		BaseCanvas.keyCode = keyCode;
		int key = mapKey(keyCode);

		BaseCanvas.heldKey = key;
		BaseCanvas.keyAction = key;
		repeatCount = 0;
	}

	/**
	 * Starts from the game action, keeps raw codes for digits, # and * and soft keys, then maps
	 * '2', '4', '6', '8' to UP, LEFT, RIGHT, DOWN (1, 2, 5, 6) and '5' or -6 to FIRE (8).
	 */
	public final int mapKey(int keyCode) {
		int key = 0;
		try {
			key = getGameAction(keyCode);
		} catch (Exception e) {
		}

		if ((keyCode >= '0' && keyCode <= '9')
				|| keyCode == KEY_POUND
				|| keyCode == KEY_STAR
				|| keyCode == -7
				|| keyCode == -11
				|| keyCode == -8) {
			key = keyCode;
		}
		if (keyCode == '2') {
			key = 1;
		}
		if (keyCode == '8') {
			key = 6;
		}
		if (keyCode == '4') {
			key = 2;
		}
		if (keyCode == '6') {
			key = 5;
		}
		if (keyCode == '5' || keyCode == -6) {
			key = 8;
		}

		if (key != 0) {
			return key;
		}
		// A key with no game action or mapping passes through as its raw code.
		return keyCode;
	}

	public final void KEYRELEASED(int keyCode) {
		BaseCanvas.heldKey = 0;
	}

	public final void showNotify() {
		BaseCanvas.heldKey = 0;
		BaseCanvas.keyCode = 0;
		LineRider.paused = false;
	}

	public final void hideNotify() {
		BaseCanvas.heldKey = 0;
		BaseCanvas.keyCode = 0;
		// Hiding the canvas pauses the game, pauses physics when the track screen was last active,
		// and saves state.
		LineRider.paused = true;
		if (BaseCanvas.previousState == 1) {
			Physics.setPaused(true);
		}
		BaseCanvas.saveState();
	}
}
