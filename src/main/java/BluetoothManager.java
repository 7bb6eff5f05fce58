/*
 * Finds nearby phones over Bluetooth that offer one fixed serial-port service, then moves a byte
 * array between two phones over a stream connection. Every field is static and shared by the
 * discovery, connection and transfer code. startDiscovery blocks its caller, spinning on
 * Thread.yield until the DiscoveryListener callbacks change state or searchId. One phone calls
 * startServer and waits for a client, while the other opens a found record with openConnection.
 * Then sendData and receiveData trade offset and length headers and acknowledged offsets, and
 * cleanup cancels any pending search and closes the streams.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothManager implements DiscoveryListener {
	/**
	 * The single service UUID used both when searching peers and when advertising in startServer.
	 */
	public static final UUID[] serviceUuids = { new UUID("bf7ed26a1f8b4c9194479fb822934355", false) };

	public static BluetoothManager instance;
	public static DiscoveryAgent discoveryAgent;
	public static RemoteDevice[] devices;
	public static int searchId;
	public static ServiceRecord[] records;
	public static ServiceRecord pendingRecord;
	/**
	 * Values set here: 0 starting, 4 inquiry running, 5 inquiry completed, 6 all service searches
	 * done, 2 error, 1 terminated, which also stops the transfer loops.
	 */
	public static int state;
	/**
	 * Discoverable mode saved before startServer changes it, restored once a client has connected.
	 */
	public static int previousDiscoverable;
	public static StreamConnection connection;
	public static StreamConnectionNotifier notifier;
	private static DataInputStream input;
	private static DataOutputStream output;

	public static final void startDiscovery() {
		state = 0;
		if (instance == null) {
			instance = new BluetoothManager();
		}

		try {
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// Starts empty so deviceDiscovered appends each phone found during this inquiry.
			devices = new RemoteDevice[0];
			// Set before the inquiry starts so the wait loop below runs until inquiryCompleted
			// replaces 4 with 5, 2 or 1.
			state = 4;
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, instance);
			while (state == 4) {
				waitBriefly();
			}
		} catch (BluetoothStateException e) {
			state = 2;
		}

		// Only a completed inquiry goes on to service searches; an error or termination ends
		// discovery here.
		if (state != 5) {
			return;
		}

		searchId = -1;
		records = new ServiceRecord[0];
		// Counts records already passed to addPhoneName, so each record's host name is reported
		// once, in records order.
		int counter = 0;

		for (int deviceIndex = 0; deviceIndex < devices.length; deviceIndex++) {
			pendingRecord = null;

			try {
				// Besides the default attributes, the search also requests attribute 256.
				searchId = discoveryAgent.searchServices(
						new int[] { 256 }, serviceUuids, devices[deviceIndex], instance);
			} catch (BluetoothStateException e) {
				searchId = -1;
			}

			// serviceSearchCompleted resets searchId to -1 when the search ends; a search that
			// failed to start is already -1, so no wait happens.
			while (searchId >= 0) {
				waitBriefly();
			}

			// Adds at most one record per device, since servicesDiscovered keeps only the first
			// record it is given.
			while (counter < records.length) {
				RemoteDevice rd = records[counter].getHostDevice();
				String friendlyName;
				try {
					// With false the stack may answer from its cached name instead of asking the
					// remote device; a failed lookup passes null on.
					friendlyName = rd.getFriendlyName(false);
				} catch (IOException e) {
					friendlyName = null;
				}
				LineRiderScreen.addPhoneName(friendlyName);
				counter++;
			}

			// A terminated search sets state 1, which stops scanning the remaining devices.
			if (state != 5) {
				return;
			}
		}

		// Marks that every discovered device has been searched.
		state = 6;
	}

	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		// Only phones (major device class 0x200) are of interest
		if (deviceClass.getMajorDeviceClass() != 512) {
			return;
		}

		int index = 0;
		// Compares references, so a device reported twice by the inquiry is stored only once.
		while (index < devices.length && devices[index] != remoteDevice) {
			index++;
		}
		if (index < devices.length) {
			return;
		}

		// Grows the array by one to append the new phone.
		RemoteDevice[] newDevices = new RemoteDevice[devices.length + 1];
		System.arraycopy(devices, 0, newDevices, 0, devices.length);
		newDevices[devices.length] = remoteDevice;
		devices = newDevices;
	}

	public final void inquiryCompleted(int discType) {
		if (discType == INQUIRY_COMPLETED) {
			state = 5;
			return;
		}

		// On failure the device list is dropped; startDiscovery then returns because state is no
		// longer 5.
		devices = null;
		if (discType == INQUIRY_ERROR) {
			state = 2;
		}
		if (discType == INQUIRY_TERMINATED) {
			state = 1;
		}
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] servicesRecords) {
		// Keeps only the first record of this callback; serviceSearchCompleted later decides
		// whether it is kept.
		pendingRecord = servicesRecords[0];
	}

	public final void serviceSearchCompleted(int transID, int discType) {
		if (discType == SERVICE_SEARCH_TERMINATED) {
			state = 1;
		}

		// A record is appended only when the search finished normally and a record arrived.
		if (discType == SERVICE_SEARCH_COMPLETED && pendingRecord != null) {
			ServiceRecord[] newRecords = new ServiceRecord[records.length + 1];
			System.arraycopy(records, 0, newRecords, 0, records.length);
			newRecords[records.length] = pendingRecord;
			records = newRecords;
		}

		// Releases the wait loop in startDiscovery.
		searchId = -1;
	}

	public static final void openConnection(int index) throws Exception {
		// Asks the stack for a URL without authentication or encryption and without requiring
		// master role; when it has none, the URL is built from the record.
		String url = records[index].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		if (url == null) {
			url = buildConnectionUrl(records[index]);
		}
		connection = (StreamConnection) Connector.open(url);
	}

	public static final String buildConnectionUrl(ServiceRecord record) throws Exception {
		// Attribute 4 is read as a sequence of protocol entries, each a sequence whose first
		// element is a protocol UUID.
		DataElement protocolList = record.getAttributeValue(4);
		Enumeration protocolEntries = (Enumeration) protocolList.getValue();
		// Short UUID 3 is the RFCOMM protocol UUID.
		UUID rfcommUuid = new UUID(3L);

		while (protocolEntries.hasMoreElements()) {
			DataElement candidate = (DataElement) protocolEntries.nextElement();
			Enumeration candidateValues = (Enumeration) candidate.getValue();
			DataElement protocolUuid = (DataElement) candidateValues.nextElement();

			if (protocolUuid.getDataType() != DataElement.UUID || !rfcommUuid.equals(protocolUuid.getValue())) {
				continue;
			}

			DataElement port = (DataElement) candidateValues.nextElement();
			long portNumber = port.getLong();
			return "btspp://"
					+ record.getHostDevice().getBluetoothAddress()
					+ ":"
					+ portNumber
					+ ";authenticate=false;encrypt=false;master=false";
		}

		// Null when no entry names RFCOMM.
		return null;
	}

	public static final void startServer() throws Exception {
		LocalDevice localDevice = LocalDevice.getLocalDevice();
		previousDiscoverable = localDevice.getDiscoverable();
		try {
			// Failure to become discoverable is ignored; the server still opens.
			localDevice.setDiscoverable(DiscoveryAgent.GIAC);
		} catch (BluetoothStateException e) {
		}

		notifier = (StreamConnectionNotifier) Connector.open(
				"btspp://localhost:"
						+ serviceUuids[0]
						+ ";name=LineRider;authorize=false;authenticate=false;encrypt=false");
		// Blocks until a client connects.
		connection = notifier.acceptAndOpen();

		try {
			localDevice.setDiscoverable(previousDiscoverable);
		} catch (BluetoothStateException e) {
		}
	}

	/**
	 * Each round reads a header of start offset and total length, fills the buffer from that
	 * offset in chunks of at most 512 bytes, then writes back the highest offset reached as an
	 * acknowledgement.
	 */
	public static final byte[] receiveData() throws Exception {
		input = connection.openDataInputStream();
		output = connection.openDataOutputStream();
		byte[] data = null;
		int bytesRead = 0;
		long lastActiveTime = 0L;

		// Keeps looping while no buffer exists, while it is incomplete, or for 3000 ms after the
		// last activity so the sender still gets acknowledgements; state 1 aborts at once.
		while ((data == null
				|| bytesRead < data.length
				|| (lastActiveTime <= System.currentTimeMillis()
						&& lastActiveTime + 3000L > System.currentTimeMillis()))
				&& state != 1) {
			if (data == null || bytesRead < data.length) {
				try {
					int start = input.readInt();
					int length = input.readInt();
					if (data == null) {
						// The buffer is sized from the first header's length; later headers do not
						// resize it.
						data = new byte[length];
					}

					lastActiveTime = System.currentTimeMillis();
					// Starts at 1 so the chunk loop runs at least once.
					int count = 1;

					while (count > 0 && state != 1 && start < length) {
						count = input.read(
								data,
								start,
								Math.min(512, length - start));
						if (count > 0) {
							start += count;
							if (bytesRead < start) {
								// Keeps the highest offset, not a sum, so resent overlapping bytes
								// are not counted twice; a 1000-byte header at offset 0 read as
								// 512 then 488 gives 1000.
								bytesRead = start;
							}
						}
					}

					lastActiveTime = System.currentTimeMillis();
				} catch (Exception e) {
				}
			}

			try {
				output.writeInt(bytesRead);
				output.flush();
			} catch (Exception e) {
				// A write failure ends the loop only after all data has arrived; earlier failures
				// are retried next round.
				if (data != null && bytesRead >= data.length) {
					break;
				}
			}

			waitBriefly();
		}

		return data;
	}

	/**
	 * Each round sends a header of offset and total length followed by every byte from the offset
	 * onward, then resumes from the offset the receiver acknowledges; 1000 bytes acknowledged at
	 * 600 are resent as header 600, 1000 plus bytes 600 to 999.
	 */
	public static final void sendData(byte[] data) throws Exception {
		input = connection.openDataInputStream();
		output = connection.openDataOutputStream();
		int offset = 0;

		while (offset < data.length && state != 1) {
			output.writeInt(offset);
			output.writeInt(data.length);
			output.write(data, offset, data.length - offset);
			output.flush();
			waitBriefly();

			try {
				// If no acknowledgement can be read, offset stays put and the same remainder is
				// sent again.
				offset = input.readInt();
			} catch (Exception e) {
			}
		}
	}

	public static final void waitBriefly() {
		// Only yields the thread, so the waiting loops that call it spin without sleeping.
		Thread.yield();
	}

	public static final void cleanup() {
		if (discoveryAgent != null) {
			if (state == 4) {
				// Stops an inquiry still running, which would otherwise keep startDiscovery
				// waiting.
				discoveryAgent.cancelInquiry(instance);
			}
			if (searchId >= 0) {
				discoveryAgent.cancelServiceSearch(searchId);
			}
			discoveryAgent = null;
		}

		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
			input = null;
		}

		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
			}
			output = null;
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (Throwable t) {
			}
			connection = null;
		}

		if (notifier != null) {
			try {
				notifier.close();
			} catch (Exception e) {
			}
			notifier = null;
		}

		// A state still at 0 becomes 1, the value the transfer loops stop on.
		if (state == 0) {
			state = 1;
		}
	}
}
