import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

import org.junit.Test;

public class BluetoothTest {
	private static Process java(File folder, String port, String... main) throws Exception {
		final String[] command = new String[] {"java", "-Djava.rmi.server.hostname=127.0.0.1",
				"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
				"-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", System.getProperty("java.class.path"), main[0],
				main.length > 1 ? main[1] : "", main.length > 2 ? main[2] : ""};
		return new ProcessBuilder(command).directory(folder).redirectErrorStream(false).start();
	}

	@Test(timeout = 120000)
	public void trackSentArrivesWholeOnTheOtherPhone() throws Exception {
		final File folder = Files.createTempDirectory("bluetooth").toFile();
		final FileWriter properties = new FileWriter(new File(folder, "bluecove.emulator.properties"));
		properties.write("deviceClass=0x5A020C\ndeviceInquiryDuration=2\n");
		properties.close();
		final ServerSocket socket = new ServerSocket(0);
		final String port = String.valueOf(socket.getLocalPort());
		socket.close();
		final Process server = java(folder, port, "com.intel.bluetooth.emu.EmuServer", "--port", port);
		Process receiver = null;
		try {
			Thread.sleep(2000);
			receiver = java(folder, port, "BluetoothReceiver");
			Thread.sleep(2000);
			System.setProperty("bluecove.stack", "emulator");
			System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
			System.setProperty("bluecove.emu.rmiRegistryPort", port);
			LineRiderScreen.trackNames = new String[0];
			BluetoothManager.startDiscovery();
			assertEquals(6, BluetoothManager.state);
			assertEquals(1, LineRiderScreen.trackNames.length);
			Physics.loadTrack(BaseCanvas.loadResource(9));
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Physics.writeTrack(new DataOutputStream(bytes));
			final StringBuffer hex = new StringBuffer();
			for (byte b : bytes.toByteArray()) {
				hex.append(Integer.toHexString(0x100 | b & 0xFF).substring(1));
			}
			BluetoothManager.openConnection(0);
			BluetoothManager.sendData(bytes.toByteArray());
			final BufferedReader received = new BufferedReader(new InputStreamReader(receiver.getInputStream()));
			assertEquals(hex.toString(), received.readLine());
			BluetoothManager.cleanup();
		} finally {
			if (receiver != null) {
				receiver.destroy();
			}
			server.destroy();
		}
	}

	@Test
	public void discoveryKeepsPhonesOnly() {
		BluetoothManager.devices = new RemoteDevice[0];
		final BluetoothManager manager = new BluetoothManager();
		final RemoteDevice computer = new RemoteDevice("001122334455") {
		};
		final RemoteDevice phone = new RemoteDevice("001122334466") {
		};
		manager.deviceDiscovered(computer, new DeviceClass(0x100));
		manager.deviceDiscovered(phone, new DeviceClass(0x5A020C));
		manager.deviceDiscovered(phone, new DeviceClass(0x5A020C));
		assertArrayEquals(new RemoteDevice[] {phone}, BluetoothManager.devices);
	}
}
