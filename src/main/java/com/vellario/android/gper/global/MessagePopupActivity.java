/*
 * Shows a pushed message as a popup dialog that can appear over the lock screen and wake the
 * display. onCreate reads the message extras into static fields, turns the raw string into a
 * BroadcastMessage with GeofenceRepository.getMessageInfo, and calls showMessage, which styles the
 * shared views by MessageType. While the popup is open, a receiver for the DISPLAY_MESSAGE action
 * replaces the current message and redraws it. The Go button opens the message link or hands the
 * extras to IntroActivity. Cancel closes the popup, but for type 60003 it first sends a refusal to
 * the server.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.vellario.android.gper.global.model.ResponseResult;

public class MessagePopupActivity extends Activity {
    /**
     * These static fields are shared by the receiver, showMessage and both click listeners. The
     * receiver overwrites only message and currentMessage, so messageNotify and messageStatus
     * always keep the values from the intent that started the activity.
     */
    static String           message;
    static String           messageNotify;
    static String           messageStatus;
    static BroadcastMessage      currentMessage;
    /**
     * Each DISPLAY_MESSAGE broadcast carries the raw message string under the "message" extra. It
     * is parsed the same way as the launch intent's MESSAGE extra.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String  messageStr      = intent.getExtras().getString("message");
            BroadcastMessage chatMessage = GeofenceRepository.getMessageInfo(MessagePopupActivity.this, messageStr);

            // message types 50002 and 50018 are not shown in the popup
            switch (chatMessage.MessageType) {
                case 50002:
                case 50018:
                    break;
                default:
                    // Both fields are set before showMessage runs, because showMessage reads
                    // currentMessage and, for type 60003, passes message on to AppUtil.
                    message         = messageStr;
                    currentMessage  = chatMessage;

                    showMessage();
                    break;
            }
        }
    };

    /**
     * Redraws the existing views in place. The first steps undo anything a previous message
     * changed: they hide the SOS layout, reset left gravity and restore the default button labels.
     * For example, a 18002 message in Mode 1 shows the SOS layout, and a later 10001 message hides
     * it again here. Types with no case keep whatever text the views already hold.
     */
    private void showMessage() {
        LinearLayout sosLayout                  = (LinearLayout)findViewById(R.id.layout_sos_rescue);
        LinearLayout msgBox     = (LinearLayout)findViewById(R.id.message_box);
        TextView btnGo          = (TextView)findViewById(R.id.btn_go);
        TextView btnCancel      = (TextView)findViewById(R.id.btn_cancel);
        TextView txtMessage     = (TextView)findViewById(R.id.message);
        TextView txtMessageDate = (TextView)findViewById(R.id.message_date);

        sosLayout.setVisibility(View.GONE);

        txtMessage.setGravity(Gravity.LEFT);

        btnGo.setText(getString(R.string.Common_Go));
        btnCancel.setText(getString(R.string.Common_Cancel));

        switch (currentMessage.MessageType) {
            case 10001:
            case 18001:
                btnGo.setText(getString(R.string.Common_Go));
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.DKGRAY);

                // If Message is empty, the text is a formatted string built from Name. Otherwise
                // it is "Name : Message".
                if (currentMessage.Message.equals(""))
                    txtMessage.setText(getString(R.string.MessagePopupActivity_0, currentMessage.Name));
                else
                    txtMessage.setText(currentMessage.Name + " : " + currentMessage.Message);

                // The registration date is formatted by AppUtil with format code 5 and shown in
                // square brackets.
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");
                break;
            case 18002:
                btnGo.setText(getString(R.string.Common_Go));
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.parseColor("#e9573e"));
                txtMessage.setText(currentMessage.MessageNotify);
                txtMessage.setGravity(Gravity.CENTER);
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");

                if (currentMessage.Mode == 1) {
                    sosLayout.setVisibility(View.VISIBLE);
                }

                break;
            case 30001:
                // For 30001 the button is labelled with the message's LinkName, and falls back to
                // the generic Go label when LinkName is empty.
                btnGo.setText(currentMessage.LinkName.equals("") ? getString(R.string.Common_Go) : currentMessage.LinkName);
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.DKGRAY);
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");
                txtMessage.setText(currentMessage.MessageNotify);
                break;
            case 50004:
                btnGo.setText(getString(R.string.Common_Go));
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.DKGRAY);
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");
                txtMessage.setText(currentMessage.MessageNotify);
                break;
            case 50014:
                btnGo.setText(getString(R.string.Common_Go));
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.DKGRAY);
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");
                txtMessage.setText(currentMessage.MessageNotify);
                break;
            case 51001:
                btnGo.setText(getString(R.string.Common_Go));
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.DKGRAY);
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");
                txtMessage.setText(getString(R.string.famy_string_0298));
                break;
            case 51002:
                btnGo.setText(getString(R.string.Common_Go));
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.DKGRAY);
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");
                txtMessage.setText(getString(R.string.famy_string_0299));

                break;
            case 50006:
                btnGo.setText(getString(R.string.Common_Go));
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.DKGRAY);
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");
                // Types 50006 and 60003 take their text from the static messageNotify set in
                // onCreate, not from currentMessage.MessageNotify.
                txtMessage.setText(messageNotify);
                break;
            case 60003:
                btnGo.setText(getString(R.string.Common_Agree));
                btnCancel.setText(getString(R.string.Common_Deny));
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.DKGRAY);
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");
                txtMessage.setText(messageNotify);
                // The raw message string is passed to AppUtil each time a 60003 message is drawn.
                // The Cancel handler later answers the same request with "N".
                AppUtil.setCatchLocMemberRequest(this, message);
                break;


            case 11001:
            case 12001:
            case 14001:
                // If MessageNotify is empty, the method returns after only the reset steps, so the
                // text and background are left as they were.
                if (currentMessage.MessageNotify.equals(""))
                    return;

                btnGo.setText(getString(R.string.Common_Go));
                msgBox.setBackgroundResource(R.drawable.popup_noti_box);
                txtMessageDate.setTextColor(Color.DKGRAY);
                txtMessage.setTextColor(Color.DKGRAY);
                txtMessage.setText(currentMessage.MessageNotify);
                txtMessageDate.setText("[" + AppUtil.setDateToDisp(this, currentMessage.RegDate, 5) + "]");

                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtil.setStrictMode();

        // While the keyguard restricts input, the theme is switched to Theme_Black. setTheme runs
        // before setContentView so that the layout is inflated with it.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if(km.inKeyguardRestrictedInputMode()) {
            this.setTheme(android.R.style.Theme_Black);
        }
        try {
            // Forces the AsyncTask class to load and initialize on the thread running onCreate. If
            // the class is missing, only the stack trace is printed.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // show the popup over the lock screen and wake the display
        Window window = getWindow();
        // requestFeature must be called before setContentView, otherwise Android throws an
        // exception. The window flags let the popup appear without the user unlocking first.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_message_popup);

        IntentFilter messageFilter = new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE");
        // This registration is paired with unregisterReceiver in onDestroy. Until then, new
        // broadcasts redraw this same popup instead of starting another one.
        AppUtil.registerMessageReceiver(this, messageReceiver, messageFilter);

        Intent intent = getIntent();

        message         = intent.getStringExtra("MESSAGE");
        messageNotify   = intent.getStringExtra("MESSAGE_NOTIFY");
        messageStatus   = intent.getStringExtra("MESSAGE_STATUS");
        // currentMessage must be set before showMessage, because every case dereferences it.
        currentMessage  = GeofenceRepository.getMessageInfo(this, message);

        showMessage();

        TextView btnGo = (TextView)findViewById(R.id.btn_go);

        btnGo.setClickable(true);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty Link sends the user to IntroActivity with the same three extras in
                // every branch; only the TYPE extra differs. A verified session with a 18002
                // message in Mode 1 gets "SOS_RESCUE". An unverified session, or any other
                // message, gets "MESSAGE_POPUP".
                if (currentMessage.Link.equals("")) {
                    Intent intent;
                    String startType;

                    if (!SessionState.getIsVerify(MessagePopupActivity.this)) {
                        startType   = "MESSAGE_POPUP";
                        intent      = new Intent(MessagePopupActivity.this, IntroActivity.class);
                        intent.putExtra("MESSAGE", message);
                        intent.putExtra("MESSAGE_NOTIFY", messageNotify);
                        intent.putExtra("MESSAGE_STATUS", messageStatus);
                    } else if (currentMessage.MessageType == 18002 && currentMessage.Mode == 1) {
                        startType   = "SOS_RESCUE";
                        intent      = new Intent(MessagePopupActivity.this, IntroActivity.class);
                        intent.putExtra("MESSAGE", message);
                        intent.putExtra("MESSAGE_NOTIFY", messageNotify);
                        intent.putExtra("MESSAGE_STATUS", messageStatus);
                    } else {
                        startType   = "MESSAGE_POPUP";
                        intent      = new Intent(MessagePopupActivity.this, IntroActivity.class);
                        intent.putExtra("MESSAGE", message);
                        intent.putExtra("MESSAGE_NOTIFY", messageNotify);
                        intent.putExtra("MESSAGE_STATUS", messageStatus);
                    }

                    intent.putExtra("TYPE", startType);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing IntroActivity in the task and
                    // delivers this intent to it, and clears any activities above it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else {
                    // A non-empty Link is parsed as a URI and opened with ACTION_VIEW by whichever
                    // app handles it.
                    Uri uri = Uri.parse(currentMessage.Link);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

                // The popup closes after either path has started its activity.
                finish();
            }
        });

        TextView btnCancel = (TextView)findViewById(R.id.btn_cancel);

        btnCancel.setClickable(true);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only type 60003 does extra work on Cancel. It reports "N" for the message's
                // group and the signed-in user. On success it shows a toast with the sender's Name
                // and closes. On failure it shows an error toast and returns without finishing, so
                // the popup stays open for another try.
                switch (currentMessage.MessageType) {
                    case 60003:
                        ResponseResult jsonServer = GeofenceRepository.setCatchLocMemberAgree(MessagePopupActivity.this, currentMessage.GroupSn, SessionState.getUsn(MessagePopupActivity.this), "N");

                        if (jsonServer.IsOk) {
                            AppUtil.setToastMessage(MessagePopupActivity.this, getString(R.string.famy_string_0365, currentMessage.Name));
                        } else {
                            AppUtil.setToastMessage(MessagePopupActivity.this, getString(R.string.Common_Error_1));
                            return;
                        }

                        break;
                    default:
                        break;
                }

                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver registered in onCreate, so broadcasts no longer reach this
        // destroyed activity.
        unregisterReceiver(this.messageReceiver);
    }
}
