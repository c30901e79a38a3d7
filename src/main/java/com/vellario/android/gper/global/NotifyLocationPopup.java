/*
 * Shows pending notify locations in a popup that can appear over the lock screen, one at a time.
 * onCreate sets up the window and the message receiver, sets isShowing and requests the map.
 * onMapReady then binds the text views, loads the list from GeofenceRepository and wires the
 * buttons. The views only exist from that point, so showLocation must not run earlier.
 * showLocation draws the entry at currentIndex: "C" entries get a map marker, an accuracy circle
 * and a camera move, and others hide the map. The prev and next buttons move currentIndex within
 * the list's bounds. A broadcast of message type 50002 reloads the list, and onDestroy unregisters
 * the receiver, resets the repository's notify locations and clears isShowing.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
public class NotifyLocationPopup extends FragmentActivity implements OnMapReadyCallback {

	// Created in onCreate and given its GoogleMap in onMapReady; every MapSystem call in
	// showLocation draws through it.
	private MapHolder mapHolder;
	// Static and package-visible; true from onCreate until onDestroy.
	static boolean isShowing = false;
	
	private ArrayList<LocationInfo> notifyLocations;
	// Index into notifyLocations of the entry on screen; the prev and next handlers keep it
	// between 0 and size-1.
	private int currentIndex = 0;

	private TextView nameView;
	private TextView countView;
	private TextView messageView;

	// 화면에 보여줄 지역 표시를 위한 메소드
	private void showLocation(int Index) {

		// Index must be within notifyLocations; loadNotifyLocations passes 0 only for a non-empty
		// list, and the touch handlers check bounds before calling.
		currentIndex = Index;

		LinearLayout mapLayout = (LinearLayout) findViewById(R.id.layout_map);
		TextView btnGo =(TextView) findViewById(R.id.btn_go);
		
		// Counter is 1-based, for example index 0 of a 3-entry list shows "1/3".
		countView.setText((currentIndex + 1) + "/" + notifyLocations.size());

		nameView.setText(notifyLocations.get(currentIndex).name);
		
		if (notifyLocations.get(currentIndex).status.equals("C")){
			
			btnGo.setText(getString(R.string.item_shop_115));
			
			messageView.setText(notifyLocations.get(currentIndex).message);
			
			mapLayout.setVisibility(View.VISIBLE);
			
			// Clearing first removes the previous entry's marker and circle, so paging through
			// entries does not pile them up on the map.
			MapSystem.setMapClear(NotifyLocationPopup.this, "GOOGLE", mapHolder);
			
			String trackingName = notifyLocations.get(currentIndex).name;
			LatLng trackingPoint = new LatLng(notifyLocations.get(currentIndex).latitude, notifyLocations.get(currentIndex).longitude);
			
			MapSystem.addMarkerDefault(NotifyLocationPopup.this, "GOOGLE", mapHolder, notifyLocations.get(currentIndex).latitude, notifyLocations.get(currentIndex).longitude, trackingName, null);
			MapSystem.addCircle("GOOGLE", mapHolder, trackingPoint, notifyLocations.get(currentIndex).accuracy);
			MapSystem.moveCamera("GOOGLE", mapHolder, trackingPoint, 15.0f);
			
		}else{
			mapLayout.setVisibility(View.GONE);
			
			messageView.setText(notifyLocations.get(currentIndex).message);
			btnGo.setText(getString(R.string.Common_Go));	
		}
		
	}

	private void loadNotifyLocations(){

		// On a null or empty result nothing is redrawn, so the screen keeps showing the previous
		// entry, and currentIndex keeps its old value.
		notifyLocations = GeofenceRepository.getNotifyLocation(NotifyLocationPopup.this, 0, 0, "R", 100);

		if (notifyLocations != null && notifyLocations.size() > 0){
			showLocation(0);
		}		
	}

	private void initViews() {

	}

	// 메시지 수신에 대한 이벤트 리스너
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context Context, Intent intent) {

			// The broadcast must carry a "message" extra, or getExtras() or the lookup below
			// fails.
			String Message = intent.getExtras().getString("message");

			// countView stays null until onMapReady binds it, so this check stops a broadcast from
			// reloading and drawing before the views and map exist.
			if (countView != null && GeofenceRepository.getMessageInfo(NotifyLocationPopup.this, Message).MessageType == 50002){
				loadNotifyLocations();
			}
		}
	};

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onStop() {

		super.onStop();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppUtil.setStrictMode();

		KeyguardManager km =(KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// On a locked screen the activity switches to the platform black theme before its content
		// is set.
		if(km.inKeyguardRestrictedInputMode()) {
			setTheme(android.R.style.Theme_Black);

		} 

		// Class.forName loads and initialises AsyncTask on the main thread, ahead of any other use
		// of the class.
		try {
			Class.forName("android.os.AsyncTask");
		} catch( ClassNotFoundException e ) {
			e.printStackTrace();
		
		}

		// 윈도우 타이틀 바를 제거하고 잠금 화면 위에 표시함
		Window window = this.getWindow();
		// requestFeature must come before setContentView, or the platform throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.notify_location_popup);

		// 메시지를 수신할 Receiver와 Filter를 등록함
		AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));


		// 사용자 번호가 없으면 세션 정보를 갱신함
		if (SessionState.getUsn(this) <= 0) {
			SessionState.RefreshSession(this, "UPDATE");
		}

		isShowing = true;

		// 지도 초기화
		mapHolder = new MapHolder();
		((MapFragment)this.getFragmentManager().findFragmentById(R.id.notify_map)).getMapAsync(this);
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Pairs with the registration in onCreate; the list state and isShowing are then reset so
		// a later popup starts fresh.
		this.unregisterReceiver(messageReceiver);
		GeofenceRepository.resetNotifyLocation(NotifyLocationPopup.this);
		isShowing = false;
	}

	@Override
	public void onMapReady(GoogleMap map) {

		mapHolder.GOOGLE_MAP = map;

		messageView = (TextView)findViewById(R.id.message);
		countView = (TextView)findViewById(R.id.message_count);
		nameView = (TextView)findViewById(R.id.message_name);

		// Runs after the three text views are bound, because showLocation writes to them.
		loadNotifyLocations();

		initViews();

		
		TextView btnGo = (TextView) findViewById(R.id.btn_go);
		btnGo.setClickable(true);
		btnGo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// Guards an empty reload, where no entry exists at currentIndex.
				if (notifyLocations.isEmpty()){
					return;
				}

				// "C" entries hand their group, user, date and position to PlaceViewActivity.
				// SINGLE_TOP with CLEAR_TOP reuses an instance already in the task instead of
				// stacking a new one.
				if (notifyLocations.get(currentIndex).status.equals("C")){
					Intent notiIntent = new Intent(NotifyLocationPopup.this, PlaceViewActivity.class);

					notiIntent.putExtra("FROM", "NOTIFY_POPUP");
					notiIntent.putExtra("GROUP_SN", notifyLocations.get(currentIndex).groupSn);
					notiIntent.putExtra("USN", notifyLocations.get(currentIndex).usn);
					notiIntent.putExtra("LOCATION_DATE", notifyLocations.get(currentIndex).date);

					notiIntent.putExtra("ACCURACY", notifyLocations.get(currentIndex).accuracy);
					notiIntent.putExtra("LATITUDE", notifyLocations.get(currentIndex).latitude);
					notiIntent.putExtra("LONGITUDE", notifyLocations.get(currentIndex).longitude);

					notiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					NotifyLocationPopup.this.startActivity(notiIntent);
					NotifyLocationPopup.this.finish();		
					NotifyLocationPopup.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);			
				}else{
					Intent notiIntent = new Intent(NotifyLocationPopup.this, IntroActivity.class);
					notiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					NotifyLocationPopup.this.startActivity(notiIntent);
					NotifyLocationPopup.this.finish();					
				}
				
			}
		});

		TextView btnCancel =(TextView) findViewById(R.id.btn_cancel);
		btnCancel.setClickable(true);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				finish();
				
			}
		});

		ImageView btnPrev = (ImageView) findViewById(R.id.btn_prev);
		btnPrev.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// ACTION_DOWN tints the arrow with translucent black. Returning true claims the
				// gesture, so the view also receives the matching ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int setFilter2 = Color.parseColor("#30000000");
					((ImageView)view).setColorFilter(setFilter2);

					return true;	            
				}

				// On release the tint is cleared and the index steps back only when not already at
				// the first entry.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int setFilter2 = Color.parseColor("#00000000");
					((ImageView)view).setColorFilter(setFilter2);

					if (currentIndex > 0){
						currentIndex--;
						showLocation(currentIndex);
					}
					
					return true;	            
				}

				return false;
			}
		});

		ImageView btnNext = (ImageView) findViewById(R.id.btn_next);
		btnNext.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int setFilter2 = Color.parseColor("#30000000");
					((ImageView)view).setColorFilter(setFilter2);

					return true;	            
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					int setFilter2 = Color.parseColor("#00000000");
					((ImageView)view).setColorFilter(setFilter2);

					// For example, with 3 entries at index 2, 3 < 3 is false, so the last entry
					// stays on screen.
					if (currentIndex + 1 < notifyLocations.size()){
						currentIndex++;
						showLocation(currentIndex);
					}					
					
					return true;	            
				}

				return false;
			}
		});

	}
}
