/*
 * Runs when the user confirms the register dialog built in SendLogActivity.registerDevice. It
 * shows a cancelable wait dialog and checks whether the activity's beaconSn already appears in
 * GeofenceRepository.getMyGperList. It then either shows an already-registered alert and closes
 * the wait dialog, or hands the typed password, device name and still-open dialog to a
 * RegisterTask, which dismisses the dialog when it finishes.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

class RegisterClickListener implements DialogInterface.OnClickListener {
    final SendLogActivity owner;
    final String password, deviceName;

    RegisterClickListener(SendLogActivity owner, String password, String deviceName) {
        this.owner = owner;
        this.password = password;
        this.deviceName = deviceName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ProgressDialog progressDialog = ProgressDialog.show(
                this.owner, owner.getString(R.string.Common_Alert),
                owner.getString(R.string.Common_Wait));
        progressDialog.setCancelable(true);

        boolean is_exist = false;

        // The list is requested again for the size check, for every loop bound and for every
        // element; any entry whose BleSn equals beaconSn sets is_exist, and an empty list leaves
        // it false.
        if (GeofenceRepository.getMyGperList(owner, false).size() > 0)
            for (int i = 0; i < GeofenceRepository.getMyGperList(
                    owner, false).size(); i++)
                if (GeofenceRepository.getMyGperList(owner, false).get(i).BleSn == owner.beaconSn)
                    is_exist = true;

        if (is_exist) {
            new AlertDialog.Builder(
                    this.owner, R.style.AppCompatAlertDialogStyle)
                    .setTitle(owner.getString(R.string.Common_Alert))
                    .setMessage(owner.getString(R.string.famy_string_0605))
                    .setNegativeButton(owner.getString(R.string.Common_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            })
                    .show();

            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        else {
            RegisterTask registerTask = new RegisterTask(this, progressDialog);
            // From API 11 on, the task runs on the shared thread pool instead of the default
            // serial executor.
            if (Build.VERSION.SDK_INT >= 11)
                registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                registerTask.execute();
        }
    }
}
