/*
 * Sends a track between two emulated phones, then checks cancelling a wait and filtering
 * discovered devices. A bluecove emulator server and a BluetoothReceiver run as child processes
 * that share a temporary folder and a free RMI port. The test JVM joins the same emulated stack,
 * finds the receiver and sends the bytes of Physics.writeTrack, then compares them with the file
 * the receiver writes. Both child processes are destroyed in the finally block.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

import org.junit.Test;

public class BluetoothTest {
	/** Starts a JVM on the emulated Bluetooth stack, in the folder that holds the emulator's settings. */
	private static Process java(File folder, String port, String classPath, String... main) throws Exception {
		// Seven fixed arguments come first: java, the four system properties, -cp and the class
		// path. The main class and its arguments follow, and output and errors go to a log in the
		// folder named after the main class.
		final String[] command = new String[main.length + 7];
		command[0] = "java";
		command[1] = "-Djava.rmi.server.hostname=127.0.0.1";
		command[2] = "-Dbluecove.stack=emulator";
		command[3] = "-Dbluecove.emu.rmiRegistryHost=localhost";
		command[4] = "-Dbluecove.emu.rmiRegistryPort=" + port;
		command[5] = "-cp";
		command[6] = classPath;
		System.arraycopy(main, 0, command, 7, main.length);
		return new ProcessBuilder(command).directory(folder).redirectErrorStream(true)
				.redirectOutput(new File(folder, main[0] + ".log")).start();
	}

	/**
	 * Paths are made absolute because each child process runs with the temporary folder as its
	 * working directory, where relative target paths would not resolve.
	 */
	private static String path(String... files) {
		String path = "";
		for (int i = 0; i < files.length; i++) {
			path += (i > 0 ? File.pathSeparator : "") + new File(files[i]).getAbsolutePath();
		}
		return path;
	}

	@Test(timeout = 120000)
	public void trackSentArrivesWholeAndDiscoveryKeepsPhonesOnly() throws Exception {
		final File folder = Files.createTempDirectory("bluetooth").toFile();
		final FileWriter properties = new FileWriter(new File(folder, "bluecove.emulator.properties"));
		properties.write("deviceClass=0x5A020C\ndeviceInquiryDuration=2\n");
		properties.close();
		// Port 0 asks the system for a free port, which is closed at once so the emulator server
		// can bind it.
		final ServerSocket socket = new ServerSocket(0);
		final String port = String.valueOf(socket.getLocalPort());
		socket.close();
		final Process server = java(folder, port, path("target/lib/bluecove.jar", "target/lib/bluecove-emu.jar"),
				"com.intel.bluetooth.emu.EmuServer", "--port", port);
		Process receiver = null;
		try {
			Thread.sleep(2000);
			receiver = java(folder, port, path("target/lib/microemulator.jar", "target/lib/bluecove.jar",
					"target/lib/bluecove-emu.jar", "target/classes", "target/test-classes"), "BluetoothReceiver", "received");
			Thread.sleep(2000);
			// The test JVM was not started with the emulator flags, so it sets them itself before
			// its first Bluetooth call.
			System.setProperty("bluecove.stack", "emulator");
			System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
			System.setProperty("bluecove.emu.rmiRegistryPort", port);
			LineRiderScreen.phoneNames = new String[0];
			BluetoothManager.startDiscovery();
			assertEquals(6, BluetoothManager.state);
			assertEquals(1, LineRiderScreen.phoneNames.length);
			Physics.loadTrack(BaseCanvas.loadResource(9));
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Physics.writeTrack(new DataOutputStream(bytes));
			BluetoothManager.openConnection(0);
			BluetoothManager.sendData(bytes.toByteArray());
			// As the game does: the receiver finishes once the sender closes the link
			BluetoothManager.cleanup();
			final File received = new File(folder, "received");
			for (int i = 0; i < 200 && !received.exists(); i++) {
				Thread.sleep(100);
			}
			assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(received.toPath()));
			// Waiting for a sender, then cancelled as the wait screen does: the wait ends
			final Thread waiting = new Thread(LineRiderScreen::waitForConnection);
			waiting.start();
			// Cancelling proves something only once the thread is listening, which a non-null
			// notifier shows.
			while (BluetoothManager.notifier == null) {
				Thread.sleep(100);
			}
			LineRiderScreen.requestId++;
			BluetoothManager.cleanup();
			waiting.join(5000);
			assertFalse(waiting.isAlive());
			// Discovery keeps phones only
			BluetoothManager.devices = new RemoteDevice[0];
			final RemoteDevice computer = new RemoteDevice("001122334455") {
			};
			final RemoteDevice phone = new RemoteDevice("001122334466") {
			};
			BluetoothManager.instance.deviceDiscovered(computer, new DeviceClass(0x100));
			BluetoothManager.instance.deviceDiscovered(phone, new DeviceClass(0x5A020C));
			BluetoothManager.instance.deviceDiscovered(phone, new DeviceClass(0x5A020C));
			assertArrayEquals(new RemoteDevice[] {phone}, BluetoothManager.devices);
		} finally {
			if (receiver != null) {
				receiver.destroy();
			}
			server.destroy();
		}
	}
}
