/*
 * Handles the save button. When the latest preview found no records it shows only an OK alert.
 * Otherwise it asks for confirmation and hands OK to SaveConfirmListener, which keeps this
 * listener as its link back to the activity.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.view.View;

class SaveClickListener implements View.OnClickListener {
    final LocationSaveSetting setting;

    SaveClickListener(LocationSaveSetting setting) {
        this.setting = setting;
    }

    @Override
    public void onClick(View v) {
        androidx.appcompat.app.AlertDialog.Builder builder = null;

        // locationCount is the value set by updatePreview or the view-location handler; at 0, the
        // dialog has no path that starts a save.
        if (LocationSaveSetting.locationCount == 0)
            builder = new androidx.appcompat.app.AlertDialog.Builder(setting, R.style.AppCompatAlertDialogStyle)
                    .setTitle(setting.getString(R.string.Common_Alert))
                    .setMessage(setting.getString(R.string.famy_string_0351))
                    .setPositiveButton(setting.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        else
            builder = new androidx.appcompat.app.AlertDialog.Builder(setting, R.style.AppCompatAlertDialogStyle)
                    .setTitle(setting.getString(R.string.Common_Alert))
                    .setMessage(setting.getString(R.string.famy_string_0350))
                    .setPositiveButton(setting.getString(R.string.Common_OK), new SaveConfirmListener(this))
                    .setNegativeButton(setting.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

        // Exactly one branch assigns builder, so it is never null here; both dialogs only close on
        // their own buttons, apart from the OK that continues the save.
        builder.show();
    }
}
