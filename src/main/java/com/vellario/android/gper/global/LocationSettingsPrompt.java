package com.vellario.android.gper.global;

import androidx.appcompat.app.AlertDialog;

class LocationSettingsPrompt implements Runnable
{
	final JoinTask task;
	
	LocationSettingsPrompt(JoinTask task)
	{
		this.task = task;
	}
	
	@Override
	public void run()
	{
		try
	    {
			AlertDialog.Builder dialog = new AlertDialog.Builder(task.listener.activity);
	        dialog.setTitle("")
	        .setMessage(R.string.gper_string_0074)
	        .setPositiveButton(R.string.Common_Yes, new LocationSettingsOpener(this))
	        .setNegativeButton(R.string.Common_No, null)
	        .show();
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	}
}
