/*
 * Draws the app's markers, paths, geofence zones and accuracy circles on a Google map, moves its
 * camera, and clears each group again. Shared state lives in static fields: marker, circle and
 * polyline lists for paths and geofences, the current-location and my-location markers, the
 * my-location circle, the preference handles and a single address lookup task. initGoogleMap
 * stores the map, reads preferences, installs the info window adapter and restores the last camera
 * position, so it is the setup step; the drawing methods work on the map passed to them rather
 * than on the stored field. Address lookups run in a GeocodeTask whose result is written into the
 * marker's JSON snippet, and each new lookup cancels the one before it.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.vellario.android.gper.global.config.AppConstants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class MapSystemGoogle {
    /**
     * Not read or written by any method shown here.
     */
    static long[] timestamps;

    /**
     * Set by initGoogleMap, even when null; the drawing and clearing methods use their own
     * googleMap parameter instead of this field.
     */
    static GoogleMap googleMap;

    /**
     * Filled by addGeofenceZone with one label marker and one circle per geofence, and emptied by
     * setMapGeofenceClear, which removes each item from the map and then replaces the list.
     */
    static ArrayList<Marker> geofenceMarkers = new ArrayList<Marker>();
    static ArrayList<Circle> geofenceCircles = new ArrayList<Circle>();

    /**
     * Set by setMyLocation and removed by removeMyLocation; setMyLocation overwrites it without
     * removing the earlier marker, so removeMyLocation has to run first or the old marker stays on
     * the map with nothing pointing to it.
     */
    static Marker myLocationMarker;
    /**
     * Holds the marker added by addMarkerPath with isCurrent true; the next current marker removes
     * it first, and setMapCurrentLocationClear removes it without resetting the field.
     */
    static Marker currentLocationMarker;
    /**
     * Set only by addMyLocationCircle and removed by removeMyLocationCircle; addCircle draws
     * circles that are not kept here.
     */
    static Circle myLocationCircle;

    /**
     * Non-current markers from addMarkerPath and every line from both addPolyline overloads
     * collect here so setMapPathClear can remove them as one group.
     */
    static ArrayList<Marker> pathMarkers = new ArrayList<Marker>();
    static ArrayList<Polyline> pathPolylines = new ArrayList<Polyline>();

    /**
     * At most one address lookup is tracked; each method that starts a lookup cancels this task
     * first, and with AsyncTask a cancelled task gets onCancelled instead of onPostExecute, so an
     * older lookup never writes into its marker.
     */
    static GeocodeTask geocodeTask;

    /**
     * Both are read from the private "mypref" file, by initGoogleMap and again by setMapType.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;

    /**
     * Resolves the address of one marker's position off the UI thread and then merges it into that
     * marker's snippet on the UI thread.
     */
    static class GeocodeTask extends AsyncTask<MapMarkerData, Void, String[]> {
        MapMarkerData request;

        @Override
        protected String[] doInBackground(MapMarkerData... params) {
            // Kept in a field because onPostExecute needs the same marker and the looked-up
            // address; the returned array is always null and carries nothing.
            request = params[0];

            String imageUrl = MapSystem.getGeoCodeAddress(request.context, request.latitude, request.longitude, request.selected);
            // The address is passed to onPostExecute through the request's imageUrl field, not
            // through the return value.
            request.imageUrl = imageUrl;

            return null;
        }

        @Override
        protected void onPostExecute(String[] results) {
            // Markers whose snippet is not JSON text, such as plain text or a missing snippet,
            // make the parse throw; the exception is printed and the marker is left unchanged.
            if (request.marker != null) {
                String descp = request.marker.getSnippet();

                try {
                    JSONObject jsonObj = new JSONObject(descp);
                    // put replaces any "Address" key already in the snippet, so the other keys
                    // stay as the caller wrote them.
                    jsonObj.put("Address", request.imageUrl);
                    request.marker.setSnippet(jsonObj.toString());

                    // 다이얼로그 현재 화면에 출력된 상태면 refresh 시킨다.
                    if (request.marker.isInfoWindowShown()) {
                        // Showing the window again makes the adapter redraw it with the new
                        // snippet.
                        request.marker.showInfoWindow();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                }
            }
            super.onPostExecute(results);
        }
    }

    //==========================================================================
    public static boolean initGoogleMap(Context context, GoogleMap googleMap, int mapType) {
        // The field is assigned before the null check, so a failed setup leaves it null.
        MapSystemGoogle.googleMap = googleMap;
        if (googleMap != null) {
            // Turning off the map toolbar hides the buttons the map shows next to a tapped marker.
            googleMap.getUiSettings().setMapToolbarEnabled(false);
        }

        // 환경설정을 읽어오자.
        prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        // Both handles are opened before the null check, so they are set even when this method
        // returns false.
        prefsEditor = prefs.edit();

        // No map available: ask the user to install or update Google Play services.
        if (googleMap == null) {
            // Stays 0 when the Play services package is not installed, which picks the first
            // message below.
            int plsvc_Ver = 0;
            try {
                plsvc_Ver = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // A version code at or below 8487000, or a missing package, selects the MainActivity_0
            // message; any higher version selects MainActivity_1.
            String alertMessage = plsvc_Ver <= 8487000 ? context.getString(R.string.MainActivity_0) : context.getString(R.string.MainActivity_1);
            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(context.getString(R.string.Common_Alert))
                    .setMessage(alertMessage)
                    .setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri uri = Uri.parse("market://details?id=com.google.android.gms");
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // After opening the store page the process is killed, so the app does
                            // not go on without a map.
                            context.startActivity(goToMarket);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).show();
            // Callers get false and must not use the map, since indoor mode, the adapter and the
            // camera were not set up.
            return false;
        }

        // enable indoor map
        googleMap.setIndoorEnabled(true);

        // 맵 타입.
        if (mapType == 0) {
            // Types 0 and 2 use MarkerInfoWindowAdapter2 and type 1 uses MarkerInfoWindowAdapter;
            // any other value keeps the map's default info window.
            MarkerInfoWindowAdapter2 infoWindowAdapter = new MarkerInfoWindowAdapter2(context);
            googleMap.setInfoWindowAdapter(infoWindowAdapter);
        }
        else if (mapType == 1) {
            MarkerInfoWindowAdapter infoWindowAdapter = new MarkerInfoWindowAdapter(context);
            googleMap.setInfoWindowAdapter(infoWindowAdapter);
        }
        else if (mapType == 2) {
            MarkerInfoWindowAdapter2 infoWindowAdapter = new MarkerInfoWindowAdapter2(context);
            googleMap.setInfoWindowAdapter(infoWindowAdapter);
        }

        // 이전 액티비티에서 이동해 왔을경우, 다시 원래 위치로 카메라를 이동시켜 보여준다.
        MapSystem.lastLatitude = prefs.getFloat("LAST_LOCATION_LATITUDE", 37.56582f);
        // The stored floats are widened to the double fields; the two constants are only the
        // defaults used when nothing was saved.
        MapSystem.lastLongitude = prefs.getFloat("LAST_LOCATION_LONGITUDE", 126.98623f);

        // Zoom 17 matches the default zoom used by moveThere.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(MapSystem.lastLatitude, MapSystem.lastLongitude), 17);
        googleMap.moveCamera(cameraUpdate);

        return true;
    }

    public static void setMapCurrentLocationClear(Context context, GoogleMap googleMap) {
        AppUtil.setLog("setMapCurrentLocationClear");
        // With a null map nothing is removed and the field keeps its marker.
        if (googleMap != null) {
            if (currentLocationMarker != null) {
                currentLocationMarker.remove();
            }
        }
    }

    public static void setMapPathClear(Context context, GoogleMap googleMap) {
        AppUtil.setLog("setMapPathClear");
        if (googleMap != null) {
            if (pathMarkers != null) {
                for (int i = 0; i < pathMarkers.size(); i++) {
                    pathMarkers.get(i).remove();
                }
            }

            // The list is replaced rather than cleared, so the removed markers are no longer
            // referenced here.
            pathMarkers = new ArrayList<Marker>();

            if (pathPolylines != null) {
                AppUtil.setLog("mPathPolylineList.size() : " + pathPolylines.size());
            }

            // Each polyline is removed from the map before the list is replaced, same as the
            // markers above.
            for (int i = 0; i < pathPolylines.size(); i++) {
                pathPolylines.get(i).remove();
            }
            pathPolylines = new ArrayList<Polyline>();
        }
    }


    public static void setMapClear(Context context, GoogleMap googleMap) {
        AppUtil.setLog("setMapClear");
        if (googleMap != null) {
            // clear removes every marker, circle and polyline on the map, but the static lists and
            // marker fields keep their references and are not reset.
            googleMap.clear();
        }
    }

    public static void setMapGeofenceClear(Context context, GoogleMap googleMap) {
        AppUtil.setLog("setMapGeofenceClear");
        if (googleMap != null) {
            if (geofenceCircles != null) {
                for (int i = 0; i < geofenceCircles.size(); i++) {
                    geofenceCircles.get(i).remove();
                }
            }
            // Replaced only when the map is not null; with a null map both lists keep their items.
            geofenceCircles = new ArrayList<Circle>();

            if (geofenceMarkers != null) {
                for (int i = 0; i < geofenceMarkers.size(); i++) {
                    geofenceMarkers.get(i).remove();
                }
            }
            geofenceMarkers = new ArrayList<Marker>();
        }
    }


    public static void setMapType(Context context, GoogleMap googleMap, int type) {
        // Type 1 selects the normal map and 2 the hybrid map; any other value leaves the map type
        // unchanged but is still saved.
        switch (type) {
            case 1:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 2:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                break;
        }

        prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putInt("SETTING_MAP_TYPE", type);
        // commit writes synchronously, so the saved type is on disk when this returns.
        prefsEditor.commit();
    }

    //==========================================================================
    //
    //
    public static void moveThere(Context context, GoogleMap googleMap, double latitude, double longitude, float accuracy, String imageUrl, String title, String descp, boolean infoWindow, boolean compareTimestamp, boolean autoRefresh, boolean longClicked, int profileType, String profileStatus) {
        CameraUpdate cameraUpdate;
        // An accuracy over 1000 zooms out to 13 so a wide fix fits on screen; for example 1500
        // gives zoom 13, while exactly 1000 keeps 17.
        int zoom = 17;
        if (accuracy > 1000) {
            zoom = 13;
        }
        cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        // the flag selects an animated or an immediate camera move
        if (infoWindow) {
            googleMap.animateCamera(cameraUpdate);
        }
        else {
            googleMap.moveCamera(cameraUpdate);
        }

        // 마지막 위치 정보를 저장해 두자.
        MapSystem.lastLatitude = latitude;
        // Only the shared MapSystem fields are updated here; initGoogleMap reads its start
        // position from preferences, not from these fields.
        MapSystem.lastLongitude = longitude;

        // addMarker is always told to show the info window here, whatever infoWindow was; that
        // flag only picks the animated or immediate camera move.
        addMarker(context, googleMap, latitude, longitude, imageUrl, title, descp, true, compareTimestamp, autoRefresh, longClicked, profileType, profileStatus);
    }

    //==========================================================================
    // 지도에서 마커 추가하기
    // Marker 를 등록한다.
    public static void addMarker(Context context, GoogleMap googleMap, double latitude, double longitude, String imageUrl, String title, String descp, boolean infoWindow, boolean compareTimestamp, boolean autoRefresh, boolean longClicked, int profileType, String profileStatus) {
        LatLng latlng = new LatLng(latitude, longitude);
        Marker marker;

        int maxWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        // The pin is one seventh of the display width; a 1080 pixel wide display gives 154, and
        // the height below is (int) 184.8, which is 184.
        maxWidth = maxWidth / 7;


        BitmapDescriptor markerIcon;

        // member image or default image is decoded, the marker itself uses the pin icon
        if (imageUrl != null && imageUrl != "" && AppUtil.isFile(imageUrl)) {
            BitmapFactory.decodeFile(imageUrl, null);
        }
        else {
            int img = AppUtil.getMemberDefaultImage(profileType, profileStatus);
            BitmapFactory.decodeResource(context.getResources(), img);
        }

        // Marker redraw
        Bitmap actualImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_pin);
        // The pin is first scaled to a fixed 150 by 192 and then to the width-based size below, so
        // the final size follows the display, not the resource.
        Bitmap resizedPin = Bitmap.createScaledBitmap(actualImage, 150, 192, true);

        markerIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(resizedPin, maxWidth, (int) (maxWidth * 1.2), true));
        MarkerOptions options;
        if (markerIcon == null) {
            options = descp != null && descp != ""
                    ? new MarkerOptions().position(latlng).title(title).snippet(descp)
                    : new MarkerOptions().position(latlng).title(title);
            markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
        }
        else {
            // A descp that is null or the "" literal gives a marker without a snippet; GeocodeTask
            // can only merge an address into a snippet that holds JSON text.
            options = descp != null && descp != ""
                    ? new MarkerOptions().position(latlng).title(title).snippet(descp)
                    : new MarkerOptions().position(latlng).title(title);
        }
        // compareTimestamp decides whether the user can drag this marker.
        marker = googleMap.addMarker(options
                        .icon(markerIcon)
                        .draggable(compareTimestamp)
        );

        if (infoWindow) {
            marker.showInfoWindow();
        }

        // 1. Marker description 의 주소를 얻어오자.
        if (autoRefresh) {
            // The previous lookup is cancelled so only the newest marker gets an address.
            if (geocodeTask != null) {
                geocodeTask.cancel(true);
            }

            MapMarkerData param = new MapMarkerData();
            param.marker = marker;
            param.context = context;
            param.latitude = latlng.latitude;
            param.longitude = latlng.longitude;
            // longClicked is passed to MapSystem.getGeoCodeAddress as the selected flag.
            param.selected = longClicked;

            // reset marker task for GeocodeAddress
            geocodeTask = new GeocodeTask();
            geocodeTask.execute(param);
        }
    }

    public static void addMarkerArray(Context context, GoogleMap googleMap, ArrayList<MapMarkerData> mdlPathLocation) {
        AppUtil.setLog("MapSystemGoogle.addMarkerArray");
        // A null or empty list draws nothing.
        if (mdlPathLocation != null && mdlPathLocation.size() > 0) {
            for (int i = 0; i < mdlPathLocation.size(); i++) {
                double longtitude = mdlPathLocation.get(i).longitude;
                double latitule = mdlPathLocation.get(i).latitude;

                // Each entry becomes a non-current path marker with no address lookup, and its
                // type becomes the marker tag.
                addMarkerPath(context, googleMap, latitule, longtitude, mdlPathLocation.get(i).type, mdlPathLocation.get(i).title, mdlPathLocation.get(i).snippet, false, false, false, 0);
            }
        }
    }

    /**
     * Adds a path marker; the current location marker uses the pin icon and replaces the previous one.
     */
    public static void addMarkerPath(Context context, GoogleMap googleMap, double latitude, double longitude, int type, String title, String snippet, boolean isCurrent, boolean autoRefresh, boolean longClicked, int reserved) {
        AppUtil.setLog("MapSystemGoogle.addMarkerPath");
        LatLng latlng = new LatLng(latitude, longitude);
        // Ordinary path points use the invisible marker icon, so they can carry a tag and title
        // while the polyline shows the path.
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ico_marker_invisible);
        if (isCurrent) {
            if (currentLocationMarker != null) {
                currentLocationMarker.remove();
            }
            markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin);
        }

        Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(latlng)
                        .title(title)
                        .icon(markerIcon)
        );

        if (isCurrent) {
            marker.setSnippet(snippet);
            marker.showInfoWindow();
            // An anchor of 0.9 puts the pin's lower part on the position, while path points below
            // are centred with 0.5.
            marker.setAnchor(0.5f, 0.9f);
            currentLocationMarker = marker;
        }
        else {
            marker.setAnchor(0.5f, 0.5f);
            // Only non-current markers go into pathMarkers; the current marker is tracked in its
            // own field.
            pathMarkers.add(marker);
        }
        // The tag keeps the type from the caller, for example from addMarkerArray's entries.
        marker.setTag(type);

        // The lookup runs only when autoRefresh is true, and addMarkerArray always passes false.
        if (autoRefresh) {
            if (geocodeTask != null) {
                geocodeTask.cancel(true);
            }

            MapMarkerData param = new MapMarkerData();
            param.marker = marker;
            param.context = context;
            param.latitude = latlng.latitude;
            param.longitude = latlng.longitude;
            param.selected = longClicked;

            geocodeTask = new GeocodeTask();
            geocodeTask.execute(param);
        }
    }

    public static void addDescMarker(Context context, GoogleMap googleMap, double latitude, double longitude, String title, String descp) {
        LatLng latlng = new LatLng(latitude, longitude);
        Marker marker;

        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.ico_pin);
        // A description opens the info window and anchors the pin near its tip; without one the
        // marker keeps the default anchor and no info window is shown.
        if (descp != null && descp != "") {
            marker = googleMap.addMarker(new MarkerOptions()
                            .position(latlng)
                            .title(title)
                            .icon(markerIcon)
            );

            marker.setSnippet(descp);
            marker.showInfoWindow();
            marker.setAnchor(0.5f, 0.9f);
        }
        else {
            marker = googleMap.addMarker(new MarkerOptions()
                            .position(latlng)
                            .title(title)
                            .icon(markerIcon)
            );
        }

        // 1. Marker description 의 주소를 얻어오자.
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }

        // The selected flag is not set here, so it keeps whatever default MapMarkerData gives it.
        MapMarkerData param = new MapMarkerData();
        param.marker = marker;
        param.context = context;
        param.latitude = latlng.latitude;
        param.longitude = latlng.longitude;

        // reset marker task for GeocodeAddress
        geocodeTask = new GeocodeTask();
        geocodeTask.execute(param);
    }


    /**
     * Adds the my-location marker and looks up its address.
     */
    public static void setMyLocation(Context context, GoogleMap googleMap, double latitude, double longitude) {
        LatLng latlng = new LatLng(latitude, longitude);

        Bitmap actualImage = AppUtil.getLocationIcon(context);
        // The icon comes from AppUtil.getLocationIcon and is centred on the position by the anchor
        // below.
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(actualImage);

        Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(latlng)
                        .anchor(0.5f, 0.5f)
                        .icon(markerIcon)
        );

        // Marker description 의 주소를 얻어오자.
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }

        // The new marker replaces the reference; an earlier my-location marker is not removed
        // here.
        myLocationMarker = marker; // 이전 마커 정보 보관

        MapMarkerData param = new MapMarkerData();
        param.marker = marker;
        param.context = context;
        param.latitude = latlng.latitude;
        param.longitude = latlng.longitude;

        if (geocodeTask != null) {
            geocodeTask.cancel(true);
        }

        geocodeTask = new GeocodeTask();
        geocodeTask.execute(param);
    }


    /**
     * Draws an accuracy circle, never smaller than the server's minimum accuracy.
     */
    public static void addCircle(GoogleMap googleMap, LatLng location, float radius) {
        // A radius of 0 or less draws nothing; a smaller positive radius is raised to the minimum,
        // so with a minimum of 30 a radius of 10 becomes 30 and 45 stays 45.
        if (radius > 0) {
            float MINIMUM_RADIUS = AppConstants.SERVER_SETTINGS.LOCATION_MIN_ACCURACY;
            radius = radius < MINIMUM_RADIUS ? MINIMUM_RADIUS : radius;

            CircleOptions o = new CircleOptions();
            o.center(location);
            o.fillColor(Color.parseColor("#50bfe47a"));
            o.strokeColor(Color.parseColor("#30000000"));
            o.strokeWidth(3f);
            o.radius(radius);

            // The circle is not stored, so only setMapClear removes it from the map.
            googleMap.addCircle(o);
        }
    }

    /**
     * Draws the accuracy circle around my location, never smaller than the server's minimum accuracy.
     */
    public static void addMyLocationCircle(GoogleMap googleMap, LatLng location, float radius) {
        if (radius > 0) {
            float MINIMUM_RADIUS = AppConstants.SERVER_SETTINGS.LOCATION_MIN_ACCURACY;
            radius = radius < MINIMUM_RADIUS ? MINIMUM_RADIUS : radius;

            CircleOptions o = new CircleOptions();
            o.center(location);
            o.fillColor(Color.parseColor("#50eac2cc"));
            o.strokeColor(Color.parseColor("#30000000"));
            o.strokeWidth(3f);
            o.radius(radius);

            // Any earlier circle stays on the map; only the newest one can be removed through
            // myLocationCircle.
            myLocationCircle = googleMap.addCircle(o);
        }
    }

    /**
     * Removes the my-location accuracy circle.
     */
    public static void removeMyLocationCircle(GoogleMap googleMap) {
        AppUtil.setLog("removeMyLocationCircle");
        try {
            // A null field throws here and the empty catch ignores it; the field is not reset, so
            // a later call calls remove on the same circle again.
            myLocationCircle.remove();
        }
        catch (Exception e) {
        }
    }

    /**
     * Removes the my-location marker.
     */
    public static void removeMyLocation(Context context, GoogleMap googleMap, double latitude, double longitude) {
        AppUtil.setLog("removeMyLocation");
        // The field is not cleared after removal, so a second call calls remove on the same
        // marker.
        if (myLocationMarker != null) {
            myLocationMarker.remove();
        }
    }

    //==========================================================================
    public static void moveCamera(GoogleMap googleMap, LatLng latlng, float accuracy) {
        // The accuracy argument is used directly as the zoom level.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, accuracy));
    }

    //==========================================================================
    public static void animateCamera(GoogleMap googleMap, LatLng latlng, float accuracy) {
        AppUtil.setLog("Google animateCamera, zoom : " + accuracy);
        CameraUpdate cameraUpdate;
        // A positive value becomes the zoom; 0 or less moves to the position and keeps the current
        // zoom.
        if (accuracy > 0) {
            CameraUpdateFactory.newLatLngZoom(latlng, accuracy);
            cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(latlng)
                    .zoom(accuracy)
                    .build());
        }
        else {
            cameraUpdate = CameraUpdateFactory.newLatLng(latlng);
        }

        googleMap.animateCamera(cameraUpdate);
    }


    //==========================================================================
    public static void addGeofenceZone(Context context, GoogleMap googleMap, ArrayList<Geofence> geofenceList) {
        // Logging reads the list's size, so the list must not be null.
        AppUtil.setLog("MapSystemGoogle.addGeofenceZone : " + geofenceList.size());

        //1. 기존에 표시된 매장 정보를 삭제해야 합니다.
        setMapGeofenceClear(context, googleMap);
        MapSystemGoogle.geofenceMarkers = new ArrayList<Marker>();
        MapSystemGoogle.geofenceCircles = new ArrayList<Circle>();

        //2. 새로운 SHOP에 등록 합니다.
        Circle circle;

        for (int i = 0; i < geofenceList.size(); i++) {
            CircleOptions o = new CircleOptions();
            o.center(new LatLng(geofenceList.get(i).latitude, geofenceList.get(i).longitude));
            o.fillColor(Color.parseColor("#50bfe47a"));
            o.strokeColor(Color.parseColor("#30000000"));
            o.strokeWidth(3f);
            // The geofence radius is passed unchanged as the circle radius, which the Maps API
            // reads in meters.
            o.radius(geofenceList.get(i).radius);

            circle = googleMap.addCircle(o);
            geofenceCircles.add(circle);

            // Draw shop name on bitmap
            Bitmap bmp = AppUtil.createTextBitmap(context, geofenceList.get(i).name, 60);
            BitmapDescriptor shopName = BitmapDescriptorFactory.fromBitmap(bmp);


            // The snippet gets the same JSON keys as the other snippet-building marker method,
            // with empty values, so code reading the snippet as JSON can parse it.
            JSONObject markerInfo = new JSONObject();
            try {
                markerInfo.put("Profile", "");
                markerInfo.put("PinCode", "");
                markerInfo.put("Status", "");
                markerInfo.put("Time", "");
                markerInfo.put("Accuracy", "");
                markerInfo.put("Address", "");
                markerInfo.put("Version", "");
                markerInfo.put("POIInfo", "");
                markerInfo.put("Address", "");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            Marker marker;
            marker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(geofenceList.get(i).latitude, geofenceList.get(i).longitude))
                            .title("")
                            .snippet(markerInfo.toString())      // Address
                            .icon(shopName)
                            .draggable(false)
            );
            // Each zone adds one circle and one marker, so both lists keep the same length and
            // order as geofenceList.
            geofenceMarkers.add(marker);
        }
    }



    public static void addMarkerDefault(Context context, GoogleMap googleMap, double latitude, double longitude, String title, String descp) {
        LatLng latlng = new LatLng(latitude, longitude);

        MarkerOptions o;

        // Unlike addMarker, this compares text with equals, so any empty descp leaves the snippet
        // out.
        if(descp != null && !descp.equals("")) {
            o = new MarkerOptions()
                    .position(latlng)
                    .title(title)
                    .snippet(descp);        // Address
        }
        else {
            o = new MarkerOptions()
                    .position(latlng)
                    .title(title);
        }

        Marker marker = googleMap.addMarker(o
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                        .draggable(false)
        );

        // The info window is always opened for this blue default marker, and the marker is not
        // kept in any list.
        marker.showInfoWindow();
    }



    /**
     * Marker draw
     *
     * @param context
     */
    public static void addMarker(Context context, GoogleMap googleMap, double latitude, double longitude, String strTitle, String strAddr, int imageResourceID, boolean infoWindow) {
        LatLng latlng = new LatLng(latitude, longitude);

        // The resource image is used at its own size, with no scaling to the display.
        Bitmap draw = Bitmap.createBitmap(BitmapFactory.decodeResource(context.getResources(), imageResourceID));

        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(draw);

        JSONObject markerInfo = new JSONObject();
        try {
            markerInfo.put("Profile", "");
            markerInfo.put("PinCode", "");
            markerInfo.put("Status", "");
            markerInfo.put("Time", "");
            markerInfo.put("Accuracy", "");
            markerInfo.put("Address", "");
            markerInfo.put("Version", "");
            markerInfo.put("POIInfo", "");
            // The caller's address goes into the "Address" key of the snippet JSON, where
            // GeocodeTask would also write a looked-up address.
            markerInfo.put("Address", strAddr);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Marker marker;
        marker = googleMap.addMarker(new MarkerOptions()
                        .position(latlng)
                        .title(strTitle)
                        .snippet(markerInfo.toString())      // Address
                        .icon(markerIcon)
                        .draggable(false)
        );


        // These markers are not kept in any list, so only setMapClear removes them.
        if (infoWindow) {
            marker.showInfoWindow();
        }
    }





    /**
     * Marker draw
     *
     * @param context
     */
    public static void addGeofenceMarker(Context context, GoogleMap googleMap, ArrayList<LocationInfo2> location_list) {
        // Logs the size, so location_list must not be null.
        AppUtil.setLog("MapSystemGoogle.addGeofenceMarker : " + location_list.size());

        for (int i = 0; i < location_list.size(); i++) {
            LatLng latlng = new LatLng(location_list.get(i).latitude, location_list.get(i).longitude);
            Marker marker = null;
            BitmapDescriptor markerIcon;

            AppUtil.setLog("location_list.get(i).Latitude : " + location_list.get(i).latitude);
            AppUtil.setLog("location_list.get(i).Longtitude : " + location_list.get(i).longitude);
            AppUtil.setLog("i : " + i);

            // Only the exact status "CHECK_IN" gets the in icon; every other status, including
            // other spellings, gets the out icon.
            if (location_list.get(i).status.equals("CHECK_IN")) {
                //---------------------------------------------------------------------------
                // Check In
                AppUtil.setLog("CHECK_IN");
                Bitmap actualImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.in);
                // 80x80 크기로 줄인다.
                Bitmap resizedImage = Bitmap.createScaledBitmap(actualImage, 80, 80, true);
                // The second scale to the same 80 by 80 size leaves the image as the first scale
                // made it.
                Bitmap desireBitmp = Bitmap.createScaledBitmap(resizedImage, 80, 80, true);
                markerIcon = BitmapDescriptorFactory.fromBitmap(desireBitmp);

                marker = googleMap.addMarker(new MarkerOptions()
                                .position(latlng)
                                .title("")              // Address
                                .icon(markerIcon)
                );
            }
            else {
                // Check Out
                AppUtil.setLog("CHECK_OUT");
                Bitmap actualImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.out);
                Bitmap resizedImage = Bitmap.createScaledBitmap(actualImage, 80, 80, true);
                Bitmap desireBitmp = Bitmap.createScaledBitmap(resizedImage, 80, 80, true);
                markerIcon = BitmapDescriptorFactory.fromBitmap(desireBitmp);

                marker = googleMap.addMarker(new MarkerOptions()
                                .position(latlng)
                                .title("")              // Address
                                .icon(markerIcon)
                );
            }

            // The tag carries the item's groupSn so a tap can be mapped back to its entry.
            marker.setTag(location_list.get(i).groupSn);

            // Centring the anchor places the middle of the 80 by 80 icon on the position.
            marker.setAnchor(0.5f, 0.5f);
        }
    }


    public static void addPolyline(GoogleMap googleMap, ArrayList<LatLng> locations) {
        AppUtil.setLog("MapSystemGoogle.addPolyline1");
        // At least two points are needed for a line; fewer draws nothing.
        if (locations != null && locations.size() > 1) {
            PolylineOptions options = new PolylineOptions();
            options.color(Color.parseColor("#9A9A9A"));
            // The second color call replaces the first, so the line is drawn in #ff0000.
            options.color(Color.parseColor("#ff0000"));
            options.width(10f);
            for (int i = 0; i < locations.size(); i++) {
                options.add(locations.get(i));
            }
            pathPolylines.add(googleMap.addPolyline(options));
        }
    }

    /**
     * Draws the path in two polylines split at the given index.
     */
    public static void addPolyline(GoogleMap googleMap, ArrayList<LatLng> locations, int splitIndex) {
        AppUtil.setLog("MapSystemGoogle.addPolyline2");
        AppUtil.setLog("location.size : " + locations.size());
        if (locations != null && locations.size() > 1) {
            PolylineOptions passedOptions = new PolylineOptions();
            PolylineOptions remainingOptions = new PolylineOptions();
            passedOptions.color(Color.parseColor("#19a6fe"));
            remainingOptions.color(Color.parseColor("#1a77b5"));
            passedOptions.color(Color.parseColor("#b3ff0000"));
            // These later calls replace the colors set just above, so both lines end up in the
            // same #b3ff0000.
            remainingOptions.color(Color.parseColor("#b3ff0000"));
            passedOptions.width(10f);
            remainingOptions.width(10f);
            // Points before splitIndex go to the passed line and the rest to the remaining line.
            // The point at splitIndex is shared by both lines only when splitIndex is above 0.
            // With 5 points and split 3, passed is 0..3 and remaining is 3..4. With split 1,
            // passed is 0..1 and remaining starts at 1, so the two lines touch.
            for (int i = 0; i < locations.size(); i++) {
                // A splitIndex of 0 puts every point in the remaining line and leaves the passed
                // line empty; a splitIndex at or above the size puts every point in the passed
                // line.
                if (splitIndex > i) {
                    passedOptions.add(locations.get(i));
                }
                else {
                    if (splitIndex == i && i > 0) {
                        passedOptions.add(locations.get(i));
                    }
                    remainingOptions.add(locations.get(i));
                }
                AppUtil.setLog("add : " + i);
            }
            // Both lines are recorded even when one of them is empty, so setMapPathClear removes
            // both.
            pathPolylines.add(googleMap.addPolyline(passedOptions));
            pathPolylines.add(googleMap.addPolyline(remainingOptions));
        }
    }

    /**
     * Draws the path and highlights the segments around incorrect locations.
     */
    public static void addPolylineIncorrect(GoogleMap googleMap, ArrayList<LocationInfo2> location_list) {
        AppUtil.setLog("MapSystemGoogle.addPolyline3");
        if (location_list != null && location_list.size() > 1) {
            PolylineOptions options = new PolylineOptions();
            options.color(Color.parseColor("#ff0000"));
            options.width(10f);
            for (int i = 0; i < location_list.size(); i++) {
                // Points whose latitude or longitude is 0.0 are left out of the base line.
                if (location_list.get(i).latitude != 0.0 && location_list.get(i).longitude != 0.0) {
                    options.add(new LatLng(location_list.get(i).latitude, location_list.get(i).longitude));
                }
            }
            pathPolylines.add(googleMap.addPolyline(options));

            // Each "LOCATION" item with status "incorrect" gets its own magenta line over the
            // segments next to it, drawn over the red base line.
            for (int i = 0; i < location_list.size(); i++) {
                if (location_list.get(i).type.equals("LOCATION") && location_list.get(i).status.equals("incorrect")) {
                    PolylineOptions incorrectOptions = new PolylineOptions();
                    incorrectOptions.color(Color.parseColor("#dc008c"));
                    incorrectOptions.width(10f);
                    LatLng last;
                    // The first item runs from itself to the next point, the last item from the
                    // previous point to itself, and any other item from previous through itself to
                    // next; with 4 points and index 2 incorrect, the line covers points 1, 2 and
                    // 3.
                    if (i == 0) {
                        incorrectOptions.add(new LatLng(location_list.get(i).latitude, location_list.get(i).longitude));
                        last = new LatLng(location_list.get(i + 1).latitude, location_list.get(i + 1).longitude);
                    }
                    else if (i == location_list.size() - 1) {
                        incorrectOptions.add(new LatLng(location_list.get(i - 1).latitude, location_list.get(i - 1).longitude));
                        last = new LatLng(location_list.get(i).latitude, location_list.get(i).longitude);
                    }
                    else {
                        incorrectOptions.add(new LatLng(location_list.get(i - 1).latitude, location_list.get(i - 1).longitude));
                        incorrectOptions.add(new LatLng(location_list.get(i).latitude, location_list.get(i).longitude));
                        last = new LatLng(location_list.get(i + 1).latitude, location_list.get(i + 1).longitude);
                    }
                    incorrectOptions.add(last);
                    // These highlight lines are not added to pathPolylines, so setMapPathClear
                    // does not remove them; googleMap.clear does.
                    googleMap.addPolyline(incorrectOptions);
                }
            }
        }
    }

    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable drawable = ContextCompat.getDrawable(context, vectorResId);
        // The drawable is drawn at its intrinsic size into an ARGB_8888 bitmap of the same size,
        // so its transparency is kept in the marker icon.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * The context is cast to Activity to read the display metrics, so callers must pass an
     * Activity.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // The view is laid out at the display size, but the bitmap below uses its measured size,
        // so the image has the size the view asked for.
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
