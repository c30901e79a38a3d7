/*
 * Handles touches on the send-email text. ACTION_DOWN is consumed so the view keeps receiving the
 * gesture, and ACTION_UP stores a cancelable progress dialog on the activity and starts an
 * EmailLogTask, which dismisses that dialog when it is done.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.view.View;

class SendEmailTouchListener implements View.OnTouchListener {
    final SendLogActivity owner;

    SendEmailTouchListener(SendLogActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            return true;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.owner.progressDialog = ProgressDialog.show(
                    this.owner, owner.getString(R.string.Common_Alert),
                    owner.getString(R.string.gper_string_0146));
            this.owner.progressDialog.setCancelable(true);
            new EmailLogTask(this).execute();

            return true;
        }

        return false;
    }
}
