/*
 * Shows a confirmation dialog when a geofence row's delete button is tapped; OK hands this
 * listener, with its adapter and row position, to GeofenceRemoveConfirmListener, while Cancel only
 * closes the dialog.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

class GeofenceDeleteClickListener implements View.OnClickListener {

    final GeofenceAdapter adapter;
    /**
     * Row index in adapter.items whose sn is removed once the user confirms.
     */
    final int position;

    GeofenceDeleteClickListener(GeofenceAdapter geofenceAdapter, int position) {
        this.adapter = geofenceAdapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        (new AlertDialog.Builder(adapter.context, R.style.AppCompatAlertDialogStyle))
                .setTitle(adapter.context.getString(R.string.Common_Alert))
                .setMessage(adapter.context.getString(R.string.famy_string_0439))
                .setPositiveButton(adapter.context.getString(R.string.Common_OK), new GeofenceRemoveConfirmListener(this))
                .setNegativeButton(adapter.context.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();


    }
}
