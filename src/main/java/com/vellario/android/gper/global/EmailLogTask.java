/*
 * Joins the debug log lines of SendLogActivity into one text off the main thread, sends them with
 * the stored e-mail address through GeofenceRepository.setLogEmail, and then shows a success or
 * failure alert. SendEmailTouchListener opens the progress dialog on the activity and starts this
 * task; onPostExecute dismisses that dialog.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.vellario.android.gper.global.model.ResponseResult;

class EmailLogTask extends AsyncTask<Void, Void, String[]> {
    /**
     * Carries the repository answer from doInBackground to onPostExecute; the String[] passed
     * between those two methods is null and unused.
     */
    ResponseResult result = new ResponseResult();
    private SendEmailTouchListener owner;

    EmailLogTask(SendEmailTouchListener owner) {
        this.owner = owner;
    }

    @Override
    protected void onPostExecute(String[] result) {
        // The activity's dialog starts as null and is only set by SendEmailTouchListener, hence
        // the guard.
        if (this.owner.owner.progressDialog != null)
            this.owner.owner.progressDialog.dismiss();

        if (this.result.IsOk) {
            new AlertDialog.Builder(
                    this.owner.owner, R.style.AppCompatAlertDialogStyle)
                    .setTitle(owner.owner.getString(R.string.Common_Alert))
                    .setMessage(owner.owner.getString(R.string.gper_string_0143))
                    .setPositiveButton(owner.owner.getString(R.string.Common_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            })
                    .show();
        }
        else {
            new AlertDialog.Builder(
                    this.owner.owner, R.style.AppCompatAlertDialogStyle)
                    .setTitle(owner.owner.getString(R.string.Common_Alert))
                    .setMessage(owner.owner.getString(R.string.gper_string_0144))
                    .setPositiveButton(owner.owner.getString(R.string.Common_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            })
                    .show();
        }
    }

    @Override
    protected String[] doInBackground(Void... params) {
        // Each item gets a trailing newline, so items "a" and "b" give "a\nb\n"; trim() below
        // drops the final newline before sending.
        String content = "";

        if (SendLogActivity.debugLogAdapter.items != null) {
            for (int i = 0; i < SendLogActivity.debugLogAdapter.items.size(); i++) {
                content += SendLogActivity.debugLogAdapter.items.get(i) + "\n";
            }
        }

        // An empty address is passed on when no E_MAIL preference has been saved.
        String email = this.owner.owner.prefs.getString("E_MAIL", "");

        this.result = GeofenceRepository.setLogEmail(
                this.owner.owner, SessionState.getUsn(this.owner.owner), this.owner.owner.beaconSn, content.trim(), email);

        return null;
    }
}
