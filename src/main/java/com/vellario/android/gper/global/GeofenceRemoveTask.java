/*
 * Removes one geofence off the main thread, then on the main thread closes the wait dialog and
 * broadcasts type 50023 so listeners can refresh.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.os.AsyncTask;

class GeofenceRemoveTask extends AsyncTask<Void, Void, String[]> {

    final GeofenceRemoveConfirmListener confirmListener;
    final ProgressDialog progressDialog;

    GeofenceRemoveTask(GeofenceRemoveConfirmListener removeConfirmListener, ProgressDialog progressDialog) {

        this.confirmListener = removeConfirmListener;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        BroadcastMessage chatMessage = new BroadcastMessage();
        // Type 50023 is sent with no message text whatever the removal did, since doInBackground
        // always returns null.
        chatMessage.MessageType = 50023;

        AppUtil.sendBroadcastMessage(confirmListener.clickListener.adapter.context, chatMessage);

    }

    @Override
    protected String[] doInBackground(Void... url) {

        GeofenceDeleteClickListener clickListener = confirmListener.clickListener;
        GeofenceAdapter adapter = clickListener.adapter;

        // The sn is read through the listener chain back to the adapter, using the position stored
        // when delete was tapped.
        GeofenceRepository.removeGeofenceSetting(adapter.context, adapter.items.get(clickListener.position).sn);

        return null;

    }
}
