/*
 * Shows and edits the settings of one tracked device member, identified by the USN and GROUP_SN
 * extras of the launching intent. onCreate loads the member and its BLE device record, then calls
 * the setup methods; each one fills a row from mMemberInfo and attaches a touch listener that
 * opens a popup or another activity. The broadcast receiver is registered last. For certain
 * message types it reloads mMemberInfo and calls loadAllViews to redraw the rows; for payment
 * results it shows alert dialogs. Every setup method assumes mMemberInfo and the row layout fields
 * are already assigned, and any exception during setup finishes the activity.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellario.android.gper.global.model.BeaconDevice;
import com.vellario.android.gper.global.model.ResponseResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class DeviceManage extends Activity {

    /**
     * Member record shared by every setup method and listener. The receiver replaces it after a
     * reload, and the listeners read the field when they fire, so they act on the newest copy.
     */
    Group                mMemberInfo;
    /**
     * BLE device record, loaded once in onCreate from the member's BleSn with type "GPER". The
     * delete popup uses it, and the receiver's reload does not refresh it.
     */
    BeaconDevice mBleDeviceInfo;

    /**
     * Close button from the layout; in onCreate its click finishes the activity.
     */
    LinearLayout mCloseButton;
    LinearLayout mProfileLayout;
    /**
     * Row containers found in onCreate. The setup methods attach touch listeners to them, so they
     * must be assigned before any setup method runs.
     */
    LinearLayout mLayoutVersion, mLayoutPassword, mLayoutTicket, mLayoutProvision, mLayoutInterval, mLayoutSafeZone, mLayoutDownload, mLayoutNotifyLocation;
    LinearLayout mLayoutLed, mLayoutDelete;

    /**
     * Text views written by the setup methods. Some of them are looked up again inside their setup
     * method before use.
     */
    TextView mTextTitle, mTextNumber, mTextTicket, mTextProvision, mTextVersion;
    TextView mTextInterval, mTextSafeZone;

    /**
     * Loading indicator, hidden once all setup calls in onCreate have finished.
     */
    ProgressBar mProgressBar;


    /**
     * Receives broadcasts with the DISPLAY_MESSAGE action registered at the end of onCreate. It
     * acts only on the message types tested below and ignores every other type.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The raw text sits under the "message" extra. getExtras() returns null when the
            // intent carries no extras, and that exception is not caught in this method.
            String strMsg = intent.getExtras().getString("message");

            // GeofenceRepository turns the raw string into a BroadcastMessage, whose MessageType,
            // Message, MessageNotify and AttachName drive the branches below.
            BroadcastMessage MsgInfo = GeofenceRepository.getMessageInfo(DeviceManage.this, strMsg);
            int nMsgType = MsgInfo.MessageType;


            if (nMsgType == 50015
                    || nMsgType == 17001
                    || nMsgType == 50023
                    || nMsgType == 40001
                    || nMsgType == 50017
                    || nMsgType == 12001
                    || nMsgType == 1100002) {
                // device data changed: reload the member info and refresh all views
                try {
                    // finish() only schedules the close, so the reload and redraw below still run
                    // for a "DELETE" message before the activity goes away.
                    if (MsgInfo.Message.equals("DELETE")) {
                        finish();
                    }
                    // The reload passes group 0 and keeps the current member's Usn. If it or
                    // loadAllViews throws, the empty catch leaves the previous views on screen.
                    Group pMember = GeofenceRepository.getMemberInfo(DeviceManage.this, 0, mMemberInfo.Usn);
                    mMemberInfo = pMember;

                    // Re-runs the setup methods so every row shows the reloaded member data.
                    loadAllViews();

                    BroadcastMessage msgInfo = new BroadcastMessage();
                    MsgInfo.MessageType = 17001;
                    AppUtil.sendBroadcastMessage(DeviceManage.this, msgInfo);
                } catch (Exception ignored) {
                }

            } else if (nMsgType == 52002) {
                // payment result addressed to this screen
                if (MsgInfo.AttachName.equals("DeviceManage")) {

                    // In this branch Message holds a JSON object. A parse failure or a missing key
                    // falls through to the catch, which shows the famy_string_0587 alert.
                    try {
                        JSONObject json = new JSONObject(MsgInfo.Message);

                        // A MessageNotify of "00" takes the payType branch; any other value shows
                        // one of the failure alerts below.
                        if (MsgInfo.MessageNotify.equals("00")) {

                            // For payType "VBank" the alert has a second button, which hands the
                            // whole JSON text to AppUtil.sendAccountInfoMessage. Every other
                            // payType gets a single OK alert.
                            if (json.getString("payType").equals("VBank")) {
                                new AlertDialog.Builder(DeviceManage.this)
                                        .setTitle(getString(R.string.Common_Alert))
                                        .setMessage(getString(R.string.famy_string_0586))
                                        .setPositiveButton(getString(R.string.Common_OK),
                                                new DialogInterface.OnClickListener() {

                                                    // OK only dismisses the dialog.
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }).setNegativeButton(getString(R.string.famy_string_0592),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        // MsgInfo is the receiver's local from the enclosing
                                                        // onReceive call, so the button sends the message
                                                        // this alert was built for.
                                                        AppUtil.sendAccountInfoMessage(DeviceManage.this, MsgInfo.Message);

                                                    }
                                                }).show();
                            } else {
                                new AlertDialog.Builder(DeviceManage.this)
                                        .setTitle(getString(R.string.Common_Alert))
                                        .setMessage(getString(R.string.famy_string_0585))
                                        .setPositiveButton(getString(R.string.Common_OK),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }).show();
                            }
                        } else {
                            // getString throws when a key is absent. So if sub_reqMsg is missing,
                            // the catch runs without sub_actMsg ever being checked. Only a value
                            // starting with "[" is appended below the famy_string_0588 text.
                            if (json.getString("sub_reqMsg").startsWith("[")) {
                                new AlertDialog.Builder(DeviceManage.this)
                                        .setTitle(getString(R.string.Common_Alert))
                                        .setMessage(getString(R.string.famy_string_0588) + "\n" + json.getString("sub_reqMsg"))
                                        .setPositiveButton(getString(R.string.Common_OK),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }).show();
                            } else if (json.getString("sub_actMsg").startsWith("[")) {
                                // Reached when sub_reqMsg exists but does not start with "[";
                                // sub_actMsg is shown the same way.
                                new AlertDialog.Builder(DeviceManage.this)
                                        .setTitle(getString(R.string.Common_Alert))
                                        .setMessage(getString(R.string.famy_string_0588) + "\n" + json.getString("sub_actMsg"))
                                        .setPositiveButton(getString(R.string.Common_OK),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }).show();
                            } else {
                                // Neither sub-message starts with "[", so only the generic
                                // famy_string_0587 text is shown.
                                new AlertDialog.Builder(DeviceManage.this)
                                        .setTitle(getString(R.string.Common_Alert))
                                        .setMessage(getString(R.string.famy_string_0587))
                                        .setPositiveButton(getString(R.string.Common_OK),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                }).show();
                            }
                        }

                    } catch (Exception ignored) {
                        // Any JSON error in this branch ends here with the same generic alert.
                        new AlertDialog.Builder(DeviceManage.this)
                                .setTitle(getString(R.string.Common_Alert))
                                .setMessage(getString(R.string.famy_string_0587))
                                .setPositiveButton(getString(R.string.Common_OK),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                    }
                }
            }
        }
    };


    /**
     * Wires the delete row. It is called only from onCreate, so loadAllViews keeps the first
     * listener.
     */
    private void setupDeleteButton() {

        int ownUsn = mBleDeviceInfo.OwnUsn;

        int loginUsn = SessionState.getUsn(this);
        // Every row listener in this class follows the same pattern. Returning true on ACTION_DOWN
        // keeps the later events of the gesture coming to this listener. The row darkens with a
        // translucent black while pressed and goes back to white on ACTION_UP or ACTION_CANCEL.
        // The action itself runs only on ACTION_UP.
        mLayoutDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mLayoutDelete.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    mLayoutDelete.setBackgroundColor(Color.parseColor("#ffffff"));
                    // The removal popup gets both the device record loaded in onCreate and the
                    // current member.
                    GperPopupDialogs.displayPopupRemoveDevice(DeviceManage.this, mBleDeviceInfo, mMemberInfo);

                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mLayoutDelete.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return false;
            }
        });
    }

    /**
     * Wires the download row, which opens the location-save settings for this member.
     */
    private void setupDownloadButton() {

        // Queries the inventory item for GPER_APP_FUNC_LOCATION_SAVE with group and user 0.
        GeofenceRepository.getInventoryInfo(DeviceManage.this, "GPER_APP_FUNC_LOCATION_SAVE", 0, 0);

        mLayoutDownload.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mLayoutDownload.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mLayoutDownload.setBackgroundColor(Color.parseColor("#ffffff"));

                    // CLEAR_TOP with SINGLE_TOP reuses an existing LocationSaveSetting instance in
                    // the task instead of stacking a new one. The USN extra tells it which member
                    // to show.
                    Intent intent = new Intent(DeviceManage.this, LocationSaveSetting.class);

                    intent.putExtra("USN", mMemberInfo.Usn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);


                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mLayoutDownload.setBackgroundColor(Color.parseColor("#ffffff"));
                }

                return false;
            }
        });

    }

    /**
     * Writes the interval text according to the member's GperType and LocationInterval. Then it
     * attaches the listener that opens the matching interval popup.
     */
    private void setupIntervalView() {

        mTextInterval = (TextView) findViewById(R.id.txt_device_interval);

        AppUtil.setLog("mMemberInfo.GperType :: " + mMemberInfo.GperType);
        AppUtil.setLog("mMemberInfo.LocationInterval :: " + mMemberInfo.LocationInterval);
        // GperType is compared with equals, so a null type throws, and the caller finishes the
        // activity.
        if (mMemberInfo.GperType.equals("GPERG")) {
            // Fixed values map to fixed string arguments; for example 60 shows gper_string_0068
            // with 3, and 3600 shows gper_string_0076 with 1.
            switch (mMemberInfo.LocationInterval) {
                case 30:
                    mTextInterval.setText(getString(R.string.famy_string_0148));
                    break;
                case 60:
                    mTextInterval.setText(getString(R.string.gper_string_0068, 3));
                    break;
                case 150:
                    mTextInterval.setText(getString(R.string.gper_string_0068, 5));
                    break;
                case 300:
                    mTextInterval.setText(getString(R.string.gper_string_0068, 10));
                    break;
                case 1800:
                    mTextInterval.setText(getString(R.string.gper_string_0068, 30));
                    break;
                case 3600:
                    mTextInterval.setText(getString(R.string.gper_string_0076, 1));
                    break;
                default:
                    // Any other multiple of 60 shows gper_string_0068 with the quotient, for
                    // example 120 gives 2. Values that are not multiples, such as 45, show
                    // gper_string_0069 with the raw value.
                    if (mMemberInfo.LocationInterval % 60 == 0) {
                        mTextInterval.setText(getString(R.string.gper_string_0068, mMemberInfo.LocationInterval / 60));
                    } else {
                        mTextInterval.setText(getString(R.string.gper_string_0069, mMemberInfo.LocationInterval));
                    }
                    break;
            }
        } else if (mMemberInfo.GperType.equals("FINDER")) {
            // The FINDER presets each have their own argument-free string. The default branch
            // formats other values the same way as the GPERG branch.
            switch (mMemberInfo.LocationInterval) {
                case 30:
                    mTextInterval.setText(getString(R.string.gper_string_0163));
                    break;
                case 60:
                    mTextInterval.setText(getString(R.string.gper_string_0172));
                    break;
                case 300:
                    mTextInterval.setText(getString(R.string.gper_string_0164));
                    break;
                case 600:
                    mTextInterval.setText(getString(R.string.gper_string_0165));
                    break;
                case 1800:
                    mTextInterval.setText(getString(R.string.gper_string_0166));
                    break;
                default:
                    if (mMemberInfo.LocationInterval % 60 == 0) {
                        mTextInterval.setText(getString(R.string.gper_string_0068, mMemberInfo.LocationInterval / 60));
                    } else {
                        mTextInterval.setText(getString(R.string.gper_string_0069, mMemberInfo.LocationInterval));
                    }
                    break;
            }
        } else {
            // Types other than GPERG and FINDER: 0 shows "-", values under 60 use gper_string_0069
            // with the raw value, 60 uses famy_string_0148, and 3600 uses gper_string_0076 with 1.
            if (mMemberInfo.LocationInterval == 0) {
                mTextInterval.setText("-");
            } else if (mMemberInfo.LocationInterval < 60) {
                mTextInterval.setText(getString(R.string.gper_string_0069, mMemberInfo.LocationInterval));
            } else if (mMemberInfo.LocationInterval == 60) {
                mTextInterval.setText(getString(R.string.famy_string_0148));
            } else if (mMemberInfo.LocationInterval == 3600) {
                mTextInterval.setText(getString(R.string.gper_string_0076, 1));

            } else {

                if (mMemberInfo.LocationInterval % 60 == 0) {
                    mTextInterval.setText(getString(R.string.gper_string_0068, mMemberInfo.LocationInterval / 60));
                } else {
                    // A non-multiple above 60 is split into quotient and remainder; for example
                    // 150 gives gper_string_0075 with 2 and 30.
                    mTextInterval.setText(getString(R.string.gper_string_0075, mMemberInfo.LocationInterval / 60, mMemberInfo.LocationInterval % 60));
                }
            }
        }

        mLayoutInterval.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mLayoutInterval.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mLayoutInterval.setBackgroundColor(Color.parseColor("#ffffff"));

                    AppUtil.setLog("gper type : " + mMemberInfo.GperType);
                    // The popup variant is picked when the row is tapped, so a GperType changed by
                    // a reload takes effect at once.
                    if (mMemberInfo.GperType.equals("GPERG")) {
                        GperPopupDialogs.displayPopupLocationIntervalGlobal(DeviceManage.this, mMemberInfo);
                    } else if (mMemberInfo.GperType.equals("FINDER")) {
                        GperPopupDialogs.displayPopupLocationIntervalFinder(DeviceManage.this, mMemberInfo);
                    } else {
                        GperPopupDialogs.displayPopupLocationInterval(DeviceManage.this, mMemberInfo);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mLayoutInterval.setBackgroundColor(Color.parseColor("#ffffff"));
                }

                return false;
            }
        });
    }

    /**
     * Wires the location-notify row, then shows or hides the notify summary depending on the
     * member's FUNC_AUTO_NOTIFY_LOCATION inventory item.
     */
    private void setupLocationNotify() {
        // layout_notify_location is a separate view from the mLayoutNotifyLocation row. Only this
        // view's visibility changes below; the row's listener is attached either way.
        LinearLayout layoutNotIfy = (LinearLayout) findViewById(R.id.layout_notify_location);
        TextView textNotifyInterval = (TextView) findViewById(R.id.text_location_notify_time);
        TextView textNotifyLocation = (TextView) findViewById(R.id.text_location_notify_setting);


        mLayoutNotifyLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mLayoutNotifyLocation.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mLayoutNotifyLocation.setBackgroundColor(Color.parseColor("#ffffff"));

                    GperPopupDialogs.displayPopupNotifyLocationItemModify(DeviceManage.this, mMemberInfo);


                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mLayoutNotifyLocation.setBackgroundColor(Color.parseColor("#ffffff"));
                }

                return false;
            }
        });


        // The lookup is scoped to the member's group and user, unlike the global query in
        // setupDownloadButton.
        InventoryInfo inventoryInfo = GeofenceRepository.getInventoryInfo(DeviceManage.this, "FUNC_AUTO_NOTIFY_LOCATION", mMemberInfo.GroupSn, mMemberInfo.Usn);
        // The summary shows only when the item exists and extraVar5 is exactly "Y". A null
        // extraVar5 throws, and that ends the activity through the caller's catch.
        if (inventoryInfo != null && inventoryInfo.extraVar5.equals("Y")) {
            layoutNotIfy.setVisibility(View.VISIBLE);
            String strTime = "";
            String strSetting = "";

            // extraVar3 and extraVar4 must be numeric strings, or parseInt throws. Values
            // outside 0-3 and 0-2 leave their part of the text empty.
            if (Integer.parseInt(inventoryInfo.extraVar3) == 0) {
                strTime = getString(R.string.item_shop_93);
            } else if (Integer.parseInt(inventoryInfo.extraVar3) == 1) {
                strTime = getString(R.string.item_shop_94);
            } else if (Integer.parseInt(inventoryInfo.extraVar3) == 2) {
                strTime = getString(R.string.item_shop_95);
            } else if (Integer.parseInt(inventoryInfo.extraVar3) == 3) {
                strTime = getString(R.string.item_shop_96);
            }

            if (Integer.parseInt(inventoryInfo.extraVar4) == 0) {
                strSetting = getString(R.string.item_shop_97);
            } else if (Integer.parseInt(inventoryInfo.extraVar4) == 1) {
                strSetting = getString(R.string.item_shop_98);
            } else if (Integer.parseInt(inventoryInfo.extraVar4) == 2) {
                strSetting = getString(R.string.item_shop_99);
            }

            // extraVar1 and extraVar2 are each formatted with famy_string_0457 and joined with " ~
            // ", giving a start and end pair.
            textNotifyInterval.setText(getString(R.string.famy_string_0457, inventoryInfo.extraVar1) + " ~ " + getString(R.string.famy_string_0457, inventoryInfo.extraVar2));
            // The setting text comes first and the time text second, separated by one space.
            // Either part may be empty.
            textNotifyLocation.setText(strSetting + " " + strTime);

        } else {

            layoutNotIfy.setVisibility(View.GONE);
        }

    }


    /**
     * Redraws every row after the receiver reloads mMemberInfo. The delete and LED buttons are not
     * included; their onCreate listeners stay in place. setOnTouchListener replaces the earlier
     * listener on each row instead of adding a second one. Any failure closes the activity.
     */
    private void loadAllViews() {
        try {
            setupIntervalView();
            setupSafeZone();
            setupProfile();
            setupTicket();
            setupPassword();
            setupNotifyList();
            setupLocationNotify();
            setupDownloadButton();
            setupVersion();

        } catch (Exception e) {

            finish();
        }
    }


    /**
     * The notify-history button opens Notify for this member. No flags are set, so each tap starts
     * a new instance.
     */
    private void setupNotifyList() {
        ImageView btnNotifyList = (ImageView) findViewById(R.id.btn_device_notify_list);

        btnNotifyList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(DeviceManage.this, Notify.class);

                intent.putExtra("USN", mMemberInfo.Usn);
                startActivity(intent);

            }
        });

    }

    /**
     * Fills the password row and attaches the listener that opens the password popup.
     */
    private void setupPassword() {

        TextView textPassword = (TextView) findViewById(R.id.txt_device_password);
        ImageView btnPassword = (ImageView) findViewById(R.id.btn_device_password);
        ImageView imagePassword = (ImageView) findViewById(R.id.image_device_password);
        imagePassword.setVisibility(View.GONE);
        // An empty stored Password shows famy_string_0249. Any other value is passed to
        // CryptoUtil.decrypt with the literal key shown here, and the result is displayed. A null
        // Password throws.
        textPassword.setText(
                mMemberInfo.Password.equals("") ?
                        getString(R.string.famy_string_0249)
                        : CryptoUtil.decrypt("tmvkzhtkeoqkr", mMemberInfo.Password));
        btnPassword.setVisibility(View.VISIBLE);

        mLayoutPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mLayoutPassword.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mLayoutPassword.setBackgroundColor(Color.parseColor("#ffffff"));

                    GperPopupDialogs.displayPopupPassword(DeviceManage.this, mMemberInfo);

                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mLayoutPassword.setBackgroundColor(Color.parseColor("#ffffff"));
                }

                return false;
            }
        });

    }


    /**
     * Fills the header, name, number, avatar and last-location time, and wires the profile row to
     * DeviceProfileUpdate.
     */
    private void setupProfile() {

        ImageView imageProfile = (ImageView) findViewById(R.id.img_profile);
        TextView textName = (TextView) findViewById(R.id.txt_device_name);
        TextView textStatus = (TextView) findViewById(R.id.txt_device_status);

        // The three CANCEL statuses append " - " plus famy_string_0532 to the title. These are the
        // same statuses that setupTicket marks red.
        if (mMemberInfo.ProvisionStatus.equals("CANCEL")
                || mMemberInfo.ProvisionStatus.equals("CANCEL_REQUEST_OVER_COUNT")
                || mMemberInfo.ProvisionStatus.equals("CANCEL_REQUEST_OVER_DURATION")) {
            mTextTitle.setText(getString(R.string.gper_string_0132) + "(" + mMemberInfo.Name + ") - " + getString(R.string.famy_string_0532));
        } else {
            mTextTitle.setText(getString(R.string.gper_string_0132) + "(" + mMemberInfo.Name + ")");
        }
        // Concatenating with "" turns the numeric BleSn into text for setText.
        mTextNumber.setText(mMemberInfo.BleSn + "");
        textName.setText(mMemberInfo.Name);

        AppUtil.setLog("mMemberInfo.ImgMarker : " + mMemberInfo.ImgMarker);
        // An empty ImgMarker falls back to a built-in image chosen by MarkerIndex: the "FINDER"
        // set for FINDER members, the "GPER" set for every other type. Otherwise ImgMarker is
        // treated as a local file path.
        if (mMemberInfo.ImgMarker.equals("") || mMemberInfo.ImgMarker == null || mMemberInfo.ImgMarker.length() <= 0) {
            if (mMemberInfo.GperType.equals("FINDER"))
                imageProfile.setImageResource(AppUtil.getMemberDefaultImage(mMemberInfo.MarkerIndex, "FINDER"));
            else
                imageProfile.setImageResource(AppUtil.getMemberDefaultImage(mMemberInfo.MarkerIndex, "GPER"));

        } else {
            imageProfile.setImageURI(Uri.fromFile(new File(mMemberInfo.ImgMarker)));
        }

        // LocationCheckDate is formatted by AppUtil.setDateToDisp with style 21.
        textStatus.setText(AppUtil.setDateToDisp(DeviceManage.this, mMemberInfo.LocationCheckDate, 21));
        // Setting a click listener makes the image clickable, so the image view consumes its own
        // taps, and the handler does nothing with them.
        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        mProfileLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mProfileLayout.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mProfileLayout.setBackgroundColor(Color.parseColor("#ffffff"));

                    // The GROUP_SN, USN and TYPE extras tell DeviceProfileUpdate which member to
                    // edit. CLEAR_TOP with SINGLE_TOP reuses an open instance.
                    Intent intent = new Intent(DeviceManage.this, DeviceProfileUpdate.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("GROUP_SN", mMemberInfo.GroupSn);
                    intent.putExtra("USN", mMemberInfo.Usn);
                    intent.putExtra("TYPE", "GPER");
                    startActivity(intent);

                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mProfileLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                }

                return false;
            }
        });

    }

    /**
     * Counts the safe zones that belong to this member and wires the row to GeofenceList.
     */
    private void setupSafeZone() {
        mTextSafeZone = (TextView) findViewById(R.id.txt_device_safe_zone);

        // The list is fetched for the logged-in user from SessionState, not for the member. It is
        // then filtered by the member's usn.
        ArrayList<Geofence> listFence = GeofenceRepository.getGeofenceList(this, SessionState.getUsn(this), true);

        int count = 0;
        if (listFence.size() > 0) {
            // Example: three fences, two of them with usn equal to the member's, gives a count of
            // 2 and the text item_shop_82 with 2. A count of 0 shows famy_string_0249.
            for (int i = 0; i < listFence.size(); i++) {
                if (mMemberInfo.Usn == listFence.get(i).usn) {
                    count++;
                }
            }
        } else {
            count = 0;
        }

        mTextSafeZone.setText(count > 0 ? getString(R.string.item_shop_82, count) : getString(R.string.famy_string_0249));

        mLayoutSafeZone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mLayoutSafeZone.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mLayoutSafeZone.setBackgroundColor(Color.parseColor("#ffffff"));

                    Intent intent = new Intent(DeviceManage.this, GeofenceList.class);

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("USN", mMemberInfo.Usn);
                    startActivity(intent);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mLayoutSafeZone.setBackgroundColor(Color.parseColor("#ffffff"));
                }

                return false;
            }
        });

    }

    /**
     * Wires the LED row. Each release builds a new full-screen Dialog that explains the device's
     * light signals; nothing is cached between taps.
     */
    private void setupLedButton() {

        mLayoutLed.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mLayoutLed.setBackgroundColor(Color.parseColor("#30000000"));
                    return true;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mLayoutLed.setBackgroundColor(Color.parseColor("#ffffff"));

                    final Dialog popup = new Dialog(DeviceManage.this, R.style.FullDialog);

                    popup.setContentView(R.layout.popup_finder_info);
                    // Taps outside the dialog do not close it; the close button below dismisses
                    // it.
                    popup.setCanceledOnTouchOutside(false);

                    TextView infoTitle01 = (TextView) popup.findViewById(R.id.text_device_info_title_01);
                    TextView infoTitle02 = (TextView) popup.findViewById(R.id.text_device_info_title_02);
                    TextView infoTitle03 = (TextView) popup.findViewById(R.id.text_device_info_title_03);
                    TextView infoTitle04 = (TextView) popup.findViewById(R.id.text_device_info_title_04);
                    TextView infoTitle05 = (TextView) popup.findViewById(R.id.text_device_info_title_05);

                    TextView infoContent01 = (TextView) popup.findViewById(R.id.text_device_info_content_01);
                    TextView infoContent02 = (TextView) popup.findViewById(R.id.text_device_info_content_02);
                    TextView infoContent03 = (TextView) popup.findViewById(R.id.text_device_info_content_03);
                    TextView infoContent04 = (TextView) popup.findViewById(R.id.text_device_info_content_04);
                    TextView infoContent05 = (TextView) popup.findViewById(R.id.text_device_info_content_05);

                    ImageView infoImage01 = (ImageView) popup.findViewById(R.id.image_device_info_01);
                    ImageView infoImage02 = (ImageView) popup.findViewById(R.id.image_device_info_02);
                    ImageView infoImage03 = (ImageView) popup.findViewById(R.id.image_device_info_03);
                    ImageView infoImage04 = (ImageView) popup.findViewById(R.id.image_device_info_04);
                    ImageView infoImage05 = (ImageView) popup.findViewById(R.id.image_device_info_05);

                    // FINDER members get static drawables and finder_info strings. Every other
                    // type gets animated backgrounds and the famy_string set.
                    if (mMemberInfo.GperType.equals("FINDER")) {

                        infoTitle01.setText(getString(R.string.finder_info_string_0001));
                        infoTitle02.setText(getString(R.string.finder_info_string_0003));
                        infoTitle03.setText(getString(R.string.finder_info_string_0005));
                        infoTitle04.setText(getString(R.string.finder_info_string_0007));
                        infoTitle05.setText(getString(R.string.finder_info_string_0009));

                        infoContent01.setText(getString(R.string.finder_info_string_0002));
                        infoContent02.setText(getString(R.string.finder_info_string_0004));
                        infoContent03.setText(getString(R.string.finder_info_string_0006));
                        infoContent04.setText(getString(R.string.finder_info_string_0008));
                        infoContent05.setText(getString(R.string.finder_info_string_0010));

                        infoImage01.setBackground(getDrawable(R.drawable.finder_guide_green));
                        infoImage02.setBackground(getDrawable(R.drawable.finder_guide_off));
                        infoImage03.setBackground(getDrawable(R.drawable.finder_guide_click));
                        infoImage04.setBackground(getDrawable(R.drawable.finder_guide_red));
                        infoImage05.setBackground(getDrawable(R.drawable.finder_guide_off));

                    } else {


                        infoTitle01.setText(getString(R.string.famy_string_0415));
                        infoTitle02.setText(getString(R.string.famy_string_0417));
                        infoTitle03.setText(getString(R.string.famy_string_0419));
                        infoTitle04.setText(getString(R.string.famy_string_0421));
                        infoTitle05.setText(getString(R.string.famy_string_0423));

                        infoContent01.setText(getString(R.string.famy_string_0416));
                        infoContent02.setText(getString(R.string.famy_string_0418));
                        infoContent03.setText(getString(R.string.famy_string_0420));
                        infoContent04.setText(getString(R.string.famy_string_0422));
                        infoContent05.setText(getString(R.string.famy_string_0424));

                        infoImage01.setBackgroundResource(R.drawable.animation_gper_info_01);
                        infoImage02.setBackgroundResource(R.drawable.animation_gper_info_02);
                        infoImage03.setBackgroundResource(R.drawable.animation_gper_info_03);
                        infoImage04.setBackgroundResource(R.drawable.animation_gper_info_04);
                        infoImage05.setBackgroundResource(R.drawable.animation_gper_info_05);

                        // The casts hold only if those drawable resources are animation lists.
                        // Each animation is started so it plays while the dialog is open.
                        AnimationDrawable anim01 = (AnimationDrawable) infoImage01.getBackground();
                        AnimationDrawable anim02 = (AnimationDrawable) infoImage02.getBackground();
                        AnimationDrawable anim03 = (AnimationDrawable) infoImage03.getBackground();
                        AnimationDrawable anim04 = (AnimationDrawable) infoImage04.getBackground();
                        AnimationDrawable anim05 = (AnimationDrawable) infoImage05.getBackground();
                        anim01.start();
                        anim02.start();
                        anim03.start();
                        anim04.start();
                        anim05.start();
                    }


                    final LinearLayout closeButton = (LinearLayout) popup.findViewById(R.id.btn_close);
                    closeButton.setClickable(true);
                    closeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            popup.dismiss();
                        }
                    });

                    // Centers the dialog vertically in its window before it is shown.
                    popup.getWindow().setGravity(Gravity.CENTER_VERTICAL);

                    popup.show();

                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mLayoutLed.setBackgroundColor(Color.parseColor("#ffffff"));
                }

                return false;
            }
        });

    }

    /**
     * Fills the ticket and provision rows from the subscription lookups, the member's dates and
     * ProvisionStatus. Then it hides the provision row for GPERG and FINDER members.
     */
    private void setupTicket() {
        mTextTicket = (TextView) findViewById(R.id.txt_device_ticket);
        mTextProvision = (TextView) findViewById(R.id.txt_device_provision);
        ImageView btnTicket = (ImageView) findViewById(R.id.btn_device_ticket);
        ImageView btnProvision = (ImageView) findViewById(R.id.btn_device_provision);


        ResponseResult resultRetain = new ResponseResult();
        // The lookup with an empty kind decides whether the ticket button shows and whether the
        // ticket row gets a listener.
        resultRetain = GeofenceRepository.getSubscriptionDate(DeviceManage.this, mMemberInfo.BleSn, "");

        if (resultRetain.IsOk) {
            btnTicket.setVisibility(View.VISIBLE);

            mLayoutTicket.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mLayoutTicket.setBackgroundColor(Color.parseColor("#30000000"));
                        return true;

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        mLayoutTicket.setBackgroundColor(Color.parseColor("#ffffff"));

                        // Tapping opens the ticket request popup only for SKT and GPERG members;
                        // for other types the tap only changes the background colour.
                        if (mMemberInfo.GperType.equals("SKT") || mMemberInfo.GperType.equals("GPERG")) {
                            GperPopupDialogs.displayPopupRequestGperTicket(DeviceManage.this, mMemberInfo, mMemberInfo.Usn);
                        }

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        mLayoutTicket.setBackgroundColor(Color.parseColor("#ffffff"));
                    }

                    return false;
                }
            });
        } else {
            btnTicket.setVisibility(View.GONE);
        }

        resultRetain = new ResponseResult();
        // The second lookup uses the "RETAIN" kind and sets the provision button's visibility from
        // its IsOk.
        resultRetain = GeofenceRepository.getSubscriptionDate(DeviceManage.this, mMemberInfo.BleSn, "RETAIN");

        if (resultRetain.IsOk) {
            btnProvision.setVisibility(View.VISIBLE);
        } else {
            btnProvision.setVisibility(View.GONE);
        }

        btnProvision.setVisibility(View.GONE);

        // ValidDate is compared directly with Date.getTime(), so it must be in epoch milliseconds.
        // Only a future date is formatted (style 8); any other value shows famy_string_0530.
        Date nowDate = new Date();
        long validDate = mMemberInfo.ValidDate;
        long nowUnix = nowDate.getTime();
        mTextTicket.setText(validDate > nowUnix ? AppUtil.setDateToDisp(this, mMemberInfo.ValidDate, 8) : getString(R.string.famy_string_0530));

        // ProvisionValidDate is a string of epoch milliseconds. When it is empty, ValidDate is
        // shown instead, and a non-numeric value makes parseLong throw. The switch below may
        // overwrite this text.
        if (mMemberInfo.ProvisionValidDate.equals("")) {
            mTextProvision.setText(AppUtil.setDateToDisp(this, mMemberInfo.ValidDate, 8));
        } else {
            mTextProvision.setText(AppUtil.setDateToDisp(this, Long.parseLong(mMemberInfo.ProvisionValidDate), 8));
        }

        // Switching on a String throws when ProvisionStatus is null. The listed statuses override
        // both texts in red; every other status takes the default branch.
        switch (mMemberInfo.ProvisionStatus) {
            case "STOP1_REQUEST":
            case "STOP2_REQUEST":
            case "STOP1":
            case "STOP2":
                mTextTicket.setTextColor(Color.RED);
                mTextTicket.setText(getText(R.string.famy_string_0530));
                mTextProvision.setTextColor(Color.RED);
                mTextProvision.setText(getText(R.string.famy_string_0530));
                break;

            case "CANCEL":
            case "CANCEL_REQUEST_OVER_COUNT":
            case "CANCEL_REQUEST_OVER_DURATION":
                // Cancelled members also lose the ticket button that was made visible above.
                btnTicket.setVisibility(View.GONE);
                mTextTicket.setTextColor(Color.RED);
                mTextTicket.setText(getText(R.string.gper_string_0040));
                mTextProvision.setTextColor(Color.RED);
                mTextProvision.setText(getText(R.string.gper_string_0040));
                break;

            case "STOP_CANCEL_READY":
            case "STOP_CANCEL_REQUEST":
                mTextTicket.setTextColor(Color.RED);
                mTextTicket.setText(getText(R.string.famy_string_0542));
                mTextProvision.setTextColor(Color.RED);
                mTextProvision.setText(getText(R.string.famy_string_0542));
                break;

            default:

                // In the default case, "" or "0" falls back to ValidDate. A provision date already
                // in the past shows famy_string_0530. For example, one a day old is earlier than
                // now and shows that text; a future one is formatted with style 8.
                if (mMemberInfo.ProvisionValidDate.equals("") || mMemberInfo.ProvisionValidDate.equals("0")) {
                    mTextProvision.setText(AppUtil.setDateToDisp(DeviceManage.this, mMemberInfo.ValidDate, 8));
                } else {
                    Date nowPDate = new Date(Long.parseLong(mMemberInfo.ProvisionValidDate));
                    Date nowPDate2 = new Date();

                    long validPDate = nowPDate.getTime();
                    long nowPUnix = nowPDate2.getTime();
                    mTextProvision.setText(validPDate < nowPUnix ? getString(R.string.famy_string_0530) : AppUtil.setDateToDisp(DeviceManage.this, Long.parseLong(mMemberInfo.ProvisionValidDate), 8));
                }
                break;
        }

        TextView textViewProvision = (TextView) findViewById(R.id.divider_provision);
        // GPERG and FINDER members hide both the provision row and its divider; every other type
        // shows them.
        if (mMemberInfo.GperType.equals("GPERG") || mMemberInfo.GperType.equals("FINDER")) {
            mLayoutProvision.setVisibility(View.GONE);
            textViewProvision.setVisibility(View.GONE);
        } else {
            mLayoutProvision.setVisibility(View.VISIBLE);
            textViewProvision.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Shows the firmware version and offers an update button when the server firmware is newer or
     * the update is forced.
     */
    private void setupVersion() {

        mTextVersion = (TextView) findViewById(R.id.txt_device_version);
        mTextVersion.setText("V" + mMemberInfo.Version);

        TextView btnVersion = (TextView) findViewById(R.id.btn_device_version);

        // Fetches the firmware record for this device's BleSn, BleType and current Version; its
        // versionCode and forceUpdate decide the button.
        FirmwareInfo firmwareInfoPrev = GeofenceRepository.getFirmwareInfo(DeviceManage.this, mMemberInfo.BleSn, mMemberInfo.BleType, mMemberInfo.Version);

        // Version must have at least three dot-separated numeric parts, or parseInt or the array
        // index throws. The caller's catch then finishes the activity.
        String fileVersionPrev[] = mMemberInfo.Version.split("\\.");
        // Packs the parts into one integer with base 256, so it can be compared with versionCode;
        // for example "1.2.3" gives 1*65536 + 2*256 + 3 = 66051.
        int localVersionCode = Integer.parseInt(fileVersionPrev[0]) * 256 * 256 +
                Integer.parseInt(fileVersionPrev[1]) * 256 +
                Integer.parseInt(fileVersionPrev[2]);

        // The button stays hidden only when the local code is at least the server code and the
        // update is not forced. Otherwise the version row gets a listener.
        if (localVersionCode >= firmwareInfoPrev.versionCode && firmwareInfoPrev.forceUpdate == false) {
            btnVersion.setVisibility(View.GONE);
        } else {
            btnVersion.setVisibility(View.VISIBLE);
            mLayoutVersion.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mLayoutVersion.setBackgroundColor(Color.parseColor("#30000000"));
                        return true;

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        mLayoutVersion.setBackgroundColor(Color.parseColor("#ffffff"));

                        // FirmUpActivity is started without extras, so the member and version are
                        // not passed to it.
                        Intent intent = new Intent(DeviceManage.this, FirmUpActivity.class);
                        startActivity(intent);

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        mLayoutVersion.setBackgroundColor(Color.parseColor("#ffffff"));
                    }

                    return false;
                }
            });


        }

    }


    /**
     * Loads the member from the USN and GROUP_SN extras, binds the views, runs every setup method
     * and registers the receiver. Any exception closes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manage);

        Intent intent = getIntent();
        int Usn = intent.getIntExtra("USN", 0);
        int GroupSn = intent.getIntExtra("GROUP_SN", 0);

        // A missing or non-positive USN returns with the layout shown but empty. Then no listeners
        // are attached and no receiver is registered.
        if (Usn <=0)
            return;

        try {
            // The member must load first, because its BleSn selects the device record and all
            // setup methods read it.
            mMemberInfo = GeofenceRepository.getMemberInfo(this, GroupSn, Usn);
            mBleDeviceInfo = GeofenceRepository.getBleDeviceInfo(DeviceManage.this, mMemberInfo.BleSn, "GPER");

            // Every row layout must be found before the setup calls, since they attach listeners
            // to these fields.
            mCloseButton = (LinearLayout) findViewById(R.id.btn_close);
            mProfileLayout = (LinearLayout) findViewById(R.id.layout_profile);
            mLayoutVersion = (LinearLayout) findViewById(R.id.layout_device_version);
            mLayoutPassword = (LinearLayout) findViewById(R.id.layout_device_password);
            mLayoutTicket = (LinearLayout) findViewById(R.id.layout_device_ticket);
            mLayoutProvision = (LinearLayout) findViewById(R.id.layout_device_provision);
            mLayoutInterval = (LinearLayout) findViewById(R.id.layout_device_interval);
            mLayoutSafeZone = (LinearLayout) findViewById(R.id.layout_device_safe_zone);
            mLayoutDownload = (LinearLayout) findViewById(R.id.layout_download);
            mLayoutNotifyLocation = (LinearLayout) findViewById(R.id.layout_device_location_notify);
            mLayoutLed = (LinearLayout) findViewById(R.id.layout_led);
            mLayoutDelete = (LinearLayout) findViewById(R.id.layout_device_delete);

            mTextTitle = (TextView) findViewById(R.id.text_title);
            TextView textName = (TextView) findViewById(R.id.txt_device_name);
            TextView textStatus = (TextView) findViewById(R.id.txt_device_status);
            mTextVersion = (TextView) findViewById(R.id.txt_device_version);
            mTextNumber = (TextView) findViewById(R.id.txt_device_number);
            TextView textPassword = (TextView) findViewById(R.id.txt_device_password);
            mTextSafeZone = (TextView) findViewById(R.id.txt_device_safe_zone);
            TextView textAutoLocation = (TextView) findViewById(R.id.txt_device_auto_location);
            TextView textUsedHistory = (TextView) findViewById(R.id.txt_device_notify_list);
            ImageView btnModify = (ImageView) findViewById(R.id.txt_modify);
            ImageView imgProfile = (ImageView) findViewById(R.id.img_profile);

            mProgressBar = (ProgressBar) findViewById(R.id.icon_progress);

            // Runs the same setups as loadAllViews, plus the delete and LED buttons, which are
            // wired only here.
            setupIntervalView();
            setupSafeZone();
            setupProfile();
            setupTicket();
            setupPassword();
            setupNotifyList();
            setupLocationNotify();

            setupDeleteButton();
            setupDownloadButton();
            setupLedButton();
            setupVersion();

            mProgressBar.setVisibility(View.GONE);
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    finish();
                }
            });

            // Registered after all setups succeed, so a failure above leaves the receiver
            // unregistered. The catch then finishes the activity.
            IntentFilter displayFilter = new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE");
            AppUtil.registerMessageReceiver(this, mHandleMessageReceiver, displayFilter);

        } catch (Exception e) {

            // Any setup failure, such as a missing member or a malformed field, closes the screen.
            finish();
        }
    }

    /**
     * Unregisters the receiver. If it was never registered, for example after the early USN return
     * or a setup failure, the exception from unregisterReceiver is swallowed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mHandleMessageReceiver != null) {
                unregisterReceiver(mHandleMessageReceiver);

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * AppUtil.ApplicationRestart runs on every resume, including the first one after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtil.ApplicationRestart(this);

    }
}
