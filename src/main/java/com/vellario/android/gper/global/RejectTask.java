/*
 * Sends the reject request for one family-group row off the main thread, then closes the wait
 * dialog and broadcasts the same message type AcceptTask sends. Unlike AcceptTask, it leaves the
 * current screen open. The row, context and session data are read through the RejectTouchListener
 * it was given.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.vellario.android.gper.global.model.ResponseResult;

class RejectTask extends AsyncTask<Void, Void, String[]> {
    final RejectTouchListener touchListener;
    final ProgressDialog progressDialog;

    RejectTask(RejectTouchListener touchListener, ProgressDialog progressDialog){
        this.touchListener = touchListener;
        this.progressDialog = progressDialog;
        new ResponseResult();
    }

    @Override
    protected String[] doInBackground(Void... params) {
        // Sends the row's group usn and name, the session user's usn and name, the fixed code "R",
        // the session user ID and the user's usn again; onPostExecute ignores the null result.
        GeofenceRepository.requestFamilyOut(
                touchListener.adapter.context,
                touchListener.adapter.items.get(touchListener.position).usn,
                touchListener.adapter.items.get(touchListener.position).name,
                SessionState.getUsn(touchListener.adapter.context),
                SessionState.getName(touchListener.adapter.context),
                "R",
                SessionState.getMyInfo(touchListener.adapter.context).UserID,
                SessionState.getUsn(touchListener.adapter.context)
        );
        return null;
    }

    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        BroadcastMessage broadcastMessage = new BroadcastMessage();
        broadcastMessage.MessageType = 50015;
        AppUtil.sendBroadcastMessage(touchListener.adapter.context, broadcastMessage);
    }
}
