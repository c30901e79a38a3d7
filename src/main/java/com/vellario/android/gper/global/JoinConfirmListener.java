/*
 * Handles the confirm button of the join dialog: it shows a cancelable progress dialog, then
 * checks whether activity.beaconSn already appears as a BleSn in the user's GPER list. On a match
 * it shows an alert and closes the progress dialog. Otherwise JoinTask runs with this listener,
 * reads the activity, password and device name from it, and takes over closing the progress
 * dialog.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

class JoinConfirmListener implements DialogInterface.OnClickListener
{
	final InviteActivity activity;
	final String password;
	final String deviceName;
	
	JoinConfirmListener(InviteActivity activity, String password, String deviceName)
	{
		this.activity = activity;
		this.password = password;
		this.deviceName = deviceName;
	}
	
	public void onClick(DialogInterface dialog, int whichButton)
	{
		ProgressDialog mDialog = ProgressDialog.show(activity, activity.getString(R.string.Common_Alert), 
        		activity.getString(R.string.Common_Wait));
        mDialog.setCancelable(true);
		
		boolean alreadyRegitered = false;
		
		// Any entry whose BleSn equals the chosen serial marks the device as already registered.
		if(GeofenceRepository.getMyGperList(activity, false).size() > 0)
		{
			for(int i = 0; i < GeofenceRepository.getMyGperList(activity, false).size(); i++)
			{
				if(((Group) GeofenceRepository.getMyGperList(activity, false).get(i)).BleSn == activity.beaconSn)
				{
					alreadyRegitered = true;
				}
			}
		}
		
		if(alreadyRegitered == true)
		{
			new AlertDialog.Builder(
					 activity, R.style.AppCompatAlertDialogStyle)
					.setTitle(activity.getString(R.string.Common_Alert))
					.setMessage(activity.getString(R.string.famy_string_0605))
					.setNegativeButton(activity.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					})
					.show();
			
			try
			{
				mDialog.dismiss();
			}
			catch(Exception ex)
			{
				
			}
		}
		else
		{
		
			AsyncTask<Void, Void, String[]> joinTask = new JoinTask(this, mDialog);
			
			// On Honeycomb and later the task uses the thread pool, so it does not wait behind
			// tasks started with plain execute(), such as RefreshTask.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    joinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				joinTask.execute();
		}
		
	}
}
