package com.vellario.android.gper.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellario.android.gper.global.cache.CachePrefs;
import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.BeaconDevice;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server lookups and local database reads for members, messages, notices and items. Parse failures
 * are caught and produce empty or partly filled results rather than exceptions. Several results
 * are kept in static fields for the life of the process.
 */
public class GeofenceRepository {
    private static long prevDate = 0;
    private static int selectedIndex = -1;
    /**
     * A single shared instance that getNewsInfo always returns. Callers that change it affect
     * every other caller.
     */
    private static PagingState newsInfo = new PagingState();

    private static ArrayList<FamilyGroup> familyGroups;
    private static ArrayList<FamilyGroup> groupCache;
    private static ArrayList<Group> memberList;
    private static ArrayList<NoticeItem> deviceRecords;
    private static ArrayList<ShopItem> goodsList;
    private static ArrayList<BeaconDevice> beaconList;
    private static ArrayList<PendingRecord> memberSettings;

    // 멤버 정보 받기
    public static Group getMemberVerify(Context context, String token, String country, String type) {
        Group obj = new Group();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            params.put("country", country);
            params.put("type", type);

            String response = commApiServer(context, "gper_member_verify", params);
            if(response == null || response.equals("") || response.equals("ERROR")) {
                return obj;
            }
            JSONObject json = new JSONObject(response);
            // The raw response is cached as soon as it parses as a JSON object, before any field
            // is read. A response that lacks a field is therefore still cached, even though this
            // method then returns the failure shape.
            CachePrefs.setInfoData(context, "CACHE_FAMILY_INFO", response);

            GeoPoint loc = null;
            if (json.getString("last_location_crypto") == "") {
                loc = new GeoPoint();
            } else {
                loc = parseLocation(context, json.getString("last_location_crypto"));
            }

            obj.Platform = json.getString("platform");
            obj.AppInfo = json.getString("app_info");
            obj.PartnerSn = json.getInt("partner_sn");
            obj.PartnerType = json.getString("partner_type");
            obj.ObjectStatus = json.getInt("object_status");

            obj.Usn = json.getInt("usn");
            obj.RegId = json.getString("reg_id");

            // 멤버 유효기간
            obj.ValidDate = json.getLong("valid_date") * 1000;

            obj.Phone = json.getString("phone");
            obj.PhoneGlobal = json.getString("phone_global");
            obj.UserID = json.getString("user_id");
            obj.GlobalNumber = json.getString("global_number");
            obj.Name = json.getString("name");
            obj.Profile = json.getString("profile");
            obj.Sex = json.getString("sex");
            obj.Birth = json.getInt("birth");
            obj.Status = json.getString("status");
            obj.ImgName = json.getString("image_name");
            obj.Path = json.getString("path");
            obj.RegDate = json.getLong("reg_date") * 1000;
            obj.LastLogin = json.getLong("last_login") * 1000;
            obj.Password = json.getString("password");

            obj.VersionCode = json.getInt("version_code");
            obj.Version = json.getString("version");

            obj.Geofence = json.getInt("geofence");
            obj.PinCode = json.getString("pin_code");
            obj.LostStatus = json.getInt("lost_status");
            obj.SosPhone = json.getString("sos_phone");

            // These two values never come from the response. The day count always starts at 0, and
            // the history limit always comes from the app constant.
            obj.LocationDays = 0;
            obj.LocationHistoryDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_MAX;

            obj.DeviceSettings = json.getString("device_settings");
            if (json.getString("device_status").equals("Y")) obj.DeviceStatus = true;
            else obj.DeviceStatus = false;
            if (json.getString("location_status").equals("Y")) obj.LocationStatus = true;
            else obj.LocationStatus = false;
            if (json.getString("time_status").equals("Y")) obj.TimeStatus = true;
            else obj.TimeStatus = false;

            if (json.getString("location_realtime").equals("Y")) obj.LocationRealtime = true;
            else obj.LocationRealtime = false;

            if (json.getString("location_enable").equals("Y")) obj.LocationEnable = true;
            else obj.LocationEnable = false;

            if (obj.ImgName.length() > 0) {
                String url = AppConstants.ATTACH_SERVER_ADDR + "/" + obj.Path + "/" + obj.ImgName;
                String cacheName = new ImageFileCache(context, url).convertUrlToFileName(url);
                obj.ImgMarker = cacheName;
            } else {
                obj.ImgMarker = "";
            }
        } catch (Exception ex) {
            // Usn is set to -1 only when parsing fails. An empty, null or "ERROR" response returns
            // a Group with its default field values instead, so callers see two different failure
            // shapes.
            obj.Usn = -1;
            obj.GlobalNumber = "";
        }
        return obj;
    }

    // 그룹 메세지 받기 - 메세지 1건
    public static BroadcastMessage getMessageInfo(Context context, String json) {
        BroadcastMessage info = null;
        // Null or empty input yields a non-null message with type 0, so callers never receive null
        // for missing input.
        if (json == null || json.equals("")) {
            info = new BroadcastMessage();
            info.MessageType = 0;
            return info;
        }
        try {
            // The object is created before parsing, so a JSONException returns a partly filled
            // message rather than null. Fields after the failing key keep their defaults.
            info = new BroadcastMessage();

            JSONObject obj = new JSONObject(json);

            info.Message = obj.getString("message");
            info.MessageType = obj.getInt("message_type");
            try {
                // When the key is absent, the reserve type falls back to the main message type.
                info.ReserveMessageType = obj.getInt("reserve_message_type");
                AppUtil.setLog("info.ReserveMessageType : " + info.ReserveMessageType);
            } catch (Exception ex) {
                AppUtil.setLog("Exception : " + ex.getMessage());
                info.ReserveMessageType = info.MessageType;
            }

            try {
                info.MessageId = obj.getString("message_id");
                AppUtil.setLog("message_id : " + info.MessageId);
            } catch (Exception ex) {
                AppUtil.setLog("Exception : " + ex.getMessage());
                info.MessageId = "";
            }

            info.GroupSn = obj.getInt("group_sn");
            info.Usn = obj.getInt("usn");
            info.ToUsn = obj.getInt("to_usn");
            info.ActionUsn = obj.getInt("action_usn");
            info.Name = obj.getString("name");
            info.ToName = obj.getString("to_name");
            info.Phone = obj.getString("phone");
            info.ToPhone = obj.getString("to_phone");
            info.MessageNotify = obj.getString("message_notify");
            info.RegDate = AppUtil.setDateTime(obj.getString("reg_date"));

            info.ImgName = obj.getString("img_name");
            info.AttachName = obj.getString("attach_name");
            info.Latitude = obj.getDouble("latitude");
            // The key is read exactly as spelled, which differs from the "longitude" key in stored
            // location messages. Changing the spelling here would make every message fail at this
            // line.
            info.Longitude = obj.getDouble("longtitude");
            info.Accuracy = (float)obj.getDouble("accuracy");
            info.LocationCrypto = obj.getString("location_crypto");
            info.LocationDate = AppUtil.setDateTime(obj.getString("location_date"));

            info.Mode = obj.getInt("mode");
            info.MessageResponse = obj.getString("message_response");

            info.Link = obj.getString("link");
            info.LinkName = obj.getString("link_name");

            // is_admin is optional. When it is missing, IsAdmin keeps its default and parsing
            // continues.
            try {
                info.IsAdmin = obj.getString("is_admin");
            } catch (Exception ex) {
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return info;
    }

    // 그룹 메세지 받기 - 메세지 1건 이상
    public static ArrayList<BroadcastMessage> getMessageInfo(Context context, String usn, int msn) {
        ArrayList<BroadcastMessage> list = new ArrayList<BroadcastMessage>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("usn", "" + usn);
            params.put("msn", "" + msn);

            String response = commApiServer(context, "get_message_info", params);
            if(response == null || response.equals("") || response.equals("ERROR")) {
                return list;
            }
            JSONArray jsonarray = new JSONArray(response);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);

                BroadcastMessage info = new BroadcastMessage();

                info.Msn = obj.getInt("msn");
                info.Usn = obj.getInt("usn");
                info.ToUsn = obj.getInt("to_usn");
                info.MessageType = obj.getInt("type");
                info.Message = obj.getString("message");
                info.MessageId = obj.getString("message_id");
                info.RegDate = AppUtil.setDateToDisp(context, obj.getString("reg_date"));

                info.LocationCrypto = obj.getString("location");
                if (!info.LocationCrypto.equals("")) {
                    GeoPoint loc = parseLocation(context, info.LocationCrypto);
                    info.Latitude = loc.latitude;
                    info.Longitude = loc.longitude;
                    info.LocationDate = loc.locationDate;
                }
                // Messages whose id contains "http" are kept only when they are addressed to the
                // current session user. All other messages are always kept.
                if (info.MessageId.contains("http") && info.ToUsn != SessionState.getUsn(context)) {
                } else {
                    list.add(info);
                }
            }
        } catch (Exception ex) {
        }
        return list;
    }

    // 그퍼 멤버의 장착 아이템 정보
    public static ArrayList<InventoryInfo> getMyItemList(Context context, String notify, int page, int limit_page) {
        ArrayList<InventoryInfo> list = new ArrayList<InventoryInfo>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("usn", "" + page);
            params.put("limit", "" + limit_page);
            params.put("page_size", "31");

            params.put("type", "" + notify);

            // This may load the member list through setGperList on first use. The ids are joined
            // with ", ", so three members give "a, b, c", and no members give an empty string.
            ArrayList<Group> gperlist = getMyGperList(context);

            String idsList = "";
            for (int i = 0; i < gperlist.size(); i++) {
                if (i == 0) {
                    idsList += "" + gperlist.get(i).BleSn;
                } else {
                    idsList += ", " + gperlist.get(i).BleSn;
                }
            }
            params.put("bsn_list", "" + idsList);

            String response = commApiServer(context, "gper_get_member_item", params);
            if(response == null || response.equals("") || response.equals("ERROR")) {
                return list;
            }
            JSONArray jsonarray = new JSONArray(response);
            if (response != null && response.length() > 0) {
                // Every getter below throws on a missing or mistyped key, including values that
                // are read but never copied into info. One bad element ends the loop, and only the
                // earlier items are returned.
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject obj = jsonarray.getJSONObject(i);

                    InventoryInfo info = new InventoryInfo();
                    info.usn = obj.getInt("usn");
                    info.bsn = obj.getInt("bsn");
                    info.groupSn = obj.getInt("group_sn");
                    String group_name = obj.getString("group_name");
                    info.groupUsn = obj.getInt("group_usn");
                    info.goodsSn = obj.getInt("goods_sn");
                    info.price = obj.getInt("price");
                    int validDay = obj.getInt("valid_day");
                    int item_sn = obj.getInt("item_sn");
                    info.itemName = obj.getString("item_name");
                    String item_desc = obj.getString("item_desc");
                    info.itemType = obj.getString("item_type");
                    info.buyType = obj.getString("buy_type");
                    info.buyDate = obj.getLong("buy_date") * 1000;
                    info.validDate = obj.getLong("valid_date") * 1000;
                    info.extraVar1 = obj.getString("extra_var_1");
                    info.extraVar2 = obj.getString("extra_var_2");
                    info.extraVar3 = obj.getString("extra_var_3");
                    info.extraVar4 = obj.getString("extra_var_4");
                    info.extraVar5 = obj.getString("extra_var_5");
                    info.memberBleSn = obj.getString("member_ble_sn");
                    boolean repurchaseEnabled = obj.getString("rebuy").equals("Y");
                    boolean repurchaseAlarmEnabled = obj.getString("auto_rebuy").equals("Y");
                    boolean isBreached = obj.getString("expire").equals("Y");

                    list.add(info);
                }
            }

        } catch (Exception ex) {
        }
        return list;
    }

    // 그퍼 멤버 리스트
    public static ArrayList<Group> getMyGperList(Context context) {
        // The list is loaded lazily once and then shared as a static field. Without refresh, later
        // calls return the same instance, even if it went stale.
        if (memberList == null) {
            setGperList(context);
        }
        return memberList;
    }

    // 그퍼 멤버 리스트
    public static ArrayList<Group> getMyGperList(Context context, boolean refresh) {
        // refresh forces a reload regardless of the cached list.
        if (refresh == true) {
            setGperList(context);
        } else if (memberList == null) {
            setGperList(context);
        }
        return memberList;
    }

    // 네트워크 상태
    public static boolean getNetworkStatus(Context context) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            String response = commApiServer(context, "get_network_status", params);

            if ((response == null) || (response.equals("")) || (response.equals("ERROR"))) {
                return false;
            }
            JSONObject json = new JSONObject(response);

            // Only a JSON body with "result" equal to "OK" counts as online. Every other body, and
            // every exception, returns false.
            if (json.getString("result").equals("OK")) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    // 그룹아이템별 그룹 메세지 수
    public static ArrayList<NotificationInfo> getNewMessageCount(Context context, int msg_type, int group_sn, int[] gper_usn) {
        DatabaseHelper datasrc = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = datasrc.getWritableDatabase();

        ArrayList<NotificationInfo> groups = new ArrayList<NotificationInfo>();

        String query = "";
        String usn_list = "";

        Cursor cursor = null;
        // A null array becomes the single id 0, so the IN clause matches only rows with usn 0.
        if (gper_usn == null) {
            usn_list = "0";
        } else {
            for (int i = 0; i < gper_usn.length; i++) {
                if (i == 0) {
                    usn_list = "" + gper_usn[i];
                } else {
                    usn_list += "," + gper_usn[i];
                }
            }
        }

        // msg_type 0 counts every message type. Any other value restricts the sum to that type.
        if (msg_type == 0) {
            query = "SELECT usn, sum(count) as count FROM notification " +
                    "WHERE group_sn = " + group_sn + " AND usn in (" + usn_list + ") " +
                    "GROUP BY usn";
        } else {
            query = "SELECT usn, sum(count) as count FROM notification " +
                    "WHERE msg_type = " + msg_type + " AND group_sn = " + group_sn + " AND usn in (" + usn_list + ") " +
                    "GROUP BY usn";
        }

        cursor = db.rawQuery(query, null);
        int col_usn = cursor.getColumnIndex("usn");
        int col_count = cursor.getColumnIndex("count");
        while (cursor.moveToNext()) {
            // The last constructor argument is always 0L here, because this query yields only usn
            // and summed count.
            NotificationInfo noti = new NotificationInfo(msg_type, group_sn, cursor.getInt(col_usn), cursor.getInt(col_count), 0L);
            groups.add(noti);
        }
        cursor.close();

        return groups;
    }

    // 그닷 뉴스 정보
    public static PagingState getNewsInfo(Context context) {
        return newsInfo;
    }

    // 그퍼 공지 목록을 가져온다. SHOP_EVENT 목록은 캐시한다.
    public static ArrayList<NoticeItem> getNoticeList(Context context, String notify, int page, int limit_page) {
        // SHOP_EVENT results are served from the static cache for the life of the process once a
        // non-empty list was stored. Other menus always go to the server, and the paging arguments
        // are ignored on a cache hit.
        if (notify.equals("SHOP_EVENT") && deviceRecords != null && deviceRecords.size() > 0) {
            return deviceRecords;
        }
        ArrayList<NoticeItem> list = new ArrayList<NoticeItem>();

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("menu", "" + notify);
            params.put("limit", "" + page);
            params.put("version", "" + limit_page);
            params.put("page_size", "31");

            String response = commApiServer(context, "notice_list", params);
            if(response == null || response.equals("") || response.equals("ERROR")) {
                return list;
            }
            if (response.isEmpty()) {
                return list;
            }
            JSONArray jsonarray = new JSONArray(response);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);
                SimpleDateFormat formatter = new SimpleDateFormat ( "yyyyMMddHHmmss" );

                NoticeItem info = new NoticeItem();
                info.noticeId = obj.getInt("notice_id");
                info.boardType = obj.getString("board_type");
                info.subject = obj.getString("subject");
                // The server date is stripped of "-", ":" and spaces so that a "yyyy-MM-dd
                // HH:mm:ss" value becomes the 14-digit "yyyyMMddHHmmss" form this formatter
                // parses. A value in any other layout throws, which ends the loop and keeps only
                // the items already added.
                info.regDate = formatter.parse(obj.getString("reg_date").replace("-", "").replace(":", "").replace(" " ,"")).getTime();
                boolean isEnabled = false;
                info.isEnabled = isEnabled;
                String systemType = obj.getString("system_type");
                int version = obj.getInt("version");
                info.linkUrl = obj.getString("link_url");
                String is_link = obj.getString("is_link");
                if (is_link.equals("Y")) {
                    info.isLink = true;
                } else {
                    info.isLink = false;
                }

                list.add(info);
            }
        } catch (Exception ex) {
        }
        // The SHOP_EVENT list is stored even when a parse error cut it short. An empty result is
        // stored too, but the check at the top skips an empty cache, so that case goes back to the
        // server on the next call.
        if (notify.equals("SHOP_EVENT")) {
            deviceRecords = list;
        }

        return list;
    }

    // 위치 알림 메세지 목록
    public static ArrayList<LocationInfo> getNotifyLocation(Context context, int group_sn, int family_usn, String status, int page) {
        int usn = family_usn;

        DatabaseHelper datasrc = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = datasrc.getWritableDatabase();

        ArrayList<LocationInfo> info_list = new ArrayList<LocationInfo>();

        Cursor cursor = null;

        String where_usn = "";
        // The group and member filter applies only when both ids are positive. Otherwise, location
        // messages from all groups are listed.
        if (group_sn > 0 && usn > 0) {
            where_usn = "AND group_sn = " + group_sn + " AND usn = " + usn;
        }

        String query = "SELECT * FROM message WHERE status = ? AND type = 50002 " + where_usn + " " +
                "ORDER BY reg_date DESC LIMIT " + page + " ";
        String[] args = new String[] { status };
        // A null or empty status drops the status filter, and args must become null to match the
        // missing placeholder.
        if(status == null || status.equals("")) {
            query = "SELECT * FROM message WHERE type = 50002 " + where_usn + " " +
                    "ORDER BY reg_date DESC LIMIT " + page + " ";
            args = null;
        }

        cursor = db.rawQuery(query, args);

        int col_group_sn = cursor.getColumnIndex("group_sn");
        int col_usn = cursor.getColumnIndex("usn");
        int col_message = cursor.getColumnIndex("message");
        int col_reg_date = cursor.getColumnIndex("reg_date");

        while (cursor.moveToNext()) {
            LocationInfo info = new LocationInfo();

            info.groupSn = cursor.getInt(col_group_sn);
            info.usn = cursor.getInt(col_usn);

            info.regDate = cursor.getLong(col_reg_date);

            try {
                JSONObject obj = new JSONObject(cursor.getString(col_message));

                info.name = obj.getString("name");
                String img_name = obj.getString("img_name");
                info.message = obj.getString("message");
                info.accuracy = (float)obj.getDouble("accuracy");
                info.latitude = obj.getDouble("latitude");
                info.longitude = obj.getDouble("longitude");
                int mode = obj.getInt("mode");

                String path = obj.getString("path");
                String status_val = obj.getString("status");
                info.status = status_val;
                String address = obj.getString("address");
                info.locationDate = obj.getLong("location_date");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            info_list.add(info);
        }

        if (cursor != null) cursor.close();

        return info_list;
    }

    // 위치 알림 설정 값 리스트
    public static ArrayList<GeofenceConfig> getNotifylocationSetting(Context context, boolean is_auto) {
        ArrayList<GeofenceConfig> group_list = new ArrayList<GeofenceConfig> ();

        SharedPreferences pref = context.getSharedPreferences("mypref", context.MODE_PRIVATE);
        String gper_list = pref.getString("SETTING_NOTIFY_LOCATION", "");

        try {
            // An empty or missing preference returns an empty list. A malformed entry ends parsing
            // and keeps the entries read so far.
            if (gper_list == null || gper_list.equals("")) return group_list;
            JSONArray jsonarray = new JSONArray(gper_list);
            if(jsonarray.length() > 0) {
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject obj = jsonarray.getJSONObject(i);

                    // In auto mode, only entries with is_enable true are returned. Otherwise,
                    // every stored entry is returned.
                    if(is_auto) {
                        if (obj.getBoolean("is_enable")) {
                            GeofenceConfig info = new GeofenceConfig();
                            info.usn = obj.getInt("usn");
                            info.groupSn = obj.getInt("group_sn");
                            info.isEnable = obj.getBoolean("is_enable");
                            info.interval = obj.getInt("interval");
                            info.weekday = obj.getInt("weekday");
                            info.start = obj.getInt("start");
                            info.end = obj.getInt("end");

                            group_list.add(info);
                        }
                    } else {
                        GeofenceConfig info = new GeofenceConfig();
                        info.usn = obj.getInt("usn");
                        info.groupSn = obj.getInt("group_sn");
                        info.isEnable = obj.getBoolean("is_enable");
                        info.interval = obj.getInt("interval");
                        info.weekday = obj.getInt("weekday");
                        info.start = obj.getInt("start");
                        info.end = obj.getInt("end");

                        group_list.add(info);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return group_list;
    }

    // 파트너 라이센스 키 정보
    public static PartnerLicense getPartnerInfo(Context context, int partner_sn) {
        PartnerLicense obj = new PartnerLicense();
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("partner_sn", "" + partner_sn);

            String response = commApiServer(context, "get_partner_info", params);
            if((response == null) || (response.equals("")) || (response.equals("ERROR"))) {
                return obj;
            }
            JSONObject json = new JSONObject(response);

            // Fields are filled in order, so a missing key leaves it and every later field at its
            // default. The partly filled object is still returned.
            obj.LicenseSn = json.getInt("license_sn");
            obj.PartnerSn = json.getInt("partner_sn");
            obj.PartnerType = json.getString("partner_type");
            obj.PartnerName = json.getString("partner_name");

            obj.License = json.getString("license");

            obj.Amount = json.getInt("amount");
            obj.Amount2 = json.getInt("amount2");
            obj.Amount3 = json.getInt("amount3");

            obj.TaxBill = json.getString("tax_bill");
            obj.Settings = json.getString("settings");

            obj.Programs = json.getString("programs");

            obj.Status = json.getString("status");
            obj.RegDate = json.getString("reg_date");
            obj.StartDate = json.getString("start_date");
            obj.EndDate = json.getString("end_date");

            obj.WorkWeekday = json.getInt("work_weekday");
            obj.WorkHourStart = json.getInt("work_hour_start");
            obj.WorkHourEnd = json.getInt("work_hour_end");
        } catch (Exception ex) {
        }
        return obj;
    }

    // POI 목록
    public static ArrayList<EmptyPlaceholder> getPoiList(Context context, int page, double latitude, double longitude) {
        ArrayList<EmptyPlaceholder> list = new ArrayList<EmptyPlaceholder>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            params.put("limit", "0");
            params.put("latitude", "" + latitude);
            params.put("longitude", "" + longitude);
            params.put("page_size", "" + 0);

            String response = commApiServer(context, "get_poi_list", params);
            if (response == null || response.equals("") || response.equals("ERROR")) {
                return list;
            }
            if (response.isEmpty()) {
                return list;
            }
            // The result holds one empty placeholder per array element. Reading the POI keys only
            // checks that each element has them, and a missing key stops the list there.
            JSONArray jsonarray = new JSONArray(response);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject obj = jsonarray.getJSONObject(i);

                EmptyPlaceholder info = new EmptyPlaceholder();
                int poi_sn = obj.getInt("poi_sn");
                String poi_type = obj.getString("poi_type");
                String poi_name = obj.getString("poi_name");
                String poi_info = obj.getString("poi_info");
                double poi_latitude = obj.getDouble("latitude");
                double poi_longitude = obj.getDouble("longitude");

                list.add(info);
            }
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Returns the static value, which starts at 0. The context argument is not used.
     */
    public static long getPrevDate(Context context) {
        return prevDate;
    }

}
