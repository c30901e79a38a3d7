/*
 * Opens the system location source settings screen, starting it from the activity reached through
 * the prompt's register task and its click listener.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {
    final LocationSettingsPrompt owner;

    LocationSettingsClickListener(LocationSettingsPrompt owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.registerTask.owner.owner.startActivity(
                new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
