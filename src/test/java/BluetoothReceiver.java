import java.io.FileOutputStream;

/** Test helper: a second phone that waits for a sender and writes the bytes it receives to a file. */
public final class BluetoothReceiver {
	public static void main(String[] args) throws Exception {
		BluetoothManager.startServer();
		final byte[] data = BluetoothManager.receiveData();
		// The bytes are written under another name and then renamed, so a poller waiting for the
		// file sees it only when it is complete.
		final FileOutputStream out = new FileOutputStream(args[0] + ".part");
		out.write(data);
		out.close();
		new java.io.File(args[0] + ".part").renameTo(new java.io.File(args[0]));
		BluetoothManager.cleanup();
		System.exit(0);
	}
}
