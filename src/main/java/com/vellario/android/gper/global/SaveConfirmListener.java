/*
 * When the save is confirmed, converts the stored date range to milliseconds, shows a progress
 * dialog stored on the activity, and starts a SaveTask with that range; SaveTask dismisses the
 * dialog when it finishes.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.Calendar;

class SaveConfirmListener implements DialogInterface.OnClickListener {
    final SaveClickListener clickListener;

    SaveConfirmListener(SaveClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long startMillis = 0;
        long endMillis = 0;

        Calendar cal = Calendar.getInstance();
        cal.set(LocationSaveSetting.fromYear, LocationSaveSetting.fromMonth - 1, LocationSaveSetting.fromDay, 0, 0, 0);
        startMillis = cal.getTimeInMillis();

        // The end is 23:59:59 of the end day, so a single-day range still spans nearly 24 hours.
        cal.set(LocationSaveSetting.toYear, LocationSaveSetting.toMonth - 1, LocationSaveSetting.toDay, 23, 59, 59);
        endMillis = cal.getTimeInMillis();

        clickListener.setting.progressDialog = ProgressDialog.show(clickListener.setting, clickListener.setting.getString(R.string.Common_Alert), clickListener.setting.getString(R.string.item_shop_106));

        // The dialog can be dismissed with back, which does not stop the task; onPostExecute still
        // calls dismiss on it.
        clickListener.setting.progressDialog.setCancelable(true);

        SaveTask saveTask = new SaveTask(this, startMillis, endMillis);

        saveTask.execute();
    }
}
