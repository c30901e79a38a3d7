/*
 * Runs on the main thread to ask, in a yes/no dialog, whether to open location settings. Each
 * constructor sets exactly one of task and registerTask, and that choice picks both the dialog's
 * context and the yes-button listener; No just closes the dialog. Any exception from building or
 * showing the dialog is printed.
 */
package com.vellario.android.gper.global;

import androidx.appcompat.app.AlertDialog;

class LocationSettingsPrompt implements Runnable
{
	final JoinTask task;
	final RegisterTask registerTask;
	
	LocationSettingsPrompt(JoinTask task)
	{
		this.task = task;
		this.registerTask = null;
	}
	
	LocationSettingsPrompt(RegisterTask registerTask)
	{
		this.task = null;
		this.registerTask = registerTask;
	}
	
	@Override
	public void run()
	{
		try
	    {
			AlertDialog.Builder dialog = new AlertDialog.Builder(task != null ? task.listener.activity : registerTask.owner.owner);
	        dialog.setTitle("")
	        .setMessage(R.string.gper_string_0074)
	        .setPositiveButton(R.string.Common_Yes, task != null ? new LocationSettingsOpener(this) : new LocationSettingsClickListener(this))
	        .setNegativeButton(R.string.Common_No, null)
	        .show();
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	}
}
