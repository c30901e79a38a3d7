/*
 * Stores the interval through GeofenceRepository.setLocationInterval, not the Global variant the
 * other two interval tasks use. It then shows a toast, broadcasts type 17001 and dismisses the
 * shared progress dialog and gDialog.
 */
package com.vellario.android.gper.global;

import android.os.AsyncTask;
import android.widget.Toast;

class RadioGroupLocationIntervalTask extends AsyncTask<Integer, Void, String[]> {

    final RadioGroupLocationIntervalClickListener outer;

    RadioGroupLocationIntervalTask(RadioGroupLocationIntervalClickListener outer) {
        this.outer = outer;
    }

    @Override
    protected void onPostExecute(String[] params) {
        Toast.makeText(outer.context, outer.context.getString(R.string.famy_string_0506), Toast.LENGTH_LONG).show();
        BroadcastMessage msg = new BroadcastMessage();
        msg.MessageType = 17001;
        AppUtil.sendBroadcastMessage(outer.context, msg);
        if (GperPopupDialogs.progressDialog != null) {
            GperPopupDialogs.progressDialog.dismiss();
        }
        // gDialog is dismissed without a null check, so it must be set when this runs.
        GperPopupDialogs.gDialog.dismiss();
    }

    @Override
    protected String[] doInBackground(Integer... params) {
        GeofenceRepository.setLocationInterval(
                outer.context,
                outer.group.Usn,
                params[0]
        );
        return null;
    }
}
