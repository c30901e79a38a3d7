/*
 * Acts as the positive button of the location prompt for a JoinTask, opening the system location
 * source settings from the activity that ran the task.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsOpener implements DialogInterface.OnClickListener
{
	final LocationSettingsPrompt prompt;
	
	LocationSettingsOpener(LocationSettingsPrompt prompt)
	{
		this.prompt = prompt;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		prompt.task.listener.activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
