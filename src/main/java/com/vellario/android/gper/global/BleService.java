/*
 * Samples the accelerometer while the service runs and counts shake bursts, and offers static
 * helpers that start and stop BLE beacon scanning through a shared BeaconScanner. The sensor
 * listener is registered in onCreate and removed in onDestroy. The helpers need only a Context,
 * because the scanner, sensor readings, step count and beacon maps are static fields that every
 * caller shares.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.vellario.android.gper.global.model.BeaconDevice;

import java.util.HashMap;

@SuppressLint( { "SimpleDateFormat", "InlinedApi", "NewApi", "Wakelock" } )
public class BleService extends Service
{
	static SharedPreferences preferences;

	static WifiManager.WifiLock wifiLock;
	static PowerManager.WakeLock wakeLock;
	
	

	// Counts readings whose shake level is above 100, capped at stepThreshold, so with the default
	// of 5 it stops at 5; nothing in this file resets it.
	static int stepCount;
	static int stepThreshold = 5;

	static float shakeLevel;
	// Starts at 0, so the first event always passes the 100 ms gate; likewise the prev fields
	// start at 0, so the first shake level is measured against zero.
	static long lastSensorTime;

	static float prevX;
	static float prevY;
	static float prevZ;

	static float currX;
	static float currY;
	static float currZ;

	static SensorManager sensorManager;
	SensorEventListener accelerometerListener;

	static HashMap<String, BeaconDevice> beaconsFirst = new HashMap<String, BeaconDevice>();
	static HashMap<String, BeaconDevice> beaconsSecond = new HashMap<String, BeaconDevice>();
	static HashMap<String, BeaconDevice> beaconsThird = new HashMap<String, BeaconDevice>();

	// While true, stopBleUpdate leaves scanning running.
	static boolean scanPaused = false;

	static BeaconScanner beaconManager = null;

	// Builds a new BeaconScanner on every call. enable is true when forceScan is set or the
	// bluetooth setting option is above 0, and false otherwise. Returns at once on devices that
	// fail the API 18 check.
	public static void startBleUpdate( Context context, boolean forceScan )
	{
		if( !AppUtil.checkDeviceApi18( context ) )
			return;
		
		beaconManager = new BeaconScanner( context );
		
		boolean enable = false;

		if( forceScan )
			enable = true;
		else if( AppUtil.getSettingBluetoothOption( context ) > 0 )
		{
			// When the setting wants bluetooth but the adapter is off, a SETTING_BLE_CHECK flag is
			// committed synchronously to the "mypref" preferences, and scanning is still enabled.
			if( !BluetoothAdapter.getDefaultAdapter().isEnabled() )
			{
				preferences = context.getSharedPreferences( "mypref", 0 ); // MODE_PRIVATE
				SharedPreferences.Editor editor;

				editor = preferences.edit();
				editor.putBoolean( "SETTING_BLE_CHECK", true );
				editor.commit();
			}

			enable = true;
		}

		if( beaconManager != null )
			beaconManager.restartBeacon( enable );
		else
		{
			if( AppUtil.checkDeviceApi18( context ) )
				beaconManager = new BeaconScanner( context );

			beaconManager.restartBeacon( enable );
		}
	}

	public static void stopBleUpdate( Context context )
	{
		if( !AppUtil.checkDeviceApi18( context ) )
			return;
		
		// Stops only when a scanner exists and scanning isn't paused; the stop goes through the
		// static stopBeacon with force set.
		if( beaconManager != null && scanPaused == false )
			BeaconScanner.stopBeacon( true );
	}

	@Override
	public IBinder onBind( Intent arg0 )
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		AppUtil.setStrictMode();
		
		sensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );
		Sensor accelerometer = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
		accelerometerListener = new SensorEventListener()
		{
			public void onAccuracyChanged( Sensor sensor, int accuracy )
			{
			}

			public void onSensorChanged( SensorEvent event )
			{
				if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
				{
					long curTime = System.currentTimeMillis();

					long gabOfTime = ( curTime - lastSensorTime );
					// Readings less than 100 ms after the last processed one are dropped, which
					// also keeps the divisor below above zero.
					if( gabOfTime > 100 )
					{
						lastSensorTime = curTime;

						currX = event.values[ SensorManager.DATA_X ];
						currY = event.values[ SensorManager.DATA_Y ];
						currZ = event.values[ SensorManager.DATA_Z ];

						// Compares the sum of the three axes with the previous sum, scaled by the
						// gap: a change of 2.5 over 200 ms gives 2.5 / 200 * 10000 = 125, which
						// counts as a step; 0.5 over 200 ms gives 25, which doesn't.
						shakeLevel = Math.abs( currX + currY + currZ - prevX - prevY - prevZ ) / gabOfTime * 10000;

						if( shakeLevel > 100 )
						{
							if( stepCount < stepThreshold )
							{
								stepCount++;
							}
						}

						prevX = event.values[ SensorManager.DATA_X ];
						prevY = event.values[ SensorManager.DATA_Y ];
						prevZ = event.values[ SensorManager.DATA_Z ];

					}

				}
			}
		};
		sensorManager.registerListener( accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL );
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		sensorManager.unregisterListener( accelerometerListener );

		// Each lock is released only if held, release errors are swallowed, and only then is the
		// field cleared.
		if( wifiLock != null && wifiLock.isHeld() )
		{
			try
			{
				wifiLock.release();
			} catch( Exception ee )
			{
			}

			wifiLock = null;
		}
	
		if( wakeLock != null && wakeLock.isHeld() )
		{
			try
			{
				wakeLock.release();
			} catch( Exception ee )
			{
			}

			wakeLock = null;
		}
	}

	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Below API 23 the service is made foreground with an empty Notification under id 1, then
		// the thread waits 100 ms; START_STICKY asks the system to recreate the service after it
		// is killed.
		if( Build.VERSION.SDK_INT < 23 )
		{
			Notification notification = new Notification();
			startForeground( 1, notification );	
			
			try 
			{
				Thread.sleep( 100 );
			} 
			catch ( InterruptedException e ) 
			{
				e.printStackTrace();
			}
		}

		return START_STICKY;
	}
}
