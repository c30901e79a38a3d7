/*
 * After a successful save, turns the activity's shared save button into a Go button, relabelled
 * with Common_Go, whose click is handled by OpenListListener.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;

class GoButtonListener implements DialogInterface.OnClickListener {
    final SaveTask saveTask;

    GoButtonListener(SaveTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        LocationSaveSetting.saveButton.setText(saveTask.confirmListener.clickListener.setting.getString(R.string.Common_Go));
        LocationSaveSetting.saveButton.setOnClickListener(new OpenListListener(this));
    }
}
