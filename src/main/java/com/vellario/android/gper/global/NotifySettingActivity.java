/*
 * Settings screen for the notify switches that NotifyLocationService reads from "mypref". onCreate
 * loads the stored values into the four switches and the matching fields, then attaches listeners
 * that make push the master switch. onDestroy writes the fields back. The PRE_ keys keep sound and
 * vibrate from the last save made with push on, so that turning push back on can restore them.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.Date;

public class NotifySettingActivity extends Activity {
    static SharedPreferences prefs;

    /**
     * These defaults never reach preferences: onCreate clears them and then sets them from the
     * stored values before any listener runs.
     */
    boolean pushEnabled = true;
    boolean soundEnabled = true;
    boolean vibrateEnabled = true;
    boolean popupEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.setStrictMode();
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notify_setting);

        prefs = getSharedPreferences("mypref", MODE_PRIVATE);

        boolean pushSetting = prefs.getBoolean("SETTING_NOTIFY_PUSH", true);
        boolean soundSetting = prefs.getBoolean("SETTING_NOTIFY_SOUND", true);
        boolean vibrateSetting = prefs.getBoolean("SETTING_NOTIFY_VIBRATE", true);
        boolean popupSetting = prefs.getBoolean("SETTING_NOTIFY_POPUP", false);
        // Read once when the screen opens, so turning push back on restores these stored values,
        // not sound or vibrate changes made earlier in the same session.
        boolean preSoundEnabled = prefs.getBoolean("PRE_SETTING_NOTIFY_SOUND", true);
        boolean preVibrateEnabled = prefs.getBoolean("PRE_SETTING_NOTIFY_VIBRATE", true);

        prefs = getSharedPreferences("mypref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Date today = new Date();
        // Opening this screen stores the current time under LAST_MAIN_LAUNCH.
        editor.putLong("LAST_MAIN_LAUNCH", today.getTime());
        editor.commit();

        Switch switchPush = (Switch) findViewById(R.id.switch_push);
        Switch switchSound = (Switch) findViewById(R.id.switch_sound);
        Switch switchVibrate = (Switch) findViewById(R.id.switch_vibrate);
        Switch switchPopup = (Switch) findViewById(R.id.switch_popup);

        // Everything is cleared first and then switched on only where the stored value is true.
        // The listeners are attached later, so this loading never marks the result as UPDATE.
        this.pushEnabled = false;
        this.soundEnabled = false;
        this.vibrateEnabled = false;
        this.popupEnabled = false;
        switchPush.setChecked(false);
        switchSound.setChecked(false);
        switchVibrate.setChecked(false);
        switchPopup.setChecked(false);
        switchPush.setHighlightColor(Color.parseColor("#000000"));
        switchSound.setDrawingCacheBackgroundColor(0xffff0000);
        if (pushSetting) {
            switchPush.setChecked(true);
            this.pushEnabled = true;
        }
        if (soundSetting) {
            switchSound.setChecked(true);
            this.soundEnabled = true;
        }
        if (vibrateSetting) {
            switchVibrate.setChecked(true);
            this.vibrateEnabled = true;
        }

        if (popupSetting) {
            switchPopup.setChecked(true);
            this.popupEnabled = true;
        }

        // 닫 기
        LinearLayout btnClose = (LinearLayout) findViewById(R.id.btn_close);
        btnClose.setClickable(true);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 알림 내역 보기
        LinearLayout btnNotifyList = (LinearLayout) findViewById(R.id.btn_notify_list);
        btnNotifyList.setClickable(true);
        btnNotifyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotifySettingActivity.this, Notify.class);
                intent.putExtra("USN", SessionState.getUsn(NotifySettingActivity.this));
                startActivity(intent);
            }
        });


        // Turning push off unchecks the other three switches; each setChecked(false) runs that
        // switch's listener, which only clears its field. Turning push on restores sound and
        // vibrate from the PRE_ values but leaves popup off. For example, with PRE sound true and
        // PRE vibrate false, push on gives sound on and vibrate off.
        switchPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pushEnabled = isChecked;
                setResult(RESULT_OK, new Intent().putExtra("ACTION", "UPDATE"));
                if (!isChecked) {
                    switchSound.setChecked(false);
                    switchVibrate.setChecked(false);
                    switchPopup.setChecked(false);
                    soundEnabled = false;
                    vibrateEnabled = false;
                    popupEnabled = false;
                } else {
                    switchSound.setChecked(preSoundEnabled);
                    switchVibrate.setChecked(preVibrateEnabled);
                    soundEnabled = preSoundEnabled;
                    vibrateEnabled = preVibrateEnabled;
                }
            }
        });

        // Checking sound while push is off turns push on too; that runs the push listener, which
        // then applies the PRE_ values to both sound and vibrate.
        switchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                soundEnabled = isChecked;
                setResult(RESULT_OK, new Intent().putExtra("ACTION", "UPDATE"));
                if (!pushEnabled && isChecked) {
                    pushEnabled = isChecked;
                    switchPush.setChecked(isChecked);
                }
            }
        });
        // Follows the same rule as the sound switch, including the push listener running when push
        // is turned on.
        switchVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vibrateEnabled = isChecked;
                setResult(RESULT_OK, new Intent().putExtra("ACTION", "UPDATE"));
                if (!pushEnabled && isChecked) {
                    pushEnabled = isChecked;
                    switchPush.setChecked(isChecked);
                }
            }
        });
        // Follows the same rule; popup is the one switch that turning push on does not restore.
        switchPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                popupEnabled = isChecked;
                setResult(RESULT_OK, new Intent().putExtra("ACTION", "UPDATE"));
                if (!pushEnabled && isChecked) {
                    pushEnabled = isChecked;
                    switchPush.setChecked(isChecked);
                }
            }
        });
        // Result is "NONE" unless a switch listener replaces it with "UPDATE". It is set before
        // the screen finishes, because a result set in onDestroy arrives too late.
        Intent r = new Intent();
        r.putExtra("ACTION", "NONE");
        setResult(RESULT_OK, r);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Uses the static prefs set in onCreate and commits synchronously, so the values are on
        // disk before the next job run reads them.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SETTING_NOTIFY_PUSH", pushEnabled);
        editor.putBoolean("SETTING_NOTIFY_SOUND", soundEnabled);
        editor.putBoolean("SETTING_NOTIFY_VIBRATE", vibrateEnabled);
        editor.putBoolean("SETTING_NOTIFY_POPUP", popupEnabled);
        // PRE_ keys are written only while push is on. The all-off state saved after push is
        // turned off therefore keeps the remembered sound and vibrate values.
        if (pushEnabled) {
            editor.putBoolean("PRE_SETTING_NOTIFY_SOUND", soundEnabled);
            editor.putBoolean("PRE_SETTING_NOTIFY_VIBRATE", vibrateEnabled);
        }
        editor.commit();
    }
}
