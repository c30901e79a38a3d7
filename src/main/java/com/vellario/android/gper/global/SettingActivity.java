/*
 * Shows the settings screen and links most of its rows to other screens or popups through touch
 * listeners that share one pattern: press darkens the row, lift restores white and navigates, and
 * cancel restores white. onCreate calls initView first because that method binds every view and
 * opens the "mypref" preferences, which the launch-time write then uses. A broadcast receiver
 * registered at the end of onCreate passes incoming messages to GeofenceRepository, and onDestroy
 * unregisters it and clears the static progress dialog. onResume calls AppUtil.ApplicationRestart
 * each time the screen comes to the front.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellario.android.gper.global.view.ActivityChooseDevice;

import java.util.ArrayList;
import java.util.Date;

public class SettingActivity extends Activity{
	/**
	 * Bound in initView; the anonymous listeners in onCreate capture these fields, so initView
	 * must run before the listeners are attached.
	 */
	LinearLayout registerLayout, notifyLayout, noticeLayout, profileLayout, mapLayout, customerCenterLayout, policyLayout, shopLayout, addFriendLayout, downloadLayout, closeButton, deviceRegistLayout;
	TextView pinText; 
	ImageView addFriendImage;
	/**
	 * This field is static, so any class in the package can reach it to dismiss it after the
	 * device list opens. It is dismissed and cleared when this instance is destroyed.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Assigned at the end of initView and null before that call.
	 */
	SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		
		initView();
		// Stores the current time in milliseconds under LAST_MAIN_LAUNCH; commit writes
		// synchronously on the main thread before the listeners are set up.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
		editor.commit();
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Returning true on ACTION_DOWN keeps the rest of the gesture (UP or CANCEL) coming to
		// this listener; without it the row would darken but never navigate. UP and CANCEL return
		// false after handling.
		profileLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					profileLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					profileLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					startActivity(new Intent(SettingActivity.this, ProfileActivity.class));
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					profileLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		policyLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					policyLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					policyLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					Intent intent = new Intent(SettingActivity.this, PolicyActivity.class);
					// With CLEAR_TOP and SINGLE_TOP, an existing PolicyActivity in the task is
					// reused and the activities above it are finished, instead of a new copy being
					// stacked.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					policyLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		registerLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					registerLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					registerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					// A non-empty list shows a cancellable progress dialog, stored in the static
					// field, and opens DeviceList. An empty list opens InvitePopupDialog instead
					// and creates no dialog.
					ArrayList <Group> myGperList = GeofenceRepository.getMyGperList(SettingActivity.this);
					if (myGperList.size() > 0) {
						progressDialog = ProgressDialog.show(SettingActivity.this, getString(R.string.Common_Alert), getString(R.string.Common_Wait));
						progressDialog.setCancelable(true);
						startActivity(new Intent(SettingActivity.this, DeviceList.class));
					} else {
						InvitePopupDialog dialog = new InvitePopupDialog(SettingActivity.this);
						dialog.show();
					}
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					registerLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		deviceRegistLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					deviceRegistLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					deviceRegistLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					startActivity(new Intent(SettingActivity.this, ActivityChooseDevice.class));
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					deviceRegistLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		addFriendLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					addFriendLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					addFriendLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					// The visibility of addFriendImage serves as the gate: GONE shows a toast and
					// stays on this screen, and any other visibility opens AddFamilyActivity.
					if (addFriendImage.getVisibility() == View.GONE) {
						AppUtil.setToastMessage(SettingActivity.this, "기기등록알림이 없습니다.");
					} else {
						startActivity(new Intent(SettingActivity.this, AddFamilyActivity.class));
					}
						
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					addFriendLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		notifyLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					notifyLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					notifyLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					startActivity(new Intent(SettingActivity.this, NotifySettingActivity.class));
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					notifyLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		shopLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					shopLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					shopLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					startActivity(new Intent(SettingActivity.this, ShopActivity.class));
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					shopLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		customerCenterLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					customerCenterLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					customerCenterLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					GperPopupDialogs.displayPopupCustomerCenter(SettingActivity.this);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					customerCenterLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		noticeLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					noticeLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					noticeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					Intent intent = new Intent(SettingActivity.this, NoticeActivity.class);
					// NoticeActivity receives TYPE set to NOTICE along with the same reuse flags
					// as the policy row.
					intent.putExtra("TYPE", "NOTICE");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					noticeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		mapLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mapLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mapLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					GperPopupDialogs.displayPopupMapSelect(SettingActivity.this);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					mapLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		
		downloadLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downloadLayout.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					downloadLayout.setBackgroundColor(Color.parseColor("#ffffff"));
					Intent intent = new Intent(SettingActivity.this, LocationSaveListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					downloadLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				}
				return false;
			}
		});
		// Registration happens last, after all listeners exist, and is undone in onDestroy; only
		// broadcasts with this action reach messageReceiver.
		AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));
	}
	
	private void initView() {
		closeButton = (LinearLayout) findViewById(R.id.btn_close);
		profileLayout = (LinearLayout) findViewById(R.id.layout_profile);
		registerLayout = (LinearLayout) findViewById(R.id.layout_register);
		addFriendLayout = (LinearLayout) findViewById(R.id.layout_add_friend);
		notifyLayout = (LinearLayout) findViewById(R.id.layout_notify);
		noticeLayout = (LinearLayout) findViewById(R.id.layout_notice);
		deviceRegistLayout = (LinearLayout) findViewById(R.id.layout_device_regist);
		policyLayout = (LinearLayout) findViewById(R.id.layout_policy);
		mapLayout = (LinearLayout) findViewById(R.id.layout_map);
		customerCenterLayout = (LinearLayout) findViewById(R.id.layout_cs);
		LinearLayout helpLayout = (LinearLayout) findViewById(R.id.layout_help);
		shopLayout = (LinearLayout) findViewById(R.id.layout_shop);
		downloadLayout = (LinearLayout) findViewById(R.id.layout_download);
		pinText = (TextView) findViewById(R.id.txt_pin);
		addFriendImage = (ImageView) findViewById(R.id.img_add_friend);
		// Writes "PIN : " followed by SessionState.getPinCode(), so pinText must already be bound.
		updatePinText();
		// Opened after the views are bound; onCreate uses it right after initView returns.
		preferences = getSharedPreferences("mypref", MODE_PRIVATE);
	}
	
	private void updatePinText() {
		pinText.setText("PIN : " + SessionState.getPinCode());
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The dialog is dismissed only if it is still showing, and the static reference is then
	    // cleared so it does not keep this destroyed activity's dialog.
	    if (progressDialog != null && progressDialog.isShowing())
	        progressDialog.dismiss();
	    progressDialog = null;
	    // The receiver is an inner class that holds this activity, so it is unregistered here as
	    // the counterpart of the registration at the end of onCreate.
	    if (messageReceiver != null)
	        unregisterReceiver(messageReceiver);
	}  
	 /**
	  * Broadcasts should carry a "message" extra; without it, null is passed on as the
	  * message.
	  */
	 private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	String message = intent.getStringExtra("message");
		    	// Passes the activity, not the receiver's context argument, to
		    	// GeofenceRepository.getMessageInfo.
		    	GeofenceRepository.getMessageInfo(SettingActivity.this, message);
		    }
		};
		
		@Override
		protected void onResume() {
			super.onResume();
			// Runs on every return to the foreground, including the first one straight after
			// onCreate.
			AppUtil.ApplicationRestart(SettingActivity.this);
		}
}
