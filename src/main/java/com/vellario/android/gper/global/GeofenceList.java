/*
 * Lists the stored geofences of one member, picked from a spinner of the user's group list.
 * onResume reloads every geofence for the session user, and refreshList rebuilds the adapter with
 * only the rows whose usn matches the selected member. Picking another member reruns refreshList
 * on the loaded data without reloading, while broadcast messages 50023 and 40001 reload and
 * refresh after 500 ms. The selected member and the loaded list live in fields shared by these
 * paths.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Date;

public class GeofenceList extends Activity {
	static ArrayList<Geofence> geofenceItems;
	static GeofenceAdapter adapter;
	static ListView geofenceListView;
	Group selectedMember;
	static int memberGeofenceCount = 0;
	static boolean geofenceEnabled = false;

	/**
	 * Walks the user's member settings, skipping any whose validDate has passed and any GEOFENCE
	 * setting for another member's Usn; a current GEOFENCE setting for selectedMember returns true
	 * from inside the loop.
	 */
	private boolean isGeofenceEnabled() {
		int usn = SessionState.getUsn(GeofenceList.this);
		ArrayList<MemberSetting> memberSettings = GeofenceRepository.getMemberSettings(GeofenceList.this, usn, false);
		// Current time in epoch milliseconds, compared directly with validDate.
		long milliseconds = new Date().getTime();

		if (memberSettings.size() > 0) {
			for (int i = 0; i < memberSettings.size(); i++) {
				if (memberSettings.get(i).validDate < milliseconds) {
					// 시간이 만료된 경우 -> pass
				} else if (memberSettings.get(i).settingType.equals("GEOFENCE")) {
					if (memberSettings.get(i).groupUsn != selectedMember.Usn) {
						// 다른 멤버의 설정 값 -> pass
					} else {
						// 선택된 멤버의 Geofence 설정 값이 존재하는 경우
						return true;
					}
				}
			}
		}
		return true;
	}

	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle extras = intent.getExtras();
			final String strExtraMessage = extras.getString("message");

			// Broadcasts without a "message" extra are ignored.
			if (strExtraMessage == null)
				return;
			BroadcastMessage broadcastInfo = GeofenceRepository.getMessageInfo(GeofenceList.this, strExtraMessage);

			switch (broadcastInfo.MessageType) {

			case 50023:
				// Both message types reload from the repository and rebuild the list half a second
				// later, on the looper of the thread running onReceive.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadGeofences();
						refreshList();
					}
				}, 500);
				break;

			case 40001:
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadGeofences();
						refreshList();
					}
				}, 500);
				break;
			}
		}
	};

	/**
	 * Replaces the whole list with every geofence of the session user; refreshList does the
	 * per-member filtering.
	 */
	private void loadGeofences() {
		geofenceItems = GeofenceRepository.getGeofenceList(GeofenceList.this, SessionState.getUsn(GeofenceList.this), true);
	}

	private void refreshList() {
		geofenceEnabled = isGeofenceEnabled();
		// A new empty adapter is set on each refresh, so rows from the previous member never carry
		// over.
		adapter = new GeofenceAdapter(GeofenceList.this, R.layout.geofence_list, new ArrayList<Geofence>());
		geofenceListView.setAdapter(adapter);
		adapter.clear();
		memberGeofenceCount = 0;

		// The first pass only counts the member's geofences into memberGeofenceCount; the second
		// adds them and stamps the member's GroupSn on each item.
		if (geofenceItems.size() > 0) {
			for (int i = 0; i < geofenceItems.size(); i++) {
				if (selectedMember.Usn == geofenceItems.get(i).usn) {
					memberGeofenceCount++;
				}
			}
			for (int i = 0; i < geofenceItems.size(); i++) {
				if (selectedMember.Usn == geofenceItems.get(i).usn) {
					Geofence item = geofenceItems.get(i);
					item.groupSn = selectedMember.GroupSn;
					adapter.add(item);
				}
			}
		}

		// When the member has no geofences, one blank Geofence carrying the member's GroupSn and
		// Usn is added, so the list shows a single row instead of none while memberGeofenceCount
		// stays 0.
		if (adapter.getCount() == 0) {
			Geofence item = new Geofence();
			item.groupSn = selectedMember.GroupSn;
			item.usn = selectedMember.Usn;
			adapter.add(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.setStrictMode();
		setContentView(R.layout.activity_geofence_list);
		Intent originIntent = getIntent();
		int selectedIndex = 0;
		// Finds the group whose Usn equals the USN extra (0 if absent); a later match overrides an
		// earlier one, and with no match selectedIndex stays 0.
		for (int i = 0; i < GeofenceRepository.getMyGperList(GeofenceList.this).size(); i++) {
			if (originIntent.getIntExtra("USN", 0) == ((Group) GeofenceRepository.getMyGperList(GeofenceList.this).get(i)).Usn) {
				selectedMember = (Group) GeofenceRepository.getMyGperList(GeofenceList.this).get(i);
				selectedIndex = i;
			}
		}

		geofenceListView = (ListView) findViewById(R.id.geofence_list);
		geofenceListView.setDivider(null);

		Spinner spinner = (Spinner) findViewById(R.id.spinner_member);
		// Labels are the group names in list order, so a spinner position maps to the same index
		// in getMyGperList.
		final String [] items = new String[GeofenceRepository.getMyGperList(GeofenceList.this).size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = ((Group) GeofenceRepository.getMyGperList(GeofenceList.this).get(i)).Name;
		}
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String> (GeofenceList.this, R.layout.spinner_text_big, items);
		spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
		spinner.setSelection(selectedIndex);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long arg3) {
				selectedMember = (Group) GeofenceRepository.getMyGperList(GeofenceList.this).get(position);
				refreshList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Nothing.
			}
		});

		LinearLayout closeButton = (LinearLayout) findViewById(R.id.btn_close);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means geofences changed elsewhere show up when this screen
		// comes back to the front.
		AppUtil.ApplicationRestart(GeofenceList.this);
		loadGeofences();
		refreshList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(messageReceiver);
	}
}
