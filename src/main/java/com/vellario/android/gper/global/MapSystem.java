/*
 * Routes each map operation to the Google or Daum helper according to a map-system string,
 * "GOOGLE" or "DAUM". Any other string makes the routing methods do nothing. The chosen system is
 * kept in the "mypref" SharedPreferences under SETTING_MAP_SYSTEM, with a default taken from the
 * locale tag. Static fields carry the last location (written by setLastLocation, read by
 * getLastLocation), and setDate hands one timestamp array to both helpers. It also computes a
 * camera center and zoom from a set of points, converts Google zoom values to Daum scale levels,
 * builds JSON info-window snippets, and reverse-geocodes coordinates through a SQLite cache in
 * front of the SGIS web service or the Android Geocoder.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.vellario.android.gper.global.config.AppConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all callers share the stored location and init flag. Each routing
 * method receives a MapHolder that exposes both GOOGLE_MAP and DAUM_MAP, and it touches only the
 * one that matches mapSystem.
 */
public final class MapSystem
{
    /**
     * Shared last-known coordinates; they are 0 until setLastLocation runs, and getLastLocation
     * copies them into the record it returns.
     */
    static double lastLatitude;
    static double lastLongitude;

    // 마지막 지도 초기화 결과
    static boolean mapInitialized;

    /**
     * The two fields are written one after the other without synchronization, so a reader on
     * another thread could see one new value and one old value.
     */
    public static void setLastLocation(double latitude, double longitude)
    {
        lastLatitude = latitude;
        lastLongitude = longitude;
    }

    /**
     * The stored value is returned as is, even if it is neither "GOOGLE" nor "DAUM". The default
     * is computed on every call, even when a stored value exists, because Java evaluates the
     * getString argument before the call.
     */
    public static String getMapSystem(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);

        // 최초 디폴트값은 한국, 한국 이외는 구글 지도 사용
        String mapSystem = pref.getString("SETTING_MAP_SYSTEM", getDefaultMapSystem(context));

        return mapSystem;
    }

    /**
     * Only an exact "ko-KR" tag selects "DAUM"; for example "ko" alone or "en-KR" gives "GOOGLE".
     * The context parameter is not used.
     */
    public static String getDefaultMapSystem(Context context)
    {
        String mapSystem = "GOOGLE";

        String country = AppUtil.getLocaleTag();

        if (country.equals("ko-KR"))
            mapSystem = "DAUM";

        return mapSystem;
    }

    /**
     * commit writes synchronously and blocks until the value is stored. The string is saved
     * without checking it, so the routing methods will ignore anything other than the two known
     * names.
     */
    public static void setMapSystem(Context context, String mapSystem)
    {
        SharedPreferences pref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("SETTING_MAP_SYSTEM", mapSystem);

        editor.commit();
    }

    /**
     * Returns true only when all three checks pass: the point lies inside the Korea boxes, the
     * preference is anything other than "GOOGLE", and the server flag enables Daum. Example:
     * (37.5, 127.0) on a "ko-KR" device with no stored preference and the flag on gives true; the
     * same point with "GOOGLE" stored gives false.
     */
    public static boolean isDaumMapEnable(Context context, double latitude, double longitude)
    {
        boolean enable = false;

        SharedPreferences pref = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);

        // 최초 디폴트값은 한국, 한국 이외는 구글 지도 사용
        String mapSystem = pref.getString("SETTING_MAP_SYSTEM", getDefaultMapSystem(context));

        if (isLocationKorea(context, latitude, longitude))
        {
            if (!mapSystem.equals("GOOGLE"))
            {
                if (AppConstants.SERVER_SETTINGS.DAUM_MAP_ENABLE)
                {
                    enable = true;
                }
            }
        }

        return enable;
    }


    /**
     * Tests two inclusive latitude/longitude boxes that match the degree-minute-second bounds
     * noted below; the context is not used. Example: (33.5, 126.5) fails the first box because its
     * latitude is below 34.851127, but it fits the second box, so the result is true. (33.5,
     * 130.0) is false because its longitude is past 128.477548.
     */
    public static boolean isLocationKorea(Context context, double latitude, double longitude)
    {
        boolean ret = false;

        // Landscape Korean Latitude Range
        // Northest: 38^ 38' 37", Southest: 34^ 51' 04"
        // Landscape Korean Longitude Range
        // Westest: 124^ 14' 51", Eastest: 131^ 18' 04"

        // Portrait Korean Latitude Range
        // Northest: 34^ 51' 04", Southest: 32^ 56' 09"
        // Portrait Korean Longitude Range
        // Westest: 124^ 14' 51", Eastest: 128^ 28' 39",

        // Landscape Korean Latitude Range
        if ( (latitude >= 34.851127 && latitude <= 38.643809) &&
                (longitude >= 124.247812 && longitude <= 131.301034))
        {
            // A latitude of exactly 34.851127 lies on the edge both boxes share, and it is caught
            // here first.
            ret = true;
        }
        // Portrait Korean Latitude Range
        else if ( (latitude >= 32.936209 && latitude <= 34.851127) &&
                (longitude >= 124.247812 && longitude <= 128.477548))
        {
            ret = true;
        }

        return ret;
    }

    /**
     * The result is stored in the static mapInitialized as well as returned. For an unknown
     * mapSystem neither branch runs, so the value from the previous call is returned.
     */
    public static boolean initMap(Context context, String mapSystem, MapHolder holder, int mapType)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            mapInitialized = MapSystemGoogle.initGoogleMap(context, holder.GOOGLE_MAP, mapType);
        }
        else if (mapSystem.equals("DAUM"))
        {
            mapInitialized = DaumMapHelper.initDaumMap(context, holder.DAUM_MAP, mapType);
        }

        return mapInitialized;
    }

    /**
     * accuracy comes in as a Google-style zoom level and is converted only when positive, so 0 or
     * a negative value reaches the helper unchanged. Example: on DAUM, 14 becomes 1; on GOOGLE it
     * stays 14.
     */
    public static void animateCamera(String mapSystem, MapHolder holder, LatLng target, float accuracy)
    {
        if (accuracy > 0)
            accuracy = getConvertScale(mapSystem, accuracy);
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.animateCamera(holder.GOOGLE_MAP, target, accuracy);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.animateCamera(holder.DAUM_MAP, target, accuracy);
        }
    }

    /**
     * Same conversion and routing as animateCamera, but the helpers move the camera without
     * animating.
     */
    public static void moveCamera(String mapSystem, MapHolder holder, LatLng target, float accuracy)
    {
        AppUtil.setLog("moveCamera");
        if (accuracy > 0)
            accuracy = getConvertScale(mapSystem, accuracy);

        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.moveCamera(holder.GOOGLE_MAP, target, accuracy);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.moveCamera(holder.DAUM_MAP, target, accuracy);
        }
    }

    /**
     * Passes all arguments through unchanged; unlike the camera methods, accuracy is not converted
     * with getConvertScale here.
     */
    public static void moveThere(Context context, String mapSystem, MapHolder holder, double latitude, double longitude,
                                 float accuracy, String name, String address, String postData, boolean isRegistered,
                                 boolean isOwner, boolean isPending, boolean isBalloon, int markerIndex, String snippet)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.moveThere(context, holder.GOOGLE_MAP, latitude, longitude, accuracy, name, address,
                    postData, isRegistered, isOwner, isPending, isBalloon, markerIndex, snippet);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.moveThere(context, holder.DAUM_MAP, latitude, longitude, accuracy, name, address,
                    postData, isRegistered, isOwner, isPending, isBalloon, markerIndex, snippet);
        }
    }

    /**
     * Forwards the integer map type unchanged; each helper interprets the value in its own way.
     */
    public static void setMapType(Context context, String mapSystem, MapHolder holder, int type)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.setMapType(context, holder.GOOGLE_MAP, type);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.setMapType(context, holder.DAUM_MAP, type);
        }
    }

    /**
     * Forwards the coordinates so the helper can remove the my-location drawing.
     */
    public static void removeMyLocation(Context context, String mapSystem, MapHolder holder, double latitude, double longitude)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.removeMyLocation(context, holder.GOOGLE_MAP, latitude, longitude);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.removeMyLocation(context, holder.DAUM_MAP, latitude, longitude);
        }
    }

    /**
     * Removes the previous my-location drawing before adding a new one, so repeated calls do not
     * pile up markers. Any exception from the removal is swallowed so that the add step below
     * still runs.
     */
    public static void setMyLocation(Context context, String mapSystem, MapHolder holder, double latitude, double longitude)
    {
        try
        {
            removeMyLocation(context, mapSystem, holder, latitude, longitude);
        }
        catch (Exception e)
        {
        }

        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.setMyLocation(context, holder.GOOGLE_MAP, latitude, longitude);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.setMyLocation(context, holder.DAUM_MAP, latitude, longitude);
        }
    }

    /**
     * The Google helper takes an extra boolean, passed here as false; the Daum helper has no such
     * parameter.
     */
    public static void addMarker(Context context,
                                 String mapSystem, MapHolder holder, double latitude, double longitude,
                                 String name, String address, int markerIndex)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addMarker(context, holder.GOOGLE_MAP, latitude, longitude, name, address, markerIndex, false);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addMarker(context, holder.DAUM_MAP, latitude, longitude, name, address, markerIndex);
        }
    }

    /**
     * Full-detail overload: the registration, owner, pending and balloon flags and the snippet go
     * to whichever helper matches.
     */
    public static void addMarker(Context context,
                                 String mapSystem, MapHolder holder, double latitude, double longitude,
                                 String name, String address, String postData, boolean isRegistered,
                                 boolean isOwner, boolean isPending,
                                 boolean isBalloon,
                                 int markerIndex, String snippet)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addMarker(context, holder.GOOGLE_MAP, latitude, longitude, name, address,
                    postData, isRegistered, isOwner, isPending,
                    isBalloon,
                    markerIndex, snippet);

        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addMarker(context, holder.DAUM_MAP, latitude, longitude, name, address,
                    postData, isRegistered, isOwner, isPending,
                    isBalloon, markerIndex, snippet);
        }
    }

    /**
     * Forwards only the position, name and address, so each helper applies its default marker
     * look.
     */
    public static void addMarkerDefault(Context context, String mapSystem, MapHolder holder, double latitude, double longitude, String name, String address)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addMarkerDefault(context, holder.GOOGLE_MAP, latitude, longitude, name, address);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addMarkerDefault(context, holder.DAUM_MAP, latitude, longitude, name, address);
        }
    }

    /**
     * Path markers carry a group id plus first/last flags, so the helper can treat the ends of a
     * track differently; the values pass through untouched.
     */
    public static void addMarkerPath(Context context, String mapSystem, MapHolder holder, double latitude, double longitude,
            int groupId, String profile, String tracking, boolean isFirstMarker, boolean isLastMarker, boolean isBalloon,
            int markerIndex)
    {
        AppUtil.setLog("MapSystem.addMarkerPath");
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addMarkerPath(context, holder.GOOGLE_MAP, latitude, longitude, groupId, profile, tracking,
                    isFirstMarker, isLastMarker, isBalloon, markerIndex);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addMarkerPath(context, holder.DAUM_MAP, latitude, longitude,
                    groupId, profile, tracking,
                    isFirstMarker, isLastMarker, isBalloon,
                    markerIndex);
        }
    }

    /**
     * seqId is forwarded only to the Daum helper; the Google helper's call has no such argument.
     */
    public static void addMarkerArray(Context context, String mapSystem, MapHolder holder, ArrayList<MapMarkerData> mapMarkers, int seqId)
    {
        AppUtil.setLog("addMarkerArray");
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addMarkerArray(context, holder.GOOGLE_MAP, mapMarkers);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addMarkerArray(context, holder.DAUM_MAP, mapMarkers, seqId);
        }
    }

    /**
     * On Google, a null or empty list does nothing; otherwise each entry is added one by one, with
     * imageUrl passed as the address argument and the flag set to false. On Daum, the list goes
     * unchecked to the two-argument addMarkerArray overload.
     */
    public static void addMarkerPoiArray(Context context, String mapSystem, MapHolder holder, ArrayList<MapMarkerData> mapMarkers)
    {
        AppUtil.setLog("addMarkerPoiArray");
        if (mapSystem.equals("GOOGLE"))
        {
            if (mapMarkers != null && mapMarkers.size() > 0)
            {
                for (int i=0; i<mapMarkers.size(); i++)
                    MapSystemGoogle.addMarker(context, holder.GOOGLE_MAP,
                            mapMarkers.get(i).latitude, mapMarkers.get(i).longitude,
                            mapMarkers.get(i).title, mapMarkers.get(i).imageUrl, mapMarkers.get(i).index, false);
            }
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addMarkerArray(context, holder.DAUM_MAP,
                    mapMarkers);
        }
    }

    /**
     * Both helpers get the same array reference without a copy, so later changes the caller makes
     * to the array are seen by both.
     */
    public static void setDate(long[] jTimestampArray)
    {
        DaumMapHelper.timestamps = jTimestampArray;
        MapSystemGoogle.timestamps = jTimestampArray;
    }

    /**
     * Clears the drawn path through the matching helper.
     */
    public static void setMapPathClear(Context context, String mapSystem, MapHolder holder)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.setMapPathClear(context, holder.GOOGLE_MAP);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.setMapPathClear(context, holder.DAUM_MAP);
        }
    }

    /**
     * Clears geofence drawings through the matching helper.
     */
    public static void setMapGeofenceClear(Context context, String mapSystem, MapHolder holder)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.setMapGeofenceClear(context, holder.GOOGLE_MAP);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.setMapGeofenceClear(context, holder.DAUM_MAP);
        }
    }

    /**
     * Clears the map through the matching helper.
     */
    public static void setMapClear(Context context, String mapSystem, MapHolder holder)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.setMapClear(context, holder.GOOGLE_MAP);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.setMapClear(context, holder.DAUM_MAP);
        }
    }

    /**
     * Clears the current-location drawing through the matching helper.
     */
    public static void setMapCurrentLocationClear(Context context, String mapSystem, MapHolder holder)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.setMapCurrentLocationClear(context, holder.GOOGLE_MAP);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.setMapCurrentLocationClear(context, holder.DAUM_MAP);
        }
    }

    /**
     * radius goes to the helper unchanged; no zoom conversion applies here.
     */
    public static void addCircle(String mapSystem, MapHolder holder, LatLng center, float radius)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addCircle(holder.GOOGLE_MAP, center, radius);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addCircle(holder.DAUM_MAP, center, radius);
        }
    }

    /**
     * Forwards the geofence list to the matching helper.
     */
    public static void addGeofenceZone(Context context, String mapSystem, MapHolder holder, ArrayList<Geofence> geofences)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addGeofenceZone(context, holder.GOOGLE_MAP, geofences);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addGeofenceZone(context, holder.DAUM_MAP, geofences);
        }
    }

    /**
     * Forwards the geofence marker list to the matching helper.
     */
    public static void addGeofenceMarker(Context context, String mapSystem, MapHolder holder, ArrayList<LocationInfo2> geofenceMarkers)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addGeofenceMarker(context, holder.GOOGLE_MAP, geofenceMarkers);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addGeofenceMarker(context, holder.DAUM_MAP, geofenceMarkers);
        }
    }

    /**
     * On Google, the center and zoom are computed here by setScaledLocation and used without
     * getConvertScale, because that method already yields Google zoom levels. On Daum, the whole
     * calculation is left to the helper.
     */
    public static void setMapAutoScale(Context context, String mapSystem, MapHolder holder, ArrayList<LatLng> mapMarkers, LatLng myLocation)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            CoordinateRecord scaledLocation = setScaledLocation(mapMarkers, myLocation);
            LatLng target = new LatLng(scaledLocation.latitude, scaledLocation.longitude);

            MapSystemGoogle.animateCamera(holder.GOOGLE_MAP, target, scaledLocation.accuracy);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.setMapAutoScale(context, holder.DAUM_MAP, mapMarkers, myLocation);
        }
    }

    /**
     * Builds the bounding box of the markers within 1,000 km of myLocation, centers on its
     * midpoint, and picks a zoom from the larger of its north-south and east-west extents. A null
     * myLocation, or one with either coordinate equal to 0, is replaced by a fixed default point.
     */
    public static CoordinateRecord setScaledLocation(ArrayList<LatLng> mapMarkers, LatLng myLocation)
    {
        AppUtil.setLog("setScaledLocation");

        CoordinateRecord outPoint = new CoordinateRecord();
        // Location.distanceBetween writes the distance in meters to element 0; the array is reused
        // for all three measurements.
        float[] distance = new float[2];

        double startLatitude, endLatitude, startLongitude, endLongitude;

        // 내위치가 지정되지 않았다면 디폴트 위치를 지정한다.
        if (myLocation == null || myLocation.latitude == 0 || myLocation.longitude == 0)
            myLocation = new LatLng(37.3888606, 127.2355242);

        // The sentinels lie outside valid coordinate ranges, so the first marker accepted sets
        // both the minimum and the maximum. If the list is empty or no marker is in range, the
        // sentinels stay: the center becomes (0, 0) because (-1000 - 1000)/2 + 1000 = 0, and the
        // zoom comes from distances between the sentinel coordinates.
        endLatitude = endLongitude = -1000;

        startLatitude = startLongitude = 1000;

        // mapMarkers must not be null; the loop calls size() on it directly.
        for (int i = 0; i < mapMarkers.size(); i++)
        {
            // Markers farther than 1,000,000 m from myLocation are left out of the box entirely.
            Location.distanceBetween(myLocation.latitude, myLocation.longitude, mapMarkers.get(i).latitude, mapMarkers.get(i).longitude, distance);
            // 1000 km 이내 추가된 핀만 검토
            if (distance[0] <= 1000000)
            {
                // Because the comparisons use <= and >=, a marker equal to the current extreme
                // reassigns the same value, which does no harm.
                if (mapMarkers.get(i).latitude <= startLatitude)
                    startLatitude = mapMarkers.get(i).latitude;

                if (mapMarkers.get(i).latitude >= endLatitude)
                    endLatitude = mapMarkers.get(i).latitude;

                if (mapMarkers.get(i).longitude <= startLongitude)
                    startLongitude = mapMarkers.get(i).longitude;

                if (mapMarkers.get(i).longitude >= endLongitude)
                    endLongitude = mapMarkers.get(i).longitude;
            }
        }
        // 지도 중심 좌표 계산
        outPoint.latitude = (endLatitude - startLatitude)/2 + startLatitude;
        // 180, -180 도를 넘나들 경우 예외 처리 필요
        outPoint.longitude = (endLongitude - startLongitude)/2 + startLongitude;

        // The north-south extent is measured along the center longitude and the east-west extent
        // along the center latitude. Example: markers at (37.0, 127.0) and (37.01, 127.0) give
        // about 1,112 m north-south and 0 east-west.
        float distanceSE;
        float distanceWN;
        float distanceSENW;

        Location.distanceBetween(startLatitude, outPoint.longitude, endLatitude, outPoint.longitude, distance);
        distanceSE = distance[0];

        Location.distanceBetween(outPoint.latitude, startLongitude, outPoint.latitude, endLongitude, distance);
        distanceWN = distance[0];

        // The larger extent decides the zoom, so everything in the box fits; in the example above,
        // 1,112 m is chosen.
        distanceSENW = distanceSE > distanceWN ? distanceSE : distanceWN;


        // Same thresholds as getMapScale. 1,112 m is over 1000 and no more than 2500, so the zoom
        // is 14; a single marker gives an extent of 0 and therefore 17.
        if (distanceSENW <= 300) outPoint.accuracy = 17;
        else if (distanceSENW <= 500) outPoint.accuracy = 16;
        else if (distanceSENW <= 1000) outPoint.accuracy = 15;
        else if (distanceSENW <= 2500) outPoint.accuracy = 14;
        else if (distanceSENW <= 5000) outPoint.accuracy = 13;
        else if (distanceSENW <= 10000) outPoint.accuracy = 12;
        else if (distanceSENW <= 20000) outPoint.accuracy = 11;
        else if (distanceSENW <= 40000) outPoint.accuracy = 10;
        else if (distanceSENW <= 85000) outPoint.accuracy = 9;
        else if (distanceSENW <= 150000) outPoint.accuracy = 8;
        else if (distanceSENW <= 350000) outPoint.accuracy = 7;
        else if (distanceSENW <= 700000) outPoint.accuracy = 6;
        else if (distanceSENW <= 1400000) outPoint.accuracy = 5;
        else if (distanceSENW <= 5000000) outPoint.accuracy = 4;
        else if (distanceSENW <= 6000000) outPoint.accuracy = 3;
        else if (distanceSENW <= 13000000) outPoint.accuracy = 2;
        else outPoint.accuracy = 1;

        return outPoint;
    }

    /**
     * Returns a JSON string that always has the same nine keys. PinCode is always empty. For
     * pinType 5 all formatting is skipped, so only Address (holding name) and Battery carry
     * values. For every other pin type, Address ends up empty and the place text, if any, goes in
     * POIInfo.
     */
    public static String getInfoWindowSnippet(
                                              Context context,
                                              int pinType,
                                              long timestamp, long timestampEnd,
                                              String name, String id, boolean isRegistered,
                                              boolean isOwner, boolean isPending,
                                              String version, float accuracy,
                                              double latitude, double longitude,
                                              String poiInfo,
                                              int battery)
    {
        String strProfile = "";
        String strVersion = "";
        String strStatus = "";
        String strTime = "";
        String strAccuracy = "";
        // 핀 타입 5 에서는 이름이 주소 항목에 들어간다.
        String strAddress = name;
        String strPOIInfo = "";

        // The id and the latitude/longitude parameters are not read anywhere in this method.
        if (pinType != 5)
        {
            // The name is wrapped in bold tags, which tells the receiver to render this field as
            // HTML.
            if(name != null && !name.equals(""))
                strProfile = "<b>" + name + "</b>";
            else
                strProfile = "";

            if (version != null && !version.equals(""))
            {
                // The non-empty check above makes substring(0,1) safe. A leading "V" picks one
                // label resource and anything else picks the other; both are followed by the raw
                // version text.
                if (version.substring(0,1).equals("V"))
                {
                    strVersion = context.getString(R.string.famy_string_0196) + " : " + version;
                }
                else
                {
                    strVersion = context.getString(R.string.famy_string_0197) + " : " + version;
                }
            }
            else
                strVersion = "";

            // Only pin types 1 and 2 get a status, and the order of the checks matters:
            // unregistered wins first, then not pending, then not owner. A registered, pending
            // owner gets no status text.
            if (pinType == 1 || pinType == 2)
            {
                if (!isRegistered)
                {
                    strStatus = context.getString(R.string.MainActivity_73);
                }
                else if (!isPending)
                {
                    strStatus = context.getString(R.string.famy_string_0131);
                }
                else if (!isOwner)
                {
                    strStatus = context.getString(R.string.MainActivity_74);
                }
                else
                {
                    strStatus = "";
                }
            }
            else
            {
                strStatus = "";
            }

            // Timestamps are in milliseconds, and format code 17 is used for every date. Pin type
            // 1 shows a label, a line break, then the start time.
            if(pinType == 1)
            {
                String start = AppUtil.setDateToDisp(context, timestamp, 17);

                strTime = context.getString(R.string.MainActivity_79) + "<br>" + start;
            }
            else
            {
                // A span under 15 minutes (900,000 ms) shows only the start. Example: start and
                // end 10 minutes apart gives 600,000 ms, so a single time; 20 minutes apart gives
                // "start ~ end". abs() makes the order of the two timestamps irrelevant.
                if ((Math.abs(timestampEnd-timestamp)) < 1000*60*15)
                {
                    String start = AppUtil.setDateToDisp(context, timestamp, 17);

                    strTime = context.getString(R.string.famy_string_0185, start);

                }
                else
                {
                    String start = AppUtil.setDateToDisp(context, timestamp, 17);

                    String end = AppUtil.setDateToDisp(context, timestampEnd, 17);

                    strTime = context.getString(R.string.famy_string_0185, start + " ~ " + end);
                }
            }
            // Accuracy above the server minimum is shown in meters, e.g. 35.5 becomes "<label> :
            // 35.5m"; at or below the minimum, a fixed text is shown instead.
            if (accuracy > AppConstants.SERVER_SETTINGS.LOCATION_MIN_ACCURACY)
            {
                strAccuracy = context.getString(R.string.MainActivity_30) + " : " + accuracy + "m";
            }
            else
            {
                strAccuracy = context.getString(R.string.MainActivity_31);
            }


            // Either way, Address is cleared for these pin types; POIInfo carries the place text
            // only when it is non-empty.
            if (poiInfo != null && !poiInfo.equals(""))
            {
                strAddress = "";
                strPOIInfo = poiInfo;
            }
            else
            {
                strAddress = "";
                strPOIInfo = "";
            }
        }

        JSONObject jsonAnchor = new JSONObject();
        try
        {
            jsonAnchor.put("Profile", strProfile);
            jsonAnchor.put("PinCode", "");
            jsonAnchor.put("Status", strStatus);
            jsonAnchor.put("Time", strTime);
            jsonAnchor.put("Accuracy", strAccuracy);
            jsonAnchor.put("Address", strAddress);
            jsonAnchor.put("Version", strVersion);
            jsonAnchor.put("POIInfo", strPOIInfo);
            jsonAnchor.put("Battery", battery);

        }
        catch (JSONException e)
        {
            // On a JSONException the partly filled object is still returned, with whichever keys
            // were added before the failure.
            e.printStackTrace();
        }

        return jsonAnchor.toString();
    }

    /**
     * Maps a Google zoom, where a higher value is closer, to a Daum level, where a lower value is
     * closer, by comparing against descending thresholds. Example: 17 gives 0.2, 14.5 gives 1, 2.9
     * gives 15. For "GOOGLE" and for any unknown name, the input is returned unchanged.
     */
    public static float getConvertScale(String mapType, float accuracy)
    {
        if (mapType.equals("GOOGLE"))
        {
            return accuracy;
        }
        else if (mapType.equals("DAUM"))
        {
                // 이거자서 확인해볼필요있음
            if (accuracy >= 16)
                accuracy = 0.2f;
            else if (accuracy >= 15)
                accuracy = 0.5f;
            else if (accuracy >= 14)
                accuracy = 1;
            else if (accuracy >= 13)
                accuracy = 2;
            else if (accuracy >= 12)
                accuracy = 5;
            else if (accuracy >= 11)
                accuracy = 6;
            else if (accuracy >= 10)
                accuracy = 7;
            else if (accuracy >= 9)
                accuracy = 8;
            else if (accuracy >= 8)
                accuracy = 9;
            else if (accuracy >= 7)
                accuracy = 10;
            else if (accuracy >= 6)
                accuracy = 11;
            else if (accuracy >= 5)
                accuracy = 12;
            else if (accuracy >= 4)
                accuracy = 13;
            else if (accuracy >= 3)
                accuracy = 14;
            else
                accuracy = 15;
        }

        return accuracy;
    }

    /**
     * list and mode go to the helper unchanged.
     */
    public static void addPolyline(String mapSystem, MapHolder holder, ArrayList<LatLng> list, int mode)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addPolyline(holder.GOOGLE_MAP, list, mode);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addPolyline(holder.DAUM_MAP, list, mode);
        }
    }

    /**
     * Forwards the location list unchanged to the matching helper.
     */
    public static void addPolylineIncorrect(String mapSystem, MapHolder holder, ArrayList<LocationInfo2> seekerRequiredLocation)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addPolylineIncorrect(holder.GOOGLE_MAP, seekerRequiredLocation);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addPolylineIncorrect(holder.DAUM_MAP, seekerRequiredLocation);
        }
    }

    /**
     * The coordinates come from the statics set by setLastLocation, not from the map camera.
     */
    public static CoordinateRecord getLastLocation(String mapType, MapHolder holder)
    {
        CoordinateRecord lastLocation = new CoordinateRecord();
        lastLocation.latitude = lastLatitude;
        lastLocation.longitude = lastLongitude;

        if (mapType.equals("GOOGLE"))
        {
            // The Google camera zoom is truncated to an int; for example, 14.8 is stored as 14.
            lastLocation.accuracy = (int) holder.GOOGLE_MAP.getCameraPosition().zoom;
        }
        else if (mapType.equals("DAUM"))
        {
            lastLocation.accuracy = (int)(getConvertScale("DAUM", holder.DAUM_MAP.getZoomLevel()));
            lastLocation.accuracy = 11;
        }

        return lastLocation;
    }

    /**
     * distance is in meters, and the table matches the one in setScaledLocation. Example: 3,000 m
     * falls in the <= 5000 band and gives 13; anything over 13,000,000 m gives 1.
     */
    public static float getMapScale(float distance)
    {
        float Scale;

        if (distance <= 300) Scale = 17;
        else if (distance <= 500) Scale = 16;
        else if (distance <= 1000) Scale = 15;
        else if (distance <= 2500) Scale = 14;
        else if (distance <= 5000) Scale = 13;
        else if (distance <= 10000) Scale = 12;
        else if (distance <= 20000) Scale = 11;
        else if (distance <= 40000) Scale = 10;
        else if (distance <= 85000) Scale = 9;
        else if (distance <= 150000) Scale = 8;
        else if (distance <= 350000) Scale = 7;
        else if (distance <= 700000) Scale = 6;
        else if (distance <= 1400000) Scale = 5;
        else if (distance <= 5000000) Scale = 4;
        else if (distance <= 6000000) Scale = 3;
        else if (distance <= 13000000) Scale = 2;
        else Scale = 1;

        return Scale;
    }

    /**
     * Removes the my-location circle through the matching helper.
     */
    public static void removeMyLocationCircle(String mapSystem, MapHolder holder)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.removeMyLocationCircle(holder.GOOGLE_MAP);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.removeMyLocationCircle(holder.DAUM_MAP);
        }
    }

    /**
     * radius goes to the helper unchanged.
     */
    public static void addMyLocationCircle(String mapSystem, MapHolder holder, LatLng myCenter, float radius)
    {
        if (mapSystem.equals("GOOGLE"))
        {
            MapSystemGoogle.addMyLocationCircle(holder.GOOGLE_MAP, myCenter, radius);
        }
        else if (mapSystem.equals("DAUM"))
        {
            DaumMapHelper.addMyLocationCircle(holder.DAUM_MAP, myCenter, radius);
        }
    }

    /**
     * Looks in the location table for an exact latitude/longitude match and returns the cached
     * address if it is non-empty. Otherwise it geocodes, then updates the existing rows or inserts
     * a new one. An empty geocoding result is still written, and since an empty value counts as a
     * miss, the next call geocodes again. isLastLocation is not used.
     */
    public static String getGeoCodeAddress(Context context, double latitude, double longitude, boolean isLastLocation)
    {
        // 기존에 DB에 저장된 정보를 우선 불러온다.
        String address = "";
        // The helper's shared database instance is used for both the read and the write below.
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        int recordCount = 0;

        // select
        AppUtil.setLog("getGeoCodeAddress select location");
        try
        {
            // Query string
            String sql = "SELECT address FROM location WHERE latitude = " + latitude + " AND longitude = " + longitude;

            // Execute SQL.
            Cursor cursor = database.rawQuery(sql, null);
            int index_address = cursor.getColumnIndex("address");

            // The row count decides, after geocoding, between UPDATE and INSERT, so a cached empty
            // address is overwritten rather than duplicated.
            recordCount = cursor.getCount();

            // Make String from Cursor.
            while (cursor.moveToNext())
            {
                // If several rows share these coordinates, the address from the last row read
                // wins.
                address = cursor.getString(index_address);
            }
            cursor.close();
            // A NULL column is normalized to an empty string so the equals checks below cannot
            // throw.
            if (address == null)
                address = "";
        }
        catch (Exception ee)
        {
            // 읽는 중 실패하면 그때까지 읽은 값을 그대로 사용한다.
        }

        if (!address.equals(""))
        {
            return address;
        }

        // geocoding
        if (Locale.getDefault().getLanguage().equals("ko"))
        {
            // 한국 주소는 이곳에서 알아낸다.
            if (isLocationKorea(context, latitude, longitude))
            {
                address = getGeoCodeAddressKostat(context, latitude, longitude);
            }
        }
        // 그외 지역은 디바이스 로케일 정보로 알아낸다.
        if (address.equals(""))
        {
            address = getGeoCodeAddressAndroid(context, latitude, longitude);
        }

        // insert, update
        try
        {
            String sql;
            // The UPDATE rewrites every row with exactly these coordinates.
            if (recordCount > 0)
            {
                sql = "UPDATE location SET ";
                sql += "address = ? ";
                sql += "WHERE latitude = " + latitude + " AND longitude = " + longitude;
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                // acquireReference pairs with close() below, which releases only this extra
                // reference and leaves the shared instance open.
                database.acquireReference();
            }
            else
            {
                sql = "INSERT INTO location (_id, latitude, longitude, address) VALUES (";
                sql += "null, ";
                sql += latitude + ", ";
                sql += longitude + ", ";
                sql += "?";
                sql += ")";
                database = DatabaseHelper.getInstance(context).getWritableDatabase();
                database.acquireReference();
            }
            // Only the address is bound as a parameter; the coordinates are already in the SQL
            // text. Any failure here is swallowed, and the geocoded address is still returned.
            database.execSQL(sql, new Object[] { address });
            database.close();
        }
        catch (Exception ee)
        {
        }

        return address;
    }

    /**
     * Requests at most one result in the default locale. An IOException gives an empty string;
     * only IOException is caught.
     */
    public static String getGeoCodeAddressAndroid(Context context, double latitude, double longitude)
    {
        String address = "";
        Locale locale = Locale.getDefault();
        Geocoder geoCoder = new Geocoder(context, locale);
        List<Address> listAddresses;

        // Reverse-geocode over 1 Address, which can be Array Type.
        try
        {
            listAddresses = geoCoder.getFromLocation(latitude, longitude, 1);
        }
        catch (IOException ee)
        {
            listAddresses = null;
        }

        if (listAddresses != null && listAddresses.size() > 0)
        {
            // Do Reverse Process from POINT to ADDRESS.
            for (int addressCount = 0; addressCount < listAddresses.size(); addressCount++)
            {
                // Store Current Reverse-Processed-Information by Temporary Instance.
                Address addressCurrent = listAddresses.get(addressCount);

                // Do Process Address Lines.
                for (int addressLineCount = 0; addressLineCount <= addressCurrent.getMaxAddressLineIndex(); addressLineCount++)
                {
                    // Each pass overwrites the previous line, so the result is the last address
                    // line of the last result. Example: lines ["A", "B"] give "B".
                    address = addressCurrent.getAddressLine(addressLineCount);
                }
            }
        }

        return address;
    }

    /**
     * Makes three HTTP calls to SGIS. The first converts WGS84 longitude/latitude (LL_W) to TM_M
     * coordinates; the next two reverse-geocode those coordinates with type 2 and then type 1, and
     * the two texts are merged. A parse failure at any step returns an empty string.
     */
    public static String getGeoCodeAddressKostat(Context context, double latitude, double longitude)
    {
        // 한국 통계청 지오코딩 API

        String strKey = "YOUR_SGIS_API_KEY";

        // 변환 전 좌표체계
        String fromSrs = "LL_W";
        // 변환 후 좌표체계
        String toSrs = "TM_M";
        // 변환하고자 하는 X좌표(경도)
        String posX = "";
        // 변환하고자하는 Y좌표(위도)
        String posY = "";
        // 변환 객체의 수
        String reqCnt = "1";

        // X is longitude and Y is latitude, as the service expects.
        posX = String.valueOf(longitude);
        posY = String.valueOf(latitude);

        String URL1 = "https://sgis.kostat.go.kr/OpenAPI2/coordConversion.do?apikey=" + strKey +
                "&fromSrs=" + fromSrs + "&toSrs=" + toSrs + "&posX=" + posX + "&posY=" + posY + "&reqCnt=" + reqCnt;

        String response = GeofenceRepository.GetTextFromURL(context, URL1);
        String Xn = "0";
        String Yn = "0";
        try
        {
            // The conversion reply must have top-level posX and posY fields; they are copied as
            // text into the next two requests.
            JSONObject jsonObj = new JSONObject(response);

            String posXY = jsonObj.getString("posX");
            String posYY = jsonObj.getString("posY");

            Xn = posXY;
            Yn = posYY;
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            return "";
        }

        // 지도 좌표를 주소로 변환한다.

        String type = "2";

        String URL1_1st = "https://sgis.kostat.go.kr/OpenAPI2/reversegeocoder.do?apikey=" + strKey + "&type=" + type
                + "&posX=" + Xn + "&posY=" + Yn + "&reqCnt=" + reqCnt;

        String response1_1st = GeofenceRepository.GetTextFromURL(context, URL1_1st);

        String address1 = "";
        try
        {
            // Both reverse-geocoding replies are parsed as JSON arrays, and only the first
            // element's address is used.
            JSONArray jsonArr = new JSONArray(response1_1st);

            address1 = jsonArr.getJSONObject(0).getString("address");
            // The literal text "null" is removed wherever it appears in the returned address.
            address1 = address1.replace("null", "");
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            return "";
        }

        type = "1";

        String URL1_2nd = "https://sgis.kostat.go.kr/OpenAPI2/reversegeocoder.do?apikey=" + strKey + "&type=" + type
                + "&posX=" + Xn + "&posY=" + Yn + "&reqCnt=" + reqCnt;

        String response1_2nd = GeofenceRepository.GetTextFromURL(context, URL1_2nd);

        String address2 = "";
        try
        {
            JSONArray jsonArr = new JSONArray(response1_2nd);

            address2 = jsonArr.getJSONObject(0).getString("address");
            address2 = address2.replace("null", "");
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            return "";
        }

        // 두결과를 비교한다.
        String[] address1S = address1.trim().split(" ");
        // Both addresses are split on single spaces, and words are compared position by position
        // starting at index 2.
        String[] address2S = address2.trim().split(" ");
        String overlap = "";

        if (address1S.length > 0 && address2S.length > 0)
        {
            for (int i = 2; i < address2S.length; i++)
            {
                String delim = " ";
                // Only a word taken at index 2 is added without a leading space; later words get
                // one.
                if (i == 2)
                    delim = "";
                // Words past the end of the first address, and words that differ at the same
                // index, are collected from the second address. Example: "A B C" and "A B D E"
                // collect "D" at index 2 and " E" at index 3, giving "A B C(D E)".
                if (address1S.length <= i)
                {
                    overlap += delim + address2S[i];
                }
                else if (address1S[i] != null && address2S[i] != null && !address1S[i].equals(address2S[i]))
                {
                    overlap += delim + address2S[i];
                }
            }
        }

        // When nothing differs, the first address is returned alone.
        if (!overlap.equals(""))
            overlap = address1 + "(" + overlap + ")";
        else
            overlap = address1;

        return overlap;
    }

}
