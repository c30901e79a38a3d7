/*
 * Stores the interval with GeofenceRepository.setLocationIntervalGlobal in the background.
 * Afterwards it shows a toast, broadcasts type 17001 and dismisses the shared progress dialog and
 * gDialog.
 */
package com.vellario.android.gper.global;

import android.os.AsyncTask;
import android.widget.Toast;

class LocationIntervalTask extends AsyncTask<Integer, Void, String[]> {

    final LocationIntervalClickListener outer;

    LocationIntervalTask(LocationIntervalClickListener outer) {
        this.outer = outer;
    }

    @Override
    protected void onPostExecute(String[] params) {
        // Apart from this toast text, the steps match ExtendedLocationIntervalTask.
        Toast.makeText(outer.context, outer.context.getString(R.string.gper_string_0174), Toast.LENGTH_LONG).show();
        BroadcastMessage msg = new BroadcastMessage();
        msg.MessageType = 17001;
        AppUtil.sendBroadcastMessage(outer.context, msg);
        if (GperPopupDialogs.progressDialog != null) {
            GperPopupDialogs.progressDialog.dismiss();
        }
        // gDialog has no null check here, so it must hold the open popup when the task completes.
        GperPopupDialogs.gDialog.dismiss();
    }

    @Override
    protected String[] doInBackground(Integer... params) {
        GeofenceRepository.setLocationIntervalGlobal(
                outer.context,
                outer.group.Usn,
                params[0]
        );
        return null;
    }
}
