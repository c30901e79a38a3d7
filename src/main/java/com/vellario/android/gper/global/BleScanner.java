/*
 * Runs a Bluetooth LE scan and hands each result's device, RSSI and raw advertisement bytes to
 * BeaconScanner.setBleScanInfo. The context, adapter, scanner and scan mode are static, so every
 * instance shares them, and the constructor and each public method fill the adapter and scanner
 * lazily. restartBleScan forces a stop and starts again 500 ms later. startBleScan sets
 * BeaconScanner.scanReady before scanning, and stopBleScan clears it first.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import com.vellario.android.gper.global.config.AppConstants;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BleScanner{

	/**
	 * Static, so each constructor call replaces the context used by every instance.
	 */
	static Context context;
	static BluetoothAdapter bluetoothAdapter;
	static BluetoothLeScanner leScanner;
	static int scanMode;

	public BleScanner(Context context){
		this.context = context;
		if(bluetoothAdapter == null)
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(leScanner == null && bluetoothAdapter != null)
			leScanner = bluetoothAdapter.getBluetoothLeScanner();
	}

	private List<ScanFilter> buildScanFilters() {

		final List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
		for(int i = 0; i < AppConstants.SERVER_SETTINGS.BEACON_UUID.size(); i++){

			String uuid = AppConstants.SERVER_SETTINGS.BEACON_UUID.get(i).UUID;
			// The 23-byte pattern carries the 16 UUID bytes at offsets 2 to 17, and the other
			// offsets stay zero; a UUID with fewer than 32 hex digits makes arraycopy throw.
			byte[] serviceUuidBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			String serviceUuid = uuid.replace("-", "");
			System.arraycopy(hexStringToByteArray(serviceUuid), 0, serviceUuidBytes, 2, 16);

			// Mask bytes of -1 (0xFF) sit on offsets 2 to 17 and zeros elsewhere, so only the UUID
			// bytes must match and the surrounding bytes are ignored.
			byte[] serviceDataMask = {0, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0};
			ScanFilter settrackerDevice = new ScanFilter.Builder()
			.setManufacturerData(76, serviceUuidBytes, serviceDataMask)
			.build();
			scanFilters.add(settrackerDevice);
		}

		// Built for a fixed beacon UUID but not added to the filter list
		byte[] testBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		String testHexString = "68669844-06A5-3309-6484-8892A3000978".replace("-", "");
		System.arraycopy(hexStringToByteArray(testHexString), 0, testBytes, 2, 16);
		ScanFilter testDevice = new ScanFilter.Builder()
		.setManufacturerData(76, testBytes, new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0})
		.build();

		// Device name filters
		scanFilters.add(new ScanFilter.Builder().setDeviceName("LINK").build());
		// Android reports a result that matches any one filter in the list, so these names work
		// alongside the UUID filters rather than narrowing them.
		scanFilters.add(new ScanFilter.Builder().setDeviceName("GPER").build());
		scanFilters.add(new ScanFilter.Builder().setDeviceName("KEYCO").build());

		return scanFilters;
	}



	/**
	 * Each pair of characters becomes one byte, high nibble first: "A3" gives (10 << 4) + 3 = 163,
	 * stored as the byte -93. An odd-length string throws at charAt(i + 1).
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
	
	private final ScanCallback scanCallback = new ScanCallback() {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {

			BluetoothDevice rawDevice = result.getDevice();
			ScanRecord scanRecord = result.getScanRecord();
			int rssi = result.getRssi();

			// Only results that carry a device are forwarded.
			if (rawDevice != null)
				BeaconScanner.setBleScanInfo(rawDevice, rssi, scanRecord.getBytes());

		}
	};
	/**
	 * stopBleScan(true) stops the scan whatever the broadcast flags are. The restart then runs 500
	 * ms later on a Handler bound to the calling thread's Looper.
	 */
	public void restartBleScan(final boolean permission) {

		if(AppUtil.checkDeviceApi18(context) == false) return;
		if(bluetoothAdapter == null)
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null) return;

		stopBleScan(true);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startBleScan(permission);

			}
		}, 500);
	}

	public boolean startBleScan(boolean enableBt) {
		
		// These counters are zeroed before the API check, so they reset even when the method
		// returns false.
		BeaconScanner.scanCount = 0;
		BeaconScanner.maxRssiCount = 0;
		if(AppUtil.checkDeviceApi18(context) == false) return false;
		if(bluetoothAdapter == null)
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null) return false;

		// Low-latency mode is used while any of the three broadcast flags is set; otherwise
		// low-power mode is used.
		if(BeaconScanner.linkBroadcastEnabled || BeaconScanner.gperBroadcastEnabled || BeaconScanner.otherBroadcastEnabled)
			scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
		else scanMode = ScanSettings.SCAN_MODE_LOW_POWER;

		// When Bluetooth must be switched on, the scan is deferred 5000 ms and the method still
		// returns true. The deferred run can then quit silently, on an empty BEACON_UUID list or a
		// missing scanner.
		if(enableBt && !bluetoothAdapter.isEnabled()){			
			bluetoothAdapter.enable();				
			// Give the adapter time to come up before scanning
			new Handler().postDelayed(new Runnable() {			
				@Override
				public void run() {

					if(AppConstants.SERVER_SETTINGS.BEACON_UUID == null || AppConstants.SERVER_SETTINGS.BEACON_UUID.size() <= 0) return;

					if(leScanner == null ) 
						leScanner = bluetoothAdapter.getBluetoothLeScanner();
					if(leScanner == null) return;    

					BeaconScanner.scanReady = true;

					ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
					leScanner.startScan(buildScanFilters(), scanSettings, scanCallback);
					BeaconScanner.setBleGeofenceInit(context);
				}
			}, 5000);
		}else if(bluetoothAdapter.isEnabled()){

			if(leScanner == null ) 
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
			if(leScanner == null) return false; 

			BeaconScanner.scanReady = true;
			ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
			leScanner.startScan(buildScanFilters(), scanSettings, scanCallback);
			BeaconScanner.setBleGeofenceInit(context);
		}else 
			return false;


		return true;		
	}

	public void stopBleScan(boolean stopBt) {

		BeaconScanner.scanReady = false;

		if(AppUtil.checkDeviceApi18(context) == false) return;
		if(bluetoothAdapter == null)
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null) return;

		if(leScanner == null)
			leScanner = bluetoothAdapter.getBluetoothLeScanner();
		if(leScanner == null) return;

		if(bluetoothAdapter.isEnabled()){
			// With stopBt false, a running scan keeps going as long as any broadcast flag is set.
			if(stopBt || (!BeaconScanner.linkBroadcastEnabled && !BeaconScanner.gperBroadcastEnabled && !BeaconScanner.otherBroadcastEnabled))
				leScanner.stopScan(scanCallback);
		}
	}
}
