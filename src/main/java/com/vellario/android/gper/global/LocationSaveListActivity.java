/*
 * Lists saved location records from one of two sources, chosen by two text tabs: the server list
 * from GeofenceRepository, or .gper and .gpx files in the public Downloads folder. loadList
 * rebuilds the adapter each time a tab is tapped, and its server branch reuses items, which
 * onResume refreshes after onCreate's first load. The list views are held in static fields, so
 * onDestroy clears them only when they belong to this instance. A result for request 4005 opens
 * LocationSaveViewActivity on the returned file.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;

public class LocationSaveListActivity  extends AppCompatActivity {

	/**
	 * Static views and adapter, shared by every instance of this activity and reassigned in each
	 * onCreate.
	 */
	static ListView listView;
	static SaveFileAdapter adapter;
	SharedPreferences prefs;
	static TextView	countText, serverTab, folderTab;
    /**
     * Server entries cached by onResume; loadList("SERVER") uses them once set and fetches
     * directly only while this is still null.
     */
    ArrayList<SaveEntry> items;

	/**
	 * Fills the list for "SERVER" or, for any other value, from the Downloads folder; the two hint
	 * lines are hidden first and shown again only when there is something to list.
	 */
	private void loadList(String param) {
        ArrayList<SaveEntry> listObjects = new ArrayList<SaveEntry>();
        TextView tTop = (TextView) this.findViewById(R.id.txt_top_line);
        TextView tBottom = (TextView) this.findViewById(R.id.txt_bottom_line);
        tTop.setVisibility(View.GONE);
        tBottom.setVisibility(View.GONE);

        if(param.equals("SERVER")) {
            AppUtil.setLog("SERVER");
            ArrayList<SaveEntry> localItems;
            // onCreate calls loadList before onResume has run, so the first server load fetches
            // here; later tab taps reuse the cached list.
            if(items == null)
                localItems = GeofenceRepository.getLocationSaveList(LocationSaveListActivity.this, SessionState.getUsn(LocationSaveListActivity.this));
            else
                localItems = items;

            adapter = new SaveFileAdapter(LocationSaveListActivity.this, R.layout.location_save_list, localItems);
            listView.setAdapter(adapter);

            // The hint lines appear only when the server list has at least one entry.
            if(localItems.size() > 0) {
                tTop.setVisibility(View.VISIBLE);
                tBottom.setVisibility(View.VISIBLE);
            }

            // The count text is formatted with the number of entries; for example, 3 server
            // records put 3 into the famy_string_0357 format.
            countText.setText(getString(R.string.famy_string_0357, localItems.size()));
        } else {
            AppUtil.setLog("LOCAL");
            File dir = null;
            // Concatenating with "" turns the directory File into its path string.
            String file_path = "" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            try {
                FilenameFilter fnf = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Accepts names ending in "gper" or "gpx": "trip.gpx" and "walk.gper"
                        // pass, while "notes.txt" does not.
                        return (name.endsWith("gper") ? name.endsWith("gper")
                                : name.endsWith("gpx"));
                    }
                };
                dir = new File(file_path);
                File[] fList = dir.listFiles(fnf);
                int count = 0;
                // listFiles gives null when the folder cannot be listed; then the list stays empty
                // and the count is 0.
                if (fList != null) {
                    // Walks the array from its end, so entries appear in the reverse of the order
                    // listFiles returned; each local entry gets saveSn 0.
                    for (int i = fList.length - 1; i > -1; i--) {
                        SaveEntry entry = new SaveEntry();
                        entry.fileName = fList[i].getName();
                        entry.saveSn = 0;
                        listObjects.add(entry);
                        count += 1;
                    }
                    // Shown whenever the folder could be listed, even if no file matched.
                    tTop.setVisibility(View.VISIBLE);
                    tBottom.setVisibility(View.VISIBLE);
                }

                adapter = new SaveFileAdapter(LocationSaveListActivity.this, R.layout.location_save_list, listObjects);
                listView.setAdapter(adapter);
                countText.setText(getString(R.string.famy_string_0357, count));
            } catch (Exception e) {
                // An exception leaves the current list and count unchanged and is only logged.
                AppUtil.setLog("Exception : " + e.getMessage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 4005 is handled; a cancelled result or a missing data Intent is
        // ignored.
        if(requestCode == 4005)
        {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri originalUri = data.getData();
                // An OK result without a Uri shows an alert instead of opening the viewer.
                if(originalUri == null)
                {
                    new AlertDialog.Builder(LocationSaveListActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.Common_Alert))
                            .setMessage(getString(R.string.famy_string_0358))
                            .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();
                }
                else
                {
                    Intent gotoActivity = new Intent(LocationSaveListActivity.this, LocationSaveViewActivity.class);
                    // The Uri's path, not the Uri itself, is passed as DATA_PATH.
                    gotoActivity.putExtra("DATA_PATH", originalUri.getPath());
                    // CLEAR_TOP with SINGLE_TOP reuses a viewer already on the back stack instead
                    // of stacking another one.
                    gotoActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(gotoActivity);
                }
            }
        }
    }


    @Override
	protected void onCreate(Bundle savedInstanceState) {
				AppUtil.setStrictMode();
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_save);

		prefs = getSharedPreferences("mypref", Context.MODE_PRIVATE);
		// Records the current time in milliseconds under LAST_MAIN_LAUNCH each time this screen is
		// created.
		SharedPreferences.Editor e = prefs.edit();
		e.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
		e.commit();

		countText = (TextView)this.findViewById(R.id.text_count_data);
		listView = (ListView)this.findViewById(R.id.location_save_list);
		listView.setDivider(null);
		listView.setAdapter(null);

        serverTab = (TextView) findViewById(R.id.txt_server);
        folderTab = (TextView)findViewById(R.id.txt_folder);

        RadioButton radioServer = (RadioButton) findViewById(R.id.select_famy_server);

        // The server source starts selected: its radio is checked, its tab is drawn black and the
        // folder tab grey, matching the loadList("SERVER") call below.
        radioServer.setChecked(true);
        serverTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The active tab is drawn black and the other grey before the list reloads.
                serverTab.setTextColor(Color.parseColor("#000000"));
                folderTab.setTextColor(Color.parseColor("#cbcbcb"));
                loadList("SERVER");
            }
        });
        folderTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverTab.setTextColor(Color.parseColor("#cbcbcb"));
                folderTab.setTextColor(Color.parseColor("#000000"));

                loadList("FOLDER");
            }
        });

        serverTab.setTextColor(Color.parseColor("#000000"));
        folderTab.setTextColor(Color.parseColor("#cbcbcb"));

		loadList("SERVER");

        // 닫기버튼
        LinearLayout close = (LinearLayout) this.findViewById(R.id.btn_close);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
	}

	@Override
	protected void onResume() {
        // Refreshes the server cache on every return to the screen; the shown list changes only on
        // the next loadList call.
        items = new ArrayList<>();
        items = GeofenceRepository.getLocationSaveList(LocationSaveListActivity.this, SessionState.getUsn(LocationSaveListActivity.this));
        super.onResume();
	}

	@Override
	protected void onDestroy() {
        // Drop the static references only if they still belong to this instance.
        if (listView != null && listView == this.findViewById(R.id.location_save_list)) {
            listView.setAdapter(null);
            listView = null;
            adapter = null;
            countText = null;
            serverTab = null;
            folderTab = null;
        }
        super.onDestroy();
	}
}
