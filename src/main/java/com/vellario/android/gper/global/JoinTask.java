/*
 * Performs the join in the background and reports the outcome on the main thread. doInBackground
 * encrypts a non-empty password and picks the name. It then either sends a family-add request for
 * the group returned by GeofenceRepository.checkRegistGper or registers the device with the
 * current location, storing the outcome in the result field. onPostExecute reads that field after
 * dismissing the progress dialog. On success it updates preferences, broadcasts NEW_DEVICE, shows
 * a toast and replaces the activity with MapActivity; on failure it maps result.Code to a message,
 * except NO_GPS, which the posted LocationSettingsPrompt handles.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.vellario.android.gper.global.model.ResponseResult;

class JoinTask extends AsyncTask<Void, Void, String[]>
{
	final JoinConfirmListener listener;
	final ProgressDialog progressDialog;
	/**
	 * Written by doInBackground and read by onPostExecute; AsyncTask runs the second after the
	 * first, so the write is visible.
	 */
	ResponseResult result = new ResponseResult();
	
	JoinTask(JoinConfirmListener listener, ProgressDialog progressDialog)
	{
		this.listener = listener;
		this.progressDialog = progressDialog;
	}
	
	protected void onPostExecute(String[] params)
    {
		super.onPostExecute(params);
    	
    	//로딩중을 멈춘다.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}
		
		if(result.IsOk == true)
		{
			SharedPreferences prefs = listener.activity.getSharedPreferences("mypref", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor editor = prefs.edit();
			
			// A Bluetooth option of 0 is replaced by storing 10 under SETTING_BLUETOOTH_TIME.
			if(AppUtil.getSettingBluetoothOption(listener.activity) == 0)
			{
				editor.putInt("SETTING_BLUETOOTH_TIME", 10);
				editor.commit();
			}
			
			// Reads the activity's prefs field, set in its onCreate; an empty PHONE skips the
			// message.
			String phone = listener.activity.prefs.getString("PHONE", "");
			
			if(!phone.equals(""))
				GeofenceRepository.sendKakaoMessage(listener.activity, phone, "INVITE");
			
			BroadcastMessage chatMessage = new BroadcastMessage();
			chatMessage.MessageType = 50015;
			chatMessage.Message = "NEW_DEVICE";
			AppUtil.sendBroadcastMessage(listener.activity, chatMessage);
			
            String name = "";
    
            // The toast uses the stored device's name when it has one, otherwise what the user
            // typed.
            if(!InviteActivity.selectedBeacon.BeaconName.equals(""))
            {
           	 	name = InviteActivity.selectedBeacon.BeaconName;
            }
            else
            {
           	 name = listener.activity.deviceNameEdit.getText().toString();
            }
    
	        AppUtil.setToastMessage(listener.activity, listener.activity.getString(R.string.famy_string_0118, SessionState.getName(listener.activity), name));
	        Intent intent = new Intent(listener.activity, MapActivity.class);
	        listener.activity.startActivity(intent);
	        listener.activity.finish();
		}
		else
		{
			// Known failure codes get their own text; any other code shows the common error.
			if(result.Code.equals("ALREADY_GROUP_MEMBER"))
			{
				result.Message = listener.activity.getString(R.string.famy_string_0117);
			}
			else if(result.Code.equals("EXCEED_MAX_MEMBER_COUNT"))
			{
				result.Message = listener.activity.getString(R.string.famy_string_0079);
			}
			else if(result.Code.equals("INVALID_PASSWORD"))
			{
				result.Message = listener.activity.getString(R.string.famy_string_0269);
			}
			else if(result.Code.equals("DUPLICATED_GROUP_MEMBER"))
			{
				result.Message = listener.activity.getString(R.string.famy_string_0273);
			}
			else if(result.Code.equals("NO_GPS"))
			{
				//do nothing : handled seprerately
				return;
			}
			else
			{
				result.Message = listener.activity.getString(R.string.Common_Error_1);
			}
			
			new AlertDialog.Builder(
					 listener.activity, R.style.AppCompatAlertDialogStyle)
					.setTitle(listener.activity.getString(R.string.Common_Alert))
					.setMessage(result.Message)
					.setNegativeButton(listener.activity.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					})
					.show();
		}
    }
    
    protected  String[] doInBackground(Void... params)
    {
    	String password = "";
    	// An empty password is sent as an empty string, without encryption.
    	if(!listener.password.equals(""))
		{
	    	password = CryptoUtil.encrypt("tmvkzhtkeoqkr", listener.password);
		}
		
    	String name = listener.deviceName;
		
		// An empty typed name falls back to the stored device name.
		if(listener.deviceName.equals(""))
		{
			name = InviteActivity.selectedBeacon.BeaconName;
		}
		
		ResponseResult checkGper = GeofenceRepository.checkRegistGper(listener.activity, listener.activity.beaconSn);
    	
		// When the check succeeds, a family-add request is sent for checkGper.GroupSn; otherwise
		// the device is registered anew below.
		if(checkGper.IsOk == true)
		{
			result = GeofenceRepository.requestFamilyAdd(listener.activity, checkGper.GroupSn);
		}
		else
		{
			LocationManager locationManager = (LocationManager)listener.activity.getSystemService(Context.LOCATION_SERVICE);
			
			// Without the GPS provider the task stops with NO_GPS and posts the settings prompt to
			// the main looper, since the dialog cannot be shown from this worker thread.
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
	    	{
	    		result.Code = "NO_GPS";
			     
	    		Handler handler = new Handler(Looper.getMainLooper());
			    
			    // The Runnable below will be run on the main thread
			    handler.post(new LocationSettingsPrompt(JoinTask.this));
	    		
	    		return null;
	    	}
			
			Location location = null;
			
			try
			{
				// Any failure to get a fix leaves location null, and the device is then registered
				// at 0.0, 0.0.
				location = LocationHelper.getCurrentLocation(listener.activity);
			}
			catch(Exception ex)
			{
				
			}
			
			if(location != null)
			{
				result = GeofenceRepository.setFamilyAddGper(listener.activity, 0, 0, 
						SessionState.getUsn(listener.activity), SessionState.getName(listener.activity), listener.activity.beaconType,
						listener.activity.beaconSn, name, null, null, location.getLatitude(), location.getLongitude(), 0, "", password);
			}
			else
			{
				result = GeofenceRepository.setFamilyAddGper(listener.activity, 0, 0, 
						SessionState.getUsn(listener.activity), SessionState.getName(listener.activity), listener.activity.beaconType,
						listener.activity.beaconSn, name , null, null, 0.0, 0.0, 0, "", password);
			}
		}
		
		return null;
    }
}
