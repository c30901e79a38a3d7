package com.vellario.android.gper.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.vellario.android.gper.global.model.ResponseResult;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state here is static and shared by every caller. The methods use the shared database helper
 * and the "mypref" preferences directly, so their database writes happen on the calling thread.
 */
@SuppressWarnings("Duplicates")
public class GeofenceRepository {

    private static SharedPreferences preferences;

    private static PagingState newsInfo = new PagingState();
    private static long prevDate;

    private static ArrayList<PendingRecord> memberSettings;
    private static ArrayList<Group> memberList;
    private static int selectedIndex = -1;

    private static ArrayList<FamilyGroup> familyGroups;

    /**
     * Starts from a fresh PagingState, so any failed or rejected reply leaves every count at its
     * default. The stored last notice seq and social sn are sent as they are, or 0 if never
     * stored.
     */
    public static void setNewsInfo(Context context){
        newsInfo = new PagingState();

        preferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        int last_notice_seq = preferences.getInt("LAST_NOTICE_SEQ", 0);
        int last_social_sn = preferences.getInt("LAST_SOCIAL_SN", 0);

        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("last_notice_seq", last_notice_seq + "");
            map.put("last_social_sn", last_social_sn + "");

            String cal_json = commApiServer(context, "get_news_info", map);
            if(cal_json != null && !cal_json.equals("") && !cal_json.equals("ERROR")) {
                JSONObject cal_obj = new JSONObject(cal_json);

                // The server counts are kept in PagingState fields by position: notice_cnt in
                // Page, help_cnt in PageSize, event_cnt in Total, social_cnt in To and
                // login_popup_cnt in Count. Readers of newsInfo must use the same mapping.
                newsInfo.Page = cal_obj.getInt("notice_cnt");
                newsInfo.PageSize = cal_obj.getInt("help_cnt");
                newsInfo.Total = cal_obj.getInt("event_cnt");
                newsInfo.To = cal_obj.getInt("social_cnt");
                newsInfo.Count = cal_obj.getInt("login_popup_cnt");

                // The version numbers are stored in Offset and From. A missing key throws, and the
                // catch then leaves the counts filled in so far.
                newsInfo.Offset = cal_obj.getInt("last_version");
                newsInfo.From = cal_obj.getInt("minimal_version");
            }
        }catch (Exception e){

        }
    }

    public static void setNewsInfo(Context context, PagingState pagingState){
        // Stores the caller's object itself, so later changes the caller makes to it show through
        // newsInfo.
        newsInfo = pagingState;
    }

    public static ResponseResult setNotifyLocation(Context context, int groupSn, int usn){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        ResponseResult result = new ResponseResult();

        // A location message is written only for a known member with Usn > 0 and Mode <= 1. In
        // every other case, including a null member, IsOk is false and nothing is written.
        Group member = getMemberInfo(context, groupSn, usn);
        Date currentDate = new Date();

        if(member != null && member.Usn > 0 && member.Mode <= 1) {
            String address = MapSystem.getGeoCodeAddress(context, member.LastLatitude, member.LastLongitude, false);

            String message = "";
            String type = "";

            if(member.Mode > 1){
                message = context.getString(R.string.famy_string_0185, AppUtil.setDateToDisp(context, currentDate.getTime(), 5)) + "\n" + context.getString(R.string.item_shop_110);
                type = "X";  // 탈퇴회원
            }else if(member.LastLocationOutDate > (currentDate.getTime() - (60 * 1000 * 30)) && member.LocationStatus && member.DeviceStatus) {
                message = context.getString(R.string.famy_string_0185, AppUtil.setDateToDisp(context, currentDate.getTime(), 5)) + "\n" + context.getString(R.string.item_shop_109, address);
                type = "C";  // 현재위치 정보
            }else{
                message = context.getString(R.string.famy_string_0185, AppUtil.setDateToDisp(context, currentDate.getTime(), 5)) + "\n" + context.getString(R.string.item_shop_111, member.Name);
                type = "N";  // 위치정보 없음
            }

            JSONObject obj = new JSONObject();
            try {
                obj.put("group_sn", groupSn);
                obj.put("name", member.Name);
                obj.put("img_name", member.ImgName);
                obj.put("path", member.Path);
                obj.put("mode", member.Mode);
                obj.put("accuracy", member.LastAccuracy);
                obj.put("latitude", member.LastLatitude);
                obj.put("longitude", member.LastLongitude);
                obj.put("address", address);
                obj.put("message", message);
                obj.put("status", type);
                obj.put("location_date", currentDate.getTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON is placed inside a single-quoted SQL literal, so each apostrophe becomes a
            // prime (′). Otherwise an apostrophe in a name or address would end the literal and
            // break the statement.
            db.execSQL("INSERT INTO message VALUES (null, " + groupSn + ", " + usn + ", " + usn + ", 50002, 20002, 'R', '', '" + obj.toString().replace("'","′") + "', " + currentDate.getTime() + " , 0, 0 )" );

            // NEW_MESSAGE and TO_NOTIFY are set only after the row is inserted.
            preferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("NEW_MESSAGE", true);
            editor.putBoolean("TO_NOTIFY", true);
            editor.commit();

            result.IsOk = true;
            result.Message = message;
            result.Code = member.Name;
        }else{
            result.IsOk = false;
        }

        return result;
    }

    /**
     * An entry is identified by the minRssi and minDuration pair, stored under the keys usn and
     * group_sn. "MODIFY" replaces a matching entry in place. Any other mode drops the matching
     * entries. If nothing matches, the given entry is appended whatever the mode.
     */
    public static void setNotifyLocationSetting(Context context, GeofenceConfig notifyLocation, String mode){
        SharedPreferences.Editor editor = context.getSharedPreferences("mypref", Context.MODE_PRIVATE).edit();

        ArrayList<GeofenceConfig> notifyLocations = getNotifylocationSetting(context, false);

        JSONArray array = new JSONArray();
        try {
            int count = 0;
            for (int i = 0; i < notifyLocations.size(); i++) {
                JSONObject json = new JSONObject();
                // count counts matches. For example, two stored entries with the same pair in
                // "DELETE" mode are both dropped, and count becomes 2.
                if(notifyLocations.get(i).minRssi == notifyLocation.minRssi && notifyLocations.get(i).minDuration == notifyLocation.minDuration){
                    if(mode.equals("MODIFY")){
                        json.put("usn", notifyLocation.minRssi);
                        json.put("group_sn", notifyLocation.minDuration);
                        json.put("is_enable", notifyLocation.enabled);
                        json.put("interval", notifyLocation.notifyIn);
                        json.put("weekday", notifyLocation.zoneId);
                        json.put("start", notifyLocation.notifyOut);
                        json.put("end", notifyLocation.zoneType);

                        array.put(json);
                    }
                    count++;
                }else {
                    json.put("usn", notifyLocations.get(i).minRssi);
                    json.put("group_sn", notifyLocations.get(i).minDuration);
                    json.put("is_enable", notifyLocations.get(i).enabled);
                    json.put("interval", notifyLocations.get(i).notifyIn);
                    json.put("weekday", notifyLocations.get(i).zoneId);
                    json.put("start", notifyLocations.get(i).notifyOut);
                    json.put("end", notifyLocations.get(i).zoneType);

                    array.put(json);
                }
            }
            if(count == 0){
                JSONObject json = new JSONObject();
                json.put("usn", notifyLocation.minRssi);
                json.put("group_sn", notifyLocation.minDuration);
                json.put("is_enable", notifyLocation.enabled);
                json.put("interval", notifyLocation.notifyIn);
                json.put("weekday", notifyLocation.zoneId);
                json.put("start", notifyLocation.notifyOut);
                json.put("end", notifyLocation.zoneType);

                array.put(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole list is rewritten. If a JSONException occurs partway, the entries built so far
        // are still saved.
        editor.putString("SETTING_NOTIFY_LOCATION", array.toString());
        editor.commit();
    }

    public static ResponseResult setPersonalInfo(Context context, int usn, String phone_no, String email, String nov_strength) {
        ResponseResult result = new ResponseResult();
        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("usn", "" + usn);
            map.put("phone", "" + phone_no);
            map.put("device", "" + email);
            map.put("email", "" + nov_strength);

            String result_json = commApiServer(context, "set_personal_info", map);
            if(result_json != null && !result_json.equals("") && !result_json.equals("ERROR")) {
                JSONObject result_obj = new JSONObject(result_json);

                if(result_obj.getString("result").equals("OK")){
                    result.IsOk = true;

                    // The session is refreshed only when the edited member is the logged-in user.
                    // The family group data is rebuilt after every successful update.
                    if(usn == SessionState.getUsn(context)){
                        SessionState.RefreshSession(context, "UPDATE");
                    }

                    setMyFamilyGroup(context, null, null);
                }else{
                    result.IsOk = false;
                }
            }

            // A null, empty or "ERROR" reply returns the result without setting any fields.
            return result;
        }catch (Exception e){
            result.IsOk = false;
            return result;
        }
    }

    public static void setPrevDate(Context context, long date){
        prevDate = date;
    }

    public static ResponseResult setReissuePinCode(Context context, int usn) {
        ResponseResult result = new ResponseResult();
        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("usn", "" + usn);

            String result_json = commApiServer(context, "set_reissue_pincode", map);
            if(result_json != null && !result_json.equals("") && !result_json.equals("ERROR")) {
                JSONObject result_obj = new JSONObject(result_json);

                if(result_obj.getString("result").equals("OK")){
                    result.IsOk = true;
                }else{
                    result.IsOk = false;
                }

                // These are read for OK and non-OK replies alike. If either key is missing,
                // getString throws, and the catch turns even an OK reply into IsOk false with Code
                // "FAIL".
                result.Message = result_obj.getString("message");
                result.Code = result_obj.getString("code");
            }

            return result;
        }catch (Exception e){
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
            return result;
        }
    }

    public static ResponseResult setRejoinMember(Context context, int usn, String token) {
        ResponseResult result = new ResponseResult();
        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("usn", "" + usn);
            map.put("token", token);

            String result_json = commApiServer(context, "set_rejoin_member3", map);
            if(result_json != null && !result_json.equals("") && !result_json.equals("ERROR")) {
                JSONObject result_obj = new JSONObject(result_json);

                if (result_obj.getString("result").equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                // A missing "code" key throws, which reports "FAIL" even after an OK result.
                result.Code = result_obj.getString("code");
            }

            return result;
        }catch (Exception e){
            result.IsOk = false;
            result.Code = "FAIL";
            return result;
        }
    }

    public static ResponseResult setReportServer(Context context, int usn, String type, String content) {
        ResponseResult result = new ResponseResult();
        try{
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("usn", "" + usn);
            map.put("type", "" + type);
            map.put("content", "" + content);

            String cal_json = commApiServer(context, "set_report_server", map);
            if(cal_json != null && !cal_json.equals("") && !cal_json.equals("ERROR")) {
                JSONObject cal_obj = new JSONObject(cal_json);

                if(cal_obj.getString("result").equals("OK")){
                    result.IsOk = true;
                }else{
                    result.IsOk = false;
                }

            }

            return result;
        }catch (Exception e){
            result.IsOk = false;
            result.Message = e.getMessage();
            return result;
        }
    }

    public static ResponseResult setSubscriptionCancel(Context context, int buy_sn) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("buy_sn", buy_sn + "");

            String cal_json = commApiServer(context, "set_subscription_cancel_from_catchloc", map);
            if (cal_json != null && !cal_json.equals("")) {
                cal_json.equals("ERROR");
            }
            // The result is returned with no fields set, whatever the reply. An exception is only
            // logged.
            return result;
        }catch (Exception e){
            AppUtil.setLog("e : " + e.getMessage());
            return result;
        }
    }

    public static ResponseResult setSubscriptionCancelBleSn(Context context, int ble_sn) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("ble_sn", "" + ble_sn);

            String cal_json = commApiServer(context, "set_subscription_cancel_ble_sn", map);
            if (cal_json != null && !cal_json.equals("")) {
                cal_json.equals("ERROR");
            }
            return result;
        }catch (Exception e){
            AppUtil.setLog("e : " + e.getMessage());
            return result;
        }
    }

    public static ResponseResult updateDevice(Context context, String token, String email, String serial_no) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> map = new HashMap<String, String>();
            // The token and email are sent encrypted. serial_no goes out under the key "usn".
            String token_enc = CryptoUtil.encrypt("ENCRYPTION_KEY_PLACEHOLDER", token);
            map.put("token", token_enc);

            String email_enc = CryptoUtil.encrypt("ENCRYPTION_KEY_PLACEHOLDER", email);
            map.put("email", email_enc);

            map.put("usn", serial_no);

            String cal_json = commApiServer(context, "update_member_device", map);
            if (cal_json != null && !cal_json.equals("")) {
                cal_json.equals("ERROR");
            }
            return result;
        }catch (Exception e){
            AppUtil.setLog("e : " + e.getMessage());
            return result;
        }
    }

    public static ResponseResult updateDeviceProfile(Context context, int serial_no, File smallFile, File bigFile, String path, String name) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap<String, String> map = new HashMap<String, String>();
            HashMap<String, String> fmap = new HashMap<String, String>();

            map.put("usn", serial_no + "");
            map.put("name", name + "");

            // Each file is optional. A null file is simply not attached.
            if (smallFile != null) {
                fmap.put("attach_thumb", smallFile.getAbsolutePath());
            }
            if (bigFile != null) {
                fmap.put("attach_origin", bigFile.getAbsolutePath());
            }

            String cal_json = "";

            cal_json = postMultipart(context, "gper_device_profile_update", 20000, map, fmap);

            if (cal_json != null && !cal_json.equals("") && !cal_json.equals("ERROR")) {
                JSONObject cal_obj = new JSONObject(cal_json);

                // The session and family group are refreshed before IsOk is set.
                if(cal_obj.getString("result").equals("OK")){
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);

                    result.IsOk = true;
                }else{
                    result.IsOk = false;
                }

                result.Message = cal_obj.getString("message");
            }

            return result;
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
            return result;
        }
    }

    public static void updateMemberLocation(Context context, float accuracy, int usn, double latitude, double longitude, long in_date, long out_date, long reg_date, String poi_info){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        AppUtil.setLog("updateMemberLocation select location");
        // Only a row with exactly this usn and in_date is touched. If none exists, nothing is
        // written.
        Cursor cursor = db.rawQuery("SELECT * FROM location WHERE usn = " + usn + " AND in_date = " + in_date + " ORDER BY in_date DESC LIMIT 1 ", null);
        int idxId = cursor.getColumnIndex("_id");

        if(cursor.moveToNext()){
            db.execSQL("UPDATE location SET out_date = " + out_date + ", accuracy = " + accuracy + " WHERE _id = " + cursor.getInt(idxId) + ";");
        }
        cursor.close();
    }

    public static void updateMemberProtectionLocation(Context context, int usn, long first_in_date, long last_in_date, ArrayList<LocationInfo2> locations){
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        AppUtil.setLog("updateMemberProtectionLocation select location");
        // Does nothing, not even the delete, for usn <= 0 or an empty list.
        if(usn > 0 && locations.size() > 0) {
            Boolean is_increment = false;
            Boolean is_decrement = false;

            preferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // The range is inclusive at both ends. Rows with poi_info ON, OFF or SOS are kept, so
            // those event markers survive a re-sync of the same period.
            db.execSQL("DELETE FROM location WHERE usn = " + usn + " AND in_date >= '" + first_in_date + "' AND in_date <= '" + last_in_date + "' AND poi_info != 'ON' AND poi_info != 'OFF' AND poi_info != 'SOS'");

            for (int i = 0; i < locations.size(); i++) {
                // Entries with a zero latitude or longitude are skipped. They get no row, no
                // progress broadcast and no change to the jump state.
                if (locations.get(i).longitude == 0 || locations.get(i).latitude == 0) {
                    continue;
                } else {
                    if (is_increment) {
                        is_increment = false;
                        is_decrement = true;
                    }

                    // Text values are bound as arguments; numeric values stay inline
                    String sql = "INSERT INTO location (_id, group_sn, usn, latitude, longitude, in_date, out_date, reg_date, accuracy, log_date, poi_info, battery, provider) VALUES (null, 0, " + usn + ", " + locations.get(i).latitude + ", " + locations.get(i).longitude + ", ?, ?, ?, " + locations.get(i).accuracy + ", ?, ?, ?, ?);";
                    String poiInfo = String.valueOf(locations.get(i).poiInfo);

                    // 이전 위치와 10Km 이상 차이가 날 경우 부정확한 위치정보로 간주하고 역카운트 체크
                    if (locations.get(i).provider.contains("wifi") && i > 0) {
                        float[] results = new float[1];
                        try {
                            Location.distanceBetween(locations.get(i).latitude, locations.get(i).longitude, locations.get(i - 1).latitude, locations.get(i - 1).longitude, results);
                        } catch (Exception e) {
                            // If the distance cannot be computed, it counts as 0, so the fix is
                            // never marked.
                            results[0] = 0;
                        }

                        if (results[0] > 10000) {
                            if (is_decrement) {
                                is_increment = false;
                                is_decrement = false;
                            } else {
                                is_increment = true;

                                poiInfo = "incorrect";
                            }
                        }
                    }

                    if(is_decrement){
                        is_decrement = false;
                    }

                    db.execSQL(sql, new Object[]{
                            String.valueOf(locations.get(i).inDate),
                            String.valueOf(locations.get(i).outDate),
                            String.valueOf(locations.get(i).regDate),
                            String.valueOf(locations.get(i).logDate),
                            poiInfo,
                            String.valueOf(locations.get(i).battery),
                            String.valueOf(locations.get(i).provider)});
                    // The key is per usn. It ends up holding the inDate of the last inserted entry
                    // in list order, which is not necessarily the largest.
                    editor.putLong("LAST_REQUEST_PROTECT_LOCATION_TIME_" + usn, locations.get(i).inDate);
                    editor.commit();

                    BroadcastMessage message = new BroadcastMessage();
                    message.MessageType = 60006;
                    // Integer percentage. For example, i = 2 of 8 shows "3 / 8 (37%)". Skipped
                    // entries send nothing, so the last message can show less than 100%.
                    message.Message = ((i + 1) + "") + " / " + locations.size() + " (" + (int)(((i + 1) * 100) / (locations.size())) + "%)";
                    AppUtil.sendBroadcastMessage(context, message);
                }
            }
        }
    }

    public static void updateMessageList(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

        ArrayList<Group> gpers = getMyGperList(context);

        // Builds a comma-separated id list. For example, members 3 and 7 with session usn 12 give
        // "3, 7, 12".
        String usn_list = "";
        for(int j = 0; j < gpers.size(); j++) {
            usn_list += ((j + 1) == gpers.size()) ? gpers.get(j).Usn + "" : gpers.get(j).Usn + ", ";
        }

        AppUtil.setLog("usn_list : " + usn_list);

        if(SessionState.getUsn(context) != 0){
            usn_list += ", " + SessionState.getUsn(context);
        }else{
            // Without a session, the stored USN is used, or -1 if none is stored.
            usn_list += ", " + sharedPreferences.getInt("USN", -1);
        }

        // The stored MSN is passed to getMessageInfo with the id list. It is the highest Msn seen
        // so far.
        int msn = sharedPreferences.getInt("MSN", 0);

        ArrayList<BroadcastMessage> data = getMessageInfo(context, usn_list, msn);

        for(int j = 0; j < gpers.size(); j++) {
            int lastMsn = msn;

            for (int i = 0; i < data.size(); i++) {
                BroadcastMessage obj = data.get(i);

                String message = "";
                if(!obj.MessageId.equals("")){
                    // MessageId has the form "resourceName||arg1||...", split on a literal "||".
                    // Up to four arguments are supported. With more, or when the string resource
                    // is not found, the server's own Message text is kept.
                    String[] resources = obj.MessageId.split("\\|\\|");

                    int _idSingle = -1;
                    try{
                        _idSingle = AppUtil.getResourceId(context, resources[0], "string", context.getPackageName());
                    }catch (Exception e){

                    }

                    if(_idSingle > 0 && !obj.MessageId.equals("")){
                        if(resources.length == 1){
                            message = context.getString(_idSingle);
                        }else if(resources.length == 2){
                            message = context.getString(_idSingle, resources[1]);
                        }else if(resources.length == 3){
                            message = context.getString(_idSingle, resources[1], resources[2]);
                        }else if(resources.length == 4){
                            message = context.getString(_idSingle, resources[1], resources[2], resources[3]);
                        } else if(resources.length == 5){
                            message = context.getString(_idSingle, resources[1], resources[2], resources[3], resources[4]);
                        }
                    }
                }

                AppUtil.setLog("new_message : " + message);

                if(!message.equals("")){
                    obj.Message = message;
                }

                SimpleDateFormat sdfRegDate = new SimpleDateFormat("yyyyMMddHHmmss");

                // The message text has apostrophes turned into primes, the same as the message
                // rows written in setNotifyLocation.
                db.execSQL("INSERT INTO message VALUES (null, " + obj.GroupSn + ", " + obj.Usn + ", " + obj.Usn + ", " + obj.MessageType + ", 20002, '', ?, ?, " + obj.RegDate + " , " + obj.Latitude + ", " + obj.Longitude + ")",
                        new Object[]{String.valueOf(obj.AttachName), obj.Message.replace("'","′")});

                // lastMsn starts from the stored MSN and only grows. A batch of older messages
                // cannot move the saved MSN backwards.
                if (data.get(i).Msn > lastMsn) {
                    lastMsn = data.get(i).Msn;
                }
            }
            editor.putInt("MSN", lastMsn);
            editor.commit();
        }
    }
}
