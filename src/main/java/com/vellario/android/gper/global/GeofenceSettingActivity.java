/*
 * Provides a screen for creating or editing one geofence: the member it is for, a name, a radius,
 * entry and exit flags, and a pinned location on either a Google map or a Daum map, chosen by
 * MapSystem.getMapSystem. onCreate resets the static form state, reads the intent extras, and
 * wires up the search box, spinners and buttons. For Google it then waits for onMapReady to load
 * the stored geofence and place the marker and circle; for Daum it builds the map at once through
 * initDaumMap and setUpGeofenceView. Search results, autocomplete picks and pin drags all write
 * the static latitude and longitude. Saving copies the form into the other static fields and runs
 * SaveGeofenceTask, which sends them through GeofenceRepository.setGeofenceSetting on a background
 * thread.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.vellario.android.gper.global.model.ResponseResult;
import com.vellario.android.gper.global.config.AppConstants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google map callback and both Daum listener interfaces, so either map can drive
 * the same form; the active map system decides which callbacks actually fire.
 */
public class GeofenceSettingActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
        OnMapReadyCallback, MapView.MapViewEventListener, MapView.POIItemEventListener {

    /**
     * Opened in onCreate; used to write the RESTART flag on the Daum path and to read the last
     * known location when the Google map has nothing better.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;

    /**
     * Identifies the geofence being edited; onMapReady and setUpGeofenceView copy a stored
     * geofence into these fields only when its sn equals this value, so with no matching entry the
     * intent values stay.
     */
    static int geofenceSn = 0;
    static int groupSn = 0;
    static int groupUsn = 0;
    /**
     * Radius in meters, the same unit the Google Circle takes; it always holds one of
     * radiusOptions after the radius spinner fires, but it is 0 until then unless a stored
     * geofence supplies it.
     */
    static int radius = 0;
    static String geofenceName = "";
    /**
     * In and out flags come from a stored geofence's enabled and alarmOn fields respectively, and
     * go back to the server in that same order.
     */
    static boolean inEnabled = true;
    static boolean outEnabled = true;
    /**
     * Location that SaveGeofenceTask sends; the pair (0, 0) is taken by onMapReady to mean that no
     * location has been chosen yet.
     */
    static double latitude = 0;
    static double longitude = 0;

    /**
     * Holds the Daum MapView in DAUM_MAP; the Google path creates it too but draws through
     * googleMap instead.
     */
    static MapHolder mapHolder;
    /**
     * Kept so onDraggablePOIItemMoved can move the pin that was last added to the Daum map.
     */
    static MapPOIItem daumPoiItem;
    static GoogleMap googleMap;
    static Marker googleMarker;
    static Circle googleCircle;

    /**
     * Center used by the Daum paths to draw the zone; the Google path keeps its center in
     * googleMarker and googleCircle instead.
     */
    LatLng selectedLatLng;

    /**
     * Written by the SearchAdapter filter and read by the adapter and onItemClick, so a row
     * position always refers to the latest search.
     */
    static ArrayList<PlaceItem> searchResults;
    static SearchAdapter searchAdapter;

    static Spinner memberSpinner;
    static Spinner radiusSpinner;
    static EditText geofenceNameInput;
    static CheckBox inCheckBox;
    static CheckBox outCheckBox;

    static LinearLayout closeButton;
    static LinearLayout saveButton;

    /**
     * Radius choices from the server settings; every radius spinner position is an index into this
     * array, so the spinner and the array must stay the same length.
     */
    static int[] radiusOptions;

    /**
     * Member the screen opens on; on save it is replaced by the member chosen in the member
     * spinner.
     */
    static Group currentGper;
    static ProgressDialog progressDialog;

    /**
     * Current user's stored geofences, loaded in onMapReady or setUpGeofenceView to find the one
     * being edited.
     */
    static ArrayList<Geofence> geofenceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppUtil.setStrictMode();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence_setting);

        // Static fields outlive the activity instance, so values from a previous edit are cleared
        // before the intent fills them in again.
        geofenceSn = 0;
        groupSn = 0;
        groupUsn = 0;
        radius = 0;
        geofenceName = "";
        inEnabled = true;
        outEnabled = true;

        radiusOptions = AppConstants.SERVER_SETTINGS.GEOFENCE_RADIUS;

        Intent intent = getIntent();
        // USN picks the member to show first; the search below compares it with each member's Usn.
        int intentUsn = intent.getIntExtra("USN", 0);
        geofenceSn = intent.getIntExtra("GEOFENCE_SN", 0);
        groupSn = intent.getIntExtra("GROUP_SN", 0);
        groupUsn = intent.getIntExtra("GROUP_USN", 0);
        latitude = intent.getDoubleExtra("LATITUDE", 0);
        longitude = intent.getDoubleExtra("LONGITUDE", 0);

        // Linear search for the member whose Usn matches the intent; the first match wins and ends
        // the loop.
        for (int i = 0; i < GeofenceRepository.getMyGperList(this).size(); i++) {
            if (intentUsn == GeofenceRepository.getMyGperList(this).get(i).Usn) {
                currentGper = GeofenceRepository.getMyGperList(this).get(i);
                break;
            }
        }

        // With no match the first member is used, so getMyGperList must hold at least one entry
        // here or get(0) throws IndexOutOfBoundsException.
        if (currentGper == null) {
            currentGper = GeofenceRepository.getMyGperList(this).get(0);
        }

        // 검색창 셋팅
        searchAdapter = new SearchAdapter(this, R.layout.geofence_setting_list);
        // Typing fills the dropdown through SearchAdapter's filter, while pressing Done searches
        // the typed text directly and jumps to the first match.
        final AutoCompleteTextView autoComplete = (AutoCompleteTextView) findViewById(R.id.autocomplete);
        autoComplete.setAdapter(searchAdapter);
        autoComplete.setOnItemClickListener(this);
        autoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    final String searchAddress = autoComplete.getText().toString();
                    // searchAddress blocks until the HTTP response arrives or fails, so it runs on
                    // its own thread and the result is shown on the UI thread. Only the first match
                    // is used, and an empty list shows the not-found alert.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<PlaceItem> result = searchAddress(searchAddress);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // searchAddress returns an empty list rather than null on any
                                    // failure, so a failed request also ends up in the not-found
                                    // alert below.
                                    if (result.size() > 0) {
                                        autoComplete.setText("");
                                        String addressName = result.get(0).name;

                                        // GOOGLE and DAUM are tested separately; any other value
                                        // moves neither map.
                                        if (MapSystem.getMapSystem(GeofenceSettingActivity.this).equals("GOOGLE")) {
                                            moveToPlace(addressName, result.get(0).latitude, result.get(0).longitude, true);
                                        }

                                        if (MapSystem.getMapSystem(GeofenceSettingActivity.this).equals("DAUM")) {
                                            // Clearing first removes the previous pin and zone, so
                                            // only one pin remains after each search.
                                            DaumMapHelper.setMapClear(GeofenceSettingActivity.this, mapHolder.DAUM_MAP);

                                            selectedLatLng = new LatLng(result.get(0).latitude, result.get(0).longitude);

                                            JSONObject objInfo = new JSONObject();
                                            try {
                                                objInfo.put("Profile", "");
                                                objInfo.put("PinCode", "");
                                                objInfo.put("Status", "");
                                                objInfo.put("Time", "");
                                                objInfo.put("Accuracy", "");
                                                objInfo.put("Address", "");
                                                objInfo.put("Version", "");
                                                objInfo.put("POIInfo", "");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // The pin is draggable so that dropping it fires
                                            // onDraggablePOIItemMoved; the anchor (0.5, 0.9)
                                            // places the point near the bottom center of the icon.
                                            MapPOIItem poiItem = new MapPOIItem();
                                            poiItem.setItemName("");
                                            poiItem.setTag(1);
                                            poiItem.setMapPoint(MapPoint.mapPointWithGeoCoord(result.get(0).latitude, result.get(0).longitude));
                                            poiItem.setMarkerType(MapPOIItem.MarkerType.CustomImage);
                                            poiItem.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
                                            poiItem.setCustomImageAutoscale(false);
                                            poiItem.setCustomImageResourceId(R.drawable.ico_pin);
                                            poiItem.setCustomImageAnchor(0.5f, 0.9f);

                                            DaumMapHelper.setMarkerWindow(GeofenceSettingActivity.this, "", "", "", null, 0);

                                            poiItem.setShowCalloutBalloonOnTouch(false);
                                            poiItem.setShowDisclosureButtonOnCalloutBalloon(false);
                                            poiItem.setDraggable(true);

                                            mapHolder.DAUM_MAP.addPOIItem(poiItem);

                                            // Stored so that a later drag moves this same item.
                                            daumPoiItem = poiItem;

                                            // Updating the static coordinates here is what makes a
                                            // later save use the searched location.
                                            latitude = result.get(0).latitude;
                                            longitude = result.get(0).longitude;

                                            // Zoom level 13 is used for every Daum camera move in
                                            // this class.
                                            MapSystem.moveCamera(MapSystem.getMapSystem(GeofenceSettingActivity.this), mapHolder, selectedLatLng,13);

                                            // The old zone is removed before the new one is added
                                            // so exactly one circle shows, centered on the new
                                            // point with the current radius.
                                            DaumMapHelper.removeGeofenceZoneDefault(GeofenceSettingActivity.this, mapHolder.DAUM_MAP);
                                            DaumMapHelper.addGeofenceZoneDefault(GeofenceSettingActivity.this, mapHolder.DAUM_MAP, selectedLatLng, radius);
                                        }
                                    } else {
                                        new AlertDialog.Builder(GeofenceSettingActivity.this)
                                                .setTitle(getString(R.string.Common_Alert))
                                                .setMessage(getString(R.string.gper_string_0160))
                                                .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            });
                        }
                    }).start();
                }
                // Returning false lets the widget also run its default handling for the action.
                return false;
            }
        });

        prefs = getSharedPreferences("mypref", Activity.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        memberSpinner = (Spinner) findViewById(R.id.spinner_member);
        radiusSpinner = (Spinner) findViewById(R.id.spinner_radius);
        closeButton = (LinearLayout) findViewById(R.id.btn_close);
        saveButton = (LinearLayout) findViewById(R.id.btn_save);
        geofenceNameInput = (EditText) findViewById(R.id.edit_geofence_name);
        inCheckBox = (CheckBox) findViewById(R.id.check_geofence_in);
        outCheckBox = (CheckBox) findViewById(R.id.check_geofence_out);

        // Takes the first location record for the member where both latitude and longitude are
        // non-zero; if none qualifies, selectedLatLng stays at (0, 0).
        ArrayList<LocationInfo2> locationInfo = GeofenceRepository.getLocationInfo(this, currentGper.Usn, new Date().getTime(), 0);
        selectedLatLng = new LatLng(0, 0);
        for (int i = 0; i < locationInfo.size(); i++) {
            if (locationInfo.get(i).longitude != 0 && locationInfo.get(i).latitude != 0) {
                selectedLatLng = new LatLng(locationInfo.get(i).latitude, locationInfo.get(i).longitude);
                break;
            }
        }

        // Closes without saving; on the Daum path setUpGeofenceView replaces this listener.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog.Builder builder;

                // Three outcomes: neither checkbox checked shows an alert, an empty name shows
                // another alert, and otherwise a confirmation whose OK starts the save.
                if (inCheckBox.isChecked() || outCheckBox.isChecked()) {
                    if (geofenceNameInput.getText().toString().equals("")) {
                        builder = new androidx.appcompat.app.AlertDialog.Builder(GeofenceSettingActivity.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(getString(R.string.Common_Alert))
                                .setMessage(getString(R.string.famy_string_0434))
                                .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    } else {
                        builder = new androidx.appcompat.app.AlertDialog.Builder(GeofenceSettingActivity.this, R.style.AppCompatAlertDialogStyle)
                                .setTitle(getString(R.string.Common_Alert))
                                .setMessage(getString(R.string.famy_string_0436))
                                .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The form values are copied into the static fields just
                                        // before saving, because SaveGeofenceTask reads them from
                                        // its background thread. geofenceSn, latitude and
                                        // longitude are not taken from the form; they keep what
                                        // the intent, the geofence list, a search or a pin drag
                                        // last set. The zone is saved for the member chosen
                                        // in the member spinner.
                                        currentGper = GeofenceRepository.getMyGperList(GeofenceSettingActivity.this).get(memberSpinner.getSelectedItemPosition());
                                        groupSn = currentGper.GroupSn;
                                        groupUsn = currentGper.Usn;
                                        geofenceName = geofenceNameInput.getText().toString();
                                        inEnabled = inCheckBox.isChecked();
                                        outEnabled = outCheckBox.isChecked();
                                        // The saved radius comes from the spinner position, so it
                                        // is always one of radiusOptions, whatever value the
                                        // radius field held before.
                                        radius = radiusOptions[radiusSpinner.getSelectedItemPosition()];

                                        // The wait dialog can be canceled, but canceling only
                                        // hides it; the task keeps running and onPostExecute still
                                        // acts on its result.
                                        progressDialog = progressDialog.show(GeofenceSettingActivity.this, getString(R.string.Common_Alert), getString(R.string.Common_Wait));
                                        progressDialog.setCancelable(true);
                                        new SaveGeofenceTask().execute();
                                    }
                                })
                                .setNegativeButton(getString(R.string.Common_Cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                } else {
                    builder = new androidx.appcompat.app.AlertDialog.Builder(GeofenceSettingActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setTitle(getString(R.string.Common_Alert))
                            .setMessage(getString(R.string.gper_string_0117))
                            .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }

                builder.show();
            }
        });

        // The spinner lists the same entries in the same order as getMyGperList and starts on
        // currentGper. Saving takes the member selected here.
        String[] memberArray = new String[GeofenceRepository.getMyGperList(this).size()];
        int defaultPosition = 0;
        for (int i = 0; i < memberArray.length; i++)
        {
            memberArray[i] = GeofenceRepository.getMyGperList(this).get(i).Name;
            if (GeofenceRepository.getMyGperList(this).get(i).Usn == currentGper.Usn)
            {
                // If two members share a Usn, the later one sets the default position.
                defaultPosition = i;
            }
        }
        ArrayAdapter<String> memberAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item, memberArray);
        memberAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        memberSpinner.setAdapter(memberAdapter);
        memberSpinner.setSelection(defaultPosition);

        // Labels show meters below 1000 and kilometers from 1000 upward using float division, so
        // 500 becomes "500m", 1500 becomes "1.5km" and 1000 becomes "1.0km".
        String[] arraySpinner = new String[radiusOptions.length];
        for (int i = 0; i < radiusOptions.length; i++)
        {
            if (radiusOptions[i] < 1000) {
                arraySpinner[i] = radiusOptions[i] + "m";
            } else {
                arraySpinner[i] = radiusOptions[i]/(float)1000 + "km";
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_dropdown_item, arraySpinner);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        radiusSpinner.setAdapter(adapter);
        // Position 0 is only a start; onMapReady or setUpGeofenceView selects the stored
        // geofence's radius later.
        radiusSpinner.setSelection(0);
        radiusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each selection overwrites the radius field, including the selections made in
                // code when a stored geofence loads.
                radius = radiusOptions[position];

                if (MapSystem.getMapSystem(GeofenceSettingActivity.this).equals("GOOGLE")) {
                    // The circle is null until onMapReady creates it, so a selection made before
                    // the map is ready only updates the field.
                    if (googleCircle != null) {
                        googleCircle.setRadius(radius);
                    }
                } else {
                    // Every non-GOOGLE system redraws the Daum zone around selectedLatLng with the
                    // new radius.
                    DaumMapHelper.removeGeofenceZoneDefault(GeofenceSettingActivity.this, mapHolder.DAUM_MAP);
                    DaumMapHelper.addGeofenceZoneDefault(GeofenceSettingActivity.this, mapHolder.DAUM_MAP, selectedLatLng, radius);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mapHolder = new MapHolder();
        if (MapSystem.getMapSystem(this).equals("GOOGLE")) {
            // getMapAsync calls onMapReady later, and the form is filled from the stored geofence
            // there.
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        } else {
            // The Daum map is built right away; setUpGeofenceView, called from initDaumMap, fills
            // the form.
            initDaumMap();
            // commit writes the flag synchronously before onCreate returns.
            prefsEditor.putBoolean("RESTART", true);
            prefsEditor.commit();
        }
    }

    /**
     * Creates the marker and circle, loads the stored geofence into the statics and the form, and
     * picks the starting location; moveToPlace depends on googleMap, googleMarker and
     * googleCircle, so it must not run before this method.
     */
    @Override
    public void onMapReady(GoogleMap _googleMap) {

        googleMap = _googleMap;

        googleMap.setIndoorEnabled(true);

        MarkerInfoWindowAdapter2 markerInfoWindowAdapter = new MarkerInfoWindowAdapter2(this);
        googleMap.setInfoWindowAdapter(markerInfoWindowAdapter);

        // The marker starts at (0, 0) and is moved by moveToPlace below; it is draggable, so
        // onMarkerDragEnd can pick up a new location.
        googleMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(0, 0))
                .title("")
                .snippet("")
                .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ico_pin))))
                .draggable(true));

        // The starting radius of 10 is replaced by moveToPlace with the radius at the spinner's
        // current position.
        googleCircle = googleMap.addCircle(new CircleOptions()
                .center(new LatLng(0, 0))
                .fillColor(Color.parseColor("#50bfe47a"))
                .strokeColor(Color.parseColor("#30000000"))
                .strokeWidth(3)
                .radius(10));

        // Copies the fields of the geofence whose sn equals geofenceSn; if several match, the last
        // one wins, and if none match the intent values stay.
        geofenceList = GeofenceRepository.getGeofenceList(this, SessionState.getUsn(this), false);

        if (geofenceList.size() > 0) {
            for (int i = 0; i < geofenceList.size(); i++) {
                if (geofenceSn == geofenceList.get(i).sn) {
                    geofenceSn = geofenceList.get(i).sn;
                    groupSn = geofenceList.get(i).groupSn;
                    groupUsn = geofenceList.get(i).usn;
                    radius = geofenceList.get(i).radius;
                    geofenceName = geofenceList.get(i).name;
                    inEnabled = geofenceList.get(i).enabled;
                    outEnabled = geofenceList.get(i).alarmOn;
                    latitude = geofenceList.get(i).latitude;
                    longitude = geofenceList.get(i).longitude;
                }
            }
        }

        // These locals look up the same view ids as the static fields, so they refer to the same
        // widgets.
        CheckBox inCheckBox = (CheckBox) findViewById(R.id.check_geofence_in);
        CheckBox outCheckBox = (CheckBox) findViewById(R.id.check_geofence_out);
        EditText geofenceNameInput = (EditText) findViewById(R.id.edit_geofence_name);
        Spinner radiusOption = (Spinner) findViewById(R.id.spinner_radius);

        inCheckBox.setChecked(inEnabled);
        outCheckBox.setChecked(outEnabled);
        geofenceNameInput.setText(geofenceName);

        // This maps a stored radius back to its position in radiusOptions. Any value not listed,
        // including 0, selects position 1. The spinner then calls onItemSelected, which overwrites
        // radius with radiusOptions at the chosen position.
        int radiusPosition = 1;
        // If radius appears more than once in radiusOptions, the last position wins.
        for (int i = 0; i < radiusOptions.length; i++) {
            if (radiusOptions[i] == radius) {
                radiusPosition = i;
            }
        }
        radiusSpinner.setSelection(radiusPosition);

        // (0, 0) means no stored location: try the device's current location first, and any
        // exception from that lookup counts the same as having no location.
        if (latitude == 0 && longitude == 0) {
            Location currentLocation = null;
            try {
                currentLocation = LocationHelper.getCurrentLocation(this);
            } catch (Exception ex) {
            }
            if (currentLocation != null) {
                moveToPlace(getString(R.string.famy_string_0435), currentLocation.getLatitude(), currentLocation.getLongitude(), true);
            } else {
                prefs = getSharedPreferences("mypref", Activity.MODE_PRIVATE);
                // The saved position is stored as floats and widened to double; these locals
                // shadow the static fields, and moveToPlace then writes the statics.
                double latitude = prefs.getFloat("LAST_LOCATION_LATITUDE", 37.56582f);
                double longitude = prefs.getFloat("LAST_LOCATION_LONGITUDE", 126.98623f);

                moveToPlace(geofenceName, latitude, longitude, true);
            }
        } else {
            moveToPlace(geofenceName, latitude, longitude, true);
        }

        // Only the end of a drag acts: moveToPlace pans to the drop point without changing the
        // zoom and records it as the geofence location.
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                moveToPlace(getString(R.string.famy_string_0440), marker.getPosition().latitude, marker.getPosition().longitude, false);
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
            }
        });
    }

    /**
     * The result field holds the server response; doInBackground returns null, so onPostExecute
     * checks this.result and not its own parameter.
     */
    private class SaveGeofenceTask extends AsyncTask<Void, Void, String[]> {
        ResponseResult result = new ResponseResult();

        /**
         * Runs off the UI thread and reads the static fields that the save dialog filled just
         * before execute.
         */
        @Override
        protected String[] doInBackground(Void... params) {
            result = GeofenceRepository.setGeofenceSetting(GeofenceSettingActivity.this, geofenceSn, groupSn, groupUsn, geofenceName,
                    radius, inEnabled, outEnabled, latitude, longitude);
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On success, message type 50023 is broadcast and the screen closes; on failure an
            // error alert is shown and its OK also closes the screen, so the edit is lost either
            // way.
            if (this.result.IsOk) {
                BroadcastMessage bm = new BroadcastMessage();
                bm.MessageType = 50023;
                AppUtil.sendBroadcastMessage(GeofenceSettingActivity.this, bm);

                finish();
            } else {
                new androidx.appcompat.app.AlertDialog.Builder(GeofenceSettingActivity.this, R.style.AppCompatAlertDialogStyle)
                        .setTitle(getString(R.string.Common_Alert))
                        .setMessage(getString(R.string.Common_Error_1))
                        .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
            super.onPostExecute(result);
        }
    }

    // 검색창 주소
    private ArrayList<PlaceItem> searchAddress(String query) {
        // Blocks on network I/O, so callers run it off the UI thread: the Done handler on its own
        // thread and the filter in performFiltering. Every failure is swallowed, and the method
        // returns whatever entries were parsed before the error, which may be none.
        HttpURLConnection conn = null;
        InputStreamReader in = null;

        ArrayList<PlaceItem> addresses = new ArrayList<>();

        try {
            int charRead;
            char[] buffer = new char[1024];
            StringBuilder jsonString = new StringBuilder();
            // URLEncoder.encode escapes the query for a URL, so "A B" becomes "A+B".
            String query_hl = "?query=" + URLEncoder.encode(query, "utf8");

            URL url = new URL(AppConstants.ADDRESS_SEARCH_ADDR + "/v2/local/search/address.json" + query_hl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/text");
            conn.setRequestProperty("Authorization", "KakaoAK " + "YOUR_KAKAO_REST_API_KEY");

            in = new InputStreamReader(conn.getInputStream());

            // Reads the whole response body in chunks of up to 1024 characters before any parsing
            // starts.
            while ((charRead = in.read(buffer)) != -1) {
                jsonString.append(buffer, 0, charRead);
            }

            JSONObject address;
            JSONObject xPoint;
            JSONObject yPoint;

            try {
                // Expects a top-level "documents" array; for each element, address_name becomes
                // both name and address, y becomes latitude and x becomes longitude.
                JSONArray results = new JSONObject(jsonString.toString()).getJSONArray("documents");

                for (int i = 0; i < results.length(); i++) {

                    PlaceItem addrItem = new PlaceItem();

                    address = (JSONObject) results.getJSONObject(i);
                    String name = address.getString("address_name");

                    addrItem.address = name;
                    addrItem.name = name;

                    yPoint = (JSONObject) results.getJSONObject(i);
                    addrItem.latitude = yPoint.getDouble("y");

                    xPoint = (JSONObject) results.getJSONObject(i);
                    addrItem.longitude = xPoint.getDouble("x");

                    // An entry is added only after all three fields are read, so a JSON error
                    // partway leaves the entries before it in the list.
                    addresses.add(addrItem);
                }
            } catch (JSONException e) {
            }
        } catch (MalformedURLException exception) {
        } catch (IOException exception) {
        } finally {
            // The connection is released whether the request succeeded or failed.
            if (conn != null)
                conn.disconnect();
        }
        return addresses;
    }

    /**
     * Does not keep items in ArrayAdapter's own list; getCount and getItem read the shared
     * searchResults list, which the filter replaces on every query.
     */
    private class SearchAdapter extends ArrayAdapter<String> implements Filterable {

        public SearchAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Reads the size of the list the last filter run stored.
         */
        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public String getItem(int position) {
            // The dropdown row text is the address string of each result.
            return searchResults.get(position).address;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                // Runs on the filter's worker thread, so the blocking searchAddress call is
                // allowed here; null text leaves count at 0 and keeps the previous searchResults.
                @Override
                protected FilterResults performFiltering(CharSequence searchText) {
                    FilterResults filterResults = new FilterResults();
                    if (searchText != null) {
                        searchResults = searchAddress(searchText.toString());
                        for (int i = 0; i < searchResults.size(); i++) {
                            filterResults.values = searchResults;
                        }
                        filterResults.count = searchResults.size();
                    }
                    return filterResults;
                }

                // Runs on the UI thread: a non-empty result refreshes the dropdown, and otherwise
                // the data set is marked invalid.
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.count > 0) {
                        searchAdapter.notifyDataSetChanged();
                    } else {
                        searchAdapter.notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
    }

    /**
     * Handles a tap on a dropdown row: clears the text, hides the keyboard and moves the active
     * map to that result, labeled with its name, then its address, then an empty string.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AutoCompleteTextView autoComplete = (AutoCompleteTextView) findViewById(R.id.autocomplete);
        autoComplete.setText("");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(autoComplete.getWindowToken(), 0);

        String addrss = searchResults.get(position).name;

        if (addrss == null) {
            addrss = searchResults.get(position).address;
        }

        if (addrss == null) {
            addrss = "";
        }

        // The Google branch moves the marker and circle and records the coordinates through
        // moveToPlace.
        if (MapSystem.getMapSystem(this).trim().equals("GOOGLE")) {
            moveToPlace(addrss, searchResults.get(position).latitude, searchResults.get(position).longitude, true);
        }

        // The Daum branch repeats the Done-search steps: clear the map, add one draggable pin,
        // store the coordinates and redraw the zone.
        if (MapSystem.getMapSystem(this).equals("DAUM")) {
            DaumMapHelper.setMapClear(this, mapHolder.DAUM_MAP);

            selectedLatLng = new LatLng(searchResults.get(position).latitude, searchResults.get(position).longitude);

            JSONObject objInfo = new JSONObject();
            try {
                objInfo.put("Profile", "");
                objInfo.put("PinCode", "");
                objInfo.put("Status", "");
                objInfo.put("Time", "");
                objInfo.put("Accuracy", "");
                objInfo.put("Address", "");
                objInfo.put("Version", "");
                objInfo.put("POIInfo", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            MapPOIItem poiItem = new MapPOIItem();
            poiItem.setItemName("");
            poiItem.setTag(1);
            poiItem.setMapPoint(MapPoint.mapPointWithGeoCoord(searchResults.get(position).latitude, searchResults.get(position).longitude));
            poiItem.setMarkerType(MapPOIItem.MarkerType.CustomImage);
            poiItem.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
            poiItem.setCustomImageAutoscale(false);
            poiItem.setCustomImageResourceId(R.drawable.ico_pin);
            poiItem.setCustomImageAnchor(0.5f, 0.9f);

            DaumMapHelper.setMarkerWindow(GeofenceSettingActivity.this, "", "", "", null, 0);

            poiItem.setShowCalloutBalloonOnTouch(false);
            poiItem.setShowDisclosureButtonOnCalloutBalloon(false);
            poiItem.setDraggable(true);

            mapHolder.DAUM_MAP.addPOIItem(poiItem);

            daumPoiItem = poiItem;

            latitude = searchResults.get(position).latitude;
            longitude = searchResults.get(position).longitude;

            MapSystem.moveCamera(MapSystem.getMapSystem(GeofenceSettingActivity.this), mapHolder, selectedLatLng,13);

            DaumMapHelper.removeGeofenceZoneDefault(this, mapHolder.DAUM_MAP);
            DaumMapHelper.addGeofenceZoneDefault(this, mapHolder.DAUM_MAP, selectedLatLng, radius);
        }
    }

    /**
     * Creates the Daum MapView only when mapHolder has none yet, initializes it, attaches it to
     * the layout and then fills the form through setUpGeofenceView.
     */
    private void initDaumMap() {
        android.view.ViewGroup mapViewContainer = (android.view.ViewGroup) findViewById(R.id.map_daum);

        if (mapHolder.DAUM_MAP == null) {
            mapHolder.DAUM_MAP = new MapView(this);
        }


        // A view can have only one parent, so the MapView is detached from any earlier container
        // before addView below; without this, addView throws IllegalStateException.
        if (mapHolder.DAUM_MAP.getParent() != null) {
            ((android.view.ViewGroup) mapHolder.DAUM_MAP.getParent()).removeView(mapHolder.DAUM_MAP);
        }

        MapSystem.initMap(GeofenceSettingActivity.this, "DAUM", mapHolder, 1);

        // Registering this activity is what routes pin drags to onDraggablePOIItemMoved.
        mapHolder.DAUM_MAP.setMapViewEventListener(this);
        mapHolder.DAUM_MAP.setPOIItemEventListener(this);

        mapViewContainer.addView(mapHolder.DAUM_MAP);
        setUpGeofenceView("DAUM", null);
    }

    /**
     * Google-only: it uses googleMap, googleMarker and googleCircle, so it works only after
     * onMapReady has created them. The circle radius comes from the spinner's current position and
     * not from the radius field.
     */
    private void moveToPlace(String placeName, double latitude, double longitude, boolean isSearch) {
        // The snippet shown in the marker's info window includes the geocoded address of the new
        // point.
        String snippet = MapSystem.getInfoWindowSnippet(GeofenceSettingActivity.this, 5, 0, 0,
                MapSystem.getGeoCodeAddress(GeofenceSettingActivity.this, latitude, longitude, false), null,
                true, true, true, null, 0, latitude, longitude, "", 0);

        LatLng position = new LatLng(latitude, longitude);

        Spinner radiusOption = (Spinner) findViewById(R.id.spinner_radius);
        int newRadius = radiusOptions[radiusOption.getSelectedItemPosition()];

        // Search and initial moves zoom to a scale suited to the radius through
        // MapSystem.getMapScale; a pin drag only pans, so the user's zoom is kept.
        if (isSearch) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, MapSystem.getMapScale(newRadius)));
        } else {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(position));
        }

        googleMarker.setPosition(position);
        googleMarker.setTitle(placeName);
        googleMarker.setSnippet(snippet);
        googleCircle.setCenter(position);
        googleCircle.setRadius(newRadius);
        googleMarker.showInfoWindow();

        // The class name is needed because the parameters shadow the static fields; these
        // assignments are what a later save sends.
        GeofenceSettingActivity.latitude = latitude;
        GeofenceSettingActivity.longitude = longitude;
    }

    /**
     * This is the Daum-only setup. It hides the Google fragment, shows the Daum layout and reloads
     * the edited geofence. It also replaces the close and save listeners set in onCreate: close
     * here sends the 50023 broadcast too, and save here skips the in/out checkbox check.
     */
    private void setUpGeofenceView(String locationName, LatLng latLng)
    {
        // Clears the Daum map, then shows the Daum layout and hides the Google map fragment in one
        // fragment transaction.
        MapSystem.setMapClear(this, "DAUM", mapHolder);

        Fragment googleMapFragment = getFragmentManager().findFragmentById(R.id.map);

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        RelativeLayout daumMapLayout = (RelativeLayout)findViewById(R.id.map_daum);
        daumMapLayout.setVisibility(View.VISIBLE);
        ft.hide(googleMapFragment);
        ft.commit();

        GeofenceRepository.getLocationInfo(this, SessionState.getUsn(this), new Date().getTime(), 0);
        // Same lookup as onMapReady: the geofence whose sn equals geofenceSn fills the static
        // fields, the last match winning.
        geofenceList = GeofenceRepository.getGeofenceList(this, SessionState.getUsn(this), false);

        if (geofenceList.size() > 0) {
            for (int i = 0; i < geofenceList.size(); i++) {
                if (geofenceSn == geofenceList.get(i).sn) {
                    geofenceSn = geofenceList.get(i).sn;
                    groupSn = geofenceList.get(i).groupSn;
                    groupUsn = geofenceList.get(i).usn;
                    radius = geofenceList.get(i).radius;
                    geofenceName = geofenceList.get(i).name;
                    inEnabled = geofenceList.get(i).enabled;
                    outEnabled = geofenceList.get(i).alarmOn;
                    latitude = geofenceList.get(i).latitude;
                    longitude = geofenceList.get(i).longitude;
                }
            }
        }

        CheckBox inCheckBox = (CheckBox) findViewById(R.id.check_geofence_in);
        CheckBox outCheckBox = (CheckBox) findViewById(R.id.check_geofence_out);
        EditText geofenceNameInput = (EditText) findViewById(R.id.edit_geofence_name);

        GeofenceRepository.cloneFamilyGroup(this);

        ArrayList<String> groupNames = new ArrayList<>();
        String[] arraySpinner = new String[radiusOptions.length];
        int defaultPosition = 0;

        for (int i = 0; i < radiusOptions.length; i++) {
            if (radiusOptions[i] < 1000) {
                arraySpinner[i] = (radiusOptions[i]) + "m";
            } else {
                arraySpinner[i] = radiusOptions[i] / (float) 1000 + "km";
            }
            // If radius matches no option, defaultPosition stays 0, so a new geofence starts on
            // the first radius.
            if (radiusOptions[i] == radius) {
                defaultPosition = i;
            }
        }
        radiusSpinner.setSelection(defaultPosition);

        // A stored location replaces selectedLatLng only when both coordinates are non-zero;
        // otherwise the point found in onCreate stays.
        if (latitude != 0 && longitude != 0) {
            selectedLatLng = new LatLng(latitude, longitude);
        }

        inCheckBox.setChecked(inEnabled);
        outCheckBox.setChecked(outEnabled);
        geofenceNameInput.setText(geofenceName);

        LinearLayout closeButton;
        closeButton = (LinearLayout) findViewById(R.id.btn_close);

        closeButton.setClickable(true);
        // Unlike the close listener set in onCreate, this one sends the 50023 broadcast before
        // finishing.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BroadcastMessage bm = new BroadcastMessage();
                bm.MessageType = 50023;
                AppUtil.sendBroadcastMessage(GeofenceSettingActivity.this, bm);

                finish();
            }
        });

        LinearLayout saveButton;
        saveButton = (LinearLayout) findViewById(R.id.btn_save);
        saveButton.setClickable(true);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder;

                // Only the name is checked here; a save with both checkboxes cleared goes ahead.
                if (geofenceNameInput.getText().toString().equals("")) {
                    builder = new AlertDialog.Builder(GeofenceSettingActivity.this)
                        .setTitle(getString(R.string.Common_Alert))
                        .setMessage(getString(R.string.famy_string_0434))
                        .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                } else {
                    builder = new AlertDialog.Builder(GeofenceSettingActivity.this)
                        .setTitle(getString(R.string.Common_Alert))
                        .setMessage(getString(R.string.famy_string_0436))
                        .setPositiveButton(getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The views are looked up again by id; they are the same widgets
                                // as the static fields.
                                Spinner memberSpinner = (Spinner) findViewById(R.id.spinner_member);
                                Spinner radiusSpinner = (Spinner) findViewById(R.id.spinner_radius);
                                CheckBox inCheckBox = (CheckBox) findViewById(R.id.check_geofence_in);
                                CheckBox outCheckBox = (CheckBox) findViewById(R.id.check_geofence_out);
                                EditText geofenceNameInput = (EditText)findViewById(R.id.edit_geofence_name);

                                // The member spinner position indexes getMyGperList, so the
                                // spinner and that list must stay in the same order.
                                currentGper = GeofenceRepository.getMyGperList(GeofenceSettingActivity.this).get(memberSpinner.getSelectedItemPosition());
                                groupSn = currentGper.GroupSn;
                                groupUsn = currentGper.Usn;
                                geofenceName = geofenceNameInput.getText().toString();
                                inEnabled = inCheckBox.isChecked();
                                outEnabled = outCheckBox.isChecked();
                                radius = radiusOptions[radiusSpinner.getSelectedItemPosition()];

                                progressDialog = progressDialog.show(GeofenceSettingActivity.this, getString(R.string.Common_Alert), getString(R.string.Common_Wait));
                                progressDialog.setCancelable(true);
                                new SaveGeofenceTask().execute();
                            }
                        })
                        .setNegativeButton(getString(R.string.Common_Cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                }
                builder.show();
            }
        });

        DaumMapHelper.setMapClear(this, mapHolder.DAUM_MAP);

        if (selectedLatLng == null) {
            selectedLatLng = new LatLng(37.2069944, 127.0507571);
        }

        // Centers the Daum map on the chosen point at zoom level 13 before the pin is added.
        MapSystem.moveCamera(MapSystem.getMapSystem(this), mapHolder, selectedLatLng, 13);

        LatLng poiItemLatLng = new LatLng(selectedLatLng.latitude, selectedLatLng.longitude);

        JSONObject objInfo = new JSONObject();
        try {
            objInfo.put("Profile","");
            objInfo.put("PinCode", "");
            objInfo.put("Status", "");
            objInfo.put("Time", "");
            objInfo.put("Accuracy", "");
            objInfo.put("Address", "");
            objInfo.put("Version", "");
            objInfo.put("POIInfo", "");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Builds the draggable pin the same way as the search paths, so onDraggablePOIItemMoved
        // can move it later.
        MapPOIItem poiItem = new MapPOIItem();
        poiItem.setItemName("");
        poiItem.setTag(1);
        poiItem.setMapPoint(MapPoint.mapPointWithGeoCoord(poiItemLatLng.latitude, poiItemLatLng.longitude));
        poiItem.setMarkerType(MapPOIItem.MarkerType.CustomImage);
        poiItem.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
        poiItem.setCustomImageAutoscale(false);
        poiItem.setCustomImageResourceId(R.drawable.ico_pin);
        poiItem.setCustomImageAnchor(0.5f, 0.9f);

        DaumMapHelper.setMarkerWindow(GeofenceSettingActivity.this, "", "", "", null, 0);

        poiItem.setShowCalloutBalloonOnTouch(false);
        poiItem.setShowDisclosureButtonOnCalloutBalloon(false);
        poiItem.setDraggable(true);

        mapHolder.DAUM_MAP.addPOIItem(poiItem);

        daumPoiItem = poiItem;

        // The pin position becomes the saved location, so a save without any drag or search uses
        // this starting point.
        GeofenceSettingActivity.latitude = poiItemLatLng.latitude;
        GeofenceSettingActivity.longitude = poiItemLatLng.longitude;

        DaumMapHelper.removeGeofenceZoneDefault(GeofenceSettingActivity.this, mapHolder.DAUM_MAP);
        // The zone uses the radius field as loaded; a later radius spinner selection redraws it
        // with the selected value.
        DaumMapHelper.addGeofenceZoneDefault(GeofenceSettingActivity.this, mapHolder.DAUM_MAP, selectedLatLng, radius);
    }
    /**
     * The Daum map and POI callbacks from here on are required by the two listener interfaces; of
     * these, only onDraggablePOIItemMoved does any work.
     */
    @Override
    public void onMapViewInitialized(MapView mapView) {

    }

    @Override
    public void onMapViewCenterPointMoved(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewZoomLevelChanged(MapView mapView, int i) {

    }

    @Override
    public void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewLongPressed(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewDragStarted(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewDragEnded(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onMapViewMoveFinished(MapView mapView, MapPoint mapPoint) {

    }

    @Override
    public void onPOIItemSelected(MapView mapView, MapPOIItem mapPOIItem) {

    }

    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem mapPOIItem) {

    }

    @Override
    public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem mapPOIItem, MapPOIItem.CalloutBalloonButtonType calloutBalloonButtonType) {

    }

    /**
     * Moves the stored pin to the drop point, records that point as the saved location, recenters
     * the map with animation and redraws the zone there with the current radius.
     */
    @Override
    public void onDraggablePOIItemMoved(MapView mapView, MapPOIItem mapPOIItem, MapPoint mapPoint) {
        selectedLatLng = new LatLng(mapPoint.getMapPointGeoCoord().latitude, mapPoint.getMapPointGeoCoord().longitude);
        daumPoiItem.setMapPoint(mapPoint);

        latitude = selectedLatLng.latitude;
        longitude = selectedLatLng.longitude;

        mapHolder.DAUM_MAP.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude), true);

        DaumMapHelper.removeGeofenceZoneDefault(GeofenceSettingActivity.this, mapHolder.DAUM_MAP);
        DaumMapHelper.addGeofenceZoneDefault(GeofenceSettingActivity.this, mapHolder.DAUM_MAP, selectedLatLng, radius);
    }
}
