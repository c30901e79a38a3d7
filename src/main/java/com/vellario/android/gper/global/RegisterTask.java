/*
 * Registers the chosen beacon for the current user in the background and reports the outcome on
 * the main thread. doInBackground asks GeofenceRepository.checkRegistGper about the beacon; on
 * success it requests a family add for the returned group, otherwise it needs GPS and a current
 * location to call setFamilyAddGper with the beacon, nickname, coordinates and encrypted password.
 * onPostExecute dismisses the progress dialog handed over by RegisterClickListener. On success it
 * adjusts a Bluetooth setting, broadcasts a new-device message, shows a toast and opens
 * MapActivity; known failure codes are turned into alert messages.
 */
package com.vellario.android.gper.global;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.vellario.android.gper.global.model.ResponseResult;

class RegisterTask extends AsyncTask<Void, Void, String[]> {
    /**
     * Written by doInBackground and read by onPostExecute; the String[] result parameter there
     * shadows it and is null.
     */
    private ResponseResult result = new ResponseResult();
    private ProgressDialog progressDialog;
    final RegisterClickListener owner;

    public RegisterTask(RegisterClickListener owner, ProgressDialog progressDialog) {
        this.owner = owner;
        this.progressDialog = progressDialog;
    }

    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);
        if (progressDialog != null)
            progressDialog.dismiss();

        if (this.result.IsOk) {
            SharedPreferences prefs = owner.owner.getSharedPreferences(
                    "mypref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Only a Bluetooth option of 0 is replaced, with a SETTING_BLUETOOTH_TIME of 10; other
            // values are left as they are.
            if (AppUtil.getSettingBluetoothOption(owner.owner) == 0) {
                editor.putInt("SETTING_BLUETOOTH_TIME", 10);
                editor.commit();
            }

            // Message type 50015 with the text NEW_DEVICE goes out through AppUtil once
            // registration succeeds.
            BroadcastMessage messageInfo = new BroadcastMessage();
            messageInfo.MessageType = 50015;
            messageInfo.Message = "NEW_DEVICE";

            AppUtil.sendBroadcastMessage(owner.owner, messageInfo);

            // The toast uses the beacon's stored name, or the device name typed on the form when
            // that name is empty.
            String lastName = SendLogActivity.selectedBeacon.BeaconName;

            if (lastName.equals(""))
                lastName = owner.owner.deviceNameInput.getText().toString();

            AppUtil.setToastMessage(
                    owner.owner, owner.owner.getString(R.string.famy_string_0118,
                            SessionState.getName(owner.owner), lastName));

            Intent intent = new Intent(owner.owner, MapActivity.class);
            owner.owner.startActivity(intent);

            // Finishing removes the send-log screen behind MapActivity, and the return skips the
            // error alert below.
            owner.owner.finish();
            return;
        } else if (this.result.Code.equals("ALREADY_GROUP_MEMBER"))  // 이미 등록된 기기
            this.result.Message = owner.owner.getString(R.string.famy_string_0117);
        else if (this.result.Code.equals("EXCEED_MAX_MEMBER_COUNT"))  // 최대 기기 카운트 초과
            this.result.Message = owner.owner.getString(R.string.famy_string_0079);
        else if (this.result.Code.equals("INVALID_PASSWORD"))  // 비밀번호 불일치
            this.result.Message = owner.owner.getString(R.string.famy_string_0269);
        else if (this.result.Code.equals("DUPLICATED_GROUP_MEMBER"))  // 중복 등록
            this.result.Message = owner.owner.getString(R.string.famy_string_0273);
        else if (this.result.Code.equals("NO_GPS"))  // GPS 사용 불가
            return;
        else
            this.result.Message = owner.owner.getString(R.string.Common_Error_1);

        // Reached for the mapped failure codes and for the generic error; success and NO_GPS
        // return before this point.
        new AlertDialog.Builder(owner.owner, R.style.AppCompatAlertDialogStyle)
                .setTitle(owner.owner.getString(R.string.Common_Alert))
                .setMessage(this.result.Message)
                .setNegativeButton(owner.owner.getString(R.string.Common_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).show();
    }

    @Override
    protected String[] doInBackground(Void... params) {

        String lastPassword = "";

        // An empty password is sent as an empty string rather than being encrypted.
        if (!owner.password.equals(""))
            lastPassword = CryptoUtil.encrypt("tmvkzhtkeoqkr", owner.password);
        String nickName = owner.deviceName;

        if (nickName.equals(""))
            nickName = SendLogActivity.selectedBeacon.BeaconName;

        ResponseResult registResult = GeofenceRepository.checkRegistGper(owner.owner, owner.owner.beaconSn);

        // When the beacon check succeeds, the user joins the group in its GroupSn; otherwise the
        // beacon is added as new, which needs GPS and a location fix.
        if (registResult.IsOk) {
            this.result = GeofenceRepository.requestFamilyAdd(owner.owner, registResult.GroupSn);
        } else {
            LocationManager mLocationManager = (LocationManager) owner.owner.getSystemService(Context.LOCATION_SERVICE);
            boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (isGPSEnabled) {
                Location location = LocationHelper.getCurrentLocation(owner.owner);
                // Without a location fix the task ends here and no repository call is made.
                if (location == null)
                    return null;

                this.result = GeofenceRepository.setFamilyAddGper(
                        owner.owner, 0, 0, SessionState.getUsn(owner.owner),
                        SessionState.getName(owner.owner), owner.owner.beaconType,
                        owner.owner.beaconSn, nickName, null, null,
                        location.getLatitude(), location.getLongitude(), 0F, "", lastPassword);
            } else {
                // Marks the result so onPostExecute shows no alert, and posts the
                // LocationSettingsPrompt through a main-looper Handler because doInBackground runs
                // on a worker thread.
                result.Code = "NO_GPS";

                Handler m_Handler = new Handler(Looper.getMainLooper());
                m_Handler.post(new LocationSettingsPrompt(this));
            }
        }
        return null;
    }
}
