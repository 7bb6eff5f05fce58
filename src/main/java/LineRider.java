/*
 * Starts the game once and then drives it from its own thread. The first startApp builds and shows
 * the canvas, opens the language menu if no language is set yet, and starts run. run ticks the
 * canvas about every 50 ms until exitRequested is set, skipping ticks while paused, then saves
 * state and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;

/** The MIDlet: shows the canvas and runs the frame loop. */
public final class LineRider extends BaseGame implements Runnable {
	public static LineRider midlet;
	public static boolean paused = false;
	public static boolean exitRequested = false;
	public static GameCanvas canvas;

	public final void startApp() {
		paused = false;
		// A later startApp, such as after a pause, only clears the pause flag, so setup and the
		// thread run once.
		if (midlet != null) {
			return;
		}
		midlet = this;
		canvas = new GameCanvas();
		canvas.setup();
		Display.getDisplay(this).setCurrent(canvas);
		// The first run asks for the language first
		if (BaseCanvas.settings[0] == 0) {
			BaseCanvas.state = 2;
			LineRiderScreen.menuPage = 0x0B;
		}
		canvas.switchScreen();
		new Thread(this).start();
	}

	public final void pauseApp() {
		paused = true;
	}

	public final void destroyApp(boolean force) {
		BaseCanvas.saveState();
	}

	public final void run() {
		while (!exitRequested) {
			final long start = System.currentTimeMillis();
			if (!paused) {
				canvas.tick();
			}
			// The 50 ms frame budget minus the tick's own time, with a 5 ms floor: a 20 ms tick
			// sleeps 30 ms, and a 60 ms tick still sleeps 5.
			final long wait = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(5, wait));
			} catch (InterruptedException e) {
			}
		}
		BaseCanvas.saveState();
		notifyDestroyed();
	}
}
