import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/** Test helper: starts the MIDlet in a headless MicroEmulator and presses its keys. */
public final class Phone {
	public static final int FIRE = -5;
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	/** Starts the program once per test JVM, with the .jad's properties and record stores in memory. */
	public static void start() throws Exception {
		if (LineRider.midlet != null) {
			return;
		}
		final Headless headless = new Headless();
		// Headless keeps its Common in a private field. Reflection reads it so the parameters can
		// be set here.
		final Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		final Common emulator = (Common) field.get(headless);
		emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// The .jad's properties, as the start command's --propertiesjad hands them on
		final Field jad = Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		((JadProperties) jad.get(emulator)).read(new FileInputStream("LineRider.jad"));
		new LineRider().startApp();
		// Paints the canvas as the display would, so that the menus' letters slide
		final Image image = Image.createImage(LineRider.canvas.getWidth(), LineRider.canvas.getHeight());
		final Thread painter = new Thread() {
			public void run() {
				while (true) {
					LineRider.canvas.paint(image.getGraphics());
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		// Daemon, so the endless paint loop does not keep the JVM alive once the tests end.
		painter.setDaemon(true);
		painter.start();
	}

	/** Starts the program and goes through the first run (English, standard keys) to the main menu. */
	public static void startAtMainMenu() throws Exception {
		start();
		waitFor(2);
		press(FIRE);
		waitFor(3);
		press(LEFT_SOFT);
		waitFor(0);
		press(LEFT_SOFT);
		waitFor(2);
	}

	/** Presses and releases a key, then waits a few frames. */
	public static void press(int keyCode) throws Exception {
		// KEYPRESSED and KEYRELEASED are called directly. The 60 ms hold and the 140 ms after it
		// give the game frames to see both.
		LineRider.canvas.KEYPRESSED(keyCode);
		Thread.sleep(60);
		LineRider.canvas.KEYRELEASED(keyCode);
		Thread.sleep(140);
	}

	/** Moves the menu selection to an item and selects it. */
	public static void choose(int item) throws Exception {
		// The selection moves only once no page or state switch is pending. The result of this
		// wait is not checked.
		waitUntil(() -> LineRiderScreen.pendingPage < 0 && BaseCanvas.nextState < 0);
		// item must be one that '8' steps can reach, because the loop has no limit on presses.
		while (LineRiderScreen.selectedItem != item) {
			press('8');
		}
		press(FIRE);
	}

	public static boolean waitUntil(BooleanSupplier condition) throws Exception {
		// At most 100 checks 50 ms apart, about five seconds. Then 100 ms more and a final check
		// decide the result.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		return condition.getAsBoolean();
	}

	/** Waits until the running screen is in the state, for at most five seconds. */
	public static boolean waitFor(int state) throws Exception {
		return waitUntil(() -> BaseCanvas.state == state && BaseCanvas.nextState < 0 && !BaseCanvas.switchRequested);
	}

	/** Waits until the main menu shows a page. */
	public static boolean waitForPage(int page) throws Exception {
		return waitUntil(() -> BaseCanvas.state == 2 && LineRiderScreen.menuPage == page
				&& LineRiderScreen.pendingPage < 0);
	}
}
