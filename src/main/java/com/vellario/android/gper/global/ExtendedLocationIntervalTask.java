/*
 * Sends the chosen interval through GeofenceRepository.setLocationIntervalGlobal off the main
 * thread. Back on the main thread it shows a toast, broadcasts message type 17001 and closes both
 * shared dialogs.
 */
package com.vellario.android.gper.global;

import android.os.AsyncTask;
import android.widget.Toast;

class ExtendedLocationIntervalTask extends AsyncTask<Integer, Void, String[]> {

    final ExtendedLocationIntervalClickListener outer;

    ExtendedLocationIntervalTask(ExtendedLocationIntervalClickListener outer) {
        this.outer = outer;
    }

    @Override
    protected void onPostExecute(String[] params) {
        Toast.makeText(outer.context, outer.context.getString(R.string.finder_info_string_0016), Toast.LENGTH_LONG).show();
        BroadcastMessage msg = new BroadcastMessage();
        msg.MessageType = 17001;
        AppUtil.sendBroadcastMessage(outer.context, msg);
        if (GperPopupDialogs.progressDialog != null) {
            GperPopupDialogs.progressDialog.dismiss();
        }
        // gDialog is dismissed with no null check, so the popup must be set before the task
        // finishes.
        GperPopupDialogs.gDialog.dismiss();
    }

    @Override
    protected String[] doInBackground(Integer... params) {
        GeofenceRepository.setLocationIntervalGlobal(
                outer.context,
                outer.group.Usn,
                params[0]
        );
        // Nothing from the repository call is passed on: onPostExecute receives null and never
        // reads its argument.
        return null;
    }
}
