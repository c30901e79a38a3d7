/*
 * Draws and removes overlays on a Daum `MapView` through static calls that share state in class
 * fields: location circles, pins, route lines, geofence zones and the current-location and
 * my-location markers. Circles are told apart by their tag numbers, so the tag-based remove
 * methods find only what the matching add methods created. Markers, circles and polylines that
 * later need selective removal are also kept in static fields and lists, which the
 * `setMap...Clear` methods walk and then reset. `initDaumMap` should run first because it sets
 * `markerWindowType`, which decides which info-window layout `setMarkerWindow` inflates.
 * `MarkerLoadTask` defers adding a selected marker and moving the camera until after a background
 * step, and a newer request cancels the one before it.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.vellario.android.gper.global.config.AppConstants;

import java.util.ArrayList;

import net.daum.mf.map.api.CameraUpdateFactory;
import net.daum.mf.map.api.MapCircle;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapPointBounds;
import net.daum.mf.map.api.MapPolyline;
import net.daum.mf.map.api.MapView;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "InflateParams" })
public final class DaumMapHelper
{
	// Loaded from the private "mypref" file by `initDaumMap` and again by `setMapType`, so a call
	// to either one replaces both handles.
	static SharedPreferences prefs;
	static SharedPreferences.Editor prefsEditor;
	// The marker that `addMarker` and `addMarkerPath` treat as the current pin; the first
	// `addMarker` overload removes the previous one before storing the new one.
	static MapPOIItem currentLocationMarker;
	// Set by `setMyLocation` and used by `removeMyLocation`; it holds only the most recent
	// my-location marker.
	static MapPOIItem myLocationMarker;
	// The last route stored by the `addPolyline` overload that takes an accuracy or by
	// `addPolylineIncorrect`; `setMapPathClear` removes only this one line.
	static MapPolyline polyline;
	// Invisible path markers from the four-argument `addMarkerArray`, kept so `setMapPathClear`
	// can remove just these.
	static ArrayList<MapPOIItem> pathMarkers = new ArrayList<MapPOIItem>();
	// Label markers and zone circles added by the geofence methods, removed together and then
	// replaced with fresh lists by `setMapGeofenceClear`.
	static ArrayList<MapPOIItem> geofenceMarkers = new ArrayList<MapPOIItem>();
	static ArrayList<MapCircle> geofenceCircles = new ArrayList<MapCircle>();

	static long[] timestamps;
	// Chosen by `initDaumMap` from its `mapMarkerType` argument; `setMarkerWindow` uses the Home
	// layout only for 1 and the Main layout for every other value.
	static int markerWindowType = 0; // 0 : Main, 1 : Home

	// The pending marker task, if any; each path that schedules or attaches marker data cancels it
	// first, so an older request cannot add its marker after a newer one.
	static MarkerLoadTask currentTask;

	// Draws an accuracy circle no smaller than the server minimum; nothing is drawn when accuracy
	// is zero or negative.
	public static void addCircle(MapView map, LatLng center, float accuracy) {
		if (accuracy > 0) {
			float radius = accuracy;
			// Raises small radii to the minimum: with a minimum of 30, an accuracy of 12 draws a
			// 30 m circle, while 45 stays 45 (the float is truncated to int when the circle is
			// built).
			float minAcc = AppConstants.SERVER_SETTINGS.LOCATION_MIN_ACCURACY;
			if (accuracy < minAcc)
				radius = minAcc;

			MapCircle circle = new MapCircle(
					MapPoint.mapPointWithGeoCoord(center.latitude,
					center.longitude), (int) radius, Color.parseColor("#30000000"),
					Color.parseColor("#50bfe47a"));
			// No method in this class removes circles by this tag, so only `setMapClear` clears
			// this circle here.
			circle.setTag(1234);
			map.addCircle(circle);
		}
	}

	// Adds one check-in or check-out icon per entry in a single batch; a null or empty list adds
	// nothing. These markers are not tracked in `geofenceMarkers`, so `setMapGeofenceClear` leaves
	// them on the map.
	public static void addGeofenceMarker(Context context, MapView map,
			ArrayList<LocationInfo2> list) {
		AppUtil.setLog("addGeofenceMarker");
		if (list != null) {
			if (list.size() > 0) {
				MapPOIItem[] markerList = new MapPOIItem[list.size()];
				for (int i = 0; i < list.size(); i++) {

					MapPOIItem marker = new MapPOIItem();
					marker.setCustomImageAnchor(0.5f, 0.5f);
					Bitmap bm = null;
					// Any status other than exactly "CHECK_IN" gets the out icon, and a null
					// status throws here.
					if (list.get(i).status.equals("CHECK_IN")) {
						// Both icons are scaled to 70×70 pixels and autoscale is turned off below,
						// so they keep that pixel size at every zoom level.
						bm = Bitmap.createScaledBitmap(BitmapFactory
								.decodeResource(context.getResources(),
										R.drawable.in), 70, 70, true);
						marker.setCustomImageBitmap(bm);
						marker.setCustomSelectedImageBitmap(bm);
					} else {
						bm = Bitmap.createScaledBitmap(BitmapFactory
								.decodeResource(context.getResources(),
										R.drawable.out), 70, 70, true);
						marker.setCustomImageBitmap(bm);
						marker.setCustomSelectedImageBitmap(bm);
					}

					marker.setItemName("");
					// The tag carries the entry's group number, so a touch handler can tell which
					// group a marker belongs to.
					marker.setTag(list.get(i).groupSn);
					marker.setMapPoint(MapPoint.mapPointWithGeoCoord(
							list.get(i).latitude, list.get(i).longitude));
					marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
					marker.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
					marker.setCustomImageAutoscale(false);
					marker.setShowCalloutBalloonOnTouch(false);
					markerList[i] = marker;
				}
				map.addPOIItems(markerList);
			}
		}
	}

	// For each geofence, adds a circle of the given radius plus a text label marker at its centre,
	// and records both for `setMapGeofenceClear`. The list must not be null.
	public static void addGeofenceZone(Context context, MapView map,
			ArrayList<Geofence> list) {
		for (int i = 0; i < list.size(); i++) {
			MapCircle circle = new MapCircle(MapPoint.mapPointWithGeoCoord(
					list.get(i).latitude, list.get(i).longitude),
					list.get(i).radius, Color.parseColor("#30000000"),
					Color.parseColor("#50bfe47a"));
			// Offsetting by the index gives each zone circle its own tag, for example 4321, 4322
			// and 4323 for three zones.
			circle.setTag(i + 4321);
			map.addCircle(circle);
			geofenceCircles.add(circle);

			// The zone name is drawn into a bitmap so it shows as the marker image itself rather
			// than in a callout.
			Bitmap bm = AppUtil.createTextBitmap(context, list.get(i).name, 40);
			MapPOIItem marker = new MapPOIItem();
			marker.setItemName(list.get(i).name);
			// Labels use a separate tag range so they do not collide with the circle tags above.
			marker.setTag(i + 8765);
			marker.setMapPoint(MapPoint.mapPointWithGeoCoord(
					list.get(i).latitude, list.get(i).longitude));
			marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
			marker.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
			marker.setCustomImageAutoscale(true);
			marker.setCustomImageBitmap(bm);
			marker.setCustomSelectedImageBitmap(bm);
			marker.setShowDisclosureButtonOnCalloutBalloon(false);
			marker.setShowCalloutBalloonOnTouch(false);
			map.addPOIItem(marker);
			geofenceMarkers.add(marker);
		}
	}

	// Draws a single zone around a given centre; the fixed tag lets `removeGeofenceZoneDefault`
	// find it, and adding it to `geofenceCircles` lets `setMapGeofenceClear` remove it as well.
	public static void addGeofenceZoneDefault(Context context, MapView map,
			LatLng center, int radius) {
		AppUtil.setLog("addGeofenceZoneDefault");
		MapCircle circle = new MapCircle(MapPoint.mapPointWithGeoCoord(
				center.latitude, center.longitude), radius,
				Color.parseColor("#30000000"), Color.parseColor("#50bfe47a"));
		circle.setTag(5901);
		map.addCircle(circle);
		geofenceCircles.add(circle);
	}

	// Puts the pin image at the position and makes it the current-location marker, replacing any
	// earlier one. With `moveCamera` set it also attaches the marker data as the user object, but
	// it does not start a new task.
	public static void addMarker(Context context, MapView map,
			double latitude, double longitude, int zIndex, String title,
			String snippet, boolean moveCamera, boolean moveCustomPin) {

		LatLng pos = new LatLng(latitude, longitude);

		MapPOIItem marker = new MapPOIItem();
		marker.setItemName(title);
		marker.setMapPoint(MapPoint.mapPointWithGeoCoord(pos.latitude,
				pos.longitude));
		marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
		marker.setCustomImageAutoscale(false);
		marker.setCustomImageResourceId(R.drawable.ico_pin);
		// An anchor at 90 percent of the height puts the pin's tip, not its middle, on the
		// coordinate.
		marker.setCustomImageAnchor(0.5f, 0.9f);
		marker.setShowDisclosureButtonOnCalloutBalloon(false);
		marker.setShowCalloutBalloonOnTouch(false);

		if (moveCamera) {
			// Cancelling stops a pending `MarkerLoadTask` from reaching `onPostExecute`, so it
			// will not add its marker after this one.
			if (currentTask != null)
				currentTask.cancel(true);
			MapMarkerData mapData = new MapMarkerData();
			mapData.context = context;
			mapData.style.DAUM_MAP = map;
			mapData.poiItem = marker;
			mapData.latitude = pos.latitude;
			mapData.longitude = pos.longitude;
			mapData.title = title;
			mapData.snippet = snippet;
			mapData.icon = null;
			mapData.type = zIndex;
			mapData.selected = moveCustomPin;
			marker.setUserObject(mapData);
		}

		// The new marker is added before the old current marker is removed, so the map is never
		// left without a current pin in between.
		map.addPOIItem(marker);

		if (currentLocationMarker != null) {
			AppUtil.setLog("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! map.removePOIItem(mCurrentLocationMarker) 1");
			map.removePOIItem(currentLocationMarker);
		}
		currentLocationMarker = marker;
		map.selectPOIItem(currentLocationMarker, false);
	}

	// Adds a selected marker whose image is the resource id passed in `zIndex`, with the same
	// image when selected. It does not touch `currentLocationMarker`, so repeated calls keep
	// adding markers.
	public static void addMarker(Context context, MapView map,
			double latitude, double longitude, String title, String snippet,
			int zIndex) {
		AppUtil.setLog("MapSystemDaum.addMarker");
		LatLng pos = new LatLng(latitude, longitude);

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("Profile", "");
			jsonObj.put("PinCode", "");
			jsonObj.put("Status", "");
			jsonObj.put("Time", "");
			jsonObj.put("Accuracy", "");
			jsonObj.put("Address", "");
			jsonObj.put("Version", "");
			jsonObj.put("POIInfo", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		MapPOIItem marker = new MapPOIItem();
		marker.setItemName(title);
		marker.setTag(1);
		marker.setMapPoint(MapPoint.mapPointWithGeoCoord(pos.latitude,
				pos.longitude));
		marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
		marker.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
		marker.setCustomImageAutoscale(true);
		// Despite its name, `zIndex` is used here as a drawable resource id.
		marker.setCustomImageResourceId(zIndex);
		marker.setCustomSelectedImageResourceId(zIndex);
		marker.setShowDisclosureButtonOnCalloutBalloon(false);
		marker.setShowCalloutBalloonOnTouch(false);
		map.addPOIItem(marker);

		map.selectPOIItem(marker, false);

	}

	// Adds a route-icon marker for a member and prepares its callout view from the member photo or
	// a default image. With `moveCustomPin` it also schedules `MarkerLoadTask`, which adds a
	// second selected marker at the same point and recentres the camera once it finishes.
	public static void addMarker(Context context, MapView map,
			double latitude, double longitude, String iconPath, String title,
			String snippet, boolean moveCamera, boolean showCustomICon,
			boolean moveCustomPin, boolean showCallout, int iconType, String favorite) {
		AppUtil.setLog("MapSystemDaum.addMarker2");
		LatLng pos = new LatLng(latitude, longitude);

		Bitmap icon = null;
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		int toTableWidth = display.getWidth() / 7;
		// A readable file at `iconPath` supplies the photo; otherwise the default image chosen by
		// icon type and favorite flag is decoded from resources.
		if (iconPath != null && iconPath != "" && AppUtil.isFile(iconPath)) {
			icon = BitmapFactory.decodeFile(iconPath, null);
		} else {
			int resId = AppUtil.getMemberDefaultImage(iconType, favorite);
			icon = BitmapFactory.decodeResource(context.getResources(),
					resId);
		}

		MapPOIItem marker = new MapPOIItem();
		marker.setItemName(title);
		marker.setTag(1);
		marker.setMapPoint(MapPoint.mapPointWithGeoCoord(pos.latitude,
				pos.longitude));
		marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
		marker.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
		marker.setCustomImageAutoscale(true);
		marker.setCustomImageResourceId(R.drawable.ico_route_on);
		marker.setCustomSelectedImageResourceId(R.drawable.ico_route_on);
		// Both branches build the callout and add the marker; only this one stores the data on the
		// marker and starts the deferred task.
		if (moveCustomPin) {
			setMarkerWindow(context, title, "", snippet, icon, 0);
			marker.setShowDisclosureButtonOnCalloutBalloon(false);
			marker.setShowCalloutBalloonOnTouch(false);

			// Cancel before replacing `currentTask` so that at most one deferred marker is pending
			// at a time.
			if (currentTask != null)
				currentTask.cancel(true);
			MapMarkerData mapData = new MapMarkerData();
			mapData.context = context;
			mapData.style.DAUM_MAP = map;
			mapData.poiItem = marker;
			mapData.latitude = pos.latitude;
			mapData.longitude = pos.longitude;
			mapData.title = title;
			mapData.snippet = snippet;
			mapData.icon = icon;
			mapData.type = 0;
			mapData.selected = showCallout;
			marker.setUserObject(mapData);

			map.addPOIItem(marker);

			// The task must start after `addPOIItem` so the stored `poiItem` is already on the map
			// when `onPostExecute` checks it.
			currentTask = new MarkerLoadTask();
			currentTask.execute(mapData);
		} else {
			setMarkerWindow(context, title, "", snippet, icon, 0);
			marker.setShowDisclosureButtonOnCalloutBalloon(false);
			marker.setShowCalloutBalloonOnTouch(false);
			map.addPOIItem(marker);
		}

		// Selecting without animation; `moveThere` always passes true here after setting the
		// camera itself.
		if (moveCamera) {
			map.selectPOIItem(marker, false);
		}

	}

	// Batch-adds one route-icon marker per entry, each tagged with the entry's `zIndex` and
	// carrying the entry as its user object. These markers are not added to `pathMarkers`, so
	// `setMapPathClear` does not remove them.
	public static void addMarkerArray(Context context, MapView map,
			ArrayList<MapMarkerData> mapData) {
		if (mapData != null) {
			if (mapData.size() > 0) {
				MapPOIItem[] markerList = new MapPOIItem[mapData.size()];
				for (int i = 0; i < mapData.size(); i++) {

					MapPOIItem marker = new MapPOIItem();
					marker.setItemName(mapData.get(i).title);
					marker.setTag(mapData.get(i).zIndex);
					marker.setMapPoint(MapPoint.mapPointWithGeoCoord(
							mapData.get(i).latitude, mapData.get(i).longitude));
					marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
					marker.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
					marker.setCustomImageResourceId(R.drawable.ico_route_on);
					marker.setCustomSelectedImageResourceId(R.drawable.ico_route_on);
					marker.setCustomImageAnchor(0.5f, 0.5f);
					marker.setCustomImageAutoscale(false);
					marker.setShowCalloutBalloonOnTouch(false);
					marker.setUserObject(mapData.get(i));
					markerList[i] = marker;
				}
				map.addPOIItems(markerList);
			}
		}
	}

	// Same batch as above but with invisible images, used as touch targets along a path; each
	// marker is also recorded in `pathMarkers`. A null or empty list adds nothing.
	public static void addMarkerArray(Context context, MapView map,
			ArrayList<MapMarkerData> mapData, int zIndex) {
		AppUtil.setLog("MapSystemDaum.addMarkerArray");
		if (mapData != null) {
			if (mapData.size() > 0) {
				MapPOIItem[] markerList = new MapPOIItem[mapData.size()];
				for (int i = 0; i < mapData.size(); i++) {

					MapPOIItem marker = new MapPOIItem();
					marker.setCustomImageAnchor(0.5f, 0.5f);
					marker.setCustomImageResourceId(R.drawable.ico_marker_invisible);
					marker.setCustomSelectedImageResourceId(R.drawable.ico_marker_invisible);
					marker.setItemName(mapData.get(i).title);
					marker.setTag(mapData.get(i).zIndex);
					marker.setMapPoint(MapPoint.mapPointWithGeoCoord(
							mapData.get(i).latitude, mapData.get(i).longitude));
					marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
					marker.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
					marker.setCustomImageAutoscale(false);
					marker.setShowCalloutBalloonOnTouch(false);
					marker.setUserObject(mapData.get(i));
					markerList[i] = marker;
					// Recording each marker lets `setMapPathClear` remove exactly these markers
					// later without clearing the other overlays.
					pathMarkers.add(marker);
				}
				map.addPOIItems(markerList);
			}
		}
	}

	// Uses the map's built-in pins, blue normally and red when selected, and selects the new
	// marker at once.
	public static void addMarkerDefault(Context context, MapView map,
			double latitude, double longitude, String title, String snippet) {
		LatLng latLng = new LatLng(latitude, longitude);

		MapPOIItem marker = new MapPOIItem();
		// A non-empty snippet is appended after a blank line, e.g. "Home" and "Door A" become
		// "Home\n\nDoor A".
		if (snippet != null && !snippet.equals("")) {
			marker.setItemName(title + "\n\n" + snippet);
		} else {
			marker.setItemName(title);
		}
		marker.setTag(1);
		marker.setMapPoint(MapPoint.mapPointWithGeoCoord(latLng.latitude,
				latLng.longitude));

		marker.setMarkerType(MapPOIItem.MarkerType.BluePin);
		marker.setSelectedMarkerType(MapPOIItem.MarkerType.RedPin);

		map.addPOIItem(marker);
		map.selectPOIItem(marker, false);
	}

	// Adds a marker for a point on a path: a pin when `moveCamera` is set, otherwise the route
	// dot. Only the pin case replaces `currentLocationMarker`, and that is done without removing
	// the previous one from the map.
	public static void addMarkerPath(Context context, MapView map,
			double latitude, double longitude, int markerType, String title,
			String snippet, boolean moveCamera, boolean moveCustomPin,
			boolean showCallout, int iconSize) {
		AppUtil.setLog("MapSystemDaum.addMarkerPath");
		LatLng pos = new LatLng(latitude, longitude);

		MapPOIItem marker = new MapPOIItem();
		marker.setItemName(title);
		marker.setMapPoint(MapPoint.mapPointWithGeoCoord(pos.latitude,
				pos.longitude));
		marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
		marker.setCustomImageAutoscale(false);
		// The pin is anchored near its bottom tip (0.9), and the round route dot at its centre
		// (0.5).
		if (moveCamera) {
			marker.setCustomImageResourceId(R.drawable.ico_pin);
			marker.setCustomImageAnchor(0.5f, 0.9f);
		} else {
			marker.setCustomImageResourceId(R.drawable.ico_route_on);
			marker.setCustomImageAnchor(0.5f, 0.5f);
		}

		// Only the `moveCustomPin` branch attaches marker data and cancels a pending task; unlike
		// the other `addMarker`, no new task is started here.
		if (moveCustomPin) {
			setMarkerWindow(context, title, "", snippet, null, markerType);
			marker.setShowDisclosureButtonOnCalloutBalloon(false);
			marker.setShowCalloutBalloonOnTouch(false);

			if (currentTask != null)
				currentTask.cancel(true);
			MapMarkerData mapData = new MapMarkerData();
			mapData.context = context;
			mapData.style.DAUM_MAP = map;
			mapData.poiItem = marker;
			mapData.latitude = pos.latitude;
			mapData.longitude = pos.longitude;
			mapData.title = title;
			mapData.snippet = snippet;
			mapData.icon = null;
			mapData.type = markerType;
			mapData.selected = showCallout;
			marker.setUserObject(mapData);
		} else {
			setMarkerWindow(context, title, "", snippet, null, markerType);
			marker.setShowDisclosureButtonOnCalloutBalloon(false);
			marker.setShowCalloutBalloonOnTouch(false);
		}

		map.addPOIItem(marker);

		if (moveCamera) {
			currentLocationMarker = marker;
		}
		AppUtil.setLog("mCurrentLocationMarker."
				+ (currentLocationMarker != null ? currentLocationMarker.getTag() : null));
		map.selectPOIItem(marker, false);
	}

	// Works like `addCircle` but with a different fill and the tag that `removeMyLocationCircle`
	// looks for.
	public static void addMyLocationCircle(MapView map, LatLng center, float accuracy) {
		if (accuracy > 0) {
			float radius = accuracy;
			float minAcc = AppConstants.SERVER_SETTINGS.LOCATION_MIN_ACCURACY;
			if (accuracy < minAcc)
				radius = minAcc;

			MapCircle circle = new MapCircle(
					MapPoint.mapPointWithGeoCoord(center.latitude,
					center.longitude), (int) radius, Color.parseColor("#30000000"),
					Color.parseColor("#50eac2cc"));
			circle.setTag(2345);
			map.addCircle(circle);
		}
	}

	// Draws a route line through the points in order; fewer than two points draws nothing. The
	// line is not stored in `polyline`, so `setMapPathClear` cannot remove it.
	public static void addPolyline(MapView map, ArrayList<LatLng> path) {
		AppUtil.setLog("addPolyline 1");
		if (path != null) {
			if (path.size() > 1) {
				MapPolyline routeLine = new MapPolyline();
				routeLine.setTag(1000);
				routeLine.setLineColor(Color.parseColor("#b3ff0000"));
				for (int i = 0; i < path.size(); i++) {
					routeLine.addPoint(MapPoint.mapPointWithGeoCoord(path.get(i).latitude, path.get(i).longitude));
				}
				map.addPolyline(routeLine);
			}
		}
	}

	// Like the overload above, but the line is kept in `polyline` so `setMapPathClear` can remove
	// it.
	public static void addPolyline(MapView map, ArrayList<LatLng> path, int accuracy) {
		AppUtil.setLog("addPolyline 2");
		if (path != null) {
			if (path.size() > 1) {
				MapPolyline routeLine = new MapPolyline();
				routeLine.setLineColor(Color.parseColor("#b3ff0000"));
				for (int i = 0; i < path.size(); i++) {
					routeLine.addPoint(MapPoint.mapPointWithGeoCoord(path.get(i).latitude, path.get(i).longitude));
				}
				map.addPolyline(routeLine);
				polyline = routeLine;
			}
		}
	}

	// Draws the route from "LOCATION" entries with non-zero coordinates, then overlays a separate
	// coloured segment around each entry whose status is "incorrect". Each highlight line is added
	// to the map but not kept in a field, so only `setMapClear` removes it.
	public static void addPolylineIncorrect(MapView map,
			ArrayList<LocationInfo2> path) {
		AppUtil.setLog("addPolyline 2");
		if (path != null) {
			if (path.size() > 1) {
				MapPolyline routeLine = new MapPolyline();
				routeLine.setLineColor(Color.parseColor("#b3ff0000"));

				for (int i = 0; i < path.size(); i++) {
					// Entries of any other type, and points at a latitude or longitude of exactly
					// 0, are left out of the base line.
					if (path.get(i).type.equals("LOCATION")) {
						if (path.get(i).latitude != 0
								&& path.get(i).longitude != 0) {
							routeLine
									.addPoint(MapPoint.mapPointWithGeoCoord(path
											.get(i).latitude,
											path.get(i).longitude));
						}
					}
				}
				map.addPolyline(routeLine);

				// Highlight each incorrect point together with its neighbours
				for (int i = 0; i < path.size(); i++) {
					if (path.get(i).type.equals("LOCATION")) {
						if (path.get(i).status.equals("incorrect")) {
							MapPolyline incorrectLine = new MapPolyline();
							incorrectLine.setLineColor(Color.parseColor("#dc008c"));

							// Neighbours are chosen by list index, whatever their type. For 3
							// entries with index 1 incorrect, the segment runs 0→1→2; if index 0
							// is incorrect, it runs 0→1.
							if (i != 0) {
								incorrectLine.addPoint(MapPoint
										.mapPointWithGeoCoord(
												path.get(i - 1).latitude,
												path.get(i - 1).longitude));
							}

							incorrectLine.addPoint(MapPoint.mapPointWithGeoCoord(
									path.get(i).latitude,
									path.get(i).longitude));

							if (i != (path.size() - 1)) {
								incorrectLine.addPoint(MapPoint
										.mapPointWithGeoCoord(
												path.get(i + 1).latitude,
												path.get(i + 1).longitude));
							}

							map.addPolyline(incorrectLine);
						}
					}
				}
				// Only the base line is remembered, so `setMapPathClear` removes it but not the
				// highlight segments.
				polyline = routeLine;
			}
		}
	}

	// Animates to a position. A positive zoom is truncated to a whole Daum level (3.7 becomes 3),
	// and zero or a negative value keeps the current level.
	public static void animateCamera(MapView map, LatLng pos, float zoom) {
		AppUtil.setLog("Daum animateCamera, zoom : " + zoom);
		if (zoom > 0) {
			map.setMapCenterPointAndZoomLevel(MapPoint.mapPointWithGeoCoord(
					pos.latitude, pos.longitude), (int) zoom, true);
		} else {
			map.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(pos.latitude,
					pos.longitude), true);
		}
	}

	// Turns any drawable into a bitmap. A `BitmapDrawable` that already holds a bitmap returns
	// that bitmap directly, without drawing.
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		Bitmap bitmap;
		// Drawables with no intrinsic size, which report -1 for example, are drawn into a 1×1
		// bitmap so that `createBitmap` gets a valid size.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	// Sets up a map for first display and centres it on the last saved location, or the built-in
	// default coordinates when none is saved. It returns false for a null map, but `prefs` is
	// still loaded by then.
	public static boolean initDaumMap(Context context, MapView map, int mapMarkerType) {
		prefs = context.getSharedPreferences("mypref", context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		if (map == null)
			return false;

		// Turns on persistent caching of map tiles for all map views, not only the one passed in.
		MapView.setMapTilePersistentCacheEnabled(true);
		map.setDaumMapApiKey("YOUR_DAUM_MAP_API_KEY");

		map.setMapType(MapView.MapType.Standard);
		map.setHDMapTileEnabled(true);
		// Shifts the view down by 10 pixels with the standard `View` offset.
		map.offsetTopAndBottom(10);

		// Stored before any marker is shown so that later callouts use the matching layout.
		markerWindowType = mapMarkerType;

		// Saved as floats, so the restored coordinates carry float precision into the shared
		// `MapSystem` fields.
		MapSystem.lastLatitude = prefs.getFloat("LAST_LOCATION_LATITUDE", 37.56582f);
		MapSystem.lastLongitude = prefs.getFloat("LAST_LOCATION_LONGITUDE", 126.98623f);

		map.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(MapSystem.lastLatitude,
				MapSystem.lastLongitude), true);

		return true;
	}

	// Jumps without animation and always sets the zoom level, truncating it to an int.
	public static void moveCamera(MapView map, LatLng pos, float zoom) {
		map.setMapCenterPointAndZoomLevel(
				MapPoint.mapPointWithGeoCoord(pos.latitude, pos.longitude),
				(int)zoom, false);
	}

	// Centres on a target with a zoom chosen from the distance, updates the shared last position,
	// then adds the member marker through `addMarker`.
	public static void moveThere(Context context, MapView map, double latitude, double longitude, float distance,
			String iconPath, String title, String snippet, boolean moveCamera, boolean showCustomICon,
			boolean moveCustomPin, boolean showCallout, int iconType, String favorite) {
		LatLng pos = new LatLng(latitude, longitude);

		// Farther targets get a wider view: 1500 m gives 13, 500 m gives 15, and exactly 100 m
		// gives 16 because the test is strictly greater. The level is then converted for Daum by
		// `MapSystem.getConvertScale`.
		int zoom;
		if (distance > 1000) {
			zoom = 13;
		} else if (distance > 100) {
			zoom = 15;
		} else {
			zoom = 16;
		}

		map.setMapCenterPointAndZoomLevel(
				MapPoint.mapPointWithGeoCoord(pos.latitude, pos.longitude),
				(int)MapSystem.getConvertScale("DAUM", zoom), moveCamera);

		MapSystem.lastLatitude = latitude;
		MapSystem.lastLongitude = longitude;

		// `moveCamera` is passed to `addMarker` as true, so the new marker is always selected,
		// whatever the caller passed.
		addMarker(context, map, latitude, longitude, iconPath, title, snippet,
				true, showCustomICon, moveCustomPin, showCallout, iconType, favorite);
	}

	// Removes every circle tagged like the one from `addGeofenceZoneDefault`. It leaves that
	// circle in `geofenceCircles`; removing it again later has no effect here.
	public static void removeGeofenceZoneDefault(Context context, MapView map) {
		MapCircle[] circles = map.getCircles();

		for (int i = 0; i < circles.length; i++) {
			if (circles[i].getTag() == 5901)
				map.removeCircle(circles[i]);
		}
	}

	// Does nothing unless `setMyLocation` has stored a marker; it recentres at zoom level 0 before
	// removing the marker, and any failure is only logged.
	public static void removeMyLocation(Context context, MapView map, double latitude, double longitude) {
		AppUtil.setLog("Daum.removeMyLocation");
		if (myLocationMarker != null) {
			try {

				AppUtil.setLog(myLocationMarker == null ? "mMyLocationMarker == null"
						: "mMyLocationMarker :: " + myLocationMarker.getTag());

				map.setMapCenterPointAndZoomLevel(MapPoint.mapPointWithGeoCoord(latitude, longitude), 0, true);
				map.removePOIItem(myLocationMarker);
			} catch (Exception e) {
				AppUtil.setLog("Daum.removeMyLocation : " + e.getMessage());
			}
		}
	}

	// Removes every circle carrying the tag set by `addMyLocationCircle`, including several if it
	// was called more than once.
	public static void removeMyLocationCircle(MapView map) {
		MapCircle[] circles = map.getCircles();

		for (int i = 0; i < circles.length; i++) {
			if (circles[i].getTag() == 2345)
				map.removeCircle(circles[i]);
		}
	}

	// Fits the camera around all the path points with 300 pixels of padding; the polyline is built
	// only to collect the points and is never added to the map. The path must not be null.
	public static void setMapAutoScale(Context context, MapView map,
			ArrayList<LatLng> path, LatLng current) {
		MapPolyline routeLine = new MapPolyline();
		for (int i = 0; i < path.size(); i++) {
			routeLine.addPoint(MapPoint.mapPointWithGeoCoord(
					path.get(i).latitude, path.get(i).longitude));
		}

		map.moveCamera(CameraUpdateFactory.newMapPointBounds(
				new MapPointBounds(routeLine.getMapPoints()), 300));
	}

	// Removes every overlay on the map, tracked or not, but does not reset the tracking fields and
	// lists.
	public static void setMapClear(Context context, MapView map) {
		map.removeAllCircles();
		map.removeAllPOIItems();
		map.removeAllPolylines();
	}

	// Removes the current marker from the map but keeps the field, so the next `addMarker` tries
	// to remove it again.
	public static void setMapCurrentLocationClear(Context context, MapView map) {
		if (currentLocationMarker != null) {
			map.removePOIItem(currentLocationMarker);
		}
	}

	// Clears the geofence overlays recorded by `addGeofenceZone` and `addGeofenceZoneDefault`.
	public static void setMapGeofenceClear(Context context, MapView map) {
		if (geofenceMarkers != null) {
			for (int i = 0; i < geofenceMarkers.size(); i++) {
				map.removePOIItem(geofenceMarkers.get(i));
			}
		}

		if (geofenceCircles != null) {
			for (int i = 0; i < geofenceCircles.size(); i++) {
				map.removeCircle(geofenceCircles.get(i));
			}
		}
		// New lists are created rather than cleared in place, so any caller still holding the old
		// lists keeps its entries.
		geofenceMarkers = new ArrayList<MapPOIItem>();
		geofenceCircles = new ArrayList<MapCircle>();
	}

	public static void setMapMyLocationClear(Context context, MapView map) {
	}

	// Removes the tracked path markers and the stored route line. The `polyline` field keeps its
	// reference, so a later call tries to remove the same line again.
	public static void setMapPathClear(Context context, MapView map) {
		if (pathMarkers != null) {
			for (int i = 0; i < pathMarkers.size(); i++) {
				map.removePOIItem(pathMarkers.get(i));
			}
		}
		if (polyline != null) {
			map.removePolyline(polyline);
		}
		pathMarkers = new ArrayList<MapPOIItem>();
	}

	// Maps 1 to Standard and 2 to Hybrid; any other value leaves the map unchanged but is still
	// saved under "SETTING_MAP_TYPE".
	public static void setMapType(Context context, MapView map, int type) {
		if (type == 1) {
			map.setMapType(MapView.MapType.Standard);
		} else if (type == 2) {
			map.setMapType(MapView.MapType.Hybrid);
		}

		prefs = context.getSharedPreferences("mypref", context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		prefsEditor.putInt("SETTING_MAP_TYPE", type);
		// `commit` writes synchronously, so the saved type can be read back as soon as this call
		// returns.
		prefsEditor.commit();
	}

	// Chooses the callout layout from `markerWindowType`. Callers in this class pass the marker
	// title as `url`, an empty string or image URL as `path`, and the JSON details in `title`.
	public static View setMarkerWindow(Context context, String url,
			String path, String title, Bitmap icon, int iconType) {
		if (markerWindowType == 0) { // Main
			return setMarkerWindowMain(context, url, path, title, icon, iconType);
		} else if (markerWindowType == 1) { // Home
			return setMarkerWindowHome(context, url, path, title, icon, iconType);
		} else {
			return setMarkerWindowMain(context, url, path, title, icon, iconType);
		}
	}

	// Builds the Home callout from the JSON in `title`, which must contain both "Profile" and
	// "Battery". If either key is missing, the profile row keeps the visibility it had when
	// inflated.
	public static View setMarkerWindowHome(Context context, String url, String path, String title, Bitmap icon,
			int iconType) {
		LayoutInflater informationFactory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View information = informationFactory.inflate(R.layout.info_window_home, null);
		LinearLayout information_bg = (LinearLayout) information.findViewById(R.id.info_window_home);
		ImageView information_img_battery = (ImageView) information.findViewById(R.id.image_battery);
		TextView information_title = (TextView) information.findViewById(R.id.text_title);
		TextView information_profile = (TextView) information.findViewById(R.id.text_profile);
		TextView information_text_battery = (TextView) information.findViewById(R.id.text_battery);

		String profile = "";

		// `url` must not be null; an empty string hides the title row.
		if (url.equals("")) {
			information_title.setVisibility(View.GONE);
		} else {
			information_title.setVisibility(View.VISIBLE);
			information_title.setText(url);
		}

		// "title" carries the marker details as JSON
		try {
			// A snippet that is not valid JSON, such as plain text, throws here and leaves every
			// field at its inflated state.
			JSONObject json = new JSONObject(title);
			profile = json.getString("Profile");
			json.getInt("Battery");

			if (!profile.equals("")) {
				information_profile.setVisibility(View.VISIBLE);
				information_profile.setText(Html.fromHtml(profile));
			} else {
				information_profile.setVisibility(View.GONE);
			}

		} catch (JSONException e3) {
			e3.printStackTrace();
		}

		// The background layout is hidden in every case before the view is returned.
		information_bg.setVisibility(View.GONE);
		return information;
	}

	// Builds the Main callout: an optional icon, an optional number from `iconType`, and the name
	// from `url`. The text rows come from the JSON in `title` plus the `path` string, and a row is
	// hidden when its value is empty.
	public static View setMarkerWindowMain(Context context, String url, String path, String title, Bitmap icon,
			int iconType) {
		LayoutInflater informationFactory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View information = informationFactory.inflate(R.layout.custom_callout_balloon, null);
		ImageView information_image = (ImageView) information.findViewById(R.id.info_image);
		information_image.setImageBitmap(icon);

		ImageView information_number = (ImageView) information.findViewById(R.id.info_image);
		TextView information_title = (TextView) information.findViewById(R.id.number);
		TextView information_name = (TextView) information.findViewById(R.id.title);
		TextView information_fromMobile = (TextView) information.findViewById(R.id.profile);
		TextView information_fromEmail = (TextView) information.findViewById(R.id.pincode);
		TextView information_isOnline = (TextView) information.findViewById(R.id.status);

		TextView information_battery = (TextView) information.findViewById(R.id.time);
		TextView information_signal = (TextView) information.findViewById(R.id.accuracy);
		TextView information_memo = (TextView) information.findViewById(R.id.address);
		TextView information_group = (TextView) information.findViewById(R.id.version);
		TextView information_device = (TextView) information.findViewById(R.id.poi_info);

		// A null icon, as from `addMarkerPath`, hides the image view.
		if (icon == null) {
			information_number.setVisibility(View.GONE);
		} else {
			information_number.setImageBitmap(icon);
			information_number.setVisibility(View.VISIBLE);
		}

		String fromMobile = "";
		String fromEmail = "";
		String battery = "";
		String isCell = "";
		String memo = "";
		String isOnline = "";
		String device = "";

		// Type 0 hides the number badge; any other value is shown as text, for example 3 becomes
		// "3".
		if (iconType == 0) {
			information_title.setVisibility(View.GONE);
		} else {
			information_title.setVisibility(View.VISIBLE);
			information_title.setText(iconType + "");
		}

		if (url.equals("")) {
			information_name.setVisibility(View.GONE);
		} else {
			information_name.setVisibility(View.VISIBLE);
			information_name.setText(url);
		}

		// "title" carries the marker details as JSON
		try {
			// All seven keys must be present, with "Address" not needed. One missing key throws
			// before any row visibility is set, so the rows keep their inflated state.
			JSONObject json = new JSONObject(title);
			fromMobile = json.getString("Profile");
			fromEmail = json.getString("PinCode");
			isOnline = json.getString("Status");
			battery = json.getString("Time");
			isCell = json.getString("Accuracy");
			memo = json.getString("Version");
			device = json.getString("POIInfo");

			if (!fromMobile.equals("")) {
				information_fromMobile.setVisibility(View.VISIBLE);
				information_fromMobile.setText(Html.fromHtml(fromMobile));
			} else {
				information_fromMobile.setVisibility(View.GONE);
			}

			if (!fromEmail.equals("")) {
				information_fromEmail.setVisibility(View.VISIBLE);
				information_fromEmail.setText(Html.fromHtml(fromEmail));
			} else {
				information_fromEmail.setVisibility(View.GONE);
			}

			if (!memo.equals("")) {
				information_group.setVisibility(View.VISIBLE);
				information_group.setText(Html.fromHtml(memo));
			} else {
				information_group.setVisibility(View.GONE);
			}

			if (!isOnline.equals("")) {
				information_isOnline.setVisibility(View.VISIBLE);
				information_isOnline.setText(Html.fromHtml(isOnline));
			} else {
				information_isOnline.setVisibility(View.GONE);
			}

			if (!battery.equals("")) {
				information_battery.setVisibility(View.VISIBLE);
				information_battery.setText(Html.fromHtml(battery));
			} else {
				information_battery.setVisibility(View.GONE);
			}

			if (!isCell.equals("")) {
				information_signal.setVisibility(View.VISIBLE);
				information_signal.setText(Html.fromHtml(isCell));
			} else {
				information_signal.setVisibility(View.GONE);
			}

			if (!device.equals("")) {
				information_device.setVisibility(View.VISIBLE);
				information_device.setText(Html.fromHtml(device));
			} else {
				information_device.setVisibility(View.GONE);
			}

			// The address row shows `path`, which must not be null; the `addMarker` paths pass an
			// empty string, so the row is hidden.
			if (!path.equals("")) {
				information_memo.setVisibility(View.VISIBLE);
				information_memo.setText(Html.fromHtml(path));
			} else {
				information_memo.setVisibility(View.GONE);
			}

		} catch (JSONException e3) {
			e3.printStackTrace();
		}

		return information;
	}

	// Adds the device-location icon as a selected marker and records it in `myLocationMarker`.
	// Earlier markers from this method are not removed.
	public static void setMyLocation(Context context, MapView map, double latitude, double longitude) {
		AppUtil.setLog("Daum.setMyLocation");
		MapPOIItem marker = new MapPOIItem();
		// The fixed tag lets touch handling tell this marker apart from other markers.
		marker.setTag(99999);
		marker.setItemName("");

		marker.setMapPoint(MapPoint.mapPointWithGeoCoord(latitude, longitude));
		marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
		marker.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
		marker.setCustomImageAutoscale(true);
		marker.setCustomImageAnchor(0.5f, 0.5f);
		marker.setCustomImageBitmap(AppUtil.getLocationIcon(context));
		marker.setCustomSelectedImageBitmap(AppUtil.getLocationIcon(context));
		marker.setShowCalloutBalloonOnTouch(false);
		map.addPOIItem(marker);
		myLocationMarker = marker;
		map.selectPOIItem(marker, false);
	}


	// Defers adding a selected route-icon marker and recentring the camera. `doInBackground` only
	// captures the data, and `onPostExecute` does the map work on the UI thread unless the task
	// was cancelled.
	static class MarkerLoadTask extends AsyncTask<MapMarkerData, Void, String[]> {

		MapMarkerData data;

		@Override
		protected String[] doInBackground(MapMarkerData... params) {
			// Keeps the first argument for `onPostExecute`; the task is always started with
			// exactly one item.
			data = params[0];
			return null;
		}

		@Override
		protected void onPostExecute(String[] param) {
			// A new marker is built from the stored coordinates instead of reusing `poiItem`, so
			// the point ends up with two markers, the original and this selected one.
			if (data.style.DAUM_MAP != null && data.poiItem != null) {
				MapPOIItem marker = new MapPOIItem();
				marker.setItemName(data.title);
				marker.setTag(1);
				marker.setMarkerType(MapPOIItem.MarkerType.CustomImage);
				marker.setCustomImageAutoscale(true);
				marker.setCustomImageResourceId(R.drawable.ico_route_on);
				marker.setCustomImageAnchor(0.5f, 0.5f);
				marker.setSelectedMarkerType(MapPOIItem.MarkerType.CustomImage);
				marker.setMapPoint(MapPoint.mapPointWithGeoCoord(data.latitude, data.longitude));
				// `imageUrl` is passed as the callout's `path`, so it fills the address row when
				// it is not empty.
				setMarkerWindow(data.context, data.title, data.imageUrl, data.snippet, data.icon, data.type);
				marker.setShowDisclosureButtonOnCalloutBalloon(false);
				marker.setShowCalloutBalloonOnTouch(false);
				data.style.DAUM_MAP.addPOIItem(marker);
				data.style.DAUM_MAP.selectPOIItem(marker, false);

				data.style.DAUM_MAP.moveCamera(CameraUpdateFactory.newMapPoint(MapPoint.mapPointWithGeoCoord(
						data.latitude, data.longitude)));
			}

			super.onPostExecute(param);
		}
	}
}
