/*
 * Scans for BLE devices with the adapter's startLeScan API and forwards every result to
 * BeaconScanner.setBleScanInfo. The adapter and context are static, so each new instance replaces
 * the context that all instances use. A restart stops the scan, waits 500 ms and starts again. A
 * start can first turn the adapter on and scan 5 seconds later. A scan begins only when the server
 * settings list at least one beacon UUID.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.vellario.android.gper.global.config.AppConstants;

@SuppressLint( "NewApi" )
public class LegacyBleScanner
{
	static BluetoothAdapter bluetoothAdapter;
	static Context context;

	public LegacyBleScanner( Context context )
	{
		LegacyBleScanner.context = context;
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * The Handler is bound to the calling thread's Looper, so this must run on a thread that has
	 * one.
	 */
	public void restartBleScan( final boolean enable )
	{
		if( !AppUtil.checkDeviceApi18( context ) )
			return;

		if( bluetoothAdapter == null )
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if( bluetoothAdapter == null )
			return;

		stopBleScan( true );

		Handler stopHandler = new Handler();
		stopHandler.postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				startBleScan( enable );
			}
		}, 500 );
	}

	/**
	 * Resets BeaconScanner's scan counters before any check, so they are cleared even if no scan
	 * starts.
	 */
	public boolean startBleScan( boolean enableBluetooth )
	{
		BeaconScanner.scanCount = 0;
		BeaconScanner.maxRssiCount = 0;

		if( !AppUtil.checkDeviceApi18( context ) )
			return false;
		
		if( bluetoothAdapter == null )
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if( bluetoothAdapter == null )
			return false;

		// If enableBluetooth is false and the adapter is off, returns false and does nothing. If
		// the adapter is on, it returns true even when an empty UUID list means no scan was
		// started.
		if( !enableBluetooth || bluetoothAdapter.isEnabled() )
		{
			if( bluetoothAdapter.isEnabled() )
			{
				if( AppConstants.SERVER_SETTINGS.BEACON_UUID != null && AppConstants.SERVER_SETTINGS.BEACON_UUID.size() > 0 )
				{
					BeaconScanner.scanReady = true;
					bluetoothAdapter.startLeScan( scanCallback );

					BeaconScanner.setBleGeofenceInit( context );
				}

				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// True is returned before the adapter is known to be on; the delayed task starts the
			// scan without checking the adapter again.
			bluetoothAdapter.enable();

			// Give the adapter time to turn on before scanning
			Handler stopHandler = new Handler();
			stopHandler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					if( AppConstants.SERVER_SETTINGS.BEACON_UUID != null && AppConstants.SERVER_SETTINGS.BEACON_UUID.size() > 0 )
					{
						BeaconScanner.scanReady = true;
						bluetoothAdapter.startLeScan( scanCallback );
						
						BeaconScanner.setBleGeofenceInit( context );
					}
				}
			}, 5000 );

			return true;
		}
	}

	/**
	 * scanReady is cleared first, before the API and adapter checks. A non-forced stop is skipped
	 * while any of the three broadcast flags is set.
	 */
	public void stopBleScan( boolean bForce )
	{
		BeaconScanner.scanReady = false;

		if( !AppUtil.checkDeviceApi18( context ) )
			return;

		if( bluetoothAdapter == null )
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if( bluetoothAdapter == null )
			return;

		if( bluetoothAdapter.isEnabled() )
		{
			if( bForce == true || ( BeaconScanner.linkBroadcastEnabled == false && BeaconScanner.gperBroadcastEnabled == false && BeaconScanner.otherBroadcastEnabled == false ) )
				bluetoothAdapter.stopLeScan( scanCallback );
		}
	}

	/**
	 * One callback object is used for every start and stop, since stopLeScan stops only the scan
	 * started with that same callback.
	 */
	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan( BluetoothDevice device, int rssi, byte[] scanRecord )
		{
			BeaconScanner.setBleScanInfo( device, rssi, scanRecord );
		}
	};
}
