package com.vellario.android.gper.global;

import androidx.appcompat.app.AlertDialog;

class LocationSettingsPrompt implements Runnable {
    final RegisterTask task;

    LocationSettingsPrompt(RegisterTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            new AlertDialog.Builder(task.owner.owner)
                    .setTitle("")
                    .setMessage(R.string.gper_string_0074)
                    .setPositiveButton(R.string.Common_Yes, new LocationSettingsClickListener(this))
                    .setNegativeButton(R.string.Common_No, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
