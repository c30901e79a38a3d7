/*
 * Runs when deletion is confirmed: shows a wait dialog and starts a GeofenceRemoveTask, which
 * removes the entry and later dismisses that dialog.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

class GeofenceRemoveConfirmListener implements DialogInterface.OnClickListener {

    final GeofenceDeleteClickListener clickListener;

    GeofenceRemoveConfirmListener(GeofenceDeleteClickListener geofenceDeleteClickListener) {
        this.clickListener = geofenceDeleteClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Context context = clickListener.adapter.context;
        ProgressDialog progressDialog = ProgressDialog.show(context, context.getString(R.string.Common_Alert), clickListener.adapter.context.getString(R.string.Common_Wait));

        // The user can dismiss the wait dialog, but the task keeps running either way.
        progressDialog.setCancelable(true);


        GeofenceRemoveTask task = new GeofenceRemoveTask(this, progressDialog);

        // From API 11 on, the thread-pool executor keeps this removal from waiting behind other
        // AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
}
