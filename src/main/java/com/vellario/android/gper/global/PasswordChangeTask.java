/*
 * Encrypts the new password with CryptoUtil and sends it through
 * GeofenceRepository.changeMemberPassword for the group's Usn, keeping the reply in result. On the
 * main thread it closes the dialog it was given. On success it broadcasts type 50015, shows a
 * success toast and closes gDialog; otherwise it shows the server's message.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.vellario.android.gper.global.model.ResponseResult;

class PasswordChangeTask extends AsyncTask<Void, Void, String[]> {

    final PasswordChangeClickListener outer;
    final String password;
    final ProgressDialog dialog;
    /**
     * Written on the worker thread and read in onPostExecute. AsyncTask makes the background write
     * visible there.
     */
    ResponseResult result = new ResponseResult();

    PasswordChangeTask(PasswordChangeClickListener outer, String password, ProgressDialog dialog) {
        this.outer = outer;
        this.password = password;
        this.dialog = dialog;
    }

    @Override
    protected void onPostExecute(String[] params) {
        super.onPostExecute(params);
        if (dialog != null) {
            dialog.dismiss();
        }
        if (result.IsOk) {
            BroadcastMessage msg = new BroadcastMessage();
            msg.MessageType = 50015;
            AppUtil.sendBroadcastMessage(outer.context, msg);
            AppUtil.setToastMessage(outer.context, outer.context.getString(R.string.PasswordActivity_7));
            GperPopupDialogs.gDialog.dismiss();
        } else {
            // On failure gDialog stays open, so the user can correct the fields and submit again.
            AppUtil.setToastMessage(outer.context, result.Message);
        }
    }

    @Override
    protected String[] doInBackground(Void... params) {
        String encryptedPassword = CryptoUtil.encrypt("YOUR_ENCRYPTION_KEY", password);
        result = GeofenceRepository.changeMemberPassword(
                outer.context,
                outer.group.Usn,
                "BLE",
                "",
                encryptedPassword
        );
        return null;
    }
}
