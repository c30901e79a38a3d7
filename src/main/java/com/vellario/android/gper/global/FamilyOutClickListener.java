/*
 * Starts the family-out request for the given group after making sure a progress dialog is showing
 * in the shared GperPopupDialogs.progressDialog field. FamilyOutTask reads context, device and
 * group from this listener and dismisses that dialog when it is done.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.vellario.android.gper.global.model.BeaconDevice;

class FamilyOutClickListener implements View.OnClickListener {

    final BeaconDevice device;
    final Context context;
    final Group group;

    FamilyOutClickListener(BeaconDevice device, Context context, Group group) {
        this.device = device;
        this.context = context;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        // A new progress dialog is shown only when none is stored in progressDialog or the stored one is no longer showing.
        if (GperPopupDialogs.progressDialog == null || !GperPopupDialogs.progressDialog.isShowing()) {
            GperPopupDialogs.progressDialog = ProgressDialog.show(
                    context,
                    context.getString(R.string.Common_Alert),
                    context.getString(R.string.Common_Wait)
            );
            GperPopupDialogs.progressDialog.setCancelable(true);
        }
        FamilyOutTask task = new FamilyOutTask(this);
        // From Honeycomb on, plain execute() runs tasks one at a time on a single serial queue.
        // The thread pool is chosen so this task can run alongside other tasks. Older versions
        // fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
}
