/*
 * Performs the save off the UI thread. doInBackground sends the stored payload to
 * GeofenceRepository.setLocationSaveData. If that succeeds, it reads the records again for the
 * current spinner member and range and passes them with saveFileName to
 * AppUtil.createLocationSaveFileMediaStore. onPostExecute then closes the progress dialog and
 * shows either the saved-file message, whose OK installs GoButtonListener, or a generic error. The
 * ResponseResult field carries the outcome between the two methods, because doInBackground returns
 * null.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.vellario.android.gper.global.model.ResponseResult;

import java.util.ArrayList;
import java.util.Calendar;

class SaveTask extends AsyncTask<Void, Void, String[]> {
    final SaveConfirmListener confirmListener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
     */
    ResponseResult result;
    /**
     * Range built by SaveConfirmListener and sent with the save; the file export builds its own
     * bounds.
     */
    final long startMillis;
    final long endMillis;

    SaveTask(SaveConfirmListener confirmListener, long startMillis, long endMillis) {
        this.confirmListener = confirmListener;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (confirmListener.clickListener.setting.progressDialog != null) {
            confirmListener.clickListener.setting.progressDialog.dismiss();
        }

        // Reads the field, not the parameter, which is always null.
        if (this.result.IsOk) {
            // Cleared after success; the next preview fills locationJson again.
            LocationSaveSetting.exportFile = null;
            LocationSaveSetting.locationJson = "";

            new androidx.appcompat.app.AlertDialog.Builder(confirmListener.clickListener.setting, R.style.AppCompatAlertDialogStyle)
                    .setTitle(confirmListener.clickListener.setting.getString(R.string.Common_Alert))
                    .setMessage(confirmListener.clickListener.setting.getString(R.string.famy_string_0345, LocationSaveSetting.saveFileName))
                    .setPositiveButton(confirmListener.clickListener.setting.getString(R.string.Common_OK), new GoButtonListener(this)).show();
        } else {
            new androidx.appcompat.app.AlertDialog.Builder(confirmListener.clickListener.setting, R.style.AppCompatAlertDialogStyle)
                    .setTitle(confirmListener.clickListener.setting.getString(R.string.Common_Alert))
                    .setMessage(confirmListener.clickListener.setting.getString(R.string.Common_Error_1))
                    .setPositiveButton(confirmListener.clickListener.setting.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }

    @Override
    protected String[] doInBackground(Void... param) {
        // The sender usn comes from SessionState, while the member usn, GroupSn, saveDate and JSON
        // are the values the latest preview published.
        result = GeofenceRepository.setLocationSaveData(confirmListener.clickListener.setting, SessionState.getUsn(confirmListener.clickListener.setting), LocationSaveSetting.selectedGroup.GroupSn, LocationSaveSetting.usn, startMillis, endMillis, LocationSaveSetting.saveDate, LocationSaveSetting.locationJson);

        if (result.IsOk) {
            Calendar cal = Calendar.getInstance();
            // Local bounds shadow the fields and set the milliseconds to 0 and 999, so the file
            // covers whole days exactly.
            cal.set(LocationSaveSetting.fromYear, LocationSaveSetting.fromMonth - 1, LocationSaveSetting.fromDay, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long startMillis = cal.getTimeInMillis();

            cal.set(LocationSaveSetting.toYear, LocationSaveSetting.toMonth - 1, LocationSaveSetting.toDay, 23, 59, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long endMillis = cal.getTimeInMillis();

            // Queries the records again for the spinner's current position, so the file reflects
            // the stored data at save time, not the JSON the preview built.
            ArrayList<Group> myGperList = GeofenceRepository.getMyGperList(confirmListener.clickListener.setting);
            Group group = myGperList.get(confirmListener.clickListener.setting.memberSpinner.getSelectedItemPosition());
            int selectedUsn = group.Usn;

            ArrayList<LocationInfo2> locationList = GeofenceRepository.getLocationList(confirmListener.clickListener.setting, selectedUsn, startMillis, endMillis);

            AppUtil.createLocationSaveFileMediaStore(confirmListener.clickListener.setting, LocationSaveSetting.saveFileName, locationList);
        }

        return null;
    }
}
