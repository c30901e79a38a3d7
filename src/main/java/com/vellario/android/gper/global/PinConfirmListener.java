/*
 * Handles the confirm button of the PIN dialog by showing a cancelable wait dialog and starting a
 * FamilyAddTask with this listener, which carries the activity and PIN the task reads.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

class PinConfirmListener implements DialogInterface.OnClickListener
{
    final PinInviteActivity activity;
    final String            pin;
    PinConfirmListener(PinInviteActivity _activity, String _pin)
    {
        activity = _activity;
        pin      = _pin;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ProgressDialog dialog0 = ProgressDialog.show(activity, activity.getString(R.string.Common_Alert), activity.getString(R.string.Common_Wait));
        dialog0.setCancelable(true);
        FamilyAddTask task = new FamilyAddTask(this, (ProgressDialog)dialog0);
        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to
        // avoid queuing behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            task.execute();
        }
    }
}
