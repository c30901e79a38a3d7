/*
 * Drives one firmware update from download to result. startUpdate picks the first step: with a zip
 * already known it calls startDfu at once, otherwise DownloadTask fetches the zip and its
 * onPostExecute calls startDfu. downloadTask and dfuController mark what is running, and Cancel
 * acts on whichever is set; each is cleared when its task finishes, is cancelled, or the library
 * reports completion, abort or error. showBusy and showIdle switch the screen between Cancel alone
 * and the idle choices. firmwareUri, firmwarePath and downloaded are kept across recreation, so a
 * rebuilt screen can send the same zip again without downloading it.
 */
package com.vellario.android.gper.dfu;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.vellario.android.gper.global.AppUtil;
import com.vellario.android.gper.global.BroadcastMessage;
import com.vellario.android.gper.global.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.dfu.DfuSettingsConstants;

/**
 * Firmware update of one device, opened by FirmUpSettings after it told the device to get ready.
 * Extras: MAC_ADDRESS, BLE_SN, BLE_TYPE, FIRMWARE_URL, FIRMWARE_VERSION. The zip at FIRMWARE_URL
 * is downloaded and sent with the Nordic DFU library (DfuService), using the options that
 * DfuSettingsFragment keeps; progress comes back through DfuServiceListenerHelper. After a failure
 * the update can be started again, another zip chosen, or the options changed.
 * When the downloaded firmware was sent, a 1100002 message carries BLE_SN, BLE_TYPE and
 * FIRMWARE_VERSION to FirmUpSettings, which records the new version on the server.
 */
public class DfuActivity extends AppCompatActivity {
	/**
	 * These codes tell the file picker's result in onActivityResult apart from the permission
	 * answer in onRequestPermissionsResult.
	 */
	private static final int REQUEST_SELECT_FILE = 1;
	private static final int REQUEST_BLUETOOTH_CONNECT = 2;

	String macAddress;
	/**
	 * 0 when the extra is missing; it names the cache file of the download and travels in the
	 * completion message.
	 */
	int bleSn;
	String bleType;
	String firmwareUrl;
	String firmwareVersion;

	/**
	 * The zip to send: the downloaded file, or a zip the user chose. downloaded says which, since
	 * only the downloaded one is known to hold FIRMWARE_VERSION.
	 */
	Uri firmwareUri = null;
	/**
	 * Set only for a file Uri; a content Uri from a picker leaves it null.
	 */
	String firmwarePath = null;
	boolean downloaded = false;

	/**
	 * Non-null only while a download runs; onPostExecute and onCancelled set it back to null.
	 */
	DownloadTask downloadTask = null;
	/**
	 * Non-null from the start of an upload until the library reports completion, abort or error;
	 * Cancel uses it to abort.
	 */
	DfuServiceController dfuController = null;

	TextView statusText;
	TextView percentText;
	ProgressBar progressBar;
	TextView cancelButton;
	LinearLayout idleLayout;
	FrameLayout settingsLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dfu);

		Intent intent = getIntent();
		macAddress = intent.getStringExtra("MAC_ADDRESS");
		bleSn = intent.getIntExtra("BLE_SN", 0);
		bleType = intent.getStringExtra("BLE_TYPE");
		firmwareUrl = intent.getStringExtra("FIRMWARE_URL");
		firmwareVersion = intent.getStringExtra("FIRMWARE_VERSION");
		// Only the chosen zip is restored; the extras are read from the intent again on each
		// creation.
		if (savedInstanceState != null) {
			firmwareUri = savedInstanceState.getParcelable("firmwareUri");
			firmwarePath = savedInstanceState.getString("firmwarePath");
			downloaded = savedInstanceState.getBoolean("downloaded", false);
		}

		// Stores the defaults of settings_dfu once, so the options read below match what
		// DfuSettingsFragment shows.
		PreferenceManager.setDefaultValues(this, R.xml.settings_dfu, false);

		((TextView) findViewById(R.id.text_ble_sn)).setText(getString(R.string.DfuActivity_device, bleSn));
		((TextView) findViewById(R.id.text_version)).setText(getString(R.string.DfuActivity_version, firmwareVersion == null ? "" : firmwareVersion));

		statusText = (TextView) findViewById(R.id.text_dfu_status);
		percentText = (TextView) findViewById(R.id.text_dfu_percent);
		progressBar = (ProgressBar) findViewById(R.id.progress_dfu);
		cancelButton = (TextView) findViewById(R.id.btn_dfu_cancel);
		idleLayout = (LinearLayout) findViewById(R.id.layout_dfu_idle);
		settingsLayout = (FrameLayout) findViewById(R.id.layout_dfu_settings);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A running download takes precedence, so Cancel never aborts an upload while a
				// download is still running.
				if (downloadTask != null) {
					// cancel(true) also interrupts the worker; the read loop checks isCancelled,
					// and onCancelled returns the screen to idle.
					downloadTask.cancel(true);
				} else if (dfuController != null) {
					// The library answers with onDfuAborted.
					dfuController.abort();
				}
			}
		});

		findViewById(R.id.btn_dfu_upload).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startUpdate();
			}
		});

		findViewById(R.id.btn_dfu_select_file).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectFile();
			}
		});

		findViewById(R.id.btn_dfu_file_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ZipInfoDialogFragment().show(getSupportFragmentManager(), null);
			}
		});

		findViewById(R.id.btn_dfu_settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same button opens and closes the options panel.
				if (settingsLayout.getVisibility() == View.VISIBLE) {
					settingsLayout.setVisibility(View.GONE);
				} else {
					// After recreation the fragment manager restores the fragment itself, so
					// adding it only when none is present avoids a second copy.
					if (getSupportFragmentManager().findFragmentById(R.id.layout_dfu_settings) == null) {
						getSupportFragmentManager().beginTransaction()
								.replace(R.id.layout_dfu_settings, new DfuSettingsFragment())
								.commit();
					}
					settingsLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An upload already running goes on in DfuService, shown in its notification.
				finish();
			}
		});

		// Registered here and removed in onDestroy, so an upload the service is already running
		// also reports to a screen opened later.
		DfuServiceListenerHelper.registerProgressListener(this, progressListener);

		// From API 26 the service's notification needs this channel to exist.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			DfuServiceInitiator.createDfuNotificationChannel(this);
		}

		// Opened again from DfuService's notification there is no FIRMWARE_URL: the screen only
		// follows the upload that is running, or lets a zip be chosen.
		if (savedInstanceState == null && firmwareUrl != null) {
			// The null check on savedInstanceState keeps a rotation from starting a second
			// download or upload.
			startUpdate();
		} else {
			showIdle("");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("firmwareUri", firmwareUri);
		outState.putString("firmwarePath", firmwarePath);
		outState.putBoolean("downloaded", downloaded);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DfuServiceListenerHelper.unregisterProgressListener(this, progressListener);
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
	}

	private void startUpdate() {
		// A known zip wins over downloading: after a failed upload of a downloaded zip, Upload
		// sends the cached file again without fetching it.
		if (firmwareUri != null) {
			startDfu();
		} else if (firmwareUrl != null) {
			downloadTask = new DownloadTask();
			// The thread pool keeps the download from waiting behind other AsyncTasks on the
			// default serial executor.
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firmwareUrl);
		} else {
			showIdle(getString(R.string.DfuActivity_no_file));
		}
	}

	/**
	 * Starts DfuService with the zip and the stored options. From Android 12 the service needs
	 * BLUETOOTH_CONNECT; without it the user is asked first.
	 */
	private void startDfu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, REQUEST_BLUETOOTH_CONNECT);
			// Nothing starts yet; onRequestPermissionsResult calls startDfu again once the user
			// has answered.
			return;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// These keys are the ones the options screen writes; setDefaultValues in onCreate has
		// already stored their defaults.
		boolean packetReceipts = preferences.getBoolean(DfuSettingsConstants.SETTINGS_PACKET_RECEIPT_NOTIFICATION_ENABLED, true);
		// The number options are stored as strings, so parseNumber turns them into ints and falls
		// back to the library default on bad text.
		int numberOfPackets = parseNumber(preferences.getString(DfuSettingsConstants.SETTINGS_NUMBER_OF_PACKETS,
				String.valueOf(DfuSettingsConstants.SETTINGS_NUMBER_OF_PACKETS_DEFAULT)), DfuSettingsConstants.SETTINGS_NUMBER_OF_PACKETS_DEFAULT);
		int mbrSize = parseNumber(preferences.getString(DfuSettingsConstants.SETTINGS_MBR_SIZE,
				String.valueOf(DfuServiceInitiator.DEFAULT_MBR_SIZE)), DfuServiceInitiator.DEFAULT_MBR_SIZE);
		boolean keepBond = preferences.getBoolean(DfuSettingsFragment.SETTINGS_KEEP_BOND, false);
		boolean assumeDfuMode = preferences.getBoolean(DfuSettingsConstants.SETTINGS_ASSUME_DFU_NODE, false);

		DfuServiceInitiator starter = new DfuServiceInitiator(macAddress)
				.setKeepBond(keepBond)
				.setForceDfu(assumeDfuMode)
				.setPacketsReceiptNotificationsEnabled(packetReceipts)
				.setPacketsReceiptNotificationsValue(numberOfPackets)
				.setMbrSize(mbrSize)
				.setZip(firmwareUri, firmwarePath);

		showBusy(getString(R.string.DfuActivity_connecting));
		progressBar.setProgress(0);
		percentText.setText("");
		// The controller returned here is what Cancel aborts.
		dfuController = starter.start(this, DfuService.class);
	}

	/**
	 * Any text that is no whole number, null included, gives defaultValue: "12" gives 12, while
	 * "1.5" or "" gives the default.
	 */
	private static int parseNumber(String text, int defaultValue) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_BLUETOOTH_CONNECT) {
			// An empty result, as when the request was interrupted, counts as refused.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startDfu();
			} else {
				showIdle(getString(R.string.DfuActivity_no_permission));
			}
		}
	}

	/**
	 * Opens a file picker for a zip. With no app that can pick files, offers file browser apps
	 * (FileBrowserAdapter) instead.
	 */
	private void selectFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("application/zip");
		// Openable restricts the picker to Uris whose content can be opened as a stream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try {
			startActivityForResult(intent, REQUEST_SELECT_FILE);
		} catch (ActivityNotFoundException e) {
			final FileBrowserAdapter adapter = new FileBrowserAdapter(this);
			new AlertDialog.Builder(this)
					.setTitle(R.string.DfuActivity_no_file_browser)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							try {
								// Each adapter item is a Uri string; opening it lets the user
								// install a file browser.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) adapter.getItem(which))));
							} catch (ActivityNotFoundException ignored) {
								AppUtil.setToastMessage(DfuActivity.this, getString(R.string.Common_Error_0));
							}
						}
					})
					.setNegativeButton(R.string.Common_Cancel, null)
					.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other result, such as the user backing out, keeps the zip chosen before.
		if (requestCode == REQUEST_SELECT_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			firmwareUri = data.getData();
			// Only a file Uri has a usable path; for a content Uri the path stays null and the Uri
			// alone identifies the zip.
			firmwarePath = "file".equals(firmwareUri.getScheme()) ? firmwareUri.getPath() : null;
			// A chosen zip may hold any version, so its completion sends no version message.
			downloaded = false;
			showIdle(getString(R.string.DfuActivity_file_chosen));
		}
	}

	/** Downloading or uploading: only Cancel is offered. */
	private void showBusy(String status) {
		statusText.setText(status);
		cancelButton.setVisibility(View.VISIBLE);
		idleLayout.setVisibility(View.GONE);
		// The options are hidden while busy, so they cannot change during a transfer.
		settingsLayout.setVisibility(View.GONE);
	}

	/** Nothing running: start, choose a zip, read about zips, or change the options. */
	private void showIdle(String status) {
		statusText.setText(status);
		cancelButton.setVisibility(View.GONE);
		// settingsLayout keeps whatever visibility it had before.
		idleLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Downloads FIRMWARE_URL into the cache folder and then starts the upload.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, File> {
		@Override
		protected void onPreExecute() {
			showBusy(getString(R.string.DfuActivity_downloading));
			progressBar.setProgress(0);
			percentText.setText("");
		}

		@Override
		protected File doInBackground(String... urls) {
			// One cache file per device serial, overwritten by each download: bleSn 15 gives
			// firmware_15.zip.
			File file = new File(getCacheDir(), "firmware_" + bleSn + ".zip");
			HttpURLConnection connection = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				// Twenty seconds each for connecting and for every read.
				connection.setConnectTimeout(20000);
				connection.setReadTimeout(20000);
				// Any reply other than 200 ends in "download failed" with no file written.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}

				// -1 when the server gives no length; no progress is published then.
				int total = connection.getContentLength();
				input = connection.getInputStream();
				output = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int done = 0;
				int length;
				// read returns -1 at the end of the stream, which stops the loop.
				while ((length = input.read(buffer)) > 0) {
					if (isCancelled()) {
						break;
					}
					output.write(buffer, 0, length);
					done += length;
					if (total > 0) {
						// The product is taken in long: for 30,000,000 bytes, done times 100 would
						// overflow int. With 1,024 of 4,096 bytes done this gives 25.
						publishProgress((int) ((long) done * 100 / total));
					}
				}
				output.close();
				input.close();

				// A cancelled or empty download leaves no partial file behind.
				if (isCancelled() || done == 0) {
					file.delete();
					return null;
				}
				return file;
			} catch (Exception e) {
				AppUtil.setLog("firmware download : " + e.getMessage());
				// Any failure, including a timeout or a bad URL, deletes the partial file and
				// leads to "download failed".
				file.delete();
				return null;
			} finally {
				// On the success path the streams are already closed; closeQuietly also ignores
				// the nulls left by an early return.
				AppUtil.closeQuietly(output);
				AppUtil.closeQuietly(input);
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
			percentText.setText(getString(R.string.DfuActivity_percent, values[0]));
		}

		@Override
		protected void onPostExecute(File file) {
			// Cleared before startDfu, so Cancel goes to the upload from here on.
			downloadTask = null;
			if (file == null) {
				showIdle(getString(R.string.DfuActivity_download_failed));
				return;
			}
			firmwareUri = Uri.fromFile(file);
			firmwarePath = file.getPath();
			// Marks the zip as the one matching FIRMWARE_VERSION, which onDfuCompleted checks
			// before reporting.
			downloaded = true;
			startDfu();
		}

		@Override
		protected void onCancelled(File file) {
			downloadTask = null;
			// The partial file is deleted in doInBackground, so there is nothing to clean up here.
			showIdle(getString(R.string.DfuActivity_aborted));
		}
	}

	/**
	 * The library's notification would repeat what this screen already shows once the upload
	 * ended, so it is taken away shortly after the service posts it.
	 */
	private void cancelDfuNotification() {
		// The delay lets the service post its final notification before it is cancelled.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager != null) {
					manager.cancel(DfuBaseService.NOTIFICATION_ID);
				}
			}
		}, 200);
	}

	/**
	 * Every step of the upload goes through showBusy, which also hides the options; only
	 * completion, abort and error leave the busy state.
	 */
	private final DfuProgressListener progressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDeviceConnecting(String deviceAddress) {
			showBusy(getString(R.string.DfuActivity_connecting));
		}

		@Override
		public void onDfuProcessStarting(String deviceAddress) {
			showBusy(getString(R.string.DfuActivity_starting));
		}

		@Override
		public void onEnablingDfuMode(String deviceAddress) {
			showBusy(getString(R.string.DfuActivity_switching));
		}

		@Override
		public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
			// Calling showBusy on each update brings a screen opened mid-upload into the busy
			// state.
			showBusy(getString(R.string.DfuActivity_uploading));
			progressBar.setProgress(percent);
			percentText.setText(getString(R.string.DfuActivity_percent, percent));
		}

		@Override
		public void onFirmwareValidating(String deviceAddress) {
			showBusy(getString(R.string.DfuActivity_validating));
		}

		@Override
		public void onDeviceDisconnecting(String deviceAddress) {
			showBusy(getString(R.string.DfuActivity_disconnecting));
		}

		@Override
		public void onDfuCompleted(String deviceAddress) {
			dfuController = null;
			progressBar.setProgress(100);
			percentText.setText(getString(R.string.DfuActivity_percent, 100));
			statusText.setText(getString(R.string.DfuActivity_completed));
			cancelButton.setVisibility(View.GONE);
			// Both Cancel and the idle choices are hidden, so after success only Back remains.
			idleLayout.setVisibility(View.GONE);
			cancelDfuNotification();

			// Only a downloaded zip reports, since only it is known to hold FIRMWARE_VERSION.
			if (downloaded) {
				BroadcastMessage message = new BroadcastMessage();
				message.MessageType = 1100002;
				message.ActionUsn = bleSn;
				message.MessageNotify = bleType;
				message.MessageResponse = firmwareVersion;
				AppUtil.sendBroadcastMessage(DfuActivity.this, message);
			}
		}

		@Override
		public void onDfuAborted(String deviceAddress) {
			dfuController = null;
			showIdle(getString(R.string.DfuActivity_aborted));
			cancelDfuNotification();
		}

		@Override
		public void onError(String deviceAddress, int error, int errorType, String message) {
			dfuController = null;
			// The library's message is shown; Upload then starts over with the same zip, because
			// firmwareUri is kept.
			showIdle(getString(R.string.DfuActivity_error, message));
		}
	};
}
