import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullScreenCanvas {
	public static BaseCanvas screen;
	public static boolean busy = false;
	public static int repeatCount = 0;

	public final void setup() {
		setFullScreenMode(true);
		BaseCanvas.initialize();
		BaseCanvas.state = 0;
		BaseCanvas.width = getWidth();
	}

	public final void switchScreen() {
		BaseCanvas.currentKey = 0;
		BaseCanvas.pendingKey = 0;
		BaseCanvas.frameCount = 0;
		if (BaseCanvas.state == 7) {
			LineRider.exitRequested = true;
			return;
		}
		if (screen != null) {
			screen.release();
		}
		int i = BaseCanvas.state;
		BaseCanvas.previousState = BaseCanvas.state;
		BaseCanvas.state = -1;
		if (i == 1) {
			screen = BaseCanvas.background;
		} else {
			screen = new LineRiderScreen();
		}
		screen.setup();
	}

	public final void tick() {
		BaseCanvas.frameCount++;
		if (BaseCanvas.currentKey != 0) {
			repeatCount++;
		}

		// Held keys repeat after a few frames, except select and the soft keys
		if (BaseCanvas.currentKey != 0
				&& BaseCanvas.pendingKey == 0
				&& BaseCanvas.currentKey != 8
				&& BaseCanvas.currentKey != -7
				&& BaseCanvas.currentKey != -11
				&& repeatCount > 5) {
			BaseCanvas.pendingKey = BaseCanvas.currentKey;
		}

		screen.tick();
		BaseCanvas.pendingKey = 0;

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
			if (BaseCanvas.bottomLimit <= 0) {
				BaseCanvas.width = getWidth();
				BaseCanvas.height = getHeight();
				BaseCanvas.bottomLimit = getHeight() - (BaseCanvas.footerHeight + 2);
			}

			g.setClip(0, 0, BaseCanvas.width, BaseCanvas.height);
			g.setColor(0);

			if (screen != null) {
				screen.render(g);
			}

			g.setClip(0, 0, BaseCanvas.width, BaseCanvas.height);
			int y = BaseCanvas.bottomLimit;
			g.setColor(0xFF);

			if (BaseCanvas.softKeyLabels[0] != null) {
				BaseCanvas.drawSoftKey(g, BaseCanvas.softKeyLabels[0], 1, y + 1, 20, 0);
			}

			if (BaseCanvas.softKeyLabels[1] != null) {
				BaseCanvas.drawSoftKey(g, BaseCanvas.softKeyLabels[1], BaseCanvas.width - 1, y + 1, 24, 0);
			}
		} catch (Exception e) {
		}
	}

	public final void KEYPRESSED(int keyCode) {
		if (BaseCanvas.state >= 0) {
			return;
		}

		BaseCanvas.lastKey = keyCode;
		int key = mapKey(keyCode);

		BaseCanvas.currentKey = key;
		BaseCanvas.pendingKey = key;
		repeatCount = 0;
	}

	public final int mapKey(int keyCode) {
		int key = 0;
		try {
			key = getGameAction(keyCode);
		} catch (Exception e) {
		}

		if ((keyCode >= '0' && keyCode <= '9')
				|| keyCode == 35
				|| keyCode == 42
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
		return keyCode;
	}

	public final void KEYRELEASED(int keyCode) {
		BaseCanvas.currentKey = 0;
	}

	public final void showNotify() {
		BaseCanvas.currentKey = 0;
		BaseCanvas.lastKey = 0;
		LineRider.paused = false;
	}

	public final void hideNotify() {
		BaseCanvas.currentKey = 0;
		BaseCanvas.lastKey = 0;
		LineRider.paused = true;
		if (BaseCanvas.previousState == 1) {
			Physics.setPaused(true);
		}
		BaseCanvas.saveState();
	}
}
