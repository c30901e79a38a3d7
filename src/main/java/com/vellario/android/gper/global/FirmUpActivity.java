/*
 * Runs a stepped screen that scans for nearby beacons and passes a chosen one to the firmware
 * settings screen. onCreate creates a BeaconScanner and calls setupViews, which binds the views,
 * registers a receiver for display-message broadcasts and shows step 2. The next button moves to
 * step 4, where showStep starts a scan, a 30-second progress timer and a self-rescheduling
 * ScanTask. The receiver adds or updates GPER beacons in the list while the static scanning flag
 * is set. The timer's onFinish clears that flag, so the next ScanTask completion hides the footer
 * and stops rescheduling; pressing next with a device found opens FirmUpSettings.
 */
package com.vellario.android.gper.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vellario.android.gper.global.model.BeaconDevice;

import java.util.ArrayList;
import java.util.Comparator;

@SuppressLint({ "NewApi", "ClickableViewAccessibility", "SimpleDateFormat" })
public class FirmUpActivity extends Activity {

	private LinearLayout backLayout;
	static ListView deviceList;
	private TextView searchText;
	private ProgressBar progressBar;
	private FrameLayout step2Layout;
	private FrameLayout step3Layout;
	private FrameLayout step4Layout;
	// Holds the last value passed to showStep and drives the next button; showStep(3) stores 3
	// here even though it displays the step 4 layout.
	private int step = 1;
	static ImageView step2Image;
	static ImageView step3Image;
	static ImageView step4Image;
	// Backing list for deviceAdapter; setupViews replaces it together with a new adapter.
	static ArrayList<BeaconDevice> deviceItems = new ArrayList<BeaconDevice>();
	private LinearLayout moreFooter;

	static FirmUpBeaconAdapter deviceAdapter;
	CountDownTimer progressTimer;
	int progressValue = 0;

	// Index read from the adapter when next is pressed in step 4; reset to 0 when a scan starts,
	// when a device is handed off and when a scan ends.
	static int selectedPosition = 0;
	// Set by the receiver once a GPER beacon with serial above 1 arrives; the next button hands
	// off a device only when this is true.
	static boolean hasDevice = false;
	// True from startScan until the progress timer finishes or onDestroy runs; while false the
	// receiver ignores beacon data and ScanTask stops rescheduling itself.
	static boolean scanning = false;

	// Resets selection and found-device state, empties the adapter and shows the footer's spinner
	// and text as the scan indicator.
	private void startScan() {
		selectedPosition = 0;
		hasDevice = false;
		scanning = true;
		BeaconScanner.startBeacon(true);

		deviceAdapter.clear();

		// Removing before adding keeps a single footer when scans are started repeatedly.
		deviceList.removeFooterView(moreFooter);
		deviceList.addFooterView(moreFooter);
		moreFooter.setVisibility(View.VISIBLE);
		ProgressBar progressBar = (ProgressBar) moreFooter.findViewById(R.id.more_list_progress);
		TextView moreText = (TextView) moreFooter.findViewById(R.id.more_list_text);
		moreText.setText(getString(R.string.famy_string_0403));
		moreText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	// Hides all step layouts, the search text and the bar first, then shows only the parts for the
	// requested step.
	private void showStep(int i) {
		step = i;
		this.step2Layout.setVisibility(View.GONE);
		this.step3Layout.setVisibility(View.GONE);
		this.step4Layout.setVisibility(View.GONE);
		step3Image.setVisibility(View.GONE);

		ImageView prevButton = (ImageView) findViewById(R.id.btn_prev);
		ImageView nextButton = (ImageView) findViewById(R.id.btn_next);
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		this.searchText.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.GONE);

		// Step 3 is displayed as step 4, so it also starts a scan, while step keeps the value 3.
		if (i == 3)
			i = 4;

		if (i == 2) {
			this.step2Layout.setVisibility(View.VISIBLE);
			// Step 2 is the first step shown, so the previous button is hidden there.
			prevButton.setVisibility(View.INVISIBLE);
			step2Image.setImageResource(R.drawable.ico_invite_progress);
			step4Image.setImageResource(R.drawable.ico_route_off);
		} else if (i == 3) {
			this.step3Layout.setVisibility(View.VISIBLE);
			step2Image.setImageResource(R.drawable.ico_route_off);
			step4Image.setImageResource(R.drawable.ico_route_off);
		} else if (i == 4) {
			this.step4Layout.setVisibility(View.VISIBLE);
			step2Image.setImageResource(R.drawable.ico_route_off);
			step4Image.setImageResource(R.drawable.ico_invite_progress);
			this.progressBar.setVisibility(View.VISIBLE);
			this.searchText.setVisibility(View.VISIBLE);

			// Each entry into step 4 starts a fresh scan, clearing results from an earlier one.
			startScan();

			// Cancelling the old timer keeps two timers from advancing progressValue together.
			if (progressTimer != null)
				progressTimer.cancel();
			progressValue = 0;
			// 30000 ms with 300 ms ticks gives about 100 ticks, each adding 1, so the percentage
			// climbs to about 100 over 30 seconds.
			progressTimer = new CountDownTimer(30000, 300) {
				@Override
				public void onTick(long millisUntilFinished) {
					// Post-increment sets the bar to the old value while the text shows the new
					// one: on the first tick the bar is 0 and the text reads 1%.
					progressBar.setProgress(progressValue++);
					searchText.setText(getString(R.string.gper_string_0133)
							+ " " + progressValue + "%");
				}

				@Override
				public void onFinish() {
					progressValue = 0;
					// Clearing scanning here is what ends the ScanTask chain on its next
					// completion.
					scanning = false;
					progressBar.setProgress(100);
					searchText.setText(getString(R.string.gper_string_0131));
				}
			};
			progressTimer.start();

			// Runs beside the timer and checks scanning about once a second.
			scanTask = new ScanTask();
			scanTask.execute();

		}
	}

	// Filled from the selected device just before the FirmUpSettings intent is built.
	String deviceType;
	int beaconSn;
	String macAddress;

	private void setupViews() {
		// The receiver registered here is unregistered in onDestroy.
		AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter(
				"com.vellario.android.gper.global.DISPLAY_MESSAGE"));

		BeaconScanner.linkBroadcastEnabled = true;

		ImageView prevButton = (ImageView) findViewById(R.id.btn_prev);
		ImageView nextButton = (ImageView) findViewById(R.id.btn_next);
		deviceList = (ListView) findViewById(R.id.device_list);

		this.step2Layout = (FrameLayout) findViewById(R.id.layout_step_2);
		this.step3Layout = (FrameLayout) findViewById(R.id.layout_step_3);
		this.step4Layout = (FrameLayout) findViewById(R.id.layout_step_4);
		this.step2Layout.setVisibility(View.GONE);
		this.step3Layout.setVisibility(View.GONE);
		this.step4Layout.setVisibility(View.GONE);
		hasDevice = false;

		step2Image = (ImageView) findViewById(R.id.img_step_2);
		step3Image = (ImageView) findViewById(R.id.img_step_3);
		step4Image = (ImageView) findViewById(R.id.img_step_4);

		this.searchText = (TextView) findViewById(R.id.text_search);
		this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		this.searchText.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.GONE);

		// A new list and adapter per call mean a repeated setupViews starts with an empty device
		// list.
		deviceItems = new ArrayList<BeaconDevice>();
		deviceAdapter = new FirmUpBeaconAdapter(FirmUpActivity.this,
				R.layout.gper_device_list, deviceItems);
		deviceList.setAdapter(deviceAdapter);

		// Inflated without a parent; it is attached to the list only by startScan.
		this.moreFooter = (LinearLayout) View.inflate(this, R.layout.more_list,
				null);
		deviceList.setDivider(null);
		deviceList.setScrollbarFadingEnabled(false);

		// The intro step is shown before the API check, so the blocking dialog appears over it.
		this.showStep(2);

		// API 18 미만 기기에서는 Block
		if (!AppUtil.checkDeviceApi18(this)) {

			new AlertDialog.Builder(FirmUpActivity.this)
					.setTitle(getString(R.string.Common_Alert))
					.setMessage(getString(R.string.famy_string_0119))
					.setNegativeButton(getString(R.string.Common_OK),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog's only button closes the screen, so devices that
									// fail the check cannot continue.
									FirmUpActivity.this.finish();
								}
							}).show();
		}

		prevButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true on ACTION_DOWN is needed to receive the matching ACTION_UP; the
				// 0x30-alpha black filter darkens the button while pressed and the fully
				// transparent one clears it.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
					// Releasing the previous button always returns to the intro step.
					showStep(2);
					return true;
				}
				return false;
			}
		});
		nextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
					// From step 2 or 3, next starts the scan step.
					if ((step == 2) || (step == 3)) {

						showStep(4);

					} else if (step == 4) {

						if (hasDevice) {

							BeaconDevice item = deviceAdapter
									.getItem(selectedPosition);

							beaconSn = item.BeaconSn;
							deviceType = item.Type;
							macAddress = item.MacAddress;

							// Clearing state before leaving means a later return to step 4 needs a
							// new beacon before next works again.
							hasDevice = false;
							selectedPosition = 0;
							moreFooter.setVisibility(View.VISIBLE);

							Intent i = new Intent(FirmUpActivity.this,
									FirmUpSettings.class);
							i.putExtra("MAC_ADDRESS", macAddress);
							i.putExtra("BLE_SN", beaconSn);
							i.putExtra("BLE_TYPE", deviceType);
							startActivity(i);
							// The screen goes back to the intro step behind the settings screen.
							showStep(2);
						} else {
							// No beacon was found yet; the dialog's button only dismisses it,
							// leaving the scan step as it is.
							new AlertDialog.Builder(FirmUpActivity.this)
									.setTitle(
											getString(R.string.Common_Alert))
									.setMessage(
											getString(R.string.famy_string_0409))
									.setPositiveButton(
											getString(R.string.Common_OK),

											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {

													return;
												}
											}).show();
						}
					}

					return true;
				}
				return false;
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.setStrictMode();
		// requestFeature must run before setContentView, otherwise Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.firm_up);

		this.backLayout = (LinearLayout) findViewById(R.id.btn_back);
		this.backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Constructed before setupViews, which sets and calls static BeaconScanner members.
		new BeaconScanner(this);

		setupViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops receiver handling and the ScanTask loop before the task itself is cancelled.
		scanning = false;
		if (scanTask != null)
			scanTask.cancel(true);
		// Exceptions during teardown are logged so that onDestroy always completes.
		try {
			unregisterReceiver(this.messageReceiver);
			// Scanning is stopped only when the API 18 check passes.
			if (AppUtil.checkDeviceApi18(this)) {
				BeaconScanner.otherBroadcastEnabled = false;
				BeaconScanner.stopBeacon(true);
			}
		} catch (Exception ex) {
			AppUtil.setLog("FirmUpActivity onDestroy : " + ex.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	ScanTask scanTask;

	// 스캔 중에는 1초마다 다시 실행된다.
	private class ScanTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... setting) {
			try {
				// The sleep provides the delay between checks; an interruption, such as from
				// cancel(true), simply ends the wait early, and the null result is not used.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] results) {
			// The final completion hides the footer and refreshes the list once scanning has
			// ended.
			if (scanning) {
				scanTask = new ScanTask();
				scanTask.execute();
			} else {
				moreFooter.setVisibility(View.GONE);
				deviceAdapter.notifyDataSetChanged();
				selectedPosition = 0;
			}
		}
	}

	static {
		new Comparator<BeaconDevice>() {
			public int compare(BeaconDevice object1, BeaconDevice object2) {
				if (object1.Accuracy != object2.Accuracy) {

					if (object1.Accuracy < object2.Accuracy)
						return -1;
					return 1;

				}
				return 0;
			}
		};
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Runtime permissions do not exist below API 23, so there is nothing to handle.
		if (Build.VERSION.SDK_INT < 23) return;

		switch (requestCode) {
		case 10001:
			// A result of 0 equals PERMISSION_GRANTED; storage is checked again and requested once
			// more if still missing, otherwise the views are built.
			if (grantResults[0] == 0) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 10001);
				} else {
					setupViews();
				}
			} else {
				// On denial the dialog's only button closes the screen.
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.Common_Alert))
				.setMessage(
						getString(R.string.famy_string_0084))
				.setPositiveButton(
						getString(R.string.Common_Yes),
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog,
									int whichButton) {

								finish();

								return;
							}
						}).show();
			}

			break;
		case 10002:
			// Same pattern as the storage case, applied to coarse location.
			if (grantResults[0] == 0) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					
					requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 10001);
				} else {
					setupViews();
				}
			} else {
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.Common_Alert))
				.setMessage(
						getString(R.string.famy_string_0084))
				.setPositiveButton(
						getString(R.string.Common_Yes),
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialog,
									int whichButton) {

								finish();

								return;
							}
						}).show();
			}

			break;
		}
	}

	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only this action carries a message extra; other intents are ignored.
			if ("com.vellario.android.gper.global.DISPLAY_MESSAGE".equals(action)) {
				String message = intent.getExtras().getString("message");

				BroadcastMessage info = GeofenceRepository.getMessageInfo(
						FirmUpActivity.this, message);

				// Control message types are checked before beacon data, so they take effect even
				// when no scan is running.
				if (info.MessageType == 1100002) {
					FirmUpActivity.this.finish();
				} else if (info.MessageType == 50019) {
					AppUtil.setToastMessage(FirmUpActivity.this,
							"지퍼 업데이터를 종료합니다.");
				} else {

					if (scanning) {

						BeaconDevice beacon = AppUtil
								.parseBeaconInfo(info.Message);

						// 시리얼 1 이하이거나 GPER 타입이 아닌 비콘은 무시한다.
						if (beacon.BeaconSn > 1
								&& beacon.Type.equals("GPER")) {

							hasDevice = true;

							// Linear search by serial keeps one list entry per beacon.
							int p = -1;
							for (int i = 0; i < deviceAdapter.getCount(); i++) {
								if (deviceAdapter.getItem(i).BeaconSn == beacon.BeaconSn) {
									p = i;
									break;
								}
							}

							if (p == -1) {
								// A new beacon starts at count 1; each repeat adds 1, so the third
								// broadcast from the same serial leaves its entry at 3.
								beacon.ReceiveCount = 1;
								deviceAdapter.add(beacon);
							} else {
								// Existing entries are updated field by field, keeping the same
								// object in the adapter.
								deviceAdapter.getItem(p).IsSOS = beacon.IsSOS;
								deviceAdapter.getItem(p).Battery = beacon.Battery;
								deviceAdapter.getItem(p).Accuracy = beacon.Accuracy;
								deviceAdapter.getItem(p).Distance = beacon.Distance;
								deviceAdapter.getItem(p).Rssi = beacon.Rssi;
								deviceAdapter.getItem(p).Power = beacon.Power;
								deviceAdapter.getItem(p).ReceiveCount += 1;

								int count = deviceAdapter.getItem(p).ReceiveCount;

							}
							// Refreshes the list after either an add or an update.
							deviceAdapter.notifyDataSetChanged();
						}
						// Logs every parsed beacon while scanning, including ignored ones; for an
						// updated beacon the count shown is the parsed object's, not the list
						// entry's.
						AppUtil.setLog("BLE INVITE => COUNT : "
								+ beacon.ReceiveCount + " / TYPE : "
								+ beacon.Type + " / IS_SOS : " + beacon.IsSOS
								+ " / BATTERY : " + beacon.Battery
								+ " / TX_POWER : " + beacon.Power + " / RSSI : "
								+ beacon.Rssi + " / SERIAL : "
								+ beacon.BeaconSn);
					}
				}
			}
		}
	};
}
