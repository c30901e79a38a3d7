package com.vellario.android.gper.global;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellario.android.gper.global.InfoCacheHolder.CachePrefs;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that fetch data through commApiServer or the local SQLite database and map it
 * onto model objects. The static fields are shared by every caller in the process.
 */
public class GeofenceRepository {

    private static PagingState newsInfo = new PagingState();
    private static ArrayList<GroupList> cachedItems;

    private static ArrayList<NoticeItem> deviceRecords;
    private static ArrayList<PendingRecord> memberSettings;
    private static int selectedIndex = -1;

    private static ArrayList<Group> memberList;
    private static ArrayList<FamilyGroup> familyGroups;

    /**
     * Never throws. Any failure is swallowed. Items parsed before a bad element stay in the
     * returned list, so a partial list is possible.
     */
    public static ArrayList<ShopItem2> getChargeProductList(Context context, String platform) {
        ArrayList<ShopItem2> items = new ArrayList<ShopItem2>();
        try {
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("usn", "" + SessionState.getUsn(context));
            send.put("platform", "" + platform);

            String jsonString = commApiServer(context, "get_charge_product", send);

            // null, an empty string and the literal "ERROR" all mean no data. In those cases the
            // method returns its default result without parsing.
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        ShopItem2 item = new ShopItem2();
                        item.itemName = jo.getString("billing_id");
                        item.amount = jo.getInt("amount");
                        item.bonusAmount = jo.getInt("bonus");
                        item.priceKrw = jo.getInt("price");
                        item.discountRate = jo.getInt("discount_rate");

                        items.add(item);
                    }
                }
            }
        } catch (Exception e) {

        }
        return items;
    }

    private static long prevDate = 0;

    public static ArrayList<ChatMessage2> getChattingData(Context context, int groupSn, int deviceSn, int messageSn) {
        ArrayList<ChatMessage2> messages = new ArrayList<>();
        SQLiteDatabase myDB = DatabaseHelper.getInstance(context).getWritableDatabase();
        String sql = "SELECT DISTINCT * FROM message ORDER BY reg_date DESC";

        Cursor c = myDB.rawQuery(sql, null);

        int iUsn = c.getColumnIndex("usn");
        int iTusn = c.getColumnIndex("tusn");
        int iType = c.getColumnIndex("type");
        int iAction = c.getColumnIndex("action");
        int iAttach = c.getColumnIndex("attach_name");
        int iMessage = c.getColumnIndex("message");
        int iRegDate = c.getColumnIndex("reg_date");
        int iLatitude = c.getColumnIndex("latitude");
        int iLongitude = c.getColumnIndex("longitude");

        ChatMessage2 item;

        // prevDate is static, so it is only seeded with the current time on the first call ever.
        // Later calls start from the reg_date of the last dated row read by the previous call.
        if(prevDate == 0) {
            prevDate = new Date().getTime();
        }

        String dateStr = null;
        // bgColor is carried across loop passes on purpose. If the very first row is the user's
        // own (action 20001), it stays 0.
        int bgColor = 0;
        String align;
        String color;
        while (c.moveToNext()) {
            if (c.getInt(iAction) == 20001) {
                align = "right";
            } else {
                align = "left";
            }

            // 본인 메시지(20001)는 이전 배경을 그대로 사용
            if (c.getInt(iType) == 13001 || c.getInt(iType) == 14001 ||
                    c.getInt(iType) == 19001) {
                if (c.getInt(iAction) != 20001) {
                    bgColor = R.drawable.bg_chat_base;
                }
                color = "#313131";
            } else if (c.getInt(iType) == 15001 ||
                    c.getInt(iType) == 16001) {
                if (c.getInt(iAction) != 20001) {
                    bgColor = R.drawable.bg_chat_base;
                }
                color = "#313131";
            } else if (c.getInt(iType) == 18002) {
                if (c.getInt(iAction) != 20001) {
                    bgColor = R.drawable.bg_chat_warning;
                }
                color = "#ffffff";
            } else {
                if (c.getInt(iAction) != 20001) {
                    bgColor = R.drawable.bg_chat_base;
                }
                color = "#313131";
            }

            // A date header is set only when this row's day differs from prevDate's. The first 8
            // characters of the display string are compared. Because rows run newest first, the
            // header shows prevDate, the newer row's date. Rows with reg_date <= 0 keep the
            // previous dateStr and do not move prevDate.
            if(c.getLong(iRegDate) > 0) {
                if (AppUtil.setDateToDisp(context, c.getLong(iRegDate)).substring(0, 8)
                        .equals(AppUtil.setDateToDisp(context, prevDate).substring(0, 8))) {
                    dateStr = null;
                } else {
                    dateStr = AppUtil.setDateToDisp(context, prevDate, 1);
                }

                prevDate = c.getLong(iRegDate);
            }

            String msg = "";
            String status = "C";
            String mapImg = "";
            long locationDate = 0;
            double msgLat = 0;
            double msgLng = 0;
            float msgAcc = 0;
            String name = "";
            String photoName = "";
            String title = "";

            // For the user's own messages, name, photo and path come from the session's own info,
            // not from the row. Accuracy is always 0.
            if (c.getInt(iAction) == 20001) {
                name = SessionState.getMyInfo(context).Name;
                photoName = SessionState.getMyInfo(context).ImgName;
                mapImg = SessionState.getMyInfo(context).Path;
                msg = c.getString(iMessage);
                msgLat = c.getDouble(iLatitude);
                msgLng = c.getDouble(iLongitude);
                msgAcc = 0f;

            } else if (c.getInt(iType) == 50002) {
                // For type 50002 the message column holds a JSON object. If parsing fails partway,
                // fields read before the failing key keep their parsed values. The rest keep the
                // defaults above, with status "C".
                try {
                    JSONObject jsonObject = new JSONObject(c.getString(iMessage));
                    name = jsonObject.getString("name");
                    photoName = jsonObject.getString("img_name");
                    msg = jsonObject.getString("message");
                    msgAcc = (float) jsonObject.getDouble("accuracy");
                    msgLat = jsonObject.getDouble("latitude");
                    msgLng = jsonObject.getDouble("longitude");
                    mapImg = jsonObject.getString("path");
                    status = jsonObject.getString("status");
                    title = jsonObject.getString("address");
                    locationDate = jsonObject.getLong("location_date");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                msg = c.getString(iMessage);
                msgLat = c.getDouble(iLatitude);
                msgLng = c.getDouble(iLongitude);
            }

            item = new ChatMessage2(
                    c.getInt(iType),
                    align,
                    "NORMAL",
                    "#e7e7e7",
                    "#8c8c8c",
                    color,
                    bgColor,
                    dateStr,
                    0,
                    c.getInt(iUsn),
                    c.getInt(iTusn),
                    name,
                    photoName,
                    c.getString(iAttach),
                    mapImg,
                    msg,
                    c.getLong(iRegDate),
                    false,
                    msgAcc,
                    msgLat,
                    msgLng,
                    title,
                    locationDate,
                    status);

            // Rows arrive newest first, and each one is compared with the last item kept, not with
            // the row just read. A row is kept if the list is empty or the user differs. For the
            // same user it is kept only when it is at least 10000 ms older. Example: last kept
            // locationDate 50000 keeps 40000 but drops 45000.
            if (messages.size() <= 0) {
                messages.add(item);
            } else {
                if (messages.get(messages.size() - 1).userSn != item.userSn) {
                    messages.add(item);
                } else {
                    // 10초 이내의 같은 사용자 메시지는 한 번만 노출
                    if (messages.get(messages.size() - 1).locationDate - 10000 >= item.locationDate) {
                        messages.add(item);
                    }
                }
            }
        }
        // Closed after the loop, so an exception while reading rows leaves the cursor open.
        c.close();

        return messages;
    }

    // 기기정보
    public static Group getDeviceInfo(Context context, Group group) {
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("ble_sn", "" + group.BleSn);

            jsonString = commApiServer(context, "get_device_info2", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);
                    // Only the first element of the response array is used.
                    JSONObject jo = ja.getJSONObject(0);

                    group.GperType = jo.getString("device_mgmt_protocol");
                    group.ProvisionStatus = jo.getString("provision_status");
                    group.ProvisionValidDate = jo.getString("provision_valid_date");
                    group.ServiceStop = jo.getString("service_stop");
                    group.ServiceStopCancel = jo.getString("service_stop_cancel");
                    group.ServiceStop2 = jo.getString("service_stop2");
                    group.ServiceStop2Cancel = jo.getString("service_stop2_cancel");
                    group.ServiceCancel = jo.getString("service_cancel");
                }
            }
        } catch (Exception e) {
        }
        return group;
    }



    /**
     * Sends every BleSn in one request, joined with "/". Example: [3, 7, 9] gives "3/7/9". An
     * empty list sends "".
     */
    public static void getDeviceInfo(Context context, ArrayList<Group> groupList) {
        String bleSn = "";
        if (groupList.size() > 0) {
            bleSn = "" + groupList.get(0).BleSn;
        }
        for (int i = 1; i < groupList.size(); i++) {
            bleSn += ("/" + groupList.get(i).BleSn);
        }

        try {
            String jsonString;

            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("ble_sn", bleSn);

            jsonString = commApiServer(context, "get_device_info2", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        for(int j = 0; j < groupList.size(); j++) {
                            // Each response entry updates every group whose BleSn matches. Groups
                            // with no matching entry are left unchanged.
                            if (groupList.get(j).BleSn == jo.getInt("ble_sn")) {
                                groupList.get(j).GperType = jo.getString("device_mgmt_protocol");
                                groupList.get(j).ProvisionStatus = jo.getString
                                        ("provision_status");
                                groupList.get(j).ProvisionValidDate = jo.getString
                                        ("provision_valid_date");
                                groupList.get(j).ServiceStop = jo.getString("service_stop");
                                groupList.get(j).ServiceStopCancel = jo.getString("service_stop_cancel");
                                groupList.get(j).ServiceStop2 = jo.getString("service_stop2");
                                groupList.get(j).ServiceStop2Cancel = jo.getString("service_stop2_cancel");
                                groupList.get(j).ServiceCancel = jo.getString("service_cancel");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // Runs even when the request fails. memberList then refers to the same list object the
        // caller passed in.
        memberList = groupList;
    }

    public static ArrayList<Group> getDeviceLostInfo(Context context, String groupSn) {
        ArrayList<Group> mGroupList = new ArrayList<Group>();
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("group", "" + groupSn);

            jsonString = commApiServer(context, "get_device_lost_list", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        Group group = new Group();

                        group.Usn = jo.getInt("usn");
                        group.Name = jo.getString("name");
                        group.GroupSn = jo.getInt("group_sn");
                        group.GroupName = jo.getString("group_name");
                        group.Mode = jo.getInt("mode");
                        group.VersionCode = jo.getInt("version_code");
                        group.LostStatus = jo.getInt("lost_status");
                        group.ItemBuySn = jo.getInt("buy_sn");

                        // Any value other than "Y", including "y" or "", maps to false. The same
                        // rule applies to every status flag below.
                        if (jo.getString("device_status").equals("Y")) {
                            group.DeviceStatus = true;
                        } else {
                            group.DeviceStatus = false;
                        }

                        if (jo.getString("location_status").equals("Y")) {
                            group.LocationStatus = true;
                        } else {
                            group.LocationStatus = false;
                        }

                        mGroupList.add(group);
                    }
                }
            }
        } catch (Exception e) {
        }
        return mGroupList;
    }


    public static String getDeviceType(Context context, int bleSn) {
        String deviceType = "";
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            // Session key and API name are also sent in the request body, alongside the endpoint
            // name passed to commApiServer.
            send.put("session", SessionState.getSessionKey(context));
            send.put("api", "get_device_info");
            send.put("ble_sn", "" + bleSn);

            jsonString = commApiServer(context, "get_device_info", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                deviceType = jsonObject.getString("device_type");
            }
        }
        catch (Exception e) {
            // Returns "" on any failure, so "" cannot be told apart from an empty device_type.
            AppUtil.setLog("getDeviceInfo Error : " + e.getMessage());
            return "";
        }

        return deviceType;
    }

    public static String getEncryptData(Context context, String data) {
        String ret = "";
        try {
            HashMap<String, String> send = new HashMap<String, String>();
            send.put("data", data);

            String jsonString = commApiServer(context, "get_encrypt_data", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                ret = jsonObject.getString("result");
            }
        } catch (Exception e) {
        }
        // Returns "" when the request or parse fails.
        return ret;
    }


    /**
     * familyGroups is filled lazily through setMyFamilyGroup only while it is null. If that call
     * leaves it null, null is returned.
     */
    public static ArrayList<FamilyGroup> getFamilyGroup(Context context) {
        if (familyGroups == null) {
            setMyFamilyGroup(context, null, null);
        }

        return familyGroups;
    }

    // 패밀리원정보
    public static ArrayList<Group> getFamilyInfo(Context context, String groupSn) {
        ArrayList<Group> mGroupList = new ArrayList<Group>();
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("group", groupSn);

            jsonString = commApiServer(context, "get_family_list", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONArray ja = new JSONArray(jsonString);

                    // The raw response is cached before any element is parsed. A later parse
                    // failure still leaves the full JSON in CACHE_FAMILY_INFO.
                    CachePrefs.setInfoData(context, "CACHE_FAMILY_INFO", jsonString);

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);

                        // parseLocation runs for every member, but its result is only read for
                        // non-NORMAL types.
                        GeoPoint geo = parseLocation(context, jo.getString
                                ("last_location_crypto"));

                        Group group = new Group();

                        group.Platform = jo.getString("platform");            // 플랫폼
                        group.PartnerSn = jo.getInt("partner_sn");            // 제휴사
                        group.Type = jo.getString("type");
                        group.Usn = jo.getInt("usn");                        // 유저아이디
                        group.GroupSn = jo.getInt("group_sn");                // 그룹아이디
                        group.Phone = jo.getString("phone");                // 전화번호
                        group.PhoneGlobal = jo.getString("phone_global");    // 국가별전화번호
                        group.UserID = jo.getString("user_id");                // 아이디
                        group.Name = jo.getString("name");                    // 이름
                        group.Profile = jo.getString("profile");            // 프로필정보
                        group.Password = jo.getString("password");
                        group.Mode = jo.getInt("mode");
                        group.BleSn = jo.getInt("ble_sn");
                        group.BleType = jo.getString("ble_type");
                        group.Status = jo.getString("status");                // 상태
                        group.ImgName = jo.getString("image_name");            // 사진이름
                        group.Path = jo.getString("path");                    // 경로
                        // Server timestamps are in seconds and are converted to milliseconds.
                        // Example: 1700000000 becomes 1700000000000. valid_date is stored without
                        // conversion.
                        group.RegDate = jo.getLong("reg_date") * 1000;        // 초대시간
                        group.InviteUsn = jo.getInt("invite_usn");            // 초대한사람
                        group.LastLogin = jo.getLong("last_login") * 1000;    // 시간
                        group.LostStatus = jo.getInt("lost_status");
                        group.Version = jo.getString("version");            // 버전
                        group.VersionCode = jo.getInt("version_code");        // 버전코드
                        group.Geofence = jo.getInt("geofence");                // 지오펜스 개수
                        group.Battery = jo.getInt("battery");                // 배터리 잔량
                        group.DeviceSettings = jo.getString("device_settings");
                        group.ValidDate = jo.getLong("valid_date");            // 유효기간

                        // NORMAL members skip all location and premium fields, so those keep the
                        // values a new Group starts with.
                        if (!group.Type.equals("NORMAL")) {
                            group.LastLatitude = geo.latitude;        // 위도
                            group.LastLongitude = geo.longitude;    // 경도
                            group.PremiumRemain = jo.getInt("premium_remain");        // 프리미엄잔여시간
                            group.LastAccuracy = (float) jo.getDouble("last_accuracy");        // 위치표시 반경m
                            group.LastLocationInDate = jo.getLong("last_location_in_date") * 1000;
                            group.LastLocationOutDate = jo.getLong("last_location_out_date") * 1000;
                            group.LocationCheckDate = jo.getLong("location_check_date") * 1000;

                            group.LocationInterval = jo.getInt("location_interval");
                        }
                        if (jo.getString("device_status").equals("Y")) {
                            group.DeviceStatus = true;
                        } else {
                            group.DeviceStatus = false;
                        }

                        if (jo.getString("location_status").equals("Y")) {
                            group.LocationStatus = true;
                        } else {
                            group.LocationStatus = false;
                        }
                        if (jo.getString("time_status").equals("Y")) {
                            group.TimeStatus = true;
                        } else {
                            group.TimeStatus = false;
                        }
                        if (jo.getString("location_realtime").equals("Y")) {
                            group.LocationRealtime = true;
                        } else {
                            group.LocationRealtime = false;
                        }
                        // The marker name is derived from the full attachment URL,
                        // ATTACH_SERVER_ADDR + "/" + Path + "/" + ImgName. With no image name the
                        // marker is "".
                        if (group.ImgName.length() > 0) {
                            ImageFileCache img = new ImageFileCache(context, ServerConfig.AppConstants
                                    .ATTACH_SERVER_ADDR + "/" + group.Path + "/" + group.ImgName);
                            group.ImgMarker = img.convertUrlToFileName(ServerConfig.AppConstants
                                    .ATTACH_SERVER_ADDR + "/" + group.Path + "/" + group.ImgName);
                        } else {
                            group.ImgMarker = "";
                        }
                        mGroupList.add(group);
                    }
                }
            }
        } catch (Exception e) {
        }

        return mGroupList;
    }

    /**
     * Expects an object whose "documents" array holds x/y strings. y is read as latitude and x as
     * longitude, trimmed before parsing. A bad number stops the loop, and earlier places are kept.
     */
    public static ArrayList<PlaceItem> getGeocodeFromKakao(Context context, String locationParam) {
        ArrayList mGroupList = new ArrayList();
        try {
            String jsonString;
            HashMap<String, String> send;
            send = new HashMap<String, String>();

            send.put("address", locationParam);

            jsonString = commApiServer(context, "get_geocode_address2", send);

            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                if (jsonString != null && jsonString.length() > 0) {
                    JSONObject jo = new JSONObject(jsonString);

                    JSONArray ja = new JSONArray(jo.getString("documents"));

                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jObject = ja.getJSONObject(i);

                        PlaceItem item = new PlaceItem();
                        jObject.getString("address_name");
                        item.latitude = Double.parseDouble(jObject.getString("y").trim());
                        item.longitude = Double.parseDouble(jObject.getString("x").trim());

                        mGroupList.add(item);
                    }
                }
            }

        } catch (Exception e) {
            AppUtil.setLog("E : " + e.getMessage());
        }
        return mGroupList;
    }

    // 지오펜스정보
    public static ArrayList<PendingSettings> getGeofenceList(Context context, int groupSn) {
        ArrayList<PendingSettings> items = new ArrayList<PendingSettings>();

        SQLiteDatabase myDB = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Rows are filtered on policy_sn using the groupSn argument. groupSn is an int, so the
        // concatenated SQL holds only digits.
        String sql = "SELECT * FROM geofence WHERE policy_sn = " + groupSn;

        Cursor c = myDB.rawQuery(sql, null);

        int iGroupSn = c.getColumnIndex("group_sn");
        int iUsn = c.getColumnIndex("usn");
        int iPolicySn = c.getColumnIndex("policy_sn");
        int iBleSn = c.getColumnIndex("bsn");
        int iType = c.getColumnIndex("type");
        int iStep = c.getColumnIndex("step");
        int iBleName = c.getColumnIndex("device_name");
        int iGroupName = c.getColumnIndex("member_name");
        int iCheckIn = c.getColumnIndex("check_in");
        int iCheckOut = c.getColumnIndex("check_out");
        int iAlert = c.getColumnIndex("alert_volume");
        int iEndDate = c.getColumnIndex("end_date");

        while (c.moveToNext()) {
            PendingSettings item = new PendingSettings();
            item.intValueA = c.getInt(iGroupSn);
            item.intValueB = c.getInt(iUsn);
            int policySn = c.getInt(iPolicySn);
            int bleSn = c.getInt(iBleSn);
            String type = c.getString(iType);
            int step = c.getInt(iStep);
            item.stringValueA = c.getString(iBleName);
            item.stringValueB = c.getString(iGroupName);
            int alertVolume = c.getInt(iStep);
            long endDate = c.getLong(iEndDate);

            // Any non-zero column value counts as true. flagA is check_in, flagB is check_out and
            // flagC is alert_volume.
            if (c.getInt(iCheckIn) == 0) {
                item.flagA = false;
            } else {
                item.flagA = true;
            }

            if (c.getInt(iCheckOut) == 0) {
                item.flagB = false;
            } else {
                item.flagB = true;
            }

            if (c.getInt(iAlert) == 0) {
                item.flagC = false;
            } else {
                item.flagC = true;
            }

            items.add(item);
        }
        // The cursor is closed only after the loop. An exception inside the loop would leave it
        // open.
        c.close();

        return items;
    }
}
