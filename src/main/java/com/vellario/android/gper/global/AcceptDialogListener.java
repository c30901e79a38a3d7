/*
 * Handles the positive button of the accept confirmation built by AcceptTouchListener. It shows a
 * cancelable wait dialog and starts an AcceptTask, which dismisses that dialog when the request
 * ends; the context and row are reached through the held touchListener.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

class AcceptDialogListener implements DialogInterface.OnClickListener{
    final AcceptTouchListener touchListener;

    AcceptDialogListener(AcceptTouchListener touchListener){
        this.touchListener = touchListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final ProgressDialog pDialog = ProgressDialog.show(touchListener.adapter.context, touchListener.adapter.context.getString(R.string.Common_Alert), touchListener.adapter.context.getString(R.string.Common_Wait));
        pDialog.setCancelable(true);

        AsyncTask<Void, Void, String[]> task = new AcceptTask(this, pDialog);

        // From API 11 on, the shared thread pool keeps the request from waiting behind other
        // AsyncTasks on the default serial executor; older versions use plain execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }
}
