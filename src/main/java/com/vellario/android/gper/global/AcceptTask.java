/*
 * Sends the accept request for one family-group row off the main thread, then closes the wait
 * dialog, broadcasts message type 50015 and finishes the current screen. Everything is read
 * through the dialogListener, touchListener and adapter chain, so the adapter's context and list
 * must still hold that row when the task runs.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.vellario.android.gper.global.model.ResponseResult;

class AcceptTask extends AsyncTask<Void, Void, String[]> {
    final AcceptDialogListener dialogListener;
    final ProgressDialog progressDialog;

    AcceptTask(AcceptDialogListener dialogListener, ProgressDialog progressDialog){
        this.dialogListener = dialogListener;
        this.progressDialog = progressDialog;
        new ResponseResult();
    }

    @Override
    protected String[] doInBackground(Void... params) {
        // The clicked row's group usn is sent with the session user's usn and name and two fixed
        // zero values; nothing is returned, and onPostExecute ignores its result.
        GeofenceRepository.responseFamilyAccept(dialogListener.touchListener.adapter.context,
                dialogListener.touchListener.adapter.items.get(
                        dialogListener.touchListener.position).usn,
                SessionState.getUsn(dialogListener.touchListener.adapter.context),
                SessionState.getName(dialogListener.touchListener.adapter.context),
                0L,
                0);
        return null;
    }

    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);

        // The dialog is dismissed only when one was given; the broadcast and finish still run
        // either way.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        BroadcastMessage broadcastMessage = new BroadcastMessage();
        broadcastMessage.MessageType = 50015;
        // After the broadcast, the adapter context is cast to Activity and finished, so the
        // adapter must be built with an Activity context or the cast throws ClassCastException.
        AppUtil.sendBroadcastMessage(dialogListener.touchListener.adapter.context, broadcastMessage);

        // 현재 창을 닫는다.
        ((Activity)dialogListener.touchListener.adapter.context).finish();
    }
}
