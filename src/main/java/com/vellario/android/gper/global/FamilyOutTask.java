/*
 * Calls GeofenceRepository.requestFamilyOut in the background with the group's GroupSn, Name and
 * Usn, plus the signed-in user's Usn, name and user ID from SessionState. It then broadcasts type
 * 50015 with message "DELETE" and closes the shared progress dialog and gDialog.
 */
package com.vellario.android.gper.global;

import android.os.AsyncTask;

class FamilyOutTask extends AsyncTask<Void, Void, String[]> {

    final FamilyOutClickListener outer;

    FamilyOutTask(FamilyOutClickListener outer) {
        this.outer = outer;
    }

    @Override
    protected void onPostExecute(String[] params) {
        super.onPostExecute(params);
        BroadcastMessage msg = new BroadcastMessage();
        msg.MessageType = 50015;
        msg.Message = "DELETE";
        AppUtil.sendBroadcastMessage(outer.context, msg);
        if (GperPopupDialogs.progressDialog != null) {
            GperPopupDialogs.progressDialog.dismiss();
        }
        GperPopupDialogs.gDialog.dismiss();
    }

    @Override
    protected String[] doInBackground(Void... params) {
        int ownUsn = outer.device.OwnUsn;
        SessionState.getUsn(outer.context);
        // The fixed "C" goes between the user's name and user ID. getMyInfo must return a non-null
        // value for UserID to be read.
        GeofenceRepository.requestFamilyOut(
                outer.context,
                outer.group.GroupSn,
                outer.group.Name,
                SessionState.getUsn(outer.context),
                SessionState.getName(outer.context),
                "C",
                SessionState.getMyInfo(outer.context).UserID,
                outer.group.Usn
        );
        return null;
    }
}
