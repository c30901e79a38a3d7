/*
 * Shows a one-shot intro animation while a background task checks the server, restores the saved
 * session and picks online or offline mode, then sends the user to the next screen. StartupTask
 * writes GperApplication.serverStatus and sets dataLoaded when done. A worker thread, started once
 * the GIF is ready, spins until both dataLoaded is set and the animation has stopped. It then
 * either posts a blocking alert whose OK button closes the screen, or calls startMainService to
 * pick the next screen. onCreate must run first because it assigns the static prefs used by every
 * later step.
 */
package com.vellario.android.gper.global;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.vellario.android.gper.global.cache.CachePrefs;
import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.AppConfig;
import com.vellario.android.gper.global.view.AgeRequirementActivity;

public class IntroActivity extends Activity {
    /**
     * Static, and assigned only in onCreate; onResume, StartupTask and startMainService all read
     * it, so they depend on onCreate having run.
     */
    static SharedPreferences prefs = null;
    static SharedPreferences.Editor prefsEditor = null;
    /**
     * Replaced in onCreate by the "CLASS" extra, which is null when the extra is absent; the
     * "NOTIFY" comparison in startMainService sits inside a try that catches Exception.
     */
    String targetClass = "MAIN";
    /**
     * Volatile so the spinning worker thread sees the write made by onPostExecute on the main
     * thread.
     */
    volatile boolean dataLoaded = false;
    /**
     * Stays false below API 23, because the checks only run on M and later; those devices are
     * always routed to PermissionGuideActivity.
     */
    boolean hasLocationPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);
        AppUtil.setStrictMode();

        prefs = getSharedPreferences("mypref", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        String type = getIntent().getStringExtra("INTRO_TYPE");
        targetClass = getIntent().getStringExtra("CLASS");

        ImageView iv = (ImageView) findViewById(R.id.intro_anim);

        // commit writes synchronously, so RESTART is already false on disk before startup
        // continues.
        prefsEditor.putBoolean("RESTART", false);
        prefsEditor.commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = false;
            } else {
                hasLocationPermission = true;
            }
            // This check runs last, so its result overwrites the coarse one; for example, coarse
            // granted and fine denied leaves the flag false.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = false;
            } else {
                hasLocationPermission = true;
            }
        }

        GperApplication.initialized = true;

        Glide.with(this).asGif()
                .load(R.raw.imageedit_9_2550449557)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).listener(new RequestListener<GifDrawable>() {
            @Override
            public boolean onResourceReady(final GifDrawable resource,
                                           Object model, Target<GifDrawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                // A loop count of one lets isRunning eventually turn false, which is one of the
                // two conditions ending the worker's wait.
                resource.setLoopCount(1);


                // Navigation starts here, so it only begins after the GIF has loaded.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Wait until the startup data is loaded and the intro animation has finished
                        while (dataLoaded != true || resource.isRunning()) {
                        }

                        // Dialogs must be built on the UI thread, so each alert is posted to the
                        // main looper rather than shown from this worker thread.
                        if (GperApplication.serverStatus.Type.equals("OFFLINE")) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    new AlertDialog.Builder(IntroActivity.this).setCancelable(false).setTitle(getString(R.string.Common_Alert)).setMessage(getString(R.string.IntroActivity_3))
                                            .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).show();
                                }
                            });

                        } else if ((!GperApplication.serverStatus.Status) && (!isFinishing())) {
                            // The server answered but refused service; its own message is shown,
                            // and nothing is shown if the activity is already finishing.
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    new AlertDialog.Builder(IntroActivity.this).setCancelable(false).setTitle(getString(R.string.Common_Alert)).setMessage(GperApplication.serverStatus.Message)
                                            .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }).show();
                                }
                            });
                        }

                        // Only this case moves on; a task that forced offline mode because the
                        // user number was negative lands in the OFFLINE alert instead.
                        if ((!GperApplication.serverStatus.Type.equals("OFFLINE")) && (GperApplication.serverStatus.Status)) {
                            startMainService();
                            finish();
                        }
                    }
                });
                t.start();

                // Returning false lets Glide go on and set the drawable into the ImageView.
                return false;
            }

            // If the GIF fails to load, no worker thread starts, so this screen never navigates or
            // shows an alert by itself.
            @Override
            public boolean onLoadFailed(GlideException e, Object model,
                                        Target<GifDrawable> target,
                                        boolean isFirstResource) {
                return false;
            }
        }).into(iv);

        // A zero delay still queues the task behind the current main-thread work, so it starts
        // after onCreate returns.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                AsyncTask<Void, Void, String[]> uiTask = new StartupTask();
                // The thread pool executor keeps this task from waiting behind other AsyncTasks on
                // the serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    uiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                else
                    uiTask.execute(new Void[]{});
            }
        }, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Data from the launch intent, such as a link, is kept under INVITE_URI for later use;
        // nothing is written when the intent carries none.
        Uri uri = getIntent().getData();

        if (uri != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("INVITE_URI", uri.toString());
            editor.commit();
        }
    }

    private class StartupTask extends AsyncTask<Void, Void, String[]> {
        boolean cacheChecked = false;

        @Override
        protected String[] doInBackground(Void... v) {
            // Replaces the shared status object that the worker thread reads once dataLoaded is
            // true.
            GperApplication.serverStatus = GeofenceRepository.checkServerStatus(IntroActivity.this);
            // A non-empty saved JOIN_ID is restored as the session token before any login attempt.
            String setId = prefs.getString("JOIN_ID", "");
            if (!setId.equals("")) {
                SessionState.setToken(IntroActivity.this, setId);
            }

            if (GperApplication.serverStatus.Status) {
                AppConstants.SERVER_SETTINGS.IS_RESET = false;
                GeofenceRepository.resetServerSettings(IntroActivity.this);
                SessionState.LoginProcess(IntroActivity.this, false);

                try {
                    int currentVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // A negative user number after login forces offline mode; for example, -1 sets
                // Status false and Type OFFLINE, so the worker shows the offline alert.
                if (SessionState.getUsn(IntroActivity.this) < 0) {
                    GperApplication.serverStatus.Status = false;
                    GperApplication.serverStatus.Type = "OFFLINE";
                    GperApplication.offlineMode = true;
                } else {
                    GperApplication.offlineMode = false;
                    SessionState.setIsLive();
                }

            } else if (GperApplication.serverStatus.Type.equals("OFFLINE")) {
                // Offline path: no server calls are made and login runs on local state.
                GperApplication.offlineMode = true;

                cacheChecked = CachePrefs.isCacheData(IntroActivity.this);
                // The cache check result is overridden; default settings are always used offline
                cacheChecked = true;

                if (cacheChecked) {
                    // Fresh defaults replace whatever server settings were held.
                    AppConstants.SERVER_SETTINGS = new AppConfig();
                    SessionState.LoginProcess(IntroActivity.this, false);
                }
            }

            // The result is unused; only completion matters.
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            // Runs on the main thread; this is the only place the worker's wait is released.
            dataLoaded = true;
        }
    }

    /**
     * Chooses the next screen. A user number of zero or less goes to age check or permission
     * guide. A positive number with status "C", LOGIN true (default true) and a non-empty token
     * goes to the map or Notify. Anything else falls back to the first case. Missing location
     * permission always leads to the permission guide.
     */
    public void startMainService() {
        Intent intent;
        if (SessionState.getUsn(this) <= 0) {
            if (hasLocationPermission) {
                intent = new Intent(this, AgeRequirementActivity.class);
            } else {
                intent = new Intent(this, PermissionGuideActivity.class);
            }
        } else if ((SessionState.getUsn(this) > 0) && (SessionState.getStatus(this).equals("C")) && (prefs.getBoolean("LOGIN", true)) && (!SessionState.getToken(this).equals(""))) {
            if (hasLocationPermission) {
                // The launching intent is reused, so its extras carry over to the map screen.
                intent = getIntent();
                intent.setClass(this, MapActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("IS_START", true);

                if (getIntent().getIntExtra("MESSAGE_TYPE", 0) == 10010) {
                    intent.putExtra("MESSAGE_TYPE", 10010);
                }

                // Message type 18002, or a CLASS extra of "NOTIFY" below, redirects to Notify
                // instead of the map.
                if (getIntent().getIntExtra("MESSAGE_TYPE", 0) == 18002) {
                    intent.setClass(this, Notify.class);
                }

                try {
                    if (targetClass.equals("NOTIFY")) {
                        intent.setClass(this, Notify.class);
                    }
                } catch (Exception e) {
                }

                startActivity(intent);
                // Returns without finishing here; the worker thread calls finish right after this
                // method returns.
                return;
            } else {
                intent = new Intent(this, PermissionGuideActivity.class);
            }
        } else {
            if (hasLocationPermission) {
                intent = new Intent(this, AgeRequirementActivity.class);
            } else {
                intent = new Intent(this, PermissionGuideActivity.class);
            }
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target if it is already in
        // the task, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }
}
