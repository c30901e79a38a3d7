/*
 * Keeps one GATT connection to a Bluetooth LE device and turns its events into BroadcastMessage
 * broadcasts sent through AppUtil. connect() opens or reuses the connection, and gattCallback
 * reacts to connection changes by starting service discovery or clearing the cached
 * characteristics. onServicesDiscovered fills the write, notify, UART and battery characteristic
 * fields that writeBytes, readBattery and the notification toggles then use. The callback and the
 * package-facing methods share these fields and servicesReady, so commands reach the device only
 * after discovery has stored both writeCharacteristic and notifyCharacteristic. Reads and
 * notifications come back later through the callback as broadcasts, never as return values.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Bluetooth LE client for one device: connects, finds the write, notify, UART and battery
 * characteristics, and forwards everything received as BroadcastMessage broadcasts.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
class BleManager {

	// Client Characteristic Configuration descriptor UUID from the Bluetooth standard;
	// setCharacteristicNotify writes the enable or disable value to this descriptor so the device
	// starts or stops sending notifications.
	private static final UUID CLIENT_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Fetched lazily by connect(); while it is null, disconnect() and setCharacteristicNotify() do
	// nothing.
	BluetoothAdapter bluetoothAdapter = null;
	Context context = null;
	// Not assigned anywhere in this class; getDeviceName() returns whatever it holds, initially
	// the empty string.
	String deviceName = "";

	// The current GATT client; connect() closes it and replaces it when a different device is
	// requested.
	BluetoothGatt gatt = null;
	BluetoothDevice device = null;
	// Called with the device when the link reaches STATE_DISCONNECTED; may stay null.
	DisconnectListener listener = null;
	// Filled during service discovery and cleared on disconnect; writeBytes and the sendCommand
	// methods do nothing unless both write and notify characteristics are non-null.
	BluetoothGattCharacteristic writeCharacteristic = null;
	BluetoothGattCharacteristic notifyCharacteristic = null;
	BluetoothGattCharacteristic batteryCharacteristic = null;
	
	BleManager (Context context) {

		this.context = context;
		
	}
	final private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			// The field check ignores a connect event when no client is held; otherwise discovery
			// starts and its result arrives in onServicesDiscovered.
			if(newState == BluetoothProfile.STATE_CONNECTED && BleManager.this.gatt != null) {

				broadcastMessage(context, 60002, "");

				// Recording the device lets a later connect() to the same address reuse the
				// existing gatt instead of opening a new one.
				device = gatt.getDevice();
				BleManager.this.gatt.discoverServices();

			} else if (newState == BluetoothProfile.STATE_DISCONNECTING) {

				// Disconnecting and disconnected both report the same message type, 60003.
				broadcastMessage(context, 60003, "");

			}else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				broadcastMessage(context, 60003, "");
				// Clearing the cached characteristics keeps writeBytes and the sendCommand methods
				// from writing on a dropped link until discovery runs again.
				lastCharacteristic = null;
				writeCharacteristic = null;
				notifyCharacteristic = null;
		        batteryCharacteristic = null;
				servicesReady = false;
				if (listener != null) {
					listener.onConnectionStateChangeInvokedBecauseOfDisconnection(gatt.getDevice());
				}

			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			String serviceUUID = "";
			String charUUID = "";

			List<BluetoothGattService> gattServices = BleManager.this.gatt.getServices();

			// Services and characteristics are matched by the first eight hex digits of their
			// lowercase UUID string; a later match overwrites an earlier one in the same field.
			for (BluetoothGattService gattService : gattServices) {
				serviceUUID = gattService.getUuid().toString();

				if (gattService.getUuid().toString().toLowerCase(Locale.US).startsWith("00000001")) {
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						charUUID = gattCharacteristic.getUuid().toString();
						if (charUUID.toLowerCase(Locale.US).startsWith("00000002")) {
							// servicesReady is set by the write, notify or UART characteristic on
							// its own, so it can be true while writeCharacteristic is still null.
							servicesReady = true;
							writeCharacteristic = gattCharacteristic;
						} else if (charUUID.toLowerCase(Locale.US).startsWith("00000003")) {
							servicesReady = true;
							notifyCharacteristic = gattCharacteristic;
							// Notifications on the main notify characteristic are turned on as
							// soon as it is found, before the discovery broadcast below.
							setCharacteristicNotify(notifyCharacteristic, true);
						}
					}
				} else if (gattService.getUuid().toString().toLowerCase(Locale.US).startsWith("0000180f")) {
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						charUUID = gattCharacteristic.getUuid().toString();
						if (charUUID.toLowerCase(Locale.US).startsWith("00002a19")) {
							// Battery Level characteristic of the standard Battery service;
							// readBattery() reads it and onCharacteristicRead reports the value.
							batteryCharacteristic = gattCharacteristic;
						}
					}
				} else if (serviceUUID.toLowerCase(Locale.US).startsWith("6e400001")) {
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						charUUID = gattCharacteristic.getUuid().toString();
						if (charUUID.toLowerCase(Locale.US).startsWith("6e400003")) {
							servicesReady = true;
							// Only stored here; notifications for it are turned on through
							// logAndEnableNotify("DEBUG").
							uartCharacteristic = gattCharacteristic;
						}
					}
				}
			}
			
			// Type 60004 is broadcast only when discovery succeeded, even if no characteristic
			// matched; the fields above are filled whatever the status.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (writeCharacteristic != null) {
					BluetoothGattCharacteristic characteristic;
					characteristic = notifyCharacteristic;
				}

				broadcastMessage(context, 60004, "");
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			String log = "";

			if (status == BluetoothGatt.GATT_SUCCESS) {
				if(characteristic.getUuid().toString().toLowerCase(Locale.US).startsWith("00002a19")){
					// The first byte is read as unsigned 8-bit, so 0x5A gives 90, sent as the text
					// "90" with type 70006.
					Integer batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					log +=  batteryLevel;
					broadcastMessage(context, 70006, log);

				} else {
					// Any other successful read is reported as type 60005 with its raw text and a
					// hex dump.
					broadcastCharacteristic(context, 60005, characteristic);
				}

			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// UART notifications are forwarded as text with type 70008; getStringValue(0) decodes
			// the whole value from offset 0.
			if(characteristic.getUuid().toString().toLowerCase(Locale.US).startsWith("6e400003")){
				String data = characteristic.getStringValue(0);
				broadcastMessage(context, 70008, data);
			} else {
				byte[] data = characteristic.getValue();

				//첫 데이터 이후 데이터 parsing 처리

				String logMsg = "";
				// Builds a slash-separated list of bytes 1 onward as unsigned numbers, while byte
				// 0 becomes the message type, e.g. {0x05, 0x10, 0xFF} gives "16/255" with type 5.
				for(int i = 1 ; i < data.length ; i++){
					if(data[0] == 0x1c && data.length > 2){
						logMsg =  "" + (((data[1] & 0xff) << 8) | (data[2] & 0xff));
					}
					if(data[0] == 0x13 && data.length > 2){
						logMsg =  "" + (((data[1] & 0xff) << 8) | (data[2] & 0xff));
					}

					if( i == 1){
						// Adding 256 to a negative byte yields its unsigned value, so -1 (0xFF)
						// becomes 255.
						logMsg = "" + (data[i] >= 0 ? (int)data[i] : 256 + data[i]);

					}else{
						logMsg += "/" +(data[i] >= 0 ? (int)data[i] : 256 + data[i] );
					}
				}

				// data[0] widens as a signed byte, so a first byte 0xF0 arrives as message type
				// -16.
				broadcastMessage(context, data[0], logMsg);
			}
		}
	};

	// Turns notifications for one characteristic on or off in two steps: the local
	// setCharacteristicNotification call, then a write of the enable or disable value to its
	// configuration descriptor. It returns quietly when the adapter, client or characteristic is
	// null, when the notify property is missing, or when the descriptor is absent; in that last
	// case the local setting has already changed.
	private void setCharacteristicNotify(BluetoothGattCharacteristic characteristic, boolean isOn) {
		if (bluetoothAdapter == null || gatt == null || characteristic == null)
			return;

		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
			return;

		gatt.setCharacteristicNotification(characteristic, isOn);
		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
		if (isOn) {
			if (clientConfig == null)
				return;
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			if (clientConfig == null)
				return;
			clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		gatt.writeDescriptor(clientConfig);
	}

	// Reports the value as two lines, the bytes decoded as a String and then a hex dump, so bytes
	// 0x41 0x42 give "AB" followed by "41 42 ".
	private void broadcastCharacteristic(Context context, int messageType,
															BluetoothGattCharacteristic characteristic) {
		characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

		byte[] bytes = characteristic.getValue();
		StringBuilder stringBuilder = new StringBuilder(bytes.length);
		if (bytes != null && bytes.length > 0) {
			for (byte byteChar : bytes) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
		}

		BroadcastMessage cm = new BroadcastMessage();
		cm.MessageType = messageType;
		cm.Message = new String(bytes) + '\n'
				+ stringBuilder.toString();
		AppUtil.sendBroadcastMessage(context, cm);
	}

	// Wraps the type and text in a BroadcastMessage and sends it through AppUtil with the given
	// context.
	private void broadcastMessage(Context context, int messageType, String message) {
		BroadcastMessage cm = new BroadcastMessage();
		cm.MessageType = messageType;
		cm.Message = message;
		AppUtil.sendBroadcastMessage(context, cm);
	}

	// Only requests the disconnect; the characteristic fields are cleared later in
	// onConnectionStateChange when STATE_DISCONNECTED arrives, and the client stays open so
	// connect() can reuse it.
	void disconnect() {
		if (bluetoothAdapter == null || gatt == null)
			return;
		gatt.disconnect();
	}

	// If the same device is already held and gatt.connect() accepts a reconnect, the existing
	// client is reused; otherwise the old client is closed and a new one is opened with
	// autoConnect false, reporting to gattCallback.
	void connect(final String deviceAddress) {
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		// Returns without any broadcast when the device has no Bluetooth adapter.
		if (bluetoothAdapter == null) {
			return;
		}

		if (device != null && deviceAddress.equals(device.getAddress()) && gatt != null) {
			if (gatt.connect()) {
				return;
			}
		}

		// Closing before replacing releases the old client so that two clients for the connection
		// are not open at once.
		if (gatt != null) {
			gatt.close();
		}

		device = bluetoothAdapter.getRemoteDevice(deviceAddress);

		gatt = device.connectGatt(context, false, gattCallback);
	}
	
	static int counter = 0;
	
	BluetoothGattCharacteristic uartCharacteristic;
	BluetoothGattCharacteristic lastCharacteristic;

	// Queues a write with the default write type, which expects a response from the device;
	// success or failure is not reported back to the caller.
	void writeBytes(byte[] data) {
		if (writeCharacteristic == null) {
			return;
		}
		if (notifyCharacteristic == null) {
			return;
		}
		if (writeCharacteristic != null){
			writeCharacteristic.setValue(data);
			writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			if (gatt != null) {

				gatt.writeCharacteristic(writeCharacteristic);

			}
		}
	}

	// Set during discovery when a write, notify or UART characteristic is found, and cleared on
	// disconnect.
	boolean servicesReady;

	String getDeviceName() {

		return deviceName;

	}

	// Turns notifications off for the debug (UART) or the main notify characteristic
	void enableNotifications(String type) {

		BluetoothGattCharacteristic characteristic;
		// Any type other than "DEBUG" selects the main notify characteristic; a null choice makes
		// setCharacteristicNotify return without effect.
		if(type.equals("DEBUG")){
			characteristic = uartCharacteristic;
		}else{
			characteristic = notifyCharacteristic;
		}

		setCharacteristicNotify(characteristic, false);

	}

	// The value arrives later in onCharacteristicRead and is broadcast as type 70006; nothing
	// happens before discovery has found the battery characteristic.
	void readBattery() {
		if(gatt != null && batteryCharacteristic != null){
			gatt.readCharacteristic(batteryCharacteristic);
		}
	}

	// Logs the requested type, then turns notifications on for the UART characteristic when it is
	// "DEBUG", otherwise for the main notify characteristic.
	void logAndEnableNotify(String type) {
		AppUtil.setLog("setCharacteristicNotification : " + type);
		BluetoothGattCharacteristic characteristic;
		if(type.equals("DEBUG")){
			characteristic = uartCharacteristic;
		}else{
			characteristic = notifyCharacteristic;
		}
		setCharacteristicNotify(characteristic, true);
	}

	// Sends the single byte 0x1a, or shows a toast when discovery has not yet found both the write
	// and notify characteristics.
	void sendCommand1A(){
		if(writeCharacteristic == null || notifyCharacteristic == null) {
			AppUtil.setToastMessage(context, context.getString(R.string.famy_string_0040));
		}else{
			final byte[] message = { 0x1a };
			writeBytes(message);
		}
	}

	// Same checks as sendCommand1A, sending the byte 0x11.
	void sendCommand11(){
		if(writeCharacteristic == null || notifyCharacteristic == null) {
			AppUtil.setToastMessage(context, context.getString(R.string.famy_string_0040));
		}else{
			final byte[] message = { 0x11 };
			writeBytes(message);
		}
	}

	void sendCommandF0(){
		if(writeCharacteristic == null || notifyCharacteristic == null) {
			AppUtil.setToastMessage(context, context.getString(R.string.famy_string_0040));
		}else{
			// 0xf0 exceeds the byte range and needs the cast; it is still sent as one byte.
			final byte[] message = { (byte)0xf0 };
			writeBytes(message);
		}
	}


}
