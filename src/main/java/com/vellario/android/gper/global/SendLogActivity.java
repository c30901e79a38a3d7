/*
 * Runs a stepped screen that finds a nearby GPER beacon over BLE, collects its debug log and can
 * register it for the current user. setStep is the only writer of currentStep; it resets the whole
 * layout and then starts the work of the chosen step: a fresh log list in step 1, a 30-second scan
 * in step 2, a beacon info load, connection and three-minute countdown in step 3, and a disconnect
 * in step 4. Step 5 picks the registration fields from the provisioning status and ownership, and
 * registerDevice checks them. messageReceiver feeds the scan list and the debug log, and
 * EmailLogTask and RegisterTask read static fields such as debugLogAdapter and selectedBeacon
 * directly.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vellario.android.gper.global.model.BeaconDevice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class SendLogActivity extends Activity {

    /**
     * Created in onCreate, connected in BleInfoLoadTask, and told to enable DEBUG notifications
     * and disconnect in step 4 and in onDestroy.
     */
    static BleManager bleScanner;
    private LinearLayout moreListFooter;
    /**
     * Read by registerDevice as the new device name, and by RegisterTask as a fallback name for
     * its success toast.
     */
    EditText deviceNameInput;
    /**
     * Set only in step 5: 1 for a beacon with no group, 2 for another user's password-protected
     * beacon, 3 for the user's own beacon or one without a password; registerDevice refuses to go
     * on while it is 0.
     */
    static int userRole;
    static String sharedBeaconType = "";
    /**
     * Taken from the list entry chosen in step 2 or restored from saved state; used for repository
     * lookups, password-lock preference keys and the saved log file name.
     */
    int beaconSn;
    String macAddress;
    static int loadedBeaconSn;
    /**
     * Read by the prev and next buttons to decide where to move.
     */
    private int currentStep = 1; // 1 ~ 5
    /**
     * Advanced once per 300 ms tick of the step 2 timer; 30000 / 300 gives about 100 ticks, so it
     * runs from roughly 0 to 100 like the bar.
     */
    int searchProgress = 0;
    /**
     * Advanced once per 1800 ms tick of the step 3 timer; 180000 / 1800 gives 100 ticks, and
     * onTick stops it at 100.
     */
    int logProgress = 0;
    /**
     * Set to true only by the step 3 countdown's onFinish and cleared by every setStep call; the
     * next button needs it to leave step 3.
     */
    boolean isLogReady = false;

    String beaconType;
    private ArrayList<BeaconDevice> beaconList;
    private LinearLayout backButton;
    static ListView deviceListView;
    static InviteBeaconAdapter deviceListAdapter;
    private ImageView prevButton, nextButton, stepOneIcon, stepTwoIcon, stepThreeIcon;
    private TextView confirmButton, beaconSnText, searchText, logText;
    private ProgressBar searchProgressBar, logProgressBar;
    private FrameLayout stepOneLayout, stepTwoLayout, stepThreeLayout, stepFourLayout, stepFiveLayout;
    /**
     * Holds the timer of the current step so setStep and onDestroy can cancel it.
     */
    CountDownTimer countDownTimer;
    /**
     * Opened on "mypref" in onCreate; EmailLogTask reads the E_MAIL key from it.
     */
    SharedPreferences prefs;

    static int groupSn;

    /**
     * Set to true only by messageReceiver when a GPER beacon with a serial above 1 arrives during
     * a scan; step 1 and the prev button clear it, and step 2 needs it to move on.
     */
    static boolean hasGperBeacon;
    /**
     * True during step 2; while it is false, messageReceiver ignores beacon broadcasts and
     * BleScanTask stops scheduling its next poll.
     */
    static boolean isScanning;
    /**
     * Reset to 0 when a scan starts; the next button reads the list entry at this index.
     */
    static int selectedIndex;
    /**
     * Makes the next entry into step 5 take the invite branch, which skips the status checks; the
     * password button sets it and that branch clears it again.
     */
    boolean isInviteMode = false;
    AnimationDrawable nextButtonAnimation;
    /**
     * Loaded in step 5; registerDevice checks typed passwords against its Password, and
     * RegisterTask uses its BeaconName.
     */
    static BeaconDevice selectedBeacon;
    /**
     * Shared by the save and e-mail actions: each one stores a new dialog here before starting its
     * task, and that task dismisses it.
     */
    ProgressDialog progressDialog = null;
    /**
     * Generated in setImageSelect and restored from "capture_name" in onCreate, so
     * onActivityResult can rebuild the camera output path for request 1002.
     */
    String captureFileName;
    private ImageView profileImage;
    ImageResizer profileImageLoader;
    private TextView saveFileText, sendEmailText;
    ListView messageListView;
    /**
     * Static so EmailLogTask can read its items; onCreate and step 1 replace it with an adapter
     * over an empty list.
     */
    static StringListAdapter debugLogAdapter;
    /**
     * Holds the latest BleScanTask; each finished poll replaces it with the next one while
     * scanning goes on.
     */
    BleScanTask checkAliveTask;
    BleInfoLoadTask bleLoadTask;

    /**
     * Filled by BleInfoLoadTask together with loadedDeviceInfo for the beacon chosen in step 2.
     */
    static BeaconDevice loadedBeaconInfo;
    static EmptyPlaceholder2 loadedDeviceInfo;

    static {
        new Comparator<BeaconDevice>() {
            @Override
            public int compare(BeaconDevice first, BeaconDevice second) {
                double firstAccuracy = first.Accuracy;
                double secondAccuracy = second.Accuracy;
                if (firstAccuracy == secondAccuracy) {
                    return 0;
                }
                if (firstAccuracy < secondAccuracy) {
                    return -1;
                }
                return 1;
            }
        };
    }

    /**
     * Starts a scan pass: BleService begins BLE updates, the device list is emptied, and the
     * footer's progress row stays visible until the first BleScanTask poll hides it.
     */
    private void startBleScan() {
        selectedIndex = 0;
        isScanning = true;
        BleService.startBleUpdate(this, true);
        deviceListAdapter.clear();
        deviceListView.addFooterView(moreListFooter);
        ProgressBar pg = (ProgressBar) findViewById(R.id.more_list_progress);
        TextView tv = (TextView) findViewById(R.id.more_list_text);
        tv.setVisibility(View.VISIBLE);
        pg.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the whole step UI and then sets up the given step; steps outside 1 to 5 just leave
     * everything hidden.
     */
    private void setStep(int step) {
        isLogReady = false;
        currentStep = step;

        // Cancelling first stops an earlier step's timer from updating its progress text, or from
        // setting isLogReady, after the user has moved on.
        if (countDownTimer != null)
            countDownTimer.cancel();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the poll chain stops
        // here and schedules nothing more.
        if (checkAliveTask != null)
            checkAliveTask.cancel(true);

        this.stepOneLayout.setVisibility(View.GONE);
        this.stepTwoLayout.setVisibility(View.GONE);
        this.stepThreeLayout.setVisibility(View.GONE);
        this.stepFourLayout.setVisibility(View.GONE);
        this.stepFiveLayout.setVisibility(View.GONE);
        this.prevButton.setVisibility(View.GONE);
        this.nextButton.setVisibility(View.GONE);

        this.stepOneIcon.setVisibility(View.VISIBLE);
        this.stepTwoIcon.setVisibility(View.VISIBLE);
        this.stepThreeIcon.setVisibility(View.VISIBLE);

        this.stepOneIcon.setImageResource(R.drawable.ico_route_off);
        this.stepTwoIcon.setImageResource(R.drawable.ico_route_off);
        this.stepThreeIcon.setImageResource(R.drawable.ico_route_off);

        this.searchProgressBar.setVisibility(View.GONE);
        this.logProgressBar.setVisibility(View.GONE);
        this.searchText.setVisibility(View.GONE);
        this.logText.setVisibility(View.GONE);

        // The animation is null until a scan result or the log countdown starts it, so stop() is
        // wrapped to absorb that case.
        try {
            nextButtonAnimation.stop();
        } catch (Exception e) {
        }
        // Replaces the animation drawable attached in BleScanTask or in step 3's onFinish with the
        // plain next background.
        nextButton.setBackgroundResource(R.drawable.select_next);
        this.searchProgress = 0;

        switch (step) {
            // Step 1 shows prev and next and swaps in an empty log adapter, so lines from an
            // earlier pass are dropped before a new connection.
            case 1:
                this.stepOneLayout.setVisibility(View.VISIBLE);

                this.stepOneIcon.setVisibility(View.VISIBLE);
                this.stepTwoIcon.setVisibility(View.VISIBLE);
                this.stepThreeIcon.setVisibility(View.VISIBLE);

                this.prevButton.setVisibility(View.VISIBLE);
                this.nextButton.setVisibility(View.VISIBLE);

                this.stepOneIcon.setImageResource(R.drawable.ico_invite_progress);

                ArrayList<String> logMessageList = new ArrayList<String>();
                debugLogAdapter = new StringListAdapter(this, R.layout.debug_message_list, logMessageList);
                messageListView.setAdapter(debugLogAdapter);

                hasGperBeacon = false;
                isScanning = false;

                break;
            case 2:
                this.stepTwoLayout.setVisibility(View.VISIBLE);
                this.prevButton.setVisibility(View.VISIBLE);
                this.nextButton.setVisibility(View.VISIBLE);
                this.searchProgressBar.setVisibility(View.VISIBLE);
                this.searchText.setVisibility(View.VISIBLE);
                this.stepTwoIcon.setImageResource(R.drawable.ico_invite_progress);

                isScanning = true;

                // 30000 ms with 300 ms ticks gives about 100 ticks, one percent each; onFinish
                // forces the bar to 100 and shows the finished text.
                countDownTimer = new CountDownTimer(30000, 300) {

                    @Override
                    public void onFinish() {
                        searchProgress = 0;
                        searchProgressBar.setProgress(100);
                        searchText.setText(getString(R.string.gper_string_0131));
                    }

                    @Override
                    public void onTick(long arg0) {
                        // Post-increment sets the bar to the old value while the text shows the
                        // new one: the first tick gives bar 0 and text "1%".
                        searchProgressBar.setProgress(searchProgress++);
                        searchText.setText(getString(R.string.gper_string_0133) + " " + searchProgress + "% ");
                    }
                }.start();

                AppUtil.setLog("initBleScan");
                // startBleScan clears the list and starts BLE updates; the receiver adds beacons
                // while isScanning is true.
                startBleScan();

                AppUtil.setLog("checkAliveAsyncTask");
                // BleScanTask sleeps for one second and then, while scanning, refreshes the list
                // and starts another, giving a refresh about once a second.
                checkAliveTask = new BleScanTask();
                checkAliveTask.execute();
                break;
            case 3:
                this.stepThreeLayout.setVisibility(View.VISIBLE);

                this.prevButton.setVisibility(View.VISIBLE);
                this.nextButton.setVisibility(View.VISIBLE);

                this.logProgressBar.setVisibility(View.VISIBLE);

                this.stepThreeIcon.setImageResource(R.drawable.ico_invite_progress);
                this.logText.setVisibility(View.VISIBLE);
                this.logProgress = 0;

                // Loads the beacon data and connects to macAddress in the background, so
                // macAddress, beaconSn and beaconType must be set first, as the next button does
                // in step 2.
                bleLoadTask = new BleInfoLoadTask();
                if (Build.VERSION.SDK_INT >= 11)
                    bleLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    bleLoadTask.execute();

                // 180000 ms with 1800 ms ticks gives 100 ticks; onFinish looks up the next button
                // again by id, starts its animation and sets isLogReady, which unlocks step 4.
                countDownTimer = new CountDownTimer(180000, 1800) {

                    @Override
                    public void onFinish() {
                        logProgress = 0;
                        logProgressBar.setProgress(100);
                        logText.setText(getString(R.string.gper_string_0131));

                        ImageView startButton;
                        startButton = (ImageView) findViewById(R.id.btn_next);
                        startButton.setImageResource(R.drawable.transparent);
                        startButton.setBackgroundResource(R.drawable.select_next);
                        nextButtonAnimation = (AnimationDrawable) startButton.getBackground();
                        nextButtonAnimation.start();
                        isLogReady = true;
                    }

                    @Override
                    public void onTick(long arg0) {
                        // The check keeps the counter at 100 if one more tick arrives than
                        // expected.
                        if (logProgress < 100) {
                            logProgressBar.setProgress(logProgress++);
                            logText.setText(getString(R.string.gper_string_0141) + " " + logProgress + "% ");
                        }
                    }
                }.start();
                // Ends scanning so messageReceiver no longer adds beacons to the list while the
                // log is being collected.
                isScanning = false;

                break;
            case 4:
                this.stepFourLayout.setVisibility(View.VISIBLE);
                this.prevButton.setVisibility(View.VISIBLE);
                this.nextButton.setVisibility(View.GONE);

                // The BLE calls run only on devices that pass checkDeviceApi18, and any exception
                // they throw is ignored.
                try {
                    if (AppUtil.checkDeviceApi18(this)) {
                        bleScanner.enableNotifications("DEBUG");
                        bleScanner.disconnect();
                    }
                } catch (Exception e) {
                }

                break;
            case 5:
                // The provisioning status read here decides, outside invite mode, whether a
                // blocking dialog or the registration form is shown.
                this.stepThreeIcon.setImageResource(R.drawable.ico_invite_progress);

                isScanning = false;
                String beaconStatus = GeofenceRepository.getProvisionStataus(this, beaconSn);
                final Dialog dialog = new Dialog(this, R.style.FullDialog);
                dialog.setContentView(R.layout.popup_cancle_invite_alert);
                dialog.setCanceledOnTouchOutside(false);

                TextView tContent = (TextView) dialog.findViewById(R.id.message);
                TextView tCancel = (TextView) dialog.findViewById(R.id.menu_cancel);
                TextView tPassword = (TextView) dialog.findViewById(R.id.menu_invite);

                dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
                tCancel.setClickable(true);
                // Cancel or OK returns to step 4 and closes the dialog.
                tCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        setStep(4);
                        dialog.dismiss();
                    }
                });
                tPassword.setClickable(true);
                // Re-enters step 5 with isInviteMode set, so the invite branch below shows the
                // form whatever the status.
                tPassword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        isInviteMode = true;
                        setStep(5);
                        dialog.dismiss();
                    }
                });

                final LinearLayout passwordInputLayout = (LinearLayout) findViewById(R.id.layout_password_input);
                final TextView tv4PasswordInput = (TextView) findViewById(R.id.text_password_input);

                // Outside invite mode the status chooses the path: cancel statuses only allow OK,
                // stop statuses offer a choice, and other values open the form.
                if (!isInviteMode) {
                    tv4PasswordInput.setVisibility(View.GONE);
                    switch (beaconStatus) {
                        // These three statuses hide the second button, so the dialog can only lead
                        // back to step 4.
                        case "CANCEL":
                        case "CANCEL_REQUEST_OVER_COUNT":
                        case "CANCEL_REQUEST_OVER_DURATION":
                            tContent.setText(getString(R.string.famy_string_0526));
                            tPassword.setVisibility(View.GONE);
                            tCancel.setBackgroundColor(Color.parseColor("#f5f5f5"));
                            tCancel.setText(getString(R.string.Common_OK));
                            dialog.show();
                            break;
                        // Stop statuses keep both buttons; the second one continues into invite
                        // mode.
                        case "STOP1":
                        case "STOP2":
                        case "STOP1_REQUEST":
                        case "STOP2_REQUEST":
                            tContent.setText(getString(R.string.famy_string_0525));
                            tPassword.setVisibility(View.VISIBLE);
                            tCancel.setBackgroundColor(Color.parseColor("#f5f5f5"));
                            tCancel.setText(getString(R.string.Common_Cancel));
                            dialog.show();
                            break;


                        default:
                            // INVISIBLE rather than GONE hides the next button while it keeps its
                            // space in the layout.
                            nextButton.setVisibility(View.INVISIBLE);

                            RelativeLayout beacon_info = (RelativeLayout) findViewById(R.id.layout_profile);
                            LinearLayout name_input = (LinearLayout) findViewById(R.id.layout_name);
                            LinearLayout password_input = (LinearLayout) findViewById(R.id.layout_password);
                            LinearLayout password_confirm_input = (LinearLayout) findViewById(R.id.layout_password_new);
                            LinearLayout password_confirm_input2 = (LinearLayout) findViewById(R.id.layout_password_confirm);
                            LinearLayout layout_impossible = (LinearLayout) findViewById(R.id.layout_impossible);
                            final RelativeLayout space_step = (RelativeLayout) findViewById(R.id.space_step5);
                            RelativeLayout title_group = (RelativeLayout) findViewById(R.id.layout_title);
                            TextView tv4GroupName = (TextView) findViewById(R.id.text_title);

                            space_step.setVisibility(View.GONE);

                            // The beacon record is loaded before the role decision, and BLE
                            // updates stop because scanning is over.
                            selectedBeacon = GeofenceRepository.getBleDeviceInfo(this, beaconSn, beaconType);
                            BleService.stopBleUpdate(this);

                            // A beacon that belongs to a group (GroupCount above 0) gets role 3 or
                            // 2 with the profile and name fields hidden; a beacon with no group
                            // gets role 1 with the name and new password fields.
                            if (selectedBeacon.GroupCount > 0)
                            {
                                title_group.setVisibility(View.VISIBLE);
                                tv4GroupName.setVisibility(View.VISIBLE);
                                tv4GroupName.setText(selectedBeacon.BeaconName + "(" + beaconSn + ")");
                                confirmButton.setText(getString(R.string.famy_string_0161));

                                // The current user owns the beacon: role 3, and no name or
                                // password is needed.
                                if (SessionState.getUsn(this) == selectedBeacon.OwnUsn) {
                                    userRole = 3;
                                    beacon_info.setVisibility(View.GONE);
                                    name_input.setVisibility(View.GONE);
                                    password_input.setVisibility(View.GONE);
                                    password_confirm_input.setVisibility(View.GONE);
                                    // 본인 등록 기기
                                } else {
                                    // Another user owns it without a password: role 3, with only
                                    // the spacer shown.
                                    if (selectedBeacon.Password.equals("")) {
                                        userRole = 3;
                                        space_step.setVisibility(View.VISIBLE);
                                        beacon_info.setVisibility(View.GONE);
                                        name_input.setVisibility(View.GONE);
                                        password_input.setVisibility(View.GONE);
                                        password_confirm_input.setVisibility(View.GONE);
                                        // 다른 사용자가 등록하고 비밀번호 없는 기기
                                    } else {
                                        // Another user owns it with a password: role 2, and the
                                        // password fields are shown for registerDevice to check.
                                        userRole = 2;
                                        beacon_info.setVisibility(View.GONE);
                                        name_input.setVisibility(View.GONE);
                                        password_input.setVisibility(View.VISIBLE);
                                        password_confirm_input.setVisibility(View.VISIBLE);
                                        // 다른 사용자가 등록한 기기
                                    }
                                }
                                password_confirm_input2.setVisibility(View.GONE);
                                layout_impossible.setVisibility(View.GONE);
                            } else
                            {
                                // Role 1: the password section stays hidden behind the underlined
                                // text, which reveals it when tapped.
                                confirmButton.setText(getString(R.string.famy_string_0161));
                                userRole = 1;
                                beacon_info.setVisibility(View.VISIBLE);
                                name_input.setVisibility(View.VISIBLE);
                                password_input.setVisibility(View.GONE);
                                password_confirm_input.setVisibility(View.VISIBLE);
                                password_confirm_input2.setVisibility(View.VISIBLE);
                                layout_impossible.setVisibility(View.GONE);
                                title_group.setVisibility(View.GONE);
                                passwordInputLayout.setVisibility(View.GONE);
                                tv4PasswordInput.setVisibility(View.VISIBLE);
                                tv4PasswordInput.setPaintFlags(tv4PasswordInput.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                                tv4PasswordInput.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tv4PasswordInput.setVisibility(View.GONE);
                                        passwordInputLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                            }

                            this.stepFiveLayout.setVisibility(View.VISIBLE);

                            // Shows the serial as text, for example 1234 becomes "1234".
                            beaconSnText.setText(beaconSn + "");
                            break;
                    }
                } else {
                    // The invite branch makes the same role decision as above but skips the status
                    // dialogs and also hides the second password confirm row for roles 2 and 3.
                    RelativeLayout beacon_info = (RelativeLayout) findViewById(R.id.layout_profile);
                    LinearLayout name_input = (LinearLayout) findViewById(R.id.layout_name);
                    LinearLayout password_input = (LinearLayout) findViewById(R.id.layout_password);
                    LinearLayout password_confirm_input = (LinearLayout) findViewById(R.id.layout_password_new);
                    LinearLayout password_confirm_input2 = (LinearLayout) findViewById(R.id.layout_password_confirm);
                    RelativeLayout space_step = (RelativeLayout) findViewById(R.id.space_step5);
                    LinearLayout layout_impossible = (LinearLayout) findViewById(R.id.layout_impossible);
                    passwordInputLayout.setVisibility(View.GONE);
                    tv4PasswordInput.setVisibility(View.GONE);
                    tv4PasswordInput.setPaintFlags(tv4PasswordInput.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    tv4PasswordInput.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tv4PasswordInput.setVisibility(View.GONE);
                            passwordInputLayout.setVisibility(View.VISIBLE);
                        }
                    });

                    selectedBeacon = GeofenceRepository.getBleDeviceInfo(this, beaconSn, beaconType);
                    BleService.stopBleUpdate(this);

                    this.stepFiveLayout.setVisibility(View.VISIBLE);
                    space_step.setVisibility(View.GONE);

                    if (selectedBeacon.GroupCount > 0)
                    {
                        tv4PasswordInput.setVisibility(View.GONE);
                        if (SessionState.getUsn(this) == selectedBeacon.OwnUsn) {
                            userRole = 3;
                            beacon_info.setVisibility(View.GONE);
                            name_input.setVisibility(View.GONE);
                            password_input.setVisibility(View.GONE);
                            password_confirm_input.setVisibility(View.GONE);
                            password_confirm_input2.setVisibility(View.GONE);
                            layout_impossible.setVisibility(View.GONE);
                            // 본인 등록 기기
                        } else {
                            if (selectedBeacon.Password.equals("")) {
                                userRole = 3;
                                space_step.setVisibility(View.VISIBLE);
                                beacon_info.setVisibility(View.GONE);
                                name_input.setVisibility(View.GONE);
                                password_input.setVisibility(View.GONE);
                                password_confirm_input.setVisibility(View.GONE);
                                password_confirm_input2.setVisibility(View.GONE);
                                layout_impossible.setVisibility(View.GONE);
                                // 다른 사용자가 등록하고 비밀번호 없는 기기
                            } else {
                                userRole = 2;
                                beacon_info.setVisibility(View.GONE);
                                name_input.setVisibility(View.GONE);
                                password_input.setVisibility(View.VISIBLE);
                                password_confirm_input.setVisibility(View.VISIBLE);
                                password_confirm_input2.setVisibility(View.GONE);
                                layout_impossible.setVisibility(View.GONE);
                                // 다른 사용자가 등록한 기기
                            }
                        }
                    } else
                    {
                        // Unlike the status branch, this role 1 path shows the underlined text but
                        // keeps the password section hidden until it is tapped.
                        userRole = 1;
                        beacon_info.setVisibility(View.VISIBLE);
                        name_input.setVisibility(View.VISIBLE);
                        password_input.setVisibility(View.GONE);
                        password_confirm_input.setVisibility(View.VISIBLE);
                        password_confirm_input2.setVisibility(View.VISIBLE);
                        layout_impossible.setVisibility(View.GONE);
                        tv4PasswordInput.setVisibility(View.VISIBLE);
                    }

                    this.beaconSnText.setText(this.beaconSn + "");
                    // Cleared so the next entry into step 5 checks the provisioning status again.
                    isInviteMode = false;

                    // Moves the button bar to the front of its parent so the newly shown step 5
                    // layout does not cover it.
                    RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.layout_btn);
                    relLayout.bringToFront();
                }
                break;
        }
    }

    /**
     * One-second poll that runs during step 2: the next poll is started before the list is
     * refreshed, and the chain ends once isScanning is false.
     */
    private class BleScanTask extends AsyncTask<Void, Void, String[]>
    {
        @Override
        protected void onPostExecute(String[] result) {
            AppUtil.setLog("mIsOnScan : " + isScanning);
            if (isScanning) {
                checkAliveTask = new BleScanTask();
                checkAliveTask.execute();
                deviceListAdapter.notifyDataSetChanged();
                moreListFooter.setVisibility(View.GONE);

                // As soon as the list has an entry, the next button starts animating; this repeats
                // on each poll while entries remain.
                if (deviceListAdapter.getCount() > 0) {
                    ImageView startButton;
                    startButton = (ImageView) findViewById(R.id.btn_next);
                    startButton.setImageResource(R.drawable.transparent);
                    startButton.setBackgroundResource(R.drawable.select_next);
                    nextButtonAnimation = (AnimationDrawable) startButton.getBackground();
                    nextButtonAnimation.start();
                }
            }
        }

        @Override
        protected String[] doInBackground(Void... arg0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 1001 comes from the album picker in setImageSelect and from the camera
            // fallback below; the chosen image's file path is resolved and shown as the profile
            // image.
            case 1001:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    String selectedImagePath = "";
                    // From API 19 on, media document URIs are resolved by looking up the image's
                    // _ID, and other URIs by querying the URI itself for its _data column.
                    if (Build.VERSION.SDK_INT >= 19) {
                        Cursor cursor3 = null;
                        try {
                            Uri selectedImageUri = uri;

                            String wholeID;
                            // media provider document URIs carry an encoded "type:id" document id
                            if (selectedImageUri.toString().split("%3A").length > 1 && AppUtil.isMediaDocument(selectedImageUri)) {
                                wholeID = DocumentsContract.getDocumentId(selectedImageUri);
                                // Takes the part after the colon of the "type:id" document id, for
                                // example "image:42" gives "42".
                                String id = wholeID.split(":")[1];

                                // Only the _data column is asked for, filtered by the single _ID
                                // argument.
                                String[] column = {"_data"};
                                String sel = MediaStore.Images.Media._ID + "=?";
                                cursor3 = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        column, sel, new String[]{id}, null);
                                int columnIndex3 = cursor3.getColumnIndex(column[0]);
                                if (cursor3.moveToFirst()) {
                                    selectedImagePath = cursor3.getString(columnIndex3);
                                    profileImageLoader.setImageResource(selectedImagePath, SessionState.getUsn(this), "PROFILE");
                                    profileImage.setImageBitmap(profileImageLoader.mBitmapThumb);
                                }
                            } else {
                                // URIs that are not media documents are read directly, and the
                                // first row's _data column is used as the path.
                                cursor3 = this.getContentResolver().query(selectedImageUri, null, null, null, null);
                                cursor3.moveToNext();
                                int columnIndex3 = cursor3.getColumnIndex("_data");
                                selectedImagePath = cursor3.getString(columnIndex3);
                                profileImageLoader.setImageResource(selectedImagePath, SessionState.getUsn(this), "PROFILE");
                                profileImage.setImageBitmap(profileImageLoader.mBitmapThumb);
                            }

                        } catch (Exception e) {
                            // A failed lookup shows a toast; the finally block closes the cursor
                            // on both paths.
                            e.printStackTrace();
                            AppUtil.setToastMessage(this, getString(R.string.ProfileUpdate_6));
                        } finally {
                            if (cursor3 != null)
                                cursor3.close();
                        }
                        // Returns so the shared loader call after this block only runs for the
                        // pre-19 path.
                        return;
                    } else {
                        // Before API 19 the content URI is queried directly; a null cursor or a
                        // null data column shows a toast and stops.
                        Cursor cursor = getContentResolver().query(Uri.parse(uri.toString()), null, null, null, null);
                        if (cursor == null) {
                            AppUtil.setToastMessage(this, getString(R.string.famy_string_0305));
                            return;
                        }
                        int idx;
                        cursor.moveToNext();
                        idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (cursor.isNull(idx)) {
                            cursor.close();
                            AppUtil.setToastMessage(this, getString(R.string.famy_string_0305));
                            return;
                        } else {
                            selectedImagePath = cursor.getString(idx);
                        }
                        cursor.close();
                    }

                    profileImageLoader.setImageResource(selectedImagePath, SessionState.getUsn(this), "PROFILE");
                    profileImage.setImageBitmap(profileImageLoader.mBitmapThumb);
                }

                break;
            case 1002:
                if (resultCode == RESULT_OK) {
                    // Rebuilds the same file path that setImageSelect passed to the camera as
                    // EXTRA_OUTPUT, using the saved captureFileName.
                    Uri outputFileUri = Uri.fromFile(new File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", captureFileName));
                    String path = "";
                    if (outputFileUri != null) {
                        path = outputFileUri.getPath();
                    } else {
                        AppUtil.setToastMessage(this, getString(R.string.JoinActivity_11));

                        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        photoPickerIntent.setType("image/*");
                        startActivityForResult(photoPickerIntent, 1001);
                        return;
                    }

                    profileImageLoader.setImageResource(path, SessionState.getUsn(this), "PROFILE");
                    profileImage.setImageBitmap(profileImageLoader.mBitmapThumb);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_log);

        prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Stores the current time in milliseconds under LAST_MAIN_LAUNCH.
        editor.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
        editor.commit();

        bleScanner = new BleManager(this);

        Intent intent = getIntent();
        // GROUP_SN defaults to 0 when the intent carries no such extra.
        groupSn = intent.getIntExtra("GROUP_SN", 0);
        GeofenceRepository.getGroupInfo(groupSn);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android M and later, coarse location is requested at runtime with request code
            // 100002.
            this.requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 100002);
        }

        // On devices that fail checkDeviceApi18, an alert whose button finishes the activity is
        // shown, and onCreate returns before any receiver or view is set up.
        if (!AppUtil.checkDeviceApi18(this)) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle("")
                    .setMessage("")
                    .setNegativeButton("",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    finish();
                                }
                            }).show();
            return;
        }
        // messageReceiver listens for DISPLAY_MESSAGE broadcasts; onDestroy unregisters it and
        // turns linkBroadcastEnabled off again.
        IntentFilter messageFilter = new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE");
        AppUtil.registerMessageReceiver(this, messageReceiver, messageFilter);
        BeaconScanner.linkBroadcastEnabled = true;

        profileImageLoader = new ImageResizer(this);
        messageListView = (ListView) findViewById(R.id.list_message);
        saveFileText = (TextView) findViewById(R.id.txt_save_file);
        sendEmailText = (TextView) findViewById(R.id.txt_send_email);

        ArrayList<String> logMessageList = new ArrayList<String>();

        debugLogAdapter = new StringListAdapter(this, R.layout.debug_message_list, logMessageList);
        messageListView.setAdapter(debugLogAdapter);


        sendEmailText.setOnTouchListener(new SendEmailTouchListener(this));

        // ACTION_DOWN is consumed so the view receives ACTION_UP, which shows the progress dialog
        // and starts SaveLogTask.
        saveFileText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    progressDialog = ProgressDialog.show(SendLogActivity.this, getString(R.string.Common_Alert), getString(R.string.gper_string_0145));
                    progressDialog.setCancelable(true);

                    // Builds the text on the main thread in onPreExecute, writes it to a file in
                    // doInBackground, and shows the file name in onPostExecute.
                    class SaveLogTask extends AsyncTask<Void, Void, String[]> {
                        String fileName = "";
                        String content = "";

                        @Override
                        protected void onPreExecute() {
                            // Uses the same newline join as EmailLogTask; trim() drops the last
                            // newline before writing.
                            if (debugLogAdapter.items != null) {
                                for (int i = 0; i < debugLogAdapter.items.size(); i++) {
                                    content += debugLogAdapter.items.get(i) + "\n";
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(String[] result) {
                            if (progressDialog != null)
                                progressDialog.dismiss();

                            new AlertDialog.Builder(SendLogActivity.this, R.style.AppCompatAlertDialogStyle)
                                    .setTitle(getString(R.string.Common_Alert))
                                    .setMessage(getString(R.string.gper_string_0140, fileName))
                                    .setPositiveButton(getString(R.string.Common_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {

                                                }
                                            }).show();
                        }

                        @Override
                        protected String[] doInBackground(Void... params) {
                            // The name joins the serial and the formatted current time, for
                            // example serial 1234 gives "device log : 1234_" followed by the date
                            // text and ".txt".
                            fileName = "device log : " + beaconSn + "_" + AppUtil.setDateToDisp(SendLogActivity.this, new Date().getTime()) + ".txt";

                            AppUtil.appendLogFile(SendLogActivity.this, fileName, content.trim());

                            return null;
                        }
                    }

                    new SaveLogTask().execute();

                    return true;
                }
                return false;
            }
        });

        Spinner groupSpinner = (Spinner) findViewById(R.id.spinner_group);

        backButton = (LinearLayout) findViewById(R.id.btn_back);
        stepOneLayout = (FrameLayout) findViewById(R.id.layout_step_1);
        stepTwoLayout = (FrameLayout) findViewById(R.id.layout_step_2);
        stepThreeLayout = (FrameLayout) findViewById(R.id.layout_step_3);
        stepFourLayout = (FrameLayout) findViewById(R.id.layout_step_4);
        stepFiveLayout = (FrameLayout) findViewById(R.id.layout_step_5);

        profileImage = (ImageView) findViewById(R.id.profile_image);

        deviceListView = (ListView) findViewById(R.id.device_list);

        prevButton = (ImageView) findViewById(R.id.btn_prev);
        nextButton = (ImageView) findViewById(R.id.btn_next);

        stepOneIcon = (ImageView) findViewById(R.id.img_step_1);
        stepTwoIcon = (ImageView) findViewById(R.id.img_step_2);
        stepThreeIcon = (ImageView) findViewById(R.id.img_step_3);

        this.beaconSnText = (TextView) findViewById(R.id.text_beacon_sn);
        this.searchText = (TextView) findViewById(R.id.text_search);
        this.logText = (TextView) findViewById(R.id.text_log);

        this.searchProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        this.logProgressBar = (ProgressBar) findViewById(R.id.progress_bar_log);

        // The starting layout matches step 1 with prev hidden; setStep is not called, so
        // currentStep keeps its initial value of 1.
        this.stepOneLayout.setVisibility(View.VISIBLE);
        this.stepTwoLayout.setVisibility(View.GONE);
        this.stepThreeLayout.setVisibility(View.GONE);
        this.stepFourLayout.setVisibility(View.GONE);
        this.stepFiveLayout.setVisibility(View.GONE);
        this.prevButton.setVisibility(View.GONE);
        this.nextButton.setVisibility(View.VISIBLE);

        stepOneIcon.setVisibility(View.VISIBLE);
        stepTwoIcon.setVisibility(View.VISIBLE);
        stepThreeIcon.setVisibility(View.VISIBLE);

        stepOneIcon.setImageResource(R.drawable.ico_invite_progress);
        this.searchProgressBar.setVisibility(View.GONE);
        this.logProgressBar.setVisibility(View.GONE);
        this.logText.setVisibility(View.GONE);
        this.searchText.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        this.confirmButton = (TextView) findViewById(R.id.btn_confirm);

        deviceNameInput = (EditText) findViewById(R.id.edit_device_name);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerDevice();
            }
        });

        beaconList = new ArrayList<BeaconDevice>();
        deviceListAdapter = new InviteBeaconAdapter(this, R.layout.gper_device_list, beaconList);
        deviceListView.setAdapter(deviceListAdapter);

        // Inflated once here; startBleScan attaches it to the device list and the first poll hides
        // it.
        moreListFooter = (LinearLayout) View.inflate(this, R.layout.more_list, null);

        deviceListView.setDivider(null);
        deviceListView.setScrollbarFadingEnabled(false);

        // Darkens the image while pressed, clears the tint on release and then opens the image
        // source dialog.
        profileImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));

                    // 이미지 변경
                    setImageSelect();
                    return true;
                }
                return false;
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                AppUtil.setLog("mBtnPrev");
                hasGperBeacon = false;
                // Moves back 4 to 1, 3 to 2 and 2 to 1; steps 1 and 5 do nothing.
                switch (currentStep) {
                    case 4:
                        setStep(1);
                        break;
                    case 3:
                        setStep(2);
                        break;
                    case 2:
                        setStep(1);
                        break;
                }
            }
        });

        // Restores the typed name, camera file name, beacon type and serial when the activity is
        // recreated.
        if (savedInstanceState != null) {
            deviceNameInput.setText(savedInstanceState.getString("nick_name"));
            captureFileName = savedInstanceState.getString("capture_name");

            this.beaconType = savedInstanceState.getString("beacon_type");
            this.beaconSn = savedInstanceState.getInt("beacon_sn");
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppUtil.setLog("mStep : " + currentStep);

                // Moves 1 to 2, 2 to 3 once a GPER beacon has been seen, and 3 to 4 once
                // isLogReady is set; other steps do nothing.
                switch (currentStep) {
                    case 1:
                        setStep(2);
                        break;
                    case 2:
                        if (hasGperBeacon) {
                            // Copies serial, type and MAC address from the selected entry, which
                            // BleInfoLoadTask and the later steps need.
                            BeaconDevice lastSelectedBeacon = deviceListAdapter.getItem(selectedIndex);
                            beaconSn = lastSelectedBeacon.BeaconSn;
                            beaconType = lastSelectedBeacon.Type;
                            macAddress = lastSelectedBeacon.MacAddress;
                            setStep(3);
                        } else {
                            new AlertDialog.Builder(SendLogActivity.this, R.style.AppCompatAlertDialogStyle)
                                    .setTitle(getString(R.string.Common_Alert))
                                    .setMessage(R.string.famy_string_0409)
                                    .setPositiveButton(getString(R.string.Common_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                }
                                            }).show();
                        }
                        break;
                    case 3:
                        // The log step can only be left after the three-minute countdown has
                        // finished.
                        if (isLogReady)
                            setStep(4);
                        else {
                            new AlertDialog.Builder(SendLogActivity.this, R.style.AppCompatAlertDialogStyle)
                                    .setTitle(getString(R.string.Common_Alert))
                                    .setMessage(R.string.gper_string_0142)
                                    .setPositiveButton(getString(R.string.Common_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                }
                                            }).show();
                        }
                        break;
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timer and the poll chain before releasing BLE resources, so nothing fires
        // against a destroyed activity.
        if (countDownTimer != null)
            countDownTimer.cancel();
        isScanning = false;
        if (checkAliveTask != null)
            checkAliveTask.cancel(true);

        try {
            // The receiver was registered only after the checkDeviceApi18 check in onCreate, so
            // unregistering uses the same check; exceptions are ignored.
            if (AppUtil.checkDeviceApi18(SendLogActivity.this)) {
                unregisterReceiver(messageReceiver);
                AppUtil.setLog("!!!!!!!!!unregisterReceiver");
                BeaconScanner.linkBroadcastEnabled = false;

                bleScanner.enableNotifications("DEBUG");
                bleScanner.disconnect();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs AppUtil.ApplicationRestart on each resume.
        AppUtil.ApplicationRestart(this);
    }

    /**
     * Checks the form for the role chosen in step 5, then asks for confirmation; confirming hands
     * the typed password and name to a RegisterClickListener.
     */
    private void registerDevice() {
        final EditText password = (EditText) findViewById(R.id.password_new);
        final EditText password_confirm = (EditText) findViewById(R.id.password_confirm);

        final String lastName = deviceNameInput.getText().toString();
        final String lastPassword = password.getText().toString();
        final String lastPwdConfirm = password_confirm.getText().toString();

        // Registration needs at least one scanned device in the list.
        if (deviceListAdapter.getCount() == 0) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.Common_Alert))
                    .setMessage(getString(R.string.famy_string_0391))
                    .setNegativeButton(getString(R.string.Common_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                }
                            }).show();
            return;
        }

        // Role 0 means step 5 has not set a role, so registration is refused; role 3 skips all
        // checks and goes straight to the confirmation.
        switch (userRole) {
            case 0:
                new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(getString(R.string.Common_Alert))
                        .setMessage(getString(R.string.famy_string_0393))
                        .setNegativeButton(getString(R.string.Common_OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).show();
                return;
            case 2:
                // Role 2 limits wrong password attempts with three preferences keyed by serial and
                // type, for example serial 1234 and type GPER give
                // "INVALID_BLE_PASSWORD_LOCK1234_GPER".
                final SharedPreferences prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);

                long now = new Date().getTime();
                long block_start = prefs.getLong("INVALID_BLE_PASSWORD_LOCK" + beaconSn + "_" + beaconType, 0);
                long first_start = prefs.getLong("INVALID_BLE_PASSWORD_LAST" + beaconSn + "_" + beaconType, 0);
                int invalid_count = prefs.getInt("INVALID_BLE_PASSWORD_COUNT" + beaconSn + "_" + beaconType, 0);

                // 43200000 ms is 12 hours, so a lock lasts 12 hours from its stamp; with no stamp
                // the default of 0 makes the difference huge and nothing is blocked.
                if (now - block_start <= 43200000) {
                    new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.Common_Alert))
                            .setMessage(getString(R.string.famy_string_0397))
                            .setNegativeButton(getString(R.string.Common_OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    }).show();
                    return;
                }

                // A typed password counts as correct when it matches the stored one under either
                // of two encryptions, the CryptoUtil one or GeofenceRepository.getEncryptData,
                // compared after trimming.
                if (lastPassword.equals("")) {
                    new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.Common_Alert))
                            .setMessage(getString(R.string.famy_string_0272))
                            .setNegativeButton(getString(R.string.Common_OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    }).show();
                    return;
                } else if (!selectedBeacon.Password.trim().equals(CryptoUtil.encrypt("tmvkzhtkeoqkr", lastPassword).trim()) && !selectedBeacon.Password.trim().equals(GeofenceRepository.getEncryptData(this, lastPassword).trim())) {
                    // On a mismatch, the time of this failure is saved as the new last failure.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("INVALID_BLE_PASSWORD_LAST" + beaconSn + "_" + beaconType, now);
                    // first_start still holds the previous failure time; if that is more than 12
                    // hours old, the count starts again at 1.
                    if (first_start > 0 && now - first_start > 43200000) {
                        editor.putInt("INVALID_BLE_PASSWORD_COUNT" + beaconSn + "_" + beaconType, 1);
                    } else {
                        // Counts 1 to 4 are stored after the first four failures in a row; the
                        // fifth, read with a count of 4, resets the count to 0 and starts a
                        // 12-hour lock.
                        if (invalid_count >= 4) {
                            editor.putInt("INVALID_BLE_PASSWORD_COUNT" + beaconSn + "_" + beaconType, 0);
                            editor.putLong("INVALID_BLE_PASSWORD_LOCK" + beaconSn + "_" + beaconType, now);
                        } else
                            editor.putInt("INVALID_BLE_PASSWORD_COUNT" + beaconSn + "_" + beaconType, invalid_count + 1);
                    }
                    editor.commit();

                    new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.Common_Alert))
                            .setMessage(getString(R.string.famy_string_0392))
                            .setNegativeButton(getString(R.string.Common_OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    }).show();
                    return;
                }
                // A correct password leaves the switch and goes on to the confirmation dialog.
                break;
            case 1:
                // Role 1 needs a device name; a password is optional, but once entered it must be
                // confirmed and match.
                if (lastName.equals("")) {
                    new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.Common_Alert))
                            .setMessage(getString(R.string.famy_string_0399))
                            .setNegativeButton(getString(R.string.Common_OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                        }
                                    }).show();
                    return;
                }

                if (!lastPassword.equals("")) {
                    if (lastPwdConfirm.equals("")) {
                        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(getString(R.string.Common_Alert))
                                .setMessage(getString(R.string.famy_string_0268))
                                .setNegativeButton(getString(R.string.Common_OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                            }
                                        }).show();
                        return;
                    } else if (!lastPassword.equals(lastPwdConfirm)) {
                        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(getString(R.string.Common_Alert))
                                .setMessage(getString(R.string.famy_string_0392))
                                .setNegativeButton(getString(R.string.Common_OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int whichButton) {
                                            }
                                        }).show();
                        return;
                    }
                }
                break;
        }

        // The confirmation shows the serial; the positive button starts registration through
        // RegisterClickListener, and the negative one does nothing.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.Common_Alert))
                .setMessage(getString(R.string.famy_string_0400, beaconSn + ""))
                .setPositiveButton(getString(R.string.famy_string_0045),
                        new RegisterClickListener(this, lastPassword, lastName))
                .setNegativeButton(getString(R.string.Common_Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The message extra is parsed by the repository into a BroadcastMessage whose
            // MessageType picks the handling below.
            String content = intent.getExtras().getString("message");
            BroadcastMessage messageInfo = GeofenceRepository.getMessageInfo(SendLogActivity.this, content);
            AppUtil.setLog("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            // Most types are only logged; 60004 schedules notification setup, and 70008 appends to
            // the debug log.
            switch (messageInfo.MessageType) {
                case 60001:
                case 60002:
                case 60003:
                    break;
                case 60004:
                    // Two delayed posts give STANDARD at 200 ms and DEBUG at 1000 ms, so the two
                    // calls run 800 ms apart in that order.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            bleScanner.logAndEnableNotify("STANDARD");
                        }
                    }, 200);

                    Handler handler2 = new Handler();
                    handler2.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            bleScanner.logAndEnableNotify("DEBUG");
                        }
                    }, 1000);
                    break;
                case 60005:
                    AppUtil.setLog("MessageType : MSG_DATA_AVAILABLE");
                    break;
                case 60006:
                    AppUtil.setLog("MessageType : MSG_GATT_COMPLETE");
                    break;
                case 50018:
                    AppUtil.setLog("MessageType : MSG_BLE_SCAN_DATA");
                    break;
                case 0:
                    AppUtil.setLog("MessageType : MSG_NOTIFY_DEVICE_WRITE_ACK");
                    break;
                case 26:
                    AppUtil.setLog("MessageType : MSG_NOTIFY_DEVICE_FIRMWARE_VERSION");
                    break;
                case 83:
                    AppUtil.setLog("MessageType : 83");
                    break;
                case 70:
                    AppUtil.setLog("MessageType : 70");
                    break;
                case 70008:
                    AppUtil.setLog("MessageType : MSG_NOTIFY_DEBUG_MESSAGE - " + messageInfo.Message);
                    // Each debug line gets a formatted timestamp; these lines are what the save
                    // and e-mail actions collect.
                    debugLogAdapter.add(AppUtil.setDateToDisp(SendLogActivity.this, new Date().getTime(), 15) + " : " + messageInfo.Message);
                    // Scrolls to the newest line, which is at index getCount() - 1.
                    messageListView.setSelection(debugLogAdapter.getCount()-1);
                    break;
            }

            // Beacon entries are only updated for the DISPLAY_MESSAGE action and only while
            // scanning.
            if ("com.vellario.android.gper.global.DISPLAY_MESSAGE".equals(action)) {
                if (isScanning) {
                    String newDevice = intent.getExtras().getString("message");
                    BeaconDevice newDevice2 = AppUtil.parseBeaconInfo(messageInfo.Message);

                    // Skips serials of 1 or less and any type other than GPER before the flag
                    // below is set.
                    if (newDevice2.BeaconSn <= 1 || !newDevice2.Type.equals("GPER"))
                        return;

                    hasGperBeacon = true;

                    // Linear search by serial; -1 means the beacon is not listed yet.
                    int indexMatched = -1;
                    for (int i = 0; i < deviceListAdapter.getCount(); i++) {
                        if (deviceListAdapter.getItem(i).BeaconSn == newDevice2.BeaconSn) {
                            indexMatched = i;
                            break;
                        }
                    }

                    // A new beacon is added with ReceiveCount 1; a known one gets its live values
                    // replaced and its count increased, so a beacon heard three times shows 3.
                    if (indexMatched == -1) {
                        newDevice2.ReceiveCount = 1;
                        deviceListAdapter.add(newDevice2);
                    } else {
                        deviceListAdapter.getItem(indexMatched).IsSOS = newDevice2.IsSOS;
                        deviceListAdapter.getItem(indexMatched).Battery = newDevice2.Battery;
                        deviceListAdapter.getItem(indexMatched).Accuracy = newDevice2.Accuracy;
                        deviceListAdapter.getItem(indexMatched).Distance = newDevice2.Distance;
                        deviceListAdapter.getItem(indexMatched).Rssi = newDevice2.Rssi;
                        deviceListAdapter.getItem(indexMatched).Power = newDevice2.Power;
                        deviceListAdapter.getItem(indexMatched).ReceiveCount++;

                        int asdfasf = deviceListAdapter.getItem(indexMatched).ReceiveCount;
                    }
                    // Refreshes the list straight away, as well as on the one-second poll.
                    deviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    public void setImageSelect() {
        // Offers album or camera as the source of the profile image; both results come back to
        // onActivityResult.
        final Dialog dialog = new Dialog(this, R.style.FullDialog);
        dialog.setContentView(R.layout.select_image_upload);
        dialog.setCanceledOnTouchOutside(false);

        ImageView selectAlbum = (ImageView) dialog.findViewById(R.id.pop_btn_write_album);
        ImageView selectCamera = (ImageView) dialog.findViewById(R.id.pop_btn_write_camera);

        // Returns true for every action so the view keeps receiving the gesture; the release
        // closes the dialog and opens the picker with request 1001.
        selectAlbum.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
                    dialog.dismiss();
                    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, 1001);
                }
                return true;
            }
        });
        selectCamera.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
                    dialog.dismiss();
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    cameraIntent.putExtra("return-data", true);
                    // The name is "famy_" plus the 14-digit yyyyMMddHHmmss time and ".jpg"; it is
                    // kept in a field so request 1002 can find the file.
                    captureFileName = "famy_" + dateFormat.format(new Date()) + ".jpg";

                    // The famy folder under the app's external pictures directory is created
                    // before the camera is asked to write into it.
                    AppUtil.makeDirectory(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy");
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", captureFileName)));
                    // Request 1002 leads to the camera branch of onActivityResult.
                    startActivityForResult(cameraIntent, 1002);
                }
                return true;
            }
        });

        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.show();
    }

    private class BleInfoLoadTask extends AsyncTask<Void, Void, String[]>
    {
        @Override
        protected void onPostExecute(String[] result) {
            // Runs after the beacon data has been loaded and the connect call has returned, and
            // sets BleManager.counter to the current serial.
            BleManager.counter = beaconSn;
        }

        @Override
        protected String[] doInBackground(Void... arg0) {
            // Both lookups use the serial and type taken from the list entry in step 2, and their
            // results go into the static fields.
            loadedBeaconInfo = GeofenceRepository.getBleDeviceInfo(SendLogActivity.this, beaconSn, beaconType);
            loadedDeviceInfo = GeofenceRepository.getDeviceInfo2(SendLogActivity.this, beaconSn, beaconType);

            // Connects to the MAC address copied in step 2; this runs off the main thread.
            bleScanner.connect(macAddress);

            return null;
        }
    }
}
