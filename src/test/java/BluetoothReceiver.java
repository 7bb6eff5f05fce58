/** Test helper: a second phone that waits for a sender and prints the bytes it receives. */
public final class BluetoothReceiver {
	public static void main(String[] args) throws Exception {
		BluetoothManager.startServer();
		final byte[] data = BluetoothManager.receiveData();
		final StringBuffer hex = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			hex.append(Integer.toHexString(0x100 | data[i] & 0xFF).substring(1));
		}
		System.out.println(hex);
		BluetoothManager.cleanup();
		System.exit(0);
	}
}
