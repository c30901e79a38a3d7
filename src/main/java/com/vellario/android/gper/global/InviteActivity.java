/*
 * Runs a multi-step flow that scans for nearby GPER beacons, lets the user pick one, and then
 * either registers the device or joins its group. onCreate wires the views and, on supported
 * devices, registers messageReceiver, which fills deviceAdapter from broadcast beacon messages
 * while scanning is true. setStep swaps the visible step and starts or stops scanning, while
 * RefreshTask re-posts itself once a second to refresh the list until scanning turns false. The
 * next and previous buttons move between steps and copy the adapter row at selectedIndex into
 * beaconSn, beaconType and macAddress; step 3 or 5 then uses the provisioning status and the
 * stored device record to set userRole and choose the form shown. confirmJoin validates that form
 * per userRole and hands the password and name to JoinConfirmListener, whose code reaches back
 * into this activity's beaconSn, beaconType, prefs, deviceNameEdit and the static selectedBeacon.
 */
package com.vellario.android.gper.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import androidx.core.content.ContextCompat;

import com.vellario.android.gper.global.model.BeaconDevice;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Several fields are static, so scanning, beaconFound, userRole, selectedBeacon, deviceAdapter and
 * groupSn are shared by every instance and keep their values past a single activity; JoinTask
 * reads selectedBeacon through the class.
 */
public class InviteActivity extends Activity
{
	
	static
	{
		new Comparator<BeaconDevice>()
		{
			public int compare(BeaconDevice e1, BeaconDevice e2)
			{
				if (e1.Accuracy == e2.Accuracy)
				{
					return 0;
				}

				if (e1.Accuracy < e2.Accuracy)
				{
					return -1;
				} else
				{
					return 1;
				}
			}
		};
	}
	
	/**
	 * Footer row holding the more_list progress and text; startSearch attaches it and RefreshTask
	 * hides it after its first one-second tick while scanning.
	 */
	private LinearLayout loadingFooter;
	/**
	 * Index into deviceAdapter that the next button reads as the chosen beacon; startSearch resets
	 * it to 0 on each new search.
	 */
	static int selectedIndex;
	static ListView deviceListView;
	/**
	 * Shared adapter that messageReceiver adds rows to or updates in place; confirmJoin treats an
	 * empty adapter as no device found.
	 */
	static InviteBeaconAdapter deviceAdapter;
	/**
	 * Stored device record loaded in step 3 or 5 by beaconSn and beaconType; its GroupCount,
	 * OwnUsn and Password pick userRole, and JoinTask reads its BeaconName.
	 */
	static BeaconDevice selectedBeacon;
	/**
	 * Background animation of the next button, started by RefreshTask once the list has rows and
	 * stopped by every setStep; it stays null until RefreshTask first assigns it.
	 */
	AnimationDrawable nextAnimation;
	private LinearLayout backButton;
	private FrameLayout step1Layout;
	private FrameLayout step2Layout;
	private FrameLayout step3Layout;
	private FrameLayout step4Layout;
	private FrameLayout step5Layout;
	
	private ImageView profileImage;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView step1Icon;
	private ImageView step2Icon;
	private ImageView step3Icon;
	private TextView confirmButton;
	private TextView searchText;
	private ProgressBar searchProgress;
	/**
	 * Drives the step 2 progress bar: 30000 ms at 300 ms per tick gives about 100 ticks, and each
	 * tick adds 1 to progressPercent, so the bar climbs to about 100 before onFinish sets it to
	 * exactly 100.
	 */
	CountDownTimer progressTimer;
	int progressPercent = 0;
	
	private TextView beaconSnText;
	
	/**
	 * Current step, 1 to 5; setStep writes it and both navigation buttons branch on it.
	 */
	private int step = 1;
	
	private ArrayList<BeaconDevice> deviceList;
	/**
	 * Gate for messageReceiver and RefreshTask: broadcasts are ignored and the refresh loop stops
	 * while it is false; step 2 and startSearch set it, steps 3 and 5 and onDestroy clear it.
	 */
	static boolean scanning;
	/**
	 * Set by messageReceiver on the first accepted beacon; cleared by step 1 and by every
	 * previous-button press, and the next button from steps 2, 3 and 4 refuses to advance while it
	 * is false.
	 */
	static boolean beaconFound;
	String beaconType;
	/**
	 * Serial of the chosen beacon; it comes from the NUMBER extra when TYPE is FINDER, from saved
	 * state, or from the selected adapter row, and together with beaconType it keys the
	 * password-lock preferences.
	 */
	int beaconSn;
	/**
	 * Role decided in step 3 or 5: 1 for a device with no group, 2 for another user's device
	 * protected by a password, 3 for the user's own device or one without a password; confirmJoin
	 * treats 0 as no device chosen.
	 */
	static int userRole;
	/**
	 * MAC address of the selected adapter row, copied alongside beaconSn and beaconType.
	 */
	String macAddress;
	/**
	 * Loads the chosen profile image file and exposes its thumbnail in mBitmapThumb, which is then
	 * shown in profileImage.
	 */
	ImageResizer imageUploader;
	/**
	 * Set by the invite button of the status dialog so that the following setStep(5) skips the
	 * status check and shows the form; that branch clears it again.
	 */
	boolean passwordRequested = false;
	private static int REQUEST_PICK_IMAGE = 1001;
	private static int REQUEST_CAPTURE_IMAGE = 1002;
	/**
	 * File name of the pending camera capture; it is saved in onSaveInstanceState so
	 * onActivityResult can rebuild the output path if the activity is recreated while the camera
	 * is open.
	 */
	String captureName;
	/**
	 * The "mypref" preferences, also read by JoinTask for PHONE.
	 */
	SharedPreferences prefs;
	
	/**
	 * Group serial from the GROUP_SN extra, 0 when absent.
	 */
	static int groupSn;
	
	EditText deviceNameEdit;
	
	/**
	 * Most recently scheduled refresh tick; each tick replaces it with the next one.
	 */
	RefreshTask refreshTask;
	
	/**
	 * Receives DISPLAY_MESSAGE broadcasts and, only while scanning, turns the message into a
	 * BeaconDevice and merges it into deviceAdapter keyed by BeaconSn. Serials of 1 or less and
	 * types other than GPER are dropped. Example: two messages for serial 57 give one row whose
	 * ReceiveCount is 2 and which holds the second message's readings.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.vellario.android.gper.global.DISPLAY_MESSAGE".equals(action) && scanning == true)
        {	
        	Bundle extras = intent.getExtras();
        	String message = extras.getString("message");
        	
            // The extras message is first resolved through GeofenceRepository.getMessageInfo; its
            // Message text is what AppUtil.parseBeaconInfo parses.
            BeaconDevice beaconInfo = AppUtil.parseBeaconInfo(GeofenceRepository.getMessageInfo(InviteActivity.this, message).Message);
            
            AppUtil.setLog("beacon.Type : " + beaconInfo.Type);
            
            if(beaconInfo.BeaconSn > 1 && beaconInfo.Type.equals("GPER"))
            {
            	beaconFound = true;
            	// Stays -1 when no row has this serial, which selects the insert path below.
            	int insertIndex = -1;
            	
            	// Linear search by serial, so each beacon appears at most once in the list.
            	for(int i = 0; i < deviceAdapter.getCount(); i++)
            	{
            		if(deviceAdapter.getItem(i).BeaconSn == beaconInfo.BeaconSn)
            		{
            			insertIndex = i;
            			break;
            		}
            	}
            	
            	if(insertIndex == -1)
            	{
            		beaconInfo.ReceiveCount = 1;
            		deviceAdapter.add(beaconInfo);
            	}
            	else
            	{
            		
            		// The existing row keeps its position; only the live readings are overwritten
            		// and the receive count grows.
            		deviceAdapter.getItem(insertIndex).IsSOS = beaconInfo.IsSOS;
            		deviceAdapter.getItem(insertIndex).Battery = beaconInfo.Battery;
            		deviceAdapter.getItem(insertIndex).Accuracy = beaconInfo.Accuracy;
            		deviceAdapter.getItem(insertIndex).Distance = beaconInfo.Distance;
            		deviceAdapter.getItem(insertIndex).Rssi = beaconInfo.Rssi;
            		deviceAdapter.getItem(insertIndex).Power = beaconInfo.Power;
            		deviceAdapter.getItem(insertIndex).ReceiveCount++;
            	}
            	
            	// Needed because rows on the update path were changed in place rather than through
            	// the adapter.
            	deviceAdapter.notifyDataSetChanged();
            }
        }
    }};

    
    /**
     * Starts a fresh scan: resets the selection, opens the scanning gate, asks BleService for
     * updates and empties the list before showing the loading footer.
     */
    private void startSearch()
    {
    	selectedIndex = 0;
    	scanning = true;
        BleService.startBleUpdate(InviteActivity.this, true);
        
        deviceAdapter.clear();
        
        // Removing before adding keeps a single footer when a search is restarted, since ListView
        // would otherwise stack a second copy.
        deviceListView.removeFooterView(loadingFooter);
        deviceListView.addFooterView(loadingFooter);
        loadingFooter.setVisibility(View.VISIBLE);
        ProgressBar progress = (ProgressBar) findViewById(R.id.more_list_progress);
        TextView loadText = (TextView)findViewById(R.id.more_list_text);
        loadText.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }
    
    /**
     * Each call first hides every step layout and both buttons and turns all three step icons off;
     * the switch then re-enables only what the new step needs, so callers never have to undo the
     * previous step.
     */
    @SuppressWarnings("deprecation")
	private void setStep(int nextStep)
    {
    	step = nextStep;
    	
    	step1Layout.setVisibility(View.GONE);
    	step2Layout.setVisibility(View.GONE);
    	step3Layout.setVisibility(View.GONE);
    	step4Layout.setVisibility(View.GONE);
    	step5Layout.setVisibility(View.GONE);
    	prevButton.setVisibility(View.GONE);
    	nextButton.setVisibility(View.GONE);
    	
    	step1Icon.setVisibility(View.VISIBLE);
    	step2Icon.setVisibility(View.VISIBLE);
    	step3Icon.setVisibility(View.VISIBLE);
    	step1Icon.setImageResource(R.drawable.ico_route_off);
    	step2Icon.setImageResource(R.drawable.ico_route_off);
    	step3Icon.setImageResource(R.drawable.ico_route_off);
    	
    	searchProgress.setVisibility(View.GONE);
    	searchText.setVisibility(View.GONE);
    	
    	try
    	{
	    	// nextAnimation is null until RefreshTask has run with rows present, so the stop is
	    	// wrapped to tolerate that.
	    	nextAnimation.stop();
    	}
    	catch(Exception ex)
    	{
    		
    	}
    	// Restores the plain next background that RefreshTask replaced with a running animation.
    	nextButton.setBackgroundResource(R.drawable.select_next);
    	
    	
    	switch(step)
    	{
    	//비콘장치 찾기
	    	case 1:
	    		step1Layout.setVisibility(View.VISIBLE);
	    		step1Icon.setVisibility(View.VISIBLE);
	    		step2Icon.setVisibility(View.VISIBLE);
	    		step3Icon.setVisibility(View.VISIBLE);
	    		prevButton.setVisibility(View.VISIBLE);
		    	nextButton.setVisibility(View.VISIBLE);
	    		step1Icon.setImageResource(R.drawable.ico_invite_progress);
	    		
	    		// Going back to the first step discards any earlier find, so the next button
	    		// demands a new one.
	    		beaconFound = false;
	    		break;
	    	//장치 초대 연결중
	    	case 2:    		
	    		step2Layout.setVisibility(View.VISIBLE);
	    		prevButton.setVisibility(View.VISIBLE);
		    	nextButton.setVisibility(View.VISIBLE);
	    		searchProgress.setVisibility(View.VISIBLE);
	    		searchText.setVisibility(View.VISIBLE);
	    		step2Icon.setImageResource(R.drawable.ico_invite_progress);
	    		
	    		// Opens the gate before startSearch also does, so the receiver and the refresh
	    		// loop stay active for this step.
	    		scanning = true;
	    		
	    		// Purely visual: the bar is timed rather than tied to how many beacons have
	    		// arrived.
	    		progressTimer = new CountDownTimer(30000, 300)
				{
		        	public void onTick(long millisUntilFinished)
		        	{
		        		searchProgress.setProgress(progressPercent++);
		        		
		        		searchText.setText(getString(R.string.gper_string_0133) + " " + progressPercent + "% ");
		        	}
		        	
		        	public void onFinish()
		        	{
		        		progressPercent = 0;
		        		searchProgress.setProgress(100);
		        		searchText.setText(getString(R.string.gper_string_0131));
		        	}
		        };
	    		
	    		progressTimer.start();
	    		
	    		// Starts BLE updates and empties the list; the RefreshTask started next re-posts
	    		// itself every second while scanning stays true.
	    		startSearch();
    			
    			refreshTask = new RefreshTask();
            	refreshTask.execute();
	    		break;
	    	case 3:
	    	case 5:
	    		step3Icon.setImageResource(R.drawable.ico_invite_progress);
	    		
	    		// Closing the gate makes the receiver ignore further beacons and ends the
	    		// RefreshTask chain after its current tick.
	    		scanning = false;
	    		
	    		// Provision status for the chosen serial; the switch below matches it exactly, and
	    		// any value not listed falls to the default form.
	    		String provisionStataus = GeofenceRepository.getProvisionStataus(this, beaconSn);
	    		
	    		// One dialog is built on each call but shown only for the CANCEL and STOP
	    		// statuses; its cancel button leads to step 4, a new search, and its invite button
	    		// to step 5 with passwordRequested set.
	    		final Dialog dialog = new Dialog(InviteActivity.this, R.style.FullDialog);
	        	dialog.setContentView(R.layout.popup_cancle_invite_alert);
	        	dialog.setCanceledOnTouchOutside(false);
	        	
	        	TextView comment = (TextView)dialog.findViewById(R.id.message);
	        	final TextView btnCancel = (TextView)dialog.findViewById(R.id.menu_cancel);
	        	final TextView btnInvite = (TextView)dialog.findViewById(R.id.menu_invite);
	        	dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		         
	    		btnCancel.setClickable(true);
				btnCancel.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						// Leads to the re-search step rather than closing the activity.
						step = 4;
				    	setStep(step);
				    	dialog.dismiss();
					}
				});
				
				btnInvite.setClickable(true);
				btnInvite.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						step = 5;
						// The flag makes the coming setStep(5) take the else branch and show the
						// form whatever the status.
						passwordRequested = true;
				    	setStep(step);
				    	dialog.dismiss();
					}
				});
				
				final LinearLayout layout_password_input = (LinearLayout)findViewById(R.id.layout_password_input);
				final TextView text_password_input = (TextView)findViewById(R.id.text_password_input);
				
				// On a first visit the status decides between a blocking dialog and the form;
				// after the invite button the code goes straight to the form.
				if(passwordRequested == false)
		    	{
				
					text_password_input.setVisibility(View.GONE);
					
			    	switch(provisionStataus)
		        	{
			    		// Cancelled statuses get an OK-only dialog whose button, still wired as
			    		// cancel, moves to step 4.
			    		case "CANCEL" :
			    		{
		        			comment.setText(getString(R.string.famy_string_0526));
		        			btnInvite.setVisibility(View.GONE);
		        			btnCancel.setBackgroundColor(Color.parseColor("#f5f5f5"));
		        			btnCancel.setText(getString(R.string.Common_OK));
		        			dialog.show();
			    		}
			    		break;
			    		
			    		case "CANCEL_REQUEST_OVER_COUNT" :
			    		{
			    			comment.setText(getString(R.string.famy_string_0526));
		        			btnInvite.setVisibility(View.GONE);
		        			btnCancel.setBackgroundColor(Color.parseColor("#f5f5f5"));
		        			btnCancel.setText(getString(R.string.Common_OK));
		        			dialog.show();
							
			    		}
			    		break;
			    		
			    		case "CANCEL_REQUEST_OVER_DURATION" :
			    		{
		        			comment.setText(getString(R.string.famy_string_0526));
		        			btnInvite.setVisibility(View.GONE);
		        			btnCancel.setBackgroundColor(Color.parseColor("#f5f5f5"));
		        			btnCancel.setText(getString(R.string.Common_OK));
		        			dialog.show();
					
			    		}
			    		break;
			    		
			    		// Stopped statuses offer both cancel and invite.
			    		case "STOP1" :
			    		{
		        			comment.setText(getString(R.string.famy_string_0525));
		        			btnInvite.setVisibility(View.VISIBLE);
		        			btnCancel.setBackgroundColor(Color.parseColor("#f5f5f5"));
		        			btnCancel.setText(getString(R.string.Common_Cancel));
		        			dialog.show();
			    			
			    		}
			    		break;
			    		
			    		case "STOP2" :
			    		{
		        			comment.setText(getString(R.string.famy_string_0525));
		        			btnInvite.setVisibility(View.VISIBLE);
		        			btnCancel.setBackgroundColor(Color.parseColor("#f5f5f5"));
		        			btnCancel.setText(getString(R.string.Common_Cancel));
		        			dialog.show();
			    		}
			    		break;
			    		
			    		case "STOP1_REQUEST" :
			    		{
		        			comment.setText(getString(R.string.famy_string_0525));
		        			btnInvite.setVisibility(View.VISIBLE);
		        			btnCancel.setBackgroundColor(Color.parseColor("#f5f5f5"));
		        			btnCancel.setText(getString(R.string.Common_Cancel));
		        			dialog.show();
			    		}
			    		break;
			    		
			    		case "STOP2_REQUEST" :
			    		{
		        			comment.setText(getString(R.string.famy_string_0525));
		        			btnInvite.setVisibility(View.VISIBLE);
		        			btnCancel.setBackgroundColor(Color.parseColor("#f5f5f5"));
		        			btnCancel.setText(getString(R.string.Common_Cancel));
		        			dialog.show();
			    		}
			    		break;

			    		// Any other status shows the step 5 form directly; the next button is made
			    		// INVISIBLE rather than GONE so it keeps its space in the layout.
			    		default :
			    		{
			    			nextButton.setVisibility(View.INVISIBLE);
			    			RelativeLayout layout_profile = (RelativeLayout)findViewById(R.id.layout_profile);
		    				LinearLayout nameLayout = (LinearLayout)findViewById(R.id.layout_name);
		    				LinearLayout passwordLayout = (LinearLayout)findViewById(R.id.layout_password);
		    				LinearLayout newPasswordLayout = (LinearLayout)findViewById(R.id.layout_password_new);
		    				LinearLayout confirmLayout = (LinearLayout)findViewById(R.id.layout_password_confirm);
		    				LinearLayout layout_impossible = (LinearLayout)findViewById(R.id.layout_impossible);
		    				RelativeLayout emptyLayout = (RelativeLayout)findViewById(R.id.space_step5);
		    				RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.layout_title);
		    				TextView titleText = (TextView)findViewById(R.id.text_title);
		    				
		    				emptyLayout.setVisibility(View.GONE);
		    				
		    				// Loads the device record and stops BLE updates. A GroupCount above 0
		    				// leads to role 3 for the user's own or a passwordless device and role
		    				// 2 when a password must be entered; otherwise the device gets role 1
		    				// with profile, name and password fields.
		    				selectedBeacon = GeofenceRepository.getBleDeviceInfo(InviteActivity.this, beaconSn, beaconType);
		    				BleService.stopBleUpdate(InviteActivity.this);
		    				
		    				//등록된 비콘
		    				if(selectedBeacon.GroupCount > 0)
		    				{
		    					titleLayout.setVisibility(View.VISIBLE);
		    					titleText.setVisibility(View.VISIBLE);
		    					// The title shows the name with the serial in parentheses; a
		    					// device named Home with serial 57 reads "Home(57)".
		    					titleText.setText(selectedBeacon.BeaconName + "(" + beaconSn + ")");
		    					
		    					confirmButton.setText(getString(R.string.famy_string_0161));
		    				
		    					if(SessionState.getUsn(InviteActivity.this) == selectedBeacon.OwnUsn)	//본인의 비콘이면 중복등록
		    					{
		    						userRole = 3;
		    						
		    						layout_profile.setVisibility(View.GONE);
		    		    			nameLayout.setVisibility(View.GONE);
		    		    			passwordLayout.setVisibility(View.GONE);
		    		    			newPasswordLayout.setVisibility(View.GONE);
		    		    			confirmLayout.setVisibility(View.GONE);
		    		    			layout_impossible.setVisibility(View.GONE);
		    					}
		    					else
		    					{
		    						// An empty stored password leaves nothing to check, so the
		    						// user goes on as role 3 with the spacer shown instead of
		    						// inputs.
		    						if(selectedBeacon.Password.equals(""))	//비밀번호 설정 안한 등록 장치
		    		    			{
		    		    				emptyLayout.setVisibility(View.VISIBLE);
		    		    				userRole = 3;
		    		    				
		    		    				layout_profile.setVisibility(View.GONE);
		    		    				nameLayout.setVisibility(View.GONE);
		    		    				passwordLayout.setVisibility(View.GONE);
		    		    				newPasswordLayout.setVisibility(View.GONE);
		    		    				confirmLayout.setVisibility(View.GONE);
		    		    				layout_impossible.setVisibility(View.GONE);
		    		    			}
		    		    			else	//비밀번호 입력해서 가등록
		    		    			{
		    		    				userRole = 2;
		    		    				
		    		    				layout_profile.setVisibility(View.GONE);
		    		        			nameLayout.setVisibility(View.GONE);
		    		    				passwordLayout.setVisibility(View.VISIBLE);
		    		    				newPasswordLayout.setVisibility(View.VISIBLE);
		    		    				confirmLayout.setVisibility(View.GONE);
		    		    				layout_impossible.setVisibility(View.GONE);
		    		    			}
		    					}
		    				}
		    				//새로운 비콘
		    				else
		    				{
		    					confirmButton.setText(getString(R.string.famy_string_0161));
		    					userRole = 1;
		    					layout_profile.setVisibility(View.VISIBLE);
		    					nameLayout.setVisibility(View.VISIBLE);
		    					passwordLayout.setVisibility(View.GONE);
		    					newPasswordLayout.setVisibility(View.VISIBLE);
		    					confirmLayout.setVisibility(View.VISIBLE);
		    					layout_impossible.setVisibility(View.GONE);
		    					
		    					titleLayout.setVisibility(View.GONE);

		    					layout_password_input.setVisibility(View.GONE);
		    					text_password_input.setVisibility(View.VISIBLE);
		    					// The underline makes the link look clickable; tapping it swaps
		    					// the link for the optional password input.
		    					text_password_input.setPaintFlags(text_password_input.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		    					text_password_input.setOnClickListener(new View.OnClickListener()
		    					{
		    						@Override
		    						public void onClick(View v)
		    						{
		    							text_password_input.setVisibility(View.GONE);
		    							layout_password_input.setVisibility(View.VISIBLE);
		    						}
		    					});
		    				}
		    				
		        			step5Layout.setVisibility(View.VISIBLE);
		    				beaconSnText.setText(beaconSn + "");
			    		}
			    		break;	    			
		        	}
		    	}
				else
				{
					// After the invite button the same role rules apply as for the default status,
					// without the status dialog; the password link stays hidden for registered
					// devices and shows only for new ones.
					RelativeLayout layout_profile = (RelativeLayout)findViewById(R.id.layout_profile);
		        	LinearLayout nameLayout = (LinearLayout)findViewById(R.id.layout_name);
		        	LinearLayout passwordLayout = (LinearLayout)findViewById(R.id.layout_password);
		        	LinearLayout newPasswordLayout = (LinearLayout)findViewById(R.id.layout_password_new);
		        	LinearLayout confirmLayout = (LinearLayout)findViewById(R.id.layout_password_confirm);
		        	RelativeLayout emptyLayout = (RelativeLayout)findViewById(R.id.space_step5);
		        	LinearLayout layout_impossible = (LinearLayout)findViewById(R.id.layout_impossible);
		        	
		        	layout_password_input.setVisibility(View.GONE);
					text_password_input.setVisibility(View.GONE);
					text_password_input.setPaintFlags(text_password_input.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					text_password_input.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							text_password_input.setVisibility(View.GONE);
							layout_password_input.setVisibility(View.VISIBLE);
						}
					});
		        	
		        	selectedBeacon = GeofenceRepository.getBleDeviceInfo(InviteActivity.this, beaconSn, beaconType);
		        	BleService.stopBleUpdate(InviteActivity.this);
		        	
		        	step5Layout.setVisibility(View.VISIBLE);
		        	emptyLayout.setVisibility(View.GONE);
		        	
		        	//등록된 비콘
		        	if(selectedBeacon.GroupCount > 0)
		        	{
		        		text_password_input.setVisibility(View.GONE);
	        		
	        			if(SessionState.getUsn(InviteActivity.this) == selectedBeacon.OwnUsn)	//본인의 비콘이면 중복등록
	        			{
	        				userRole = 3;
	        				
	        				layout_profile.setVisibility(View.GONE);
			        		nameLayout.setVisibility(View.GONE);
			        		passwordLayout.setVisibility(View.GONE);
			        		newPasswordLayout.setVisibility(View.GONE);
	        			}
	        			else
	        			{
	        				if(selectedBeacon.Password.equals(""))	//비밀번호 설정 안한 등록 장치
			        		{
				        		userRole = 3;
				        		
				        		emptyLayout.setVisibility(View.VISIBLE);
			        			
		    		    		layout_profile.setVisibility(View.GONE);
				        		nameLayout.setVisibility(View.GONE);
				        		passwordLayout.setVisibility(View.GONE);
				        		newPasswordLayout.setVisibility(View.GONE);
			        		}
			        		else	//비밀번호 입력해서 가등록
			        		{
			        			userRole = 2;
			        			
			        			layout_profile.setVisibility(View.GONE);
			        			nameLayout.setVisibility(View.GONE);
			        			passwordLayout.setVisibility(View.VISIBLE);
			        			newPasswordLayout.setVisibility(View.VISIBLE);
			        		}
	        			}
	        			
	        			confirmLayout.setVisibility(View.GONE);
	        			layout_impossible.setVisibility(View.GONE);
	        		}
	        		//새로운 비콘
	        		else
	        		{
	        			userRole = 1;
	        			layout_profile.setVisibility(View.VISIBLE);
	        			nameLayout.setVisibility(View.VISIBLE);
	        			passwordLayout.setVisibility(View.GONE);
	        			newPasswordLayout.setVisibility(View.VISIBLE);
	        			confirmLayout.setVisibility(View.VISIBLE);
	        			layout_impossible.setVisibility(View.GONE);
	    				text_password_input.setVisibility(View.VISIBLE);
	        		}
	        		
	        		
	        		beaconSnText.setText(beaconSn + "");
	        		
	        		// Consumes the flag so that a later visit to step 3 or 5 checks the status
	        		// again.
	        		passwordRequested = false;
	        		
	        		RelativeLayout layout_btn = (RelativeLayout)findViewById(R.id.layout_btn);
	        		// Keeps the button bar drawn above the form layers.
	        		layout_btn.bringToFront();
				}
	    		break;
	    	case 4:
	    		// Re-search step reached from the status dialog: it runs the same scan and refresh
	    		// loop as step 2, without the timed progress bar.
	    		step4Layout.setVisibility(View.VISIBLE);
	    		prevButton.setVisibility(View.VISIBLE);
	    		nextButton.setVisibility(View.VISIBLE);
	    		
	    		startSearch();
	    		
	    		refreshTask = new RefreshTask();
	    		refreshTask.execute();
	    		break;
	    }
    }
    
    /**
     * One-second poll: doInBackground only sleeps, and onPostExecute on the main thread schedules
     * the next instance before refreshing the list, so the chain runs exactly as long as scanning
     * stays true.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String[]>
    {
    	protected void onPostExecute(String[] params)
	    {
    		if(scanning == true)
    		{
    			refreshTask = new RefreshTask();
            	refreshTask.execute();
    			
    			deviceAdapter.notifyDataSetChanged();
    			// Hides the loading footer after the first tick even when no beacon has arrived
    			// yet.
    			loadingFooter.setVisibility(View.GONE);
    			
    			// With rows present, the next button gets the animated background as a cue to
    			// advance; setStep stops it again.
    			if(deviceAdapter.getCount() > 0)
    			{
    				// Looks up the same btn_next view that the nextButton field holds.
    				final ImageView nextButton = (ImageView)findViewById(R.id.btn_next);
					nextButton.setImageResource(R.drawable.transparent);
    		        nextButton.setBackgroundResource(R.drawable.select_next); 
    		        nextAnimation = (AnimationDrawable)nextButton.getBackground();
    		        nextAnimation.start();
    			}
    		}
	    }
	    
	    protected String[] doInBackground(Void... param)
	    {
	    	try
	    	{
	    		// An interruption only shortens the wait; the return value is unused.
	    		Thread.sleep(1000);
	    	}
	    	catch(InterruptedException e)
	    	{
	    		//do nothing
	    	}
		    
	    	return null;
	    }
    }
    
	/**
	 * Validates the step 5 form by userRole and, when it passes, opens a confirmation dialog whose
	 * positive button runs JoinConfirmListener with the typed password and name. The checks run in
	 * order: empty list, no role, then the role's own rules; each failure shows a single-button
	 * alert and nothing more.
	 */
	private void confirmJoin()
	{
		final EditText passwordEdit = (EditText)findViewById(R.id.password_new);
		EditText passwordConfirmEdit = (EditText)findViewById(R.id.password_confirm);
		
		final String beaconName = deviceNameEdit.getText().toString();
		final String password = passwordEdit.getText().toString();
		final String passwordConfirm = passwordConfirmEdit.getText().toString();
		
		// An empty list means no beacon was received in this search.
		if(deviceAdapter.getCount() == 0)
		{
			//NotFound
			new AlertDialog.Builder(
					 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
					.setTitle(getString(R.string.Common_Alert))
					.setMessage(getString(R.string.famy_string_0391))
					.setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					})
					.show();
		}
		//장치 선택 안함
		else if(userRole == 0)
		{
			new AlertDialog.Builder(
					 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
					.setTitle(getString(R.string.Common_Alert))
					.setMessage(getString(R.string.famy_string_0393))
					.setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					})
					.show();
		}
		//비밀번호 입력 체크
		else if(userRole == 2)
		{
			// Wrong-password lockout is tracked per device in preferences keyed by serial and
			// type; serial 57 of type GPER, for example, uses INVALID_BLE_PASSWORD_COUNT57_GPER.
			SharedPreferences appPreferences = getSharedPreferences("mypref", MODE_PRIVATE);
			
			long currentTime = new Date().getTime();
			
			long INVALID_BLE_PASSWORD_LOCK = appPreferences.getLong("INVALID_BLE_PASSWORD_LOCK" + beaconSn + "_" + beaconType, 0);
			long INVALID_BLE_PASSWORD_LAST = appPreferences.getLong("INVALID_BLE_PASSWORD_LAST" + beaconSn + "_" + beaconType, 0);
			int INVALID_BLE_PASSWORD_COUNT = appPreferences.getInt("INVALID_BLE_PASSWORD_COUNT" + beaconSn + "_" + beaconType, 0);
			
			// 43200000 ms is 12 hours. With no lock stored, the default 0 makes the difference far
			// larger than that, so the check passes.
			if(currentTime - INVALID_BLE_PASSWORD_LOCK <= 43200000)	// 12시간 이내에 잠금이 걸렸으면 진행하지 않도록 함
			{
				new AlertDialog.Builder(
						 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
						.setTitle(getString(R.string.Common_Alert))
						.setMessage(getString(R.string.famy_string_0397))
						.setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
			}
			else if(password.equals(""))		//비밀번호를 입력하지 않았을 경우
			{
				new AlertDialog.Builder(
						 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
						.setTitle(getString(R.string.Common_Alert))
						.setMessage(getString(R.string.famy_string_0272))
						.setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
			}
			else if(!selectedBeacon.Password.trim().equals(CryptoUtil.encrypt("tmvkzhtkeoqkr", password).trim()) &&
					!selectedBeacon.Password.trim().equals(GeofenceRepository.getEncryptData(InviteActivity.this, password).trim()))	//패스워드가 틀렸을 경우
			{
				// Reached when the trimmed stored password matches neither CryptoUtil.encrypt of
				// the typed text under the fixed key nor GeofenceRepository.getEncryptData of it.
				SharedPreferences.Editor appPreferencesEditor = appPreferences.edit();
				
				// The last failure time is updated on every wrong attempt, while the count logic
				// below still compares against the old value read earlier.
				appPreferencesEditor.putLong("INVALID_BLE_PASSWORD_LAST" + beaconSn + "_" + beaconType, currentTime);
				
				// 1. INVALID_BLE_PASSWORD_LAST가 있으며, 마지막 업데이트로 부터 12시간이 이상 경과한 경우 PASSWORD_COUNT를 초기화 한다
				if(INVALID_BLE_PASSWORD_LAST > 0 && (currentTime - INVALID_BLE_PASSWORD_LAST) > 43200000)
				{
					// A gap of more than 12 hours since the previous failure restarts the count at
					// 1, counting this attempt.
					appPreferencesEditor.putInt("INVALID_BLE_PASSWORD_COUNT" + beaconSn + "_" + beaconType, 1);
				}
				else
				{
					// Trace: a fresh count goes 0 to 1, 2, 3 and 4 over four failures; the fifth
					// finds 4, so the count resets to 0 and the lock time is set, which blocks
					// attempts for the next 12 hours.
					if(INVALID_BLE_PASSWORD_COUNT >= 4)		//최대 5번을 넘어선 경우 INVALID_BLE_PASSWORD_COUNT를 0으로 초기화 한다. INVALID_BLE_PASSWORD_LOCK에 현재시각을 기록한다
					{
						appPreferencesEditor.putInt("INVALID_BLE_PASSWORD_COUNT" + beaconSn + "_" + beaconType, 0);
						appPreferencesEditor.putLong("INVALID_BLE_PASSWORD_LOCK" + beaconSn + "_" + beaconType, currentTime);
					}
					else	//PASSWORD_COUNT 에 1을 추가한다
					{
						appPreferencesEditor.putInt("INVALID_BLE_PASSWORD_COUNT" + beaconSn + "_" + beaconType, INVALID_BLE_PASSWORD_COUNT + 1);
					}
				}
				// commit writes synchronously, so the counters are stored before the alert
				// appears.
				appPreferencesEditor.commit();
				
				new AlertDialog.Builder(
						 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
						.setTitle(getString(R.string.Common_Alert))
						.setMessage(getString(R.string.famy_string_0392))
						.setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
			}
			else
			{
				// Correct password: the dialog asks for final confirmation and names the serial.
				new AlertDialog.Builder(
						 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
						.setTitle(getString(R.string.Common_Alert))
						.setMessage(getString(R.string.famy_string_0400, beaconSn + ""))
						.setPositiveButton(getString(R.string.famy_string_0045),
				                new JoinConfirmListener(this, password, beaconName))
						.setNegativeButton(getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
			}
		}
		else if(userRole == 1)
		{
			// New device: a name is required; a password is optional, but if one is typed it must
			// be confirmed and must match.
			if(beaconName.equals(""))
			{
				new AlertDialog.Builder(
						 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
						.setTitle(getString(R.string.Common_Alert))
						.setMessage(getString(R.string.famy_string_0399))
						.setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
			}
			else if(!password.equals(""))
			{
				if(passwordConfirm.equals(""))
				{
					new AlertDialog.Builder(
							 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
							.setTitle(getString(R.string.Common_Alert))
							.setMessage(getString(R.string.famy_string_0268))
							.setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							})
							.show();
				}
				else if(!password.equals(passwordConfirm))
				{
					new AlertDialog.Builder(
							 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
							.setTitle(getString(R.string.Common_Alert))
							.setMessage(getString(R.string.famy_string_0392))
							.setNegativeButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							})
							.show();
				}
				else
				{
					new AlertDialog.Builder(
							 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
							.setTitle(getString(R.string.Common_Alert))
							.setMessage(getString(R.string.famy_string_0400, beaconSn + ""))
							.setPositiveButton(getString(R.string.famy_string_0045),
					                new JoinConfirmListener(this, password, beaconName))
							.setNegativeButton(getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
								}
							})
							.show();
				}
			}
			else
			{
				new AlertDialog.Builder(
						 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
						.setTitle(getString(R.string.Common_Alert))
						.setMessage(getString(R.string.famy_string_0400, beaconSn + ""))
						.setPositiveButton(getString(R.string.famy_string_0045),
				                new JoinConfirmListener(this, password, beaconName))
						.setNegativeButton(getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.show();
			}
		}
		else
		{
			// Role 3, and any role value not handled above, needs no input check and goes straight
			// to confirmation.
			new AlertDialog.Builder(
					 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
					.setTitle(getString(R.string.Common_Alert))
					.setMessage(getString(R.string.famy_string_0400, beaconSn + ""))
					.setPositiveButton(getString(R.string.famy_string_0045),
			                new JoinConfirmListener(this, password, beaconName))
					.setNegativeButton(getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
						}
					})
					.show();
		}
	}
	
	/**
	 * Loads the profile image chosen through setImageSelect into imageUploader and shows its
	 * thumbnail. A picked image needs a file path: on API 19 and above a media document URI is
	 * resolved through MediaStore, and other URIs are queried for their _data column; failures
	 * raise a toast.
	 */
	@SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_PICK_IMAGE)
        {
            if(resultCode == RESULT_OK)
            {
            	Uri selectedUri = data.getData();
            	
                if(Build.VERSION.SDK_INT >= 19)
                {
                	Cursor cursor = null;
                    try
                    {                    
                    	
                    	 // An encoded colon in the URI plus the media-document check select this
                    	 // path. Example: a document id of image:42 splits at the colon into id
                    	 // 42, which is then looked up by _ID in the external images table.
                    	 if(selectedUri.toString().split("%3A").length > 1 && AppUtil.isMediaDocument(selectedUri))
                    	 {
	                        String docId = DocumentsContract.getDocumentId(selectedUri);
	                        String[] split = docId.split(":");
	                        String id = split[1];
	                
	                        String[] column = { MediaStore.Images.Media.DATA };
	                        String sel = MediaStore.Images.Media._ID + "=?";
	                
	                        cursor = this.getContentResolver().
	                        		query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                                column, sel, new String[]{ id }, null);
	                    	int columnIndex = cursor.getColumnIndex(column[0]);
	                
	                        if (cursor.moveToFirst())
	                        {
	                            String fileFullPath = cursor.getString(columnIndex);
	                            imageUploader.setImageResource(fileFullPath, SessionState.getUsn(this), "PROFILE");
	                            profileImage.setImageBitmap(imageUploader.mBitmapThumb);
	                        }
                    	 }
                    	 else
                    	 {
                    		// Plain content URIs are read directly; moveToNext moves to the first
                    		// row before the _data lookup.
                    		cursor = getContentResolver().query(selectedUri, null, null, null, null);
                    		cursor.moveToNext();
                    		String path = cursor.getString(cursor.getColumnIndex("_data"));
                    		 
                            imageUploader.setImageResource(path, SessionState.getUsn(this), "PROFILE");
                            profileImage.setImageBitmap(imageUploader.mBitmapThumb);
                    	 }
                    	 
                    }
                    catch(Exception e)
                    {
                    	e.printStackTrace();
                    	AppUtil.setToastMessage(this, getString(R.string.ProfileUpdate_6));
                    }
                    finally
                    {
                    	// Closes the cursor on both paths, including after an exception.
                    	if(cursor != null)
                    	{
                    		cursor.close();
                    	}
                    }
                }
                else
                {
                	
                	// Older APIs: a null cursor or a null DATA value ends with a toast instead of
                	// an image.
                	Cursor cursor = getContentResolver().query(Uri.parse(selectedUri.toString()), null, null, null, null);
                	
                	if(cursor == null)
                	{
                		AppUtil.setToastMessage(this, getString(R.string.famy_string_0305));
                		return;
                	}
                	
                	cursor.moveToNext();
                	
                	if(!cursor.isNull(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)))
                	{
                     String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                     imageUploader.setImageResource(path, SessionState.getUsn(this), "PROFILE");
                     profileImage.setImageBitmap(imageUploader.mBitmapThumb);
                	}
                	else
                	{
                		AppUtil.setToastMessage(this, getString(R.string.famy_string_0305));
                	}
                	cursor.close();
                }
            }
        }
        else if(requestCode == REQUEST_CAPTURE_IMAGE)
        {
        	if(resultCode == RESULT_OK)
            {
        		// Rebuilds the same pictures/famy path that setImageSelect passed as EXTRA_OUTPUT,
        		// relying on captureName surviving recreation.
        		Uri imgUri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", captureName));

                if(imgUri == null)
                {
                	AppUtil.setToastMessage(InviteActivity.this, getString(R.string.JoinActivity_11));
                	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                }
                else
                {
                	String path = imgUri.getPath();
                	imageUploader.setImageResource(path, SessionState.getUsn(this), "PROFILE");
                	profileImage.setImageBitmap(imageUploader.mBitmapThumb);
                }
            }
        }
    }
	
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_activity);
		
		// Records the launch time under LAST_MAIN_LAUNCH in the shared preferences.
		prefs = getSharedPreferences("mypref", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
		editor.commit();
		
		if(Build.VERSION.SDK_INT >= 23)
    	{
			requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 100002);
    	}
		
		Intent intent = getIntent();
		
		groupSn = intent.getIntExtra("GROUP_SN", 0);
		
		GeofenceRepository.getGroupInfo(groupSn);
		
		String typeName = intent.getStringExtra("TYPE");
		
		// Only a TYPE of FINDER carries a preset serial in NUMBER.
		if(typeName != null)
		{
			if(typeName.equals("FINDER"))
			{
				beaconSn = intent.getIntExtra("NUMBER", 0);
			}
		}
		
		// Devices that fail AppUtil.checkDeviceApi18 get a dialog that closes the activity, and
		// setup stops here with the views unbound and the receiver unregistered; onDestroy and
		// onSaveInstanceState both allow for that case.
		if(AppUtil.checkDeviceApi18(this) == false)
		{
			new AlertDialog.Builder(
					 this, R.style.AppCompatAlertDialogStyle)
					.setTitle("")
					.setMessage("")
					.setNegativeButton("", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							finish();
						}
					})
					.show();
			return;
		}
		else
		{
			// Registration happens only on this branch, which is why onDestroy unregisters under
			// the same check.
			AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));
		
			// Set here and cleared in onDestroy under the same device check.
			BeaconScanner.linkBroadcastEnabled = true;
			
			imageUploader = new ImageResizer(InviteActivity.this);
			Spinner groupSpinner = (Spinner)findViewById(R.id.spinner_group);
			backButton = (LinearLayout)findViewById(R.id.btn_back);
			step1Layout = (FrameLayout)findViewById(R.id.layout_step_1);
			step2Layout = (FrameLayout)findViewById(R.id.layout_step_2);
			step3Layout = (FrameLayout)findViewById(R.id.layout_step_3);
			step4Layout = (FrameLayout)findViewById(R.id.layout_step_4);
			step5Layout = (FrameLayout)findViewById(R.id.layout_step_5);
			
			profileImage = (ImageView)findViewById(R.id.profile_image);
			deviceListView = (ListView)findViewById(R.id.device_list);
			prevButton = (ImageView)findViewById(R.id.btn_prev);
			nextButton = (ImageView)findViewById(R.id.btn_next);
			step1Icon = (ImageView)findViewById(R.id.img_step_1);
			step2Icon = (ImageView)findViewById(R.id.img_step_2);
			step3Icon = (ImageView)findViewById(R.id.img_step_3);
			beaconSnText = (TextView)findViewById(R.id.text_beacon_sn);
			searchText = (TextView)findViewById(R.id.text_search);
			
			searchProgress = (ProgressBar)findViewById(R.id.progress_bar);
			
			// The initial layout mirrors step 1 except that the previous button stays hidden; step
			// is still 1.
			step1Layout.setVisibility(View.VISIBLE);
			step2Layout.setVisibility(View.GONE);
			step3Layout.setVisibility(View.GONE);
			step4Layout.setVisibility(View.GONE);
			step5Layout.setVisibility(View.GONE);
			prevButton.setVisibility(View.GONE);
	    	nextButton.setVisibility(View.VISIBLE);
	    	step1Icon.setVisibility(View.VISIBLE);
	    	step2Icon.setVisibility(View.VISIBLE);
	    	step3Icon.setVisibility(View.VISIBLE);
	    	
	    	step1Icon.setImageResource(R.drawable.ico_invite_progress);
	    	
	    	searchProgress.setVisibility(View.GONE);
	    	searchText.setVisibility(View.GONE);
	    	    
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			
			confirmButton = (TextView)findViewById(R.id.btn_confirm);
			deviceNameEdit = (EditText)findViewById(R.id.edit_device_name);
			
			confirmButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//등록 수행
					confirmJoin();
				}
			});
			
			deviceList = new ArrayList<BeaconDevice>();
			deviceAdapter = new InviteBeaconAdapter(this, R.layout.gper_device_list, deviceList);
			deviceListView.setAdapter(deviceAdapter);
			
			// Inflated once and reused by every startSearch.
			loadingFooter = (LinearLayout)View.inflate(this, R.layout.more_list, null);
	        
	        deviceListView.setDivider(null);
			deviceListView.setScrollbarFadingEnabled(false);
			
			// Darkens the picture while it is pressed, then clears the tint and opens the image
			// source dialog on release; returning true for ACTION_DOWN is what makes ACTION_UP
			// arrive here.
			profileImage.setOnTouchListener(new View.OnTouchListener()
	        {
	            @Override
	            public boolean onTouch(View v, MotionEvent event)
	            {
	                if(event.getAction() == MotionEvent.ACTION_DOWN)
	                {
	                    ImageView nView = (ImageView)v;
	                    nView.setColorFilter(Color.parseColor("#30000000"));
	                    return true;
	                }
	                else if(event.getAction() == MotionEvent.ACTION_UP )
	                {
	                    ImageView nView = (ImageView)v;
	                    nView.setColorFilter(Color.parseColor("#00000000"));
	                    setImageSelect();
	                    return true;
	                }
	                return false;
	            }
	        });
			
			// Back navigation: 2 goes to 1, 3 and 5 go to 2, 4 goes to 3, and step 1 does nothing.
			// Returning to step 2 starts a new search.
			prevButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppUtil.setLog("mBtnPrev");
					beaconFound = false;
					int nextStep;
					
					switch(step)
			    	{
				    	case 2:
				    	{
				    		nextStep = 1;
				    	}
				    	break;
				    	
				    	case 3:
				    	case 5:
				    	{
				    		nextStep = 2;
				    	}
				    	break;
				    	case 4:
				    	{
				    		nextStep = 3;
				    	}
				    	break;
				    	default :
				    	{
				    		return;
				    	}
			    	}
					
					setStep(nextStep);
				}
			});
			
			
			// Restored after the views are bound so deviceNameEdit exists; a beaconSn from saved
			// state overrides the intent value.
			if(savedInstanceState != null)
			{
				deviceNameEdit.setText(savedInstanceState.getString("nick_name"));
				captureName = savedInstanceState.getString("capture_name");
				beaconType = savedInstanceState.getString("beacon_type");
				beaconSn = savedInstanceState.getInt("beacon_sn");
			}
			
			// Forward navigation. Step 1 starts the search; steps 2, 3 and 4 need beaconFound,
			// take the adapter row at selectedIndex, and go to step 3 from 2 or to step 5 from 3
			// or 4, unless an account migration is offered first.
			nextButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int nextStep;
					
					AppUtil.setLog("mStep : " + step);
					
					switch(step)
			    	{
				    	//비콘 장치 찾기
				    	case 1:
				    	{
				    		nextStep = step + 1;
				    		setStep(nextStep);
				    	}
				    	break;
				    	case 3:
				    	case 4:
				    	{
				    		
				    		if(beaconFound == false)
				    		{
				    			new AlertDialog.Builder(
				    					 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
				    					.setTitle(getString(R.string.Common_Alert))
				    					.setMessage(R.string.famy_string_0409)
				    					.setPositiveButton(getString(R.string.Common_OK),
				                                new DialogInterface.OnClickListener()
				    					{
				                                    public void onClick(DialogInterface dialog, int whichButton)
				                                    {
				                                    }
				                                }
				    					)
				    					.show();
				    		}
				    		else
				    		{
				    			nextStep = 5;
				    			BeaconDevice beacon = deviceAdapter.getItem(selectedIndex);
				    			beaconSn = beacon.BeaconSn;
					    		beaconType = beacon.Type;
					    		macAddress = beacon.MacAddress;
					    		
					    		//최초 계정일 경우
					    		if(GeofenceRepository.getMyGperList(InviteActivity.this).size() == 0)
					    		{
						    		// When the user has no devices yet and the beacon already has
						    		// members, a popup offers to move into one of those accounts
						    		// instead of registering.
						    		final ArrayList<Group> userList = GeofenceRepository.getRegistMemberList(InviteActivity.this, beaconSn);
						    		
					    			if(userList.size() > 0)
					    			{
					    				final ArrayList<Group> itemList = new ArrayList<Group>();
					    				
					    				// Deduplicates by Usn while keeping the first member in
					    				// front; Usns 7, 9, 7, 12 give 7, 9, 12.
					    				Group adminUser = userList.get(0);
					    				
					    				itemList.add(adminUser);
					    				
					    				// 같은 Usn이 없는 회원만 추가
					    				for(int i = 0; i < userList.size(); i++)
					    				{
					    					boolean exists = false;
					    					for(int j = 0; j < itemList.size(); j++)
					    					{
					    						if(userList.get(i).Usn == itemList.get(j).Usn)
					    						{
					    							exists = true;
					    							break;
					    						}
					    					}
					    					if(!exists)
					    					{
					    						itemList.add(userList.get(i));
					    					}
					    				}
					    				
					    				final Dialog dialog = new Dialog(InviteActivity.this, R.style.FullDialog);
							        	dialog.setContentView(R.layout.popup_regist_account);
							        	dialog.setCanceledOnTouchOutside(false);
							        	dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
							        	dialog.show();
							        	
							        	TextView btnOk = (TextView)dialog.findViewById(R.id.btn_ok);
							    		TextView btnCancel = (TextView)dialog.findViewById(R.id.btn_cancel);
							    		ListView itemListView = (ListView)dialog.findViewById(R.id.regist_list);
							    		
							    		final GroupAdapter adapter = new GroupAdapter(InviteActivity.this, R.layout.regist_account_list, itemList);
							    		
							    		itemListView.setAdapter(adapter);
							    			
							    		btnOk.setOnClickListener(new View.OnClickListener()
							    		{
							    			@Override
							    			public void onClick(View v)
							    			{
							    				ProgressDialog mDialog = ProgressDialog.show(InviteActivity.this, InviteActivity.this.getString(R.string.Common_Alert), 
								                		InviteActivity.this.getString(R.string.Common_Wait));
							                	mDialog.setCancelable(true);
							                	
							                	String virtualId = prefs.getString("JOIN_ID", "");
							                	
							                	int appVersionCode = 0;
												try
												{
													appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
												}
												catch (PackageManager.NameNotFoundException e)
												{
													e.printStackTrace();
												}
												
							                	// Migrates to the member selected in the popup's
							                	// adapter, passing the stored JOIN_ID (empty when
							                	// absent) and this app's version code (0 if the
							                	// lookup fails).
							                	GeofenceRepository.setMigrationAccount(InviteActivity.this, ((Group) adapter.getItem(adapter.selectedPosition)).Usn, virtualId, appVersionCode);
							                	
							                	BroadcastMessage chatMessage = new BroadcastMessage();
												 
												chatMessage.MessageType = 50015;	//전송 메시지 타입
												
												// Message type 50015 is broadcast after the
												// migration, and then the activity is replaced by
												// IntroActivity.
												AppUtil.sendBroadcastMessage(InviteActivity.this, chatMessage);
							    				
												mDialog.dismiss();
												dialog.dismiss();
												InviteActivity.this.finish();
												
												Intent intent = new Intent(InviteActivity.this, IntroActivity.class);
												InviteActivity.this.startActivity(intent);
												
							    			}
							    		});
							    		
							    		btnCancel.setOnClickListener(new View.OnClickListener()
							    		{
							    			@Override
							    			public void onClick(View v)
							    			{
							    				// Declining the migration continues to the step this
							    				// press was heading for.
							    				step = 5;
								    	    	setStep(step);
							    				dialog.dismiss();
							    			}
							    		});
					    			}
					    			else
					    			{
					    				step = nextStep;
				    	            	setStep(step);
					    			}
					    		}
					    		else
					    		{
					    			step = nextStep;
			    	            	setStep(step);
					    		}
				    		}
				    	}
				    	break;
				    	
				    	// Mirrors the branch above but leads to step 3, where the provisioning
				    	// status is checked.
				    	case 2:
				    		
				    		if(beaconFound == false)
				    		{
				    			new AlertDialog.Builder(
				    					 InviteActivity.this, R.style.AppCompatAlertDialogStyle)
				    					.setTitle(getString(R.string.Common_Alert))
				    					.setMessage(R.string.famy_string_0409)
				    					.setPositiveButton(getString(R.string.Common_OK),
				                                new DialogInterface.OnClickListener()
				    					{
				                                    public void onClick(DialogInterface dialog, int whichButton)
				                                    {
				                                    }
				                                }
				    					)
				    					.show();
				    		}
				    		else
				    		{
				    			BeaconDevice beacon = deviceAdapter.getItem(selectedIndex);
				    			beaconSn = beacon.BeaconSn;
					    		beaconType = beacon.Type;
					    		macAddress = beacon.MacAddress;
					    		
					    		//최초 계정일 경우
					    		if(GeofenceRepository.getMyGperList(InviteActivity.this).size() == 0)
					    		{
						    		final ArrayList<Group> userList = GeofenceRepository.getRegistMemberList(InviteActivity.this, beaconSn);
						    		
					    			if(userList.size() > 0)
					    			{
					    				final ArrayList<Group> itemList = new ArrayList<Group>();
					    				
					    				Group adminUser = userList.get(0);
					    				
					    				itemList.add(adminUser);
					    				
					    				// 같은 Usn이 없는 회원만 추가
					    				for(int i = 0; i < userList.size(); i++)
					    				{
					    					boolean exists = false;
					    					for(int j = 0; j < itemList.size(); j++)
					    					{
					    						if(userList.get(i).Usn == itemList.get(j).Usn)
					    						{
					    							exists = true;
					    							break;
					    						}
					    					}
					    					if(!exists)
					    					{
					    						itemList.add(userList.get(i));
					    					}
					    				}
					    				
					    				final Dialog dialog = new Dialog(InviteActivity.this, R.style.FullDialog);
							        	dialog.setContentView(R.layout.popup_regist_account);
							        	dialog.setCanceledOnTouchOutside(false);
							        	dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
							        	dialog.show();
							        	
							        	TextView btnOk = (TextView)dialog.findViewById(R.id.btn_ok);
							    		TextView btnCancel = (TextView)dialog.findViewById(R.id.btn_cancel);
							    		ListView itemListView = (ListView)dialog.findViewById(R.id.regist_list);
							    		
							    		final GroupAdapter adapter = new GroupAdapter(InviteActivity.this, R.layout.regist_account_list, itemList);
							    		
							    		itemListView.setAdapter(adapter);
							    			
							    		btnOk.setOnClickListener(new View.OnClickListener()
							    		{
							    			@Override
							    			public void onClick(View v)
							    			{
							    				ProgressDialog mDialog = ProgressDialog.show(InviteActivity.this, InviteActivity.this.getString(R.string.Common_Alert), 
								                		InviteActivity.this.getString(R.string.Common_Wait));
							                	mDialog.setCancelable(true);
							                	
							                	String virtualId = prefs.getString("JOIN_ID", "");
							                	
							                	int appVersionCode = 0;
												try
												{
													appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
												}
												catch (PackageManager.NameNotFoundException e)
												{
													e.printStackTrace();
												}
												
							                	GeofenceRepository.setMigrationAccount(InviteActivity.this, ((Group) adapter.getItem(adapter.selectedPosition)).Usn, virtualId, appVersionCode);
							                	
							                	BroadcastMessage chatMessage = new BroadcastMessage();
												 
												chatMessage.MessageType = 50015;	//전송 메시지 타입
												
												AppUtil.sendBroadcastMessage(InviteActivity.this, chatMessage);
							    				
												mDialog.dismiss();
												dialog.dismiss();
												InviteActivity.this.finish();
												
												Intent intent = new Intent(InviteActivity.this, IntroActivity.class);
												InviteActivity.this.startActivity(intent);
												
							    			}
							    		});
							    		
							    		btnCancel.setOnClickListener(new View.OnClickListener()
							    		{
							    			@Override
							    			public void onClick(View v)
							    			{
							    				step = 3;
								    	    	setStep(step);
							    				dialog.dismiss();
							    			}
							    		});
					    			}
					    			else
					    			{
					    				step = 3;
				    	            	setStep(step);
					    			}
					    		}
					    		else
					    		{
					    			step = 3;
			    	            	setStep(step);
					    		}
				    			
				    		}
				    		break;
				    	default :
				    	break;
			    	}
				}
			});
		}
		
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 100002);
			}
		}
	}
 
	/**
	 * Closing the scanning gate ends the RefreshTask chain; the receiver is unregistered only
	 * under the same check that registered it.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		scanning = false;
		
		if(AppUtil.checkDeviceApi18(this) == true)
		{
			unregisterReceiver(messageReceiver);
			BeaconScanner.linkBroadcastEnabled = false;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		AppUtil.ApplicationRestart(this);
		
	}
	

	/**
	 * Saves what onCreate restores; deviceNameEdit is null when onCreate stopped early on an
	 * unsupported device.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(deviceNameEdit != null)
		{
			outState.putString("nick_name", deviceNameEdit.getText().toString());
		}
		outState.putString("capture_name", captureName);
		outState.putString("beacon_type", beaconType);
		outState.putInt("beacon_sn", beaconSn);
	}

	/**
	 * Shows a dialog offering album or camera; each button tints on press, dismisses the dialog on
	 * release and starts the matching activity for onActivityResult. Returning true for every
	 * event keeps the button receiving the rest of the gesture.
	 */
	public void setImageSelect()
    {
        final Dialog dialog = new Dialog(InviteActivity.this, R.style.FullDialog);
        dialog.setContentView(R.layout.select_image_upload);
        dialog.setCanceledOnTouchOutside(false);
        
        final ImageView btnAlbum = (ImageView) dialog.findViewById(R.id.pop_btn_write_album);
        final ImageView btnCamera = (ImageView) dialog.findViewById(R.id.pop_btn_write_camera);
        
        btnAlbum.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ImageView nView = (ImageView)v;
                    nView.setColorFilter(Color.parseColor("#30000000"));
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP )
                {
                    ImageView nView = (ImageView)v;
                    nView.setColorFilter(Color.parseColor("#00000000"));
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_PICK_IMAGE);
                }
                return true;
            }
        });
        
        btnCamera.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ImageView nView = (ImageView)v;
                    nView.setColorFilter(Color.parseColor("#30000000"));
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP )
                {
                    ImageView nView = (ImageView)v;
                    nView.setColorFilter(Color.parseColor("#00000000"));
                    dialog.dismiss();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Names the capture famy_ plus a 14-digit local timestamp and .jpg, placed
                    // under pictures/famy in the app's external files directory, which is created
                    // first.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    intent.putExtra("return-data", true);
                    
                    captureName = "famy_" + format.format(new Date()) + ".jpg";
                    
                    AppUtil.makeDirectory(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy");
                    
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/famy", captureName)));
                    startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
                }
                return true;
            }
        });
        
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.show();
    }
}
