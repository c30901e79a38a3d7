/*
 * Drives the reject button of one family-request row with the same press tinting as the accept
 * button. On release, it starts the reject request at once, with no confirmation step. In offline
 * mode it shows only an OK notice; otherwise it shows a cancelable wait dialog and starts a
 * RejectTask, which dismisses the dialog when the request finishes.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

class RejectTouchListener implements View.OnTouchListener {
    final FamilyRequestAdapter adapter;
    final ImageView imageView;
    /**
     * Row index from getView; RejectTask reads adapter.items at this index when it runs, so the
     * list must still hold that row.
     */
    final int position;

    RejectTouchListener(FamilyRequestAdapter adapter, ImageView imageView, int position){
        this.adapter = adapter;
        this.imageView = imageView;
        this.position = position;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            imageView.setColorFilter(Color.parseColor("#30000000"));
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            imageView.setColorFilter(Color.parseColor("#00000000"));

            if (GperApplication.offlineMode) {
                AlertDialog.Builder alert_confirm = new AlertDialog.Builder(adapter.context, R.style.AppCompatAlertDialogStyle);
                alert_confirm.setTitle(adapter.context.getString(R.string.Common_Alert));
                alert_confirm.setMessage(adapter.context.getString(R.string.famy_string_0362));
                alert_confirm.setPositiveButton(adapter.context.getString(R.string.Common_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            } else {
                // Back can close the wait dialog, but nothing cancels the task, which still runs
                // and calls dismiss at the end.
                final ProgressDialog pDialog = ProgressDialog.show(adapter.context, adapter.context.getString(R.string.Common_Alert), adapter.context.getString(R.string.Common_Wait));
                pDialog.setCancelable(true);

                AsyncTask<Void, Void, String[]> task = new RejectTask(this, pDialog);

                // From API 11 on, the thread pool keeps the request from waiting behind other
                // AsyncTasks on the default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    task.execute();
                }
            }
        } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
            imageView.setColorFilter(Color.parseColor("#00000000"));
        }

        // Consuming every event keeps UP and CANCEL coming to this listener after DOWN.
        return true;
    }
}
