/*
 * Drives a firmware-update screen for one BLE device named by the MAC_ADDRESS, BLE_SN and BLE_TYPE
 * intent extras. onCreate creates the BleManager, registers a DISPLAY_MESSAGE receiver and starts
 * a loader that reads stored device info and opens the connection. The receiver then steps through
 * the exchange: message 60004 sends command 11 after one second, 17 sends 1A, and 26 shows the
 * version and reads the battery. Message 70006 stores the battery and enables the button. Static
 * fields share device values, views and the GATT manager between these paths. With the battery at
 * 60 or more, the button sends F0 and opens DfuActivity.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.vellario.android.gper.dfu.DfuActivity;
import com.vellario.android.gper.global.model.BeaconDevice;

@SuppressLint("NewApi") public class FirmUpSettings extends Activity {
	/**
	 * Set from the launching intent in onCreate; being static, the loader, the receiver and the
	 * click handler all read the same values.
	 */
	static String macAddress = "";
	static String bleSnText = "";
	static String bleType = "";
	static int bleSn = 0;
	/**
	 * Starts at 0 and is written only by setBatteryLevel, so the update button's 60 percent check
	 * fails until a battery reading has arrived.
	 */
	static int batteryLevel = 0;
	BluetoothDevice bluetoothDevice;

	static TextView connectionStatusView;
	static TextView firmwareUpdateButton;
	static TextView bleSnView;
	static TextView bleNameView;
	static TextView versionView;
	static TextView batteryView;
	/**
	 * Created in onCreate before the loader starts, because the loader's connect call and every
	 * command sent from the receiver go through it.
	 */
	static BleManager gattManager;

	BleDeviceLoader deviceInfoTask;
	static BeaconDevice deviceInfo;
	ProgressDialog progressDialog;
	/**
	 * Filled by showFirmwareVersion; the update button reads its url and version when it starts
	 * DfuActivity.
	 */
	static FirmwareInfo firmwareInfo;
	/**
	 * Set true on message 60002 and back to false on 60003.
	 */
	static boolean updating = false;

	/**
	 * Looks up the stored device info and starts the GATT connection off the UI thread, then shows
	 * the serial and name on the UI thread; doInBackground returns null and onPostExecute does not
	 * use its argument.
	 */
	private class BleDeviceLoader extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPostExecute(String[] results) {
			// Seeds the manager's shared counter with this device's serial; message 0 later reads
			// the counter back as the written serial.
			BleManager.counter = bleSn;
			bleSnView.setText("" + bleSn);
			bleNameView.setText(deviceInfo.BeaconName);
		}

		@Override
		protected String[] doInBackground(Void... voids) {
			deviceInfo = GeofenceRepository.getBleDeviceInfo(FirmUpSettings.this, bleSn, bleType);
			// Skips the connect when the MAC_ADDRESS extra was absent, since getStringExtra yields
			// null in that case.
			if (macAddress != null)
				gattManager.connect(macAddress);
			return null;
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Activity Events
	// /////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.setStrictMode();
		Window window = this.getWindow();
		// requestFeature has to run before setContentView or Android throws, which is why the
		// title bar is removed this early.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// These flags turn the screen on, show this screen over the lock screen and keep it awake
		// while it is open.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		// Get extras & set values.
		Intent originIntent = getIntent();
		macAddress = originIntent.getStringExtra("MAC_ADDRESS");
		// A missing BLE_SN extra gives 0.
		bleSn = originIntent.getIntExtra("BLE_SN", 0);
		bleType = originIntent.getStringExtra("BLE_TYPE");
		
		gattManager = new BleManager(FirmUpSettings.this);
		
		setContentView(R.layout.firm_up_settings);

		// Registered before the loader starts, so messages sent once the connection opens already
		// find this receiver in place.
		AppUtil.registerMessageReceiver(this, mHandleMessageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));

		// Get elements.
		connectionStatusView = (TextView) findViewById(R.id.text_connection_status);
		firmwareUpdateButton = (TextView) findViewById(R.id.button_firmware_update);
		bleSnView = (TextView) findViewById(R.id.text_ble_sn);
		versionView = (TextView) findViewById(R.id.text_version);
		batteryView = (TextView) findViewById(R.id.text_battery);
		bleNameView = (TextView) findViewById(R.id.edit_ble_name);
		connectionStatusView.setText(getString(R.string.famy_string_0476));
		// The button stays disabled until message 0 or 70006 enables it.
		setFirmUpButtonEnabled(false);
		
		deviceInfoTask = new BleDeviceLoader();
		// From API 11 on, THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
		// instead of queuing behind them; older versions only offer execute.
		if (Build.VERSION.SDK_INT >= 11)
			deviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		else
			deviceInfoTask.execute((Void[]) null);
		
		// Back button event.
		TextView BackBtn = (TextView) findViewById(R.id.btn_back);
		BackBtn.setClickable(true);
		BackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		firmwareUpdateButton.setClickable(true);
		firmwareUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The battery value comes from message 70006; below 60 the update is refused with
				// an alert and nothing is sent, so 55 shows the alert while 60 proceeds.
				if (batteryLevel < 60) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FirmUpSettings.this);
					builder.setTitle(getString(R.string.Common_Alert));
					builder.setMessage(getString(R.string.famy_string_0481));
					builder.setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Nothing.
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
					return;
				}
				
				// Command F0 goes to the device before DfuActivity takes over with the same MAC,
				// serial and type plus the firmware URL and version from firmwareInfo, which
				// message 26 must already have set.
				gattManager.sendCommandF0();
				bluetoothDevice = BeaconScanner.getBleDevice();
				
				Intent intent = new Intent(FirmUpSettings.this, DfuActivity.class);
				intent.putExtra("MAC_ADDRESS", macAddress);
				intent.putExtra("BLE_SN", bleSn);
				intent.putExtra("BLE_TYPE", bleType);
				intent.putExtra("FIRMWARE_URL", firmwareInfo.url);
				intent.putExtra("FIRMWARE_VERSION", firmwareInfo.version);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Both the unregister and the disconnect run only when checkDeviceApi18 passes; any
			// exception from them is caught and dropped so teardown carries on.
			if (AppUtil.checkDeviceApi18(FirmUpSettings.this)) {
				unregisterReceiver(mHandleMessageReceiver);
				gattManager.disconnect();
			}
		} catch (Exception ex) {
			// Nothing.
		}
	}

	/**
	 * Enabled gives a solid blue background and disabled swaps in the gray rounded drawable, so
	 * the look follows the clickable state.
	 */
	private void setFirmUpButtonEnabled(boolean enable) {
		if (enable) {
			firmwareUpdateButton.setEnabled(true);
			firmwareUpdateButton.setBackgroundColor(Color.parseColor("#1678b9"));
		} else {
			firmwareUpdateButton.setEnabled(false);
			firmwareUpdateButton.setBackgroundResource(R.drawable.button_round_gray);
		}
	}

	/**
	 * Splits on '/' and parses each part as a decimal int, so "1/2/3" gives {1, 2, 3}; a
	 * non-numeric part throws NumberFormatException.
	 */
	private int[] parseVersionCodes(String version) {
		String[] split = version.split("\\/");
		int[] values = new int[split.length];
		for (int i = 0; i < split.length; i++) {
			values[i] = Integer.parseInt(split[i]);
		}
		return values;
	}

	/**
	 * Expects a plain integer string: "85" shows "85%" and stores 85 for the update button's
	 * battery check.
	 */
	private void setBatteryLevel(String value) {
		batteryView.setText(value + "%");
		batteryLevel = Integer.parseInt(value);
	}

	private void showFirmwareVersion(String value) {
		int[] codes = parseVersionCodes(value);
		// Packs the first three parts base 256 into one comparable number: "1/2/3" gives 1*65536 +
		// 2*256 + 3 = 66051 and the name "1.2.3". Fewer than three parts makes the indexing throw.
		int version = codes[0] * 256 * 256 + codes[1] * 256 + codes[2];
		String versionName = codes[0] + "." + codes[1] + "." + codes[2];
		firmwareInfo = GeofenceRepository.getFirmwareInfo(FirmUpSettings.this, bleSn, bleType, versionName);
		versionView.setText(versionName);
		// The button is shown when the stored versionCode is above the device's packed version or
		// forceUpdate is set; device 66051 against versionCode 66052 shows it, against 66051 hides
		// it.
		if (version < firmwareInfo.versionCode || firmwareInfo.forceUpdate) {
			firmwareUpdateButton.setVisibility(View.VISIBLE);
		} else {
			firmwareUpdateButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Each broadcast carries a string in the "message" extra, which the repository turns into a
	 * BroadcastMessage whose MessageType picks the branch below.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String strExtraMessage = extras.getString("message");
			BroadcastMessage messageInfo = GeofenceRepository.getMessageInfo(FirmUpSettings.this, strExtraMessage);
			
			switch (messageInfo.MessageType) {
			case 50019:
				finish();
				break;

			case 60001:
				connectionStatusView.setText(getString(R.string.famy_string_0476));
				break;
				
			case 60002:
				connectionStatusView.setText(getString(R.string.famy_string_0477));
				updating = true;
				break;
				
			case 60003:
				setFirmUpButtonEnabled(false);
				connectionStatusView.setText(getString(R.string.famy_string_0478));
				updating = false;
				
				// 로딩창(progressDialog)이 표시든 중인 경우 해당 창을 종료
				if (progressDialog != null)
					progressDialog.dismiss();
				break;
				
			case 60004:
				// BLE 장치와 연결이 되었다는 내용을 표시하고 일정 시간이 지난후 SN 값을 읽어옴
				AppUtil.setLog("BleDeviceSettings mHandleMessageReceiver -> MSG_GATT_SERVICES_DISCOVERED : " + messageInfo.Message);
				connectionStatusView.setText(getString(R.string.famy_string_0479));
				// The Handler is bound to the looper of the thread running onReceive, so command
				// 11 goes out on that thread one second after this message.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						AppUtil.setLog("BleDeviceSettings mHandleMessageReceiver -> mManageGattService.sendGetMajorMinor() : " + messageInfo.Message);
						gattManager.sendCommand11();
					}
				}, 1000);
				break;
				
			// These types are accepted and ignored.
			case 60005:
			case 60006:
			case 50018:
				break;
				
			case 0:
				// 기기의 SN 값을 기록하는 요청 결과가 성공한 경우 변경된 SN 값을 표시하도록 함
				setFirmUpButtonEnabled(true);
				// The status shown depends on the string getDeviceName returns; only
				// "ACTION_BLE_SN_WRITE" also takes the serial from BleManager.counter, shows it
				// and stores it.
				if (gattManager.getDeviceName().equals("ACTION_BLE_SN_WRITE")) {
					bleSn = BleManager.counter;
					bleSnView.setText("" + bleSn);
					connectionStatusView.setText("");

					GeofenceRepository.setDeviceBleSn(FirmUpSettings.this, bleSnText, bleSn);
				} else if (gattManager.getDeviceName().equals("ACTION_WRITE_HEARTBEAT_INTERVAL")) {
					connectionStatusView.setText(getString(R.string.famy_string_0480));
				} else if (gattManager.getDeviceName().equals("ACTION_WRITE_TIME_SCHEDULE")) {
					connectionStatusView.setText(getString(R.string.famy_string_0488));
				} else if (gattManager.getDeviceName().equals("ACTION_WRITE_NETWORK_NODE")) {
					connectionStatusView.setText(getString(R.string.famy_string_0489));
				} else if (gattManager.getDeviceName().equals("ACTION_WRITE_GYRO_OPTION")) {
					connectionStatusView.setText(getString(R.string.famy_string_0490));
				} else {
					connectionStatusView.setText(getString(R.string.famy_string_0477));
				}
				break;
				
			case 17:
				// Command 1A is sent 200 ms after message 17, while the status text changes at
				// once.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						gattManager.sendCommand1A();
					}
				}, 200);
				connectionStatusView.setText(getString(R.string.famy_string_0483));
				break;

			case 26:
				// Sets firmwareInfo and the button's visibility, both of which the update button
				// depends on.
				showFirmwareVersion(messageInfo.Message);
				// 버전을 요청한 이후 배터리 값을 요청함(200 ms 이후)
				connectionStatusView.setText(getString(R.string.famy_string_0491));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						gattManager.readBattery();
					}
				}, 200);
				break;

			case 70006:
				// Stores the battery before enabling the button, so the click handler's 60 percent
				// check sees this reading.
				setBatteryLevel(messageInfo.Message);
				connectionStatusView.setText(getString(R.string.famy_string_0477));
				setFirmUpButtonEnabled(true);
				break;

			case 1100002:
				// Saves the firmware info carried by this message under its ActionUsn, then closes
				// the screen.
				GeofenceRepository.setFirmwareInfo(FirmUpSettings.this, messageInfo.ActionUsn,
						messageInfo.MessageNotify, messageInfo.MessageResponse);
				finish();
				break;

			default:
				break;
			}
		}
	};
}
