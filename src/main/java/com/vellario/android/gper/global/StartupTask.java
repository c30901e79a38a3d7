/*
 * Runs startup checks off the UI thread and then reacts on it. doInBackground stores the server
 * status in GperApplication.serverStatus and restores a saved token. When the server is up it
 * resets settings and logs in, switching to offline when the user serial is negative. When the
 * server reports OFFLINE it sets offline mode and logs in from cached data if there is any.
 * onPostExecute then shows a non-cancelable alert that finishes the screen or broadcasts message
 * type 30004, and it casts context to Activity, so the context must be one.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.vellario.android.gper.global.model.AppConfig;
import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.cache.CachePrefs;

public class StartupTask extends AsyncTask<Void, Void, String[]> {

    private Context context;
    /**
     * Static, and reloaded from the "mypref" preferences on each run.
     */
    static SharedPreferences prefs;
    boolean isCached=false;

    public StartupTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(String[] results) {

        // Type OFFLINE, including when doInBackground forced it for a negative user serial, shows
        // an alert whose OK finishes the Activity.
        if(GperApplication.serverStatus.Type.equals("OFFLINE")) {
            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(context.getString(R.string.Common_Alert))
                    .setMessage(context.getString(R.string.IntroActivity_3))
                    .setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((Activity) context).finish();
                        }
                    }).show();
        } else {
            // A true Status broadcasts type 30004; a false Status of any other type shows the
            // server's own Message.
            if(GperApplication.serverStatus.Status) {
                BroadcastMessage data = new BroadcastMessage();
                data.MessageType = 30004;
                AppUtil.sendBroadcastMessage(context, data);
            } else {
                // No dialog is shown for an Activity that is already finishing.
                if(((Activity) context).isFinishing() == false) {
                    new AlertDialog.Builder(context)
                            .setCancelable(false)
                            .setTitle(context.getString(R.string.Common_Alert))
                            .setMessage(GperApplication.serverStatus.Message)
                            .setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((Activity) context).finish();
                                }
                            }).show();
                }
            }
        }
    }

    @Override
    protected String[] doInBackground(Void... params) {
        prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        GperApplication.serverStatus = GeofenceRepository.checkServerStatus(context);
        String joinUserData = "";
        joinUserData = prefs.getString("JOIN_ID", "");
        // A non-empty JOIN_ID is set as the session token before any login runs.
        if(joinUserData.equals("") == false) {
        	SessionState.setToken(context, joinUserData);
        }

        if(GperApplication.serverStatus.Status) {
            // IS_RESET is cleared before resetServerSettings runs, and login follows the reset.
            AppConstants.SERVER_SETTINGS.IS_RESET = false;
            GeofenceRepository.resetServerSettings(context);

            SessionState.LoginProcess(context, false);

            int versionCode=0;
            try {
                versionCode = context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // A negative user serial after login rewrites the status to false and OFFLINE, so
            // onPostExecute shows the offline alert.
            if(SessionState.getUsn(context) < 0) {
                GperApplication.serverStatus.Status = false;
                GperApplication.serverStatus.Type = "OFFLINE";
                GperApplication.offlineMode = true;
            } else {
                GperApplication.offlineMode = false;
            }
        } else {
            // Only the OFFLINE type reaches the cache path; other failures leave offlineMode
            // unchanged.
            if(GperApplication.serverStatus.Type.equals("OFFLINE")) {
                GperApplication.offlineMode = true;
                isCached  = CachePrefs.isCacheData(context);
                if(isCached) {
                    // A fresh AppConfig replaces the server settings before the cached login.
                    AppConstants.SERVER_SETTINGS = new AppConfig();
                    SessionState.LoginProcess(context, false);
                }
            }
        }

        return null;
    }
}
