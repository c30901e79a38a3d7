/*
 * Shows the chat message list for one user number with a title bar and a close button. onCreate
 * registers a receiver for DISPLAY_MESSAGE broadcasts, refreshes the stored message list and
 * resolves the user number. It then updates several preference flags and hands the ListView to a
 * ChattingListActivity helper, which fills it through setChattingList. onResume clears NEW_MESSAGE
 * each time. onDestroy unregisters the receiver and zeroes the static ids, so they describe only
 * the screen currently alive.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

@SuppressLint({"NewApi", "SimpleDateFormat", "ClickableViewAccessibility"})
public class Notify extends Activity {

	ListView chatList;

    // Static and shared across instances; reset to 0 in onDestroy.
    static int usn;
    static int groupSn;
    static String type;
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;

    String filter;
    String captureName;

    ChattingListActivity chatAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify);

		AppUtil.setLog("NOTIFY");
		AppUtil.setStrictMode();

		AppUtil.registerMessageReceiver(this, messageReceiver,
		        new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));

		GeofenceRepository.updateMessageList(this);

        // Resolution order: the USN extra, then SessionState.getUsn, then the USN preference with
        // -1 as the default. For example, no extra, a session value of 0 and no stored preference
        // give -1.
        usn = getIntent().getIntExtra("USN",0);
        if(usn == 0) {
            usn = SessionState.getUsn(this);
        }

		prefs = getSharedPreferences("mypref", MODE_PRIVATE);
		prefsEditor = prefs.edit();

        ImageResizer imageResizer = new ImageResizer(this);

        if(usn == 0) {
            usn = prefs.getInt("USN",-1);
        }

        SessionState.getMyInfo(this);
        prefsEditor.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
        prefsEditor.commit();

        // Cleared once this screen opens, in a separate commit after the launch time.
        prefsEditor.putBoolean("TO_NOTIFY", false);
        prefsEditor.commit();

        chatList = (ListView) findViewById(R.id.list_chatting);
        TextView textBoxText = (TextView) findViewById(R.id.text_title);

        //Action bar
        LinearLayout closeBtn;
        closeBtn = (LinearLayout) findViewById(R.id.btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // If MapActivity is not running, finishing alone would leave nothing behind this
                // screen, so IntroActivity is started as well.
                if(MapActivity.isRunning) {

                    finish();
                } else {
                    finish();
                    startActivity(new Intent(Notify.this,IntroActivity.class));
                }
            }
        });

        textBoxText.setText(getString(R.string.gper_string_0022));

		// The helper receives this activity, the user number and the ListView; setChattingList("")
		// asks it to fill the list.
		chatAdapter = new ChattingListActivity(this,10001,usn,chatList);
		chatAdapter.setChattingList("");

	}

	/*
	 * 클래스 종료시 호출
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (messageReceiver != null) {
			unregisterReceiver(messageReceiver);
		}
        // Static ids are zeroed so a later instance cannot pick up this one's values.
        usn = 0;
        groupSn = 0;


	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume, so returning to this screen marks new messages as seen.
		prefsEditor.putBoolean("NEW_MESSAGE", false);
		prefsEditor.commit();
		AppUtil.ApplicationRestart(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the static ids and the instance strings into the saved state under lowercase
		// keys.
		outState.putInt("group_sn", groupSn);
		outState.putInt("usn", usn);
        outState.putString("type", type);
        outState.putString("filter", filter);
        outState.putString("capture_name", captureName);
	}

	// Registered in onCreate and unregistered in onDestroy; each broadcast's "message" extra is
	// read here.
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

}
