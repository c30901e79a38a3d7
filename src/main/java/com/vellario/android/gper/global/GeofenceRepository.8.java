package com.vellario.android.gper.global;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.AppConfig;
import com.vellario.android.gper.global.model.BeaconConfig;
import com.vellario.android.gper.global.model.ResponseResult;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that call the API server, parse the JSON replies and keep results in static
 * fields shared by all callers. None of this state is guarded by a lock.
 */
public class GeofenceRepository {
    private static int selectedIndex = -1;
    private static ArrayList<FamilyGroup> familyGroups;
    private static ArrayList<Group> memberList;
    private static ArrayList<GroupList> cachedItems;
    private static ArrayList<Geofence> geofences;
    private static ArrayList<PendingRecord> memberSettings;
    private static SharedPreferences preferences;

    /**
     * Returns null for a null, empty or "ERROR" response and for any parse failure. Callers cannot
     * tell these cases apart.
     */
    public static LocationResult requestLocationADay(Context context, int to_usn, long request_date, long days) {
        try {
            // The server takes seconds, so the milliseconds are truncated: 90500 ms is sent as 90.
            // Dates read back are multiplied by 1000 to return to milliseconds.
            long requestSeconds = request_date / 1000L;
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + to_usn);
            hashMap.put("last_request", "" + requestSeconds);
            hashMap.put("days", "" + days);
            String response = commApiServer(context, "gper_get_member_location_day3", hashMap);
            int idx = 0;
            (preferences = context.getSharedPreferences("mypref", 0)).edit().commit();
            LocationResult result;
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                boolean isOk = jSONObject.getString("result").equals("OK");
                ArrayList<LocationInfo2> location_list = new ArrayList<>();
                JSONArray array = jSONObject.getJSONArray("location_list");
                for (; idx < array.length(); idx++) {
                    JSONObject item = array.getJSONObject(idx);
                    // A failure on any single item abandons the whole result and returns null; no
                    // partial list is returned.
                    GeoPoint geo = parseLocation(context, item.getString("crypto"));
                    location_list.add(new LocationInfo2("LOCATION", 0, idx, geo.latitude, geo.longitude,
                            (float) item.getDouble("accuracy"),
                            item.getString("provider"), item.getLong("in_date") * 1000L,
                            item.getLong("out_date") * 1000L, item.getLong("reg_date") * 1000L,
                            item.getLong("log_date") * 1000L, item.getString("poi_info"),
                            item.getInt("battery")));
                }
                // The last location is parsed after the list, so a bad last_location_crypto also
                // discards a list that parsed correctly.
                GeoPoint lastGeo = parseLocation(context, jSONObject.getString("last_location_crypto"));
                result = new LocationResult(isOk, jSONObject.getString("message"),
                        jSONObject.getLong("from_date") * 1000L,
                        jSONObject.getLong("to_date") * 1000L, lastGeo.latitude, lastGeo.longitude,
                        (float) jSONObject.getDouble("accuracy"),
                        jSONObject.getLong("location_date") * 1000L, location_list);
            } else {
                result = null;
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    public static ResponseResult requsetFamilyAddSns(Context context, int group_sn, int from_usn) {
        ResponseResult responseResult = new ResponseResult();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("group_sn", "" + group_sn);
            hashMap.put("to_usn", "" + SessionState.getUsn(context));
            hashMap.put("from_usn", "" + from_usn);
            String response = commApiServer(context, "gper_set_family_add_sns", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    // The session refresh and group update run before the broadcast below, so
                    // listeners that react to it run after both.
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    responseResult.IsOk = true;

                    // ask listeners to reload the member list
                    BroadcastMessage message = new BroadcastMessage();
                    message.MessageType = 12001;
                    AppUtil.sendBroadcastMessage(context, message);

                } else {
                    responseResult.IsOk = false;
                }
                // These reads come after IsOk and the broadcast. If one of these keys is missing,
                // the catch below reports failure even though the session was already refreshed
                // and listeners were notified.
                responseResult.Code = jSONObject.getString("status");
                responseResult.Usn = jSONObject.getInt("usn");
                responseResult.Phone = jSONObject.getString("phone");
                responseResult.Message = jSONObject.getString("message");
                responseResult.ExtMessage = jSONObject.getString("sms_message");
            }
            // A null, empty or "ERROR" response returns the result without any field set by this
            // method.
            return responseResult;
        } catch (Exception e) {
            responseResult.IsOk = false;
            responseResult.Code = "FAIL";
            responseResult.Usn = 0;
            responseResult.Phone = "";
            responseResult.Message = e.getMessage();
            return responseResult;
        }
    }

    public static ArrayList<Geofence> resetGeofenceList(Context context, int usn) {
        ArrayList<Geofence> arrayList = new ArrayList<>();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            String response = commApiServer(context, "get_geofence_list", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR") && response.length() > 0) {
                JSONArray jSONArray = new JSONArray(response);
                for (int idx = 0; idx < jSONArray.length(); idx++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(idx);
                    Geofence geofence = new Geofence();
                    geofence.sn = jSONObject.getInt("geofence_sn");
                    geofence.name = jSONObject.getString("name");
                    geofence.groupSn = jSONObject.getInt("group_sn");
                    geofence.usn = jSONObject.getInt("group_usn");
                    geofence.latitude = jSONObject.getDouble("latitude");
                    geofence.longitude = jSONObject.getDouble("longitude");
                    geofence.radius = jSONObject.getInt("radius");
                    // Only the exact string "Y" turns a flag on; any other value, including
                    // lowercase, leaves it off.
                    if (jSONObject.getString("check_in").equals("Y")) {
                        geofence.enabled = true;
                    } else {
                        geofence.enabled = false;
                    }
                    if (jSONObject.getString("check_out").equals("Y")) {
                        geofence.alarmOn = true;
                    } else {
                        geofence.alarmOn = false;
                    }
                    arrayList.add(geofence);
                }
            }
        } catch (Exception e) {
        }
        // Runs even when the request or parse failed, so the stored geofences are replaced by an
        // empty or partial list.
        setGeofenceList(context, arrayList);
        return arrayList;
    }

    public static ResponseResult resetGperFilter(Context context, int usn) {
        ResponseResult responseResult = new ResponseResult();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            String response = commApiServer(context, "gper_set_gper_filter_reset", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    responseResult.IsOk = true;
                } else {
                    responseResult.IsOk = false;
                }
                // On a usable response Code and Message come from the server. On an exception they
                // are "FAIL" and the exception text.
                responseResult.Code = jSONObject.getString("code");
                responseResult.Message = jSONObject.getString("message");
            }
            return responseResult;
        } catch (Exception e) {
            responseResult.IsOk = false;
            responseResult.Code = "FAIL";
            responseResult.Message = e.getMessage();
            return responseResult;
        }
    }

    /**
     * Returns 0 on any failure. That is indistinguishable from a real zero balance, and the
     * session keeps its old balance unless the server answered OK.
     */
    public static int resetMemberBalance(Context context, int usn) {
        int balance = 0;
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            String response = commApiServer(context, "get_member_balance", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    balance = jSONObject.getInt("balance");
                    SessionState.setBalance(context, balance);
                }
            }
        } catch (Exception e) {
        }
        return balance;
    }

    public static ArrayList<PendingRecord> resetMemberSettings(Context context, int usn) {
        ArrayList<PendingRecord> arrayList = new ArrayList<>();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            String response = commApiServer(context, "get_member_settings", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR") && response.length() > 0) {
                JSONArray jSONArray = new JSONArray(response);
                for (int idx = 0; idx < jSONArray.length(); idx++) {
                    JSONObject jSONObject = jSONArray.getJSONObject(idx);
                    PendingRecord pendingRecord = new PendingRecord();
                    // These reads store nothing, but each one throws if its key is missing or of
                    // the wrong type. That ends the loop and keeps only the records already added.
                    jSONObject.getInt("group_sn");
                    pendingRecord.groupUsn = jSONObject.getInt("group_usn");
                    pendingRecord.settingType = jSONObject.getString("setting_type");
                    // Seconds from the server are turned into milliseconds here; reg_date below is
                    // read but not converted.
                    pendingRecord.validDate = jSONObject.getLong("valid_date") * 1000L;
                    jSONObject.getLong("reg_date");
                    jSONObject.getString("value_1");
                    jSONObject.getString("value_2");
                    jSONObject.getString("value_3");
                    jSONObject.getString("value_4");
                    jSONObject.getString("value_5");
                    arrayList.add(pendingRecord);
                }
            }
        } catch (Exception e) {
        }
        // Runs even after a failed request or parse, so the stored settings become an empty or
        // partial list.
        setMemberSettings(context, arrayList);
        return arrayList;
    }

    /**
     * Only rows with status 'R' and type 50002 change. The statement runs on the calling thread.
     */
    public static void resetNotifyLocation(Context context) {
        DatabaseHelper.getInstance(context).getWritableDatabase()
                .execSQL("UPDATE message SET status = 'C' WHERE status = 'R' AND type = 50002;");
    }

    public static void resetServerSettings(Context context) {
        // Once a loaded config is in place, later calls return without a request.
        if (AppConstants.SERVER_SETTINGS.IS_RESET) {
            return;
        }
        AppConfig appConfig = new AppConfig();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + SessionState.getUsn(context));
            String response = commApiServer(context, "get_server_settings2", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                appConfig.LOCATION_ENGINE_1ST = jSONObject.getString("location_engine_1st");
                appConfig.LOCATION_ENGINE_2ND = jSONObject.getString("location_engine_2nd");
                appConfig.LOCATION_UPDATE_TIME = jSONObject.getLong("location_update_time");
                appConfig.BLE_SCAN_TIME = jSONObject.getLong("ble_scan_time");
                appConfig.GPS_FIND_TIME = jSONObject.getLong("gps_find_time");
                appConfig.LOCATION_MIN_DISTANCE = (float) jSONObject.getDouble("location_min_distance");
                appConfig.LOCATION_MIN_DISTANCE_REALTIME = (float) jSONObject.getDouble("location_min_distance_realtime");
                appConfig.LOCATION_MIN_DISTANCE_DEVICE = (float) jSONObject.getDouble("location_min_distance_device");
                appConfig.LOCATION_RETRY_DISTANCE = (float) jSONObject.getDouble("location_retry_distance");
                appConfig.LOCATION_MAX_SPEED = (float) jSONObject.getDouble("location_max_speed");
                appConfig.LOCATION_MIN_ACCURACY = (float) jSONObject.getDouble("location_min_accuracy");
                appConfig.LOCATION_MIN_TIME = jSONObject.getLong("location_min_time");
                appConfig.LOCATION_MIN_REALTIME = jSONObject.getLong("location_min_realtime");
                appConfig.LOCATION_MIN_DISTANCE_CELLTOWER = (float) jSONObject.getDouble("location_min_distance_celltower");
                appConfig.STATUS_MIN_TIME = jSONObject.getLong("status_min_time");
                appConfig.LOCATION_UPDATE_ALERT_MIN_TIME = jSONObject.getLong("location_update_alert_min_time");
                appConfig.LOCATION_UPDATE_ERROR_MIN_TIME = jSONObject.getLong("location_update_error_min_time");
                appConfig.LOCATION_FAMLIY_REQUEST_MIN_TIME = jSONObject.getLong("location_family_reqeust_min_time");
                appConfig.ITEM_REBUY_ALERT_TIME = jSONObject.getLong("item_rebuy_alert_time");
                appConfig.DEFAULT_FAMILY_SIZE = jSONObject.getInt("default_family_size");
                appConfig.DEFAULT_FAMILY_MEMBER_SIZE = jSONObject.getInt("default_family_member_size");
                appConfig.DEFAULT_SELECTED_CHARGE = jSONObject.getInt("default_selected_charge");
                appConfig.MAX_FAMILY_SIZE = jSONObject.getInt("max_family_size");
                appConfig.MAX_FAMILY_MEMBER_SIZE = jSONObject.getInt("max_family_member_size");
                appConfig.LOCATION_DAYS_DEFAULT = jSONObject.getInt("location_days_default");
                appConfig.LOCATION_DAYS_MIN = jSONObject.getInt("location_days_min");
                appConfig.LOCATION_DAYS_MAX = jSONObject.getInt("location_days_max");
                appConfig.SHOP_FAMY_ADD_ITEM = jSONObject.getInt("shop_famy_add_item");
                appConfig.SHOP_NOTIFY_LOCATION_ITEM = jSONObject.getInt("shop_notify_location_item");
                appConfig.SHOP_PACKAGE_ITEM = jSONObject.getInt("shop_package_item");
                appConfig.SHOP_BLE_DEVICE = jSONObject.getInt("shop_ble_device");
                appConfig.MINIMAL_VERSION = jSONObject.getInt("minimal_version");
                appConfig.MEMBER_INFO_REFRESH_MIN_TIME = jSONObject.getLong("member_info_refresh_min_time");
                appConfig.MAIN_EVENT_POPUP = jSONObject.getString("main_event_popup");
                appConfig.MAIN_EVENT_POPUP_LINK = jSONObject.getString("main_event_popup_link");
                appConfig.MAIN_EVENT_POPUP_MIN_TIME = jSONObject.getLong("main_event_popup_min_time");
                appConfig.GEOCODE_ADDRESS = jSONObject.getString("geocode_address");
                appConfig.IS_RESET = true;
                appConfig.AD_RATE_CAULY = jSONObject.getInt("ad_rate_cauly");
                appConfig.SETTING_BLUETOOTH_DEFAULT = jSONObject.getInt("setting_bluetooth_default");
                appConfig.ADMIN_EVENT_POPUP = jSONObject.getString("admin_event_popup");
                appConfig.ADMIN_EVENT_POPUP_LINK = jSONObject.getString("admin_event_popup_link");
                appConfig.ADMIN_EVENT_POPUP_START = jSONObject.getString("admin_event_popup_start");
                appConfig.ADMIN_EVENT_POPUP_END = jSONObject.getString("admin_event_popup_end");
                appConfig.ADMIN_EVENT_POPUP_MIN_TIME = jSONObject.getLong("admin_event_popup_min_time");
                appConfig.WEB_PAYMENT_EVENT_POPUP = jSONObject.getString("web_payment_event_popup");
                appConfig.WEB_PAYMENT_EVENT_POPUP_LINK = jSONObject.getString("web_payment_event_popup_link");
                appConfig.WEB_PAYMENT_EVENT_POPUP_START = jSONObject.getString("web_payment_event_popup_start");
                appConfig.WEB_PAYMENT_EVENT_POPUP_END = jSONObject.getString("web_payment_event_popup_end");
                appConfig.WEB_PAYMENT_EVENT_POPUP_MIN_TIME = jSONObject.getLong("web_payment_event_popup_min_time");
                appConfig.APK_DOWNLOAD_LINK = jSONObject.getString("apk_download_link");
                appConfig.APK_NAME = jSONObject.getString("apk_name");
                // Server addresses are written straight into AppConstants in the middle of the
                // parse, so they change even when a later read throws and SERVER_SETTINGS is not
                // replaced.
                AppConstants.API_SERVER_ADDR = jSONObject.getString("api_server_addr");
                AppConstants.HOME_URL = jSONObject.getString("home_url");
                AppConstants.LOCATION_SERVER_ADDR = jSONObject.getString("location_server_addr");
                AppConstants.ATTACH_SERVER_ADDR = jSONObject.getString("attach_server_addr");
                if (jSONObject.getString("is_app_info").equals("Y")) {
                    appConfig.IS_APP_INFO = true;
                } else {
                    appConfig.IS_APP_INFO = false;
                }
                if (jSONObject.getString("daum_map_enable").equals("Y")) {
                    appConfig.DAUM_MAP_ENABLE = true;
                } else {
                    appConfig.DAUM_MAP_ENABLE = false;
                }
                if (jSONObject.getString("location_min_accuracy_cut").equals("Y")) {
                    appConfig.LOCATION_MIN_ACCURACY_CUT = true;
                } else {
                    appConfig.LOCATION_MIN_ACCURACY_CUT = false;
                }
                if (jSONObject.getString("show_poi_info").equals("Y")) {
                    appConfig.IS_SHOW_POI_INFO = true;
                } else {
                    appConfig.IS_SHOW_POI_INFO = false;
                }
                // Each list replaces the AppConfig default only when the server sends a non-empty
                // array; an empty array keeps the default.
                JSONArray jSONArray = jSONObject.getJSONArray("fake_location_app_info");
                if (jSONArray.length() > 0) {
                    String[] strArr = new String[jSONArray.length()];
                    for (int idx = 0; idx < jSONArray.length(); idx++) {
                        strArr[idx] = jSONArray.get(idx).toString();
                    }
                    appConfig.FAKE_LOCATION_APP_INFO = strArr;
                }
                JSONArray jSONArray2 = jSONObject.getJSONArray("background_recover_mode");
                if (jSONArray2.length() > 0) {
                    String[] strArr = new String[jSONArray2.length()];
                    for (int idx = 0; idx < jSONArray2.length(); idx++) {
                        strArr[idx] = jSONArray2.get(idx).toString();
                    }
                    appConfig.BACKGROUND_RECOVER_MODE = strArr;
                }
                JSONArray jSONArray3 = jSONObject.getJSONArray("famy_beacon_uuid");
                if (jSONArray3.length() > 0) {
                    ArrayList<BeaconConfig> beaconList = new ArrayList<>();
                    for (int idx = 0; idx < jSONArray3.length(); idx++) {
                        // Each element is reparsed from its string form, so it may arrive as a
                        // JSON object or as a string that holds one.
                        JSONObject beaconObject = new JSONObject(jSONArray3.get(idx).toString());
                        BeaconConfig beaconConfig = new BeaconConfig();
                        beaconConfig.UUID = beaconObject.getString("UUID");
                        beaconConfig.Type = beaconObject.getString("TYPE");
                        beaconConfig.Url = beaconObject.getString("URL");
                        beaconList.add(beaconConfig);
                    }
                    appConfig.BEACON_UUID = beaconList;
                }
                JSONArray jSONArray4 = jSONObject.getJSONArray("geofence_radius");
                if (jSONArray4.length() > 0) {
                    int[] radii = new int[jSONArray4.length()];
                    for (int idx = 0; idx < jSONArray4.length(); idx++) {
                        // Numbers and numeric strings are both accepted. A non-integer such as
                        // "50.5" throws NumberFormatException and aborts the whole settings parse.
                        radii[idx] = Integer.parseInt(jSONArray4.get(idx).toString());
                    }
                    appConfig.GEOFENCE_RADIUS = radii;
                }
                String lastVersion = jSONObject.getString("last_version_gper");
                // Splits on a literal dot. Fewer than three parts, or a part that is not an
                // integer, throws and ends the parse.
                String[] split = lastVersion.split("\\.");
                int[] versionParts = {Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2])};
                // "major.minor.patch" packed into one comparable number
                int versionCode = versionParts[0] * 255 * 255 + versionParts[1] * 255 + versionParts[2];
                appConfig.LAST_GPER_VERSION = lastVersion;
                appConfig.LAST_GPER_VERSION_CODE = versionCode;
                // The new config is published only once every field above has been read, so
                // readers never see a half-filled AppConfig object.
                AppConstants.SERVER_SETTINGS = appConfig;
            }
        } catch (Exception e) {
        }
        // Only a failure before IS_RESET is set on the local config installs a fresh AppConfig. A
        // failure after that point leaves SERVER_SETTINGS holding whatever it held before this
        // call.
        if (!appConfig.IS_RESET) {
            AppConstants.SERVER_SETTINGS = new AppConfig();
        }
    }

    public static ResponseResult responseFamilyAccept(Context context, int group_sn, int confirm_usn, String member_name, long invite_date, int invite_usn) {
        ResponseResult responseResult = new ResponseResult();
        // The server takes seconds, so milliseconds are truncated before sending.
        long invite_date2 = invite_date / 1000L;
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("group_sn", "" + group_sn);
            hashMap.put("usn", "" + confirm_usn);
            hashMap.put("name", "" + member_name);
            hashMap.put("invite_date", "" + invite_date2);
            hashMap.put("invite_usn", "" + invite_usn);
            hashMap.put("action_usn", "" + SessionState.getUsn(context));
            String response = commApiServer(context, "gper_set_family_accept", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);

                    responseResult.IsOk = true;

                    // ask listeners to reload the member list
                    BroadcastMessage message = new BroadcastMessage();
                    message.MessageType = 12001;
                    AppUtil.sendBroadcastMessage(context, message);

                } else {
                    responseResult.IsOk = false;
                }
                // Code carries the raw result string here, not a separate code field as the other
                // calls use.
                responseResult.Code = jSONObject.getString("result");
                responseResult.Message = jSONObject.getString("message");
            }
            return responseResult;
        } catch (Exception e) {
            responseResult.IsOk = false;
            responseResult.Code = "FAIL";
            responseResult.Message = e.getMessage();
            return responseResult;
        }
    }

    public static void restore(Context context) {
        try {
            // Any exception is swallowed, so the caller gets no outcome from this call.
            String response = commApiServer(context, "purchase_restore_ios", new HashMap<>());
            AppUtil.setLog("restore : " + response);
            if (response != null && !response.equals("")) {
                response.equals("ERROR");
            }
        } catch (Exception e) {
        }
    }

    public static ResponseResult sendCustomerReport(Context context, int usn, String category, String subject, String content) {
        ResponseResult responseResult = new ResponseResult();
        try {
            HashMap hashMap = new HashMap<>();
            hashMap.put("usn", "" + usn);
            hashMap.put("category", "" + category);
            hashMap.put("subject", "" + subject);
            hashMap.put("content", "" + content);
            String response = commApiServer(context, "send_customer_report", hashMap);
            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject jSONObject = new JSONObject(response);
                if (jSONObject.getString("result").equals("OK")) {
                    responseResult.IsOk = true;
                } else {
                    responseResult.IsOk = false;
                }
                // Only IsOk and Code are filled. Message stays unset in both the success and
                // failure paths.
                responseResult.Code = jSONObject.getString("code");
            }
            return responseResult;
        } catch (Exception e) {
            responseResult.IsOk = false;
            responseResult.Code = "FAIL";
            return responseResult;
        }
    }

    public static void sendKakaoMessage(Context context, String phone_list, String type) {
        new ResponseResult();
        try {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("session", SessionState.getSessionKey(context));
            hashMap.put("api", "send_kakao_message");
            hashMap.put("phone", phone_list);
            hashMap.put("type", type);
            AppUtil.setLog("phone : " + phone_list);
            AppUtil.setLog("type : " + type);
            // Bypasses commApiServer, so the session key and api name are put in the form body by
            // this method. The 20000 is passed to postHttp as its limit.
            String response = postHttp("https://api.service.example:4430/api.php", 20000, hashMap);
            AppUtil.setLog("sendKakaoMessage : " + response);
            if (response != null && !response.equals("")) {
                response.equals("ERROR");
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no outcome.
            AppUtil.setLog("Error : " + e.getMessage());
        }
    }

    public static void sendMessage(Context context) {
        try {
            // Any exception is swallowed, so the caller gets no outcome from this call.
            String response = commApiServer(context, "gper_send_message", new HashMap<>());
            if (response != null && !response.equals("")) {
                response.equals("ERROR");
            }
        } catch (Exception e) {
        }
    }
}
