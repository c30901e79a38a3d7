package com.vellario.android.gper.global;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.vellario.android.gper.global.model.ResponseResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Profile editor for one device, opened from DeviceManage's profile row: the device's name and
 * picture, saved through GeofenceRepository.updateDeviceProfile. Extras: GROUP_SN and USN pick
 * the device; TYPE is the set of bundled pictures shown while the device has no picture of its own.
 * The picture is chosen from the album or the camera and resized by ImageResizer, as in
 * ProfileUpdate.
 */
public class DeviceProfileUpdate extends Activity {

	int groupSn;
	int usn;
	String type;

	ImageView profileImage;
	EditText nameInput;

	/**
	 * Holds the last picked picture after resizing. Save uploads its mAttachThumb and
	 * mAttachOrigin; both stay null when no new picture was picked, and the upload skips them.
	 */
	ImageResizer imageHelper;

	/**
	 * Set just before the camera is launched with request 1002; onActivityResult rebuilds the same
	 * path from it.
	 */
	String cameraFileName;

	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			cameraFileName = savedInstanceState.getString("cameraFileName");
		}

		// Lets the camera receive a file:// output Uri.
		AppUtil.setStrictMode();

		setContentView(R.layout.activity_device_profile_update);

		Intent intent = getIntent();
		groupSn = intent.getIntExtra("GROUP_SN", 0);
		usn = intent.getIntExtra("USN", 0);
		type = intent.getStringExtra("TYPE");
		if (type == null) {
			type = "GPER";
		}

		// Without a device there is nothing to edit.
		if (usn <= 0) {
			finish();
			return;
		}

		profileImage = (ImageView) findViewById(R.id.img_profile);
		nameInput = (EditText) findViewById(R.id.edit_device_name);
		TextView saveButton = (TextView) findViewById(R.id.btn_save);
		LinearLayout closeLayout = (LinearLayout) findViewById(R.id.btn_close);

		imageHelper = new ImageResizer(this);

		closeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		profileImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setImageSelect();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String name = nameInput.getText().toString().trim();

				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceProfileUpdate.this, R.style.AppCompatAlertDialogStyle);
				builder.setTitle(getString(R.string.Common_Alert));

				if (name.equals("")) {
					builder.setMessage(getString(R.string.ProfileUpdate_2))
						.setPositiveButton(getString(R.string.Common_OK), null)
						.show();
					return;
				}

				builder.setMessage(getString(R.string.DeviceProfileUpdate_0))
					.setPositiveButton(getString(R.string.ProfileUpdate_1), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							progressDialog = ProgressDialog.show(DeviceProfileUpdate.this, getString(R.string.Common_Alert), getString(R.string.Common_Wait));
							new SaveTask(name).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					})
					.setNegativeButton(getString(R.string.Common_Cancel), null)
					.show();
			}
		});

		new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Reads the device from the server, as DeviceManage does, and shows its name and picture.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Group> {
		@Override
		protected Group doInBackground(Void... params) {
			return GeofenceRepository.getMemberInfo(DeviceProfileUpdate.this, groupSn, usn);
		}

		@Override
		protected void onPostExecute(Group device) {
			if (isFinishing()) {
				return;
			}
			if (device == null) {
				AppUtil.setToastMessage(DeviceProfileUpdate.this, getString(R.string.Common_Error_1));
				finish();
				return;
			}

			// Text typed while loading is kept.
			if (nameInput.getText().length() == 0) {
				nameInput.setText(device.Name);
			}

			// A picture picked while loading is kept as well.
			if (imageHelper.mBitmapThumb == null) {
				if (device.ImgMarker == null || device.ImgMarker.length() <= 0) {
					profileImage.setImageResource(AppUtil.getMemberDefaultImage(device.MarkerIndex,
							"FINDER".equals(device.GperType) ? "FINDER" : type));
				} else {
					profileImage.setImageURI(Uri.fromFile(new File(device.ImgMarker)));
				}
			}
		}
	}

	/**
	 * Uploads the name and, when one was picked, the resized picture. On success the other screens
	 * are told that the data changed (40001) and this screen closes.
	 */
	private class SaveTask extends AsyncTask<Void, Void, ResponseResult> {
		final String name;

		SaveTask(String name) {
			this.name = name;
		}

		@Override
		protected ResponseResult doInBackground(Void... params) {
			String path = (imageHelper.mImagePath == null) ? "" : imageHelper.mImagePath;
			return GeofenceRepository.updateDeviceProfile(DeviceProfileUpdate.this, usn,
					imageHelper.mAttachThumb, imageHelper.mAttachOrigin, path, name);
		}

		@Override
		protected void onPostExecute(ResponseResult result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (result.IsOk) {
				BroadcastMessage message = new BroadcastMessage();
				message.MessageType = 40001;
				AppUtil.sendBroadcastMessage(DeviceProfileUpdate.this, message);

				AppUtil.setToastMessage(DeviceProfileUpdate.this, getString(R.string.DeviceProfileUpdate_1));
				finish();
			} else if (result.Message != null && result.Message.length() > 0) {
				AppUtil.setToastMessage(DeviceProfileUpdate.this, result.Message);
			} else {
				AppUtil.setToastMessage(DeviceProfileUpdate.this, getString(R.string.Common_Error_1));
			}
		}
	}

	/**
	 * Album/camera chooser (select_image_upload), as in ProfileUpdate.
	 */
	public void setImageSelect() {
		final Dialog dialog = new Dialog(this, R.style.FullDialog);
		dialog.setContentView(R.layout.select_image_upload);
		dialog.setCanceledOnTouchOutside(false);

		dialog.findViewById(R.id.pop_btn_write_album).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 1001);
			}
		});

		dialog.findViewById(R.id.pop_btn_write_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();

				// Without CAMERA permission the user is asked first; onRequestPermissionsResult
				// then opens the camera.
				if (ContextCompat.checkSelfPermission(DeviceProfileUpdate.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
					requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
				} else {
					startCamera();
				}
			}
		});

		dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		dialog.show();
	}

	private void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Name is "famy_" + yyyyMMddHHmmss + ".jpg", in the same folder ProfileUpdate uses.
		cameraFileName = "famy_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		AppUtil.makeDirectory(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", cameraFileName)));
		startActivityForResult(intent, 1002);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraFileName", cameraFileName);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startCamera();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) {
			return;
		}

		String imagePath = null;
		try {
			if (requestCode == 1001 && data != null && data.getData() != null) {
				imagePath = getImagePath(data.getData());
			} else if (requestCode == 1002) {
				imagePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", cameraFileName).getPath();
			}

			if (imagePath != null) {
				imageHelper.setImageResource(imagePath, usn, "PROFILE");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (imagePath != null && imageHelper.mBitmapThumb != null) {
			profileImage.setImageBitmap(imageHelper.mBitmapThumb);
		} else if (requestCode == 1001 || requestCode == 1002) {
			AppUtil.setToastMessage(this, getString(R.string.ProfileUpdate_6));
		}
	}

	/**
	 * File path of a picked picture, from the MediaStore DATA column as ProfileUpdate reads it: a
	 * media provider document Uri ("image:42") is looked up by its MediaStore _ID, any other content Uri is
	 * queried directly, and a file Uri is its own path.
	 */
	private String getImagePath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}

		String[] columns = { MediaStore.Images.Media.DATA };
		Cursor cursor;
		if (DocumentsContract.isDocumentUri(this, uri) && AppUtil.isMediaDocument(uri)) {
			String id = DocumentsContract.getDocumentId(uri).split(":")[1];
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
					MediaStore.Images.Media._ID + "=?", new String[] { id }, null);
		} else {
			cursor = getContentResolver().query(uri, columns, null, null, null);
		}

		String path = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(columns[0]));
			}
			cursor.close();
		}
		return path;
	}
}
