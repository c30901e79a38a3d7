package com.vellario.android.gper.global;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.ResponseResult;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that call the API server and turn JSON replies into results. Apart from
 * removeGeofenceInfo, failures come back as an empty, default or IsOk-false result instead of an
 * exception. The static fields are shared by every caller in the process.
 */
public class GeofenceRepository {

    private static int lastIndex = -1;

    /**
     * Cache for getSharedBeaconList, one list per beacon entry.
     */
    private static ArrayList<GroupList> cachedItems;

    private static ArrayList<Group> memberList;
    private static ArrayList<PendingRecord> memberSettings;

    private static ArrayList<FamilyGroup> familyGroups;
    private static PagingState newsInfo = new PagingState();

    /**
     * Message is filled only when the result is "OK". A missing key or parse failure gives IsOk
     * false.
     */
    public static ResponseResult getProvisionSubscription(Context context, int bleSn) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("ble_sn", "" + bleSn);

            String result = commApiServer(context, "get_provision_subscription", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK")) {
                response.IsOk = true;
                response.Message = json.getString("message");
            }
            else
                response.IsOk = false;
        }
        catch (Exception e) {
            response.IsOk = false;
        }

        return response;
    }

    /**
     * Returns "" on an empty or "ERROR" reply and on any parse failure.
     */
    public static String getProvisionStataus(Context context, int bleSn) {
        String ret = "";

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("ble_sn", "" + bleSn);

            String result = commApiServer(context, "get_provision_status", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return ret;

            JSONObject json = new JSONObject(result);

            ret = json.getString("provision_status");

        }
        catch (Exception e) {
        }

        return ret;
    }

    /**
     * A failing element stops parsing; members added before it are still returned. Null, empty or
     * "ERROR" replies give an empty list, never null.
     */
    public static ArrayList<Group> getRegistMemberList(Context context, int bleSn) {

        ArrayList<Group> list = new ArrayList<>();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("ble_sn", "" + bleSn);

            String result = commApiServer(context, "get_regist_member_list", args);

            AppUtil.setLog("get_regist_member_list :: " + result);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return list;

            JSONArray jsonArray = new JSONArray(result);
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                Group member = new Group();

                member.Usn = json.getInt("usn");
                member.Name = json.getString("name");
                member.RegDate = json.getLong("reg_date");
                member.GroupName = json.getString("group_name");

                list.add(member);
            }

        }
        catch (Exception e) {

        }

        return list;
    }

    /**
     * The phone number is sent under the key "message". Code and Message are read whether or not
     * the result is "OK"; a parse failure sets Code "FAIL" and Message to the exception text.
     */
    public static ResponseResult getServerHash(Context context, String phoneNo) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("message", "" + phoneNo);

            String result = commApiServer(context, "get_server_hash", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("code");
            response.Message = json.getString("message");
        }
        catch (Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * The cache is rebuilt when it is null, when reload is set, or when the first group has no
     * items. Otherwise the same list instance is returned, so callers share and can see each
     * other's changes.
     */
    public static ArrayList<GroupList> getSharedBeaconList(Context context, boolean reload) {
        if ((cachedItems == null) ||
                (cachedItems.size() > 0 && cachedItems.get(0).items.size() == 0) ||
                (reload)) {

            cachedItems = new ArrayList<>();
            GroupList group;
            // Each group gets its items from getMemberList, one call per beacon entry.
            for (int i=0; i<getBeaconList(context, false).size(); i++) {
                group = new GroupList();
                group.count = getBeaconList(context, false).get(i).Usn;

                int bsn = getBeaconList(context, false).get(i).BeaconSn;

                // 해당 Beacon Device에 공유자 리스트
                group.items = getMemberList(context, group.count);

                cachedItems.add(group);
            }
        }

        return cachedItems;
    }

    /**
     * RegDate is read from the "message" key as a long. The catch is empty, so a failure can leave
     * IsOk already set and RegDate unset.
     */
    public static ResponseResult getSubscriptionDate(Context context, int bleSn, String regType) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("ble_sn", "" + bleSn);
            args.put("type", "" + regType);

            String result = commApiServer(context, "get_subscription_date", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.RegDate = json.getLong("message");
        }
        catch (Exception e) {
        }

        return response;
    }

    /**
     * Code starts as "OK" and Message as "". Both stay so when the reply is empty or "ERROR" or
     * fails to parse, so Code alone does not show success; check IsOk.
     */
    public static ResponseResult getSubscriptionList(Context context, int userSn, int shopSn) {
        ResponseResult response = new ResponseResult();
        response.Code = "OK";
        response.Message = "";

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + userSn);
            args.put("goods_sn", "" + shopSn);

            String result = commApiServer(context, "get_subscription_list", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("result");
            response.Message = json.getString("message");
        }
        catch (Exception e) {
        }

        return response;
    }

    /**
     * Only null and empty replies return early. An "ERROR" reply fails to parse as JSON and ends
     * in the empty catch, leaving the response as first built.
     */
    public static ResponseResult getSubscriptionType(Context context, int bSn) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("bsn", "" + bSn);

            String result = commApiServer(context, "gper_get_subscription_type", args);

            if ((result == null) || (result.equals("")))
                return response;

            JSONObject json = new JSONObject(result);

            String code = json.getString("result");
            if (code.equals("OK")) {
                response.IsOk = true;
                response.Message = json.getString("type");
            }
            else
                response.IsOk = false;
        }
        catch (Exception e) {
        }

        return response;
    }

    /**
     * The reply is used as plain text, not parsed. Every double quote is removed, so "123" with
     * quotes becomes 123. Returns "" when nothing comes back.
     */
    public static String getUsn(Context context, String token) {
        String usn = "";

        if (token == "")
            return usn;

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("token", token);

            String result = commApiServer(context, "get_usn", args);

            if ((result != null) && (!result.equals(""))) {
                usn = result.replace("\"", "");
            }
        }
        catch (Exception e) {

        }

        return usn;
    }

    /**
     * The reply is ignored; the returned response is always the freshly built one.
     */
    public static ResponseResult gper_push_test(Context context) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            commApiServer(context, "gper_push_test", args);
        }
        catch (Exception e) {
        }

        return response;

    }

    /**
     * True only when some item's productType equals "SHOP_NORMAL_GPER"; a null or empty list gives
     * false.
     */
    public static boolean isChargedMember(ArrayList<InventoryInfo> items) {

        new ServerConfigHolder();

        if ((items != null) && (items.size() > 0)) {
            int defaultFamilySize = AppConstants.SERVER_SETTINGS.DEFAULT_FAMILY_SIZE;
            int defaultFamilyMemberSize = AppConstants.SERVER_SETTINGS.DEFAULT_FAMILY_MEMBER_SIZE;

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).productType.equals("SHOP_NORMAL_GPER"))
                    return true;
            }
        }

        return false;
    }

    /**
     * The method's arguments are not used; every field sent is a fixed value. On "OK" the session
     * is refreshed with "LOGIN" before IsOk is set.
     */
    public static ResponseResult joinMember(Context mContext, String token, String natNo, String email, String name
            , String photo, String gender, String birthday, String birthType, String uid) {
        ResponseResult response = new ResponseResult();

        try	{
            HashMap<String, String> args = new HashMap<>();

            args.put("token", "");
            args.put("phone", "");
            args.put("email", "");
            args.put("name", "");
            args.put("image", "");
            args.put("birth", "");
            args.put("sex", "");
            args.put("group_sn", "");
            args.put("version_code", "0");

            String result = commApiServer(mContext, "gper_join_member", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            // Usn, RegDate and Message are read after the if whatever the result; a missing key
            // ends in the catch with IsOk false and Code "FAIL".
            if (json.getString("result").equals("OK")) {
                SessionState.RefreshSession(mContext, "LOGIN");
                response.IsOk = true;
            }
            else
                response.IsOk = false;

            response.Usn = json.getInt("usn");
            response.RegDate = json.getLong("reg_date");
            response.Message = json.getString("message");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Sent to the "out_member" endpoint. A parse failure gives Code "FAIL" with the exception text
     * as Message.
     */
    public static ResponseResult outService(Context context, int usn) {
        ResponseResult response = new ResponseResult();

        try	{
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + usn);

            String result = commApiServer(context, "out_member", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("result");
            response.Message = json.getString("message");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Deletes only rows matching all three values, passed as bound arguments. No exception is
     * caught here, so database errors reach the caller.
     */
    public static void removeGeofenceInfo(Context context, int policySn, int bsn, String alertType) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        db.execSQL("DELETE FROM geofence "
            + "WHERE policy_sn = ? "
            + "AND bsn = ? "
            + "AND type = ?", new Object[] { policySn, bsn, alertType });
    }

    /**
     * The user number comes from the current session, not from a parameter.
     */
    public static ResponseResult removeGeofenceSetting(Context context, int geofenceSn) {
        ResponseResult response = new ResponseResult();

        try	{
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + SessionState.getUsn(context));
            args.put("geofence_sn", "" + geofenceSn);

            String result = commApiServer(context, "remove_geofence_setting", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("code");
            response.Message = json.getString("message");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Code and Message are read after the if whatever the result; a missing key gives IsOk false
     * and Code "FAIL".
     */
    public static ResponseResult removeLocationSaveData(Context context, int usn, int locationSave) {
        ResponseResult response = new ResponseResult();

        try	{
            HashMap<String, String> args = new HashMap<>();

            args.put("usn", "" + usn);
            args.put("save_sn", "" + locationSave);

            String result = commApiServer(context, "remove_location_save", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK"))
                response.IsOk = true;
            else
                response.IsOk = false;

            response.Code = json.getString("code");
            response.Message = json.getString("message");
        }
        catch(Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * On "OK" the session and cached family group are refreshed before IsOk is set. The catch is
     * empty, so if reading "usn" or "code" throws, IsOk keeps whatever value it had reached.
     */
    public static ResponseResult requestFamilyAdd(Context context, int groupSn) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("group_sn", "" + groupSn);
            args.put("usn", "" + SessionState.getUsn(context));

            String result = commApiServer(context, "gper_request_family_add", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK")) {
                // 서버 내용과 동기화를 위해 강제 업데이트
                SessionState.RefreshSession(context, "UPDATE");
                setMyFamilyGroup(context, null, null);

                response.IsOk = true;
                response.CodeSn = json.getInt("usn");
            }
            else
                response.IsOk = false;

            response.Code = json.getString("code");
        }
        catch (Exception e) {
        }

        return response;
    }

    /**
     * On "OK" the session and family group are refreshed before broadcast 12001 is sent. The
     * fields after the if are read whatever the result, and a missing key sends control to the
     * catch, which resets IsOk to false, Usn to 0 and Phone to "".
     */
    public static ResponseResult requestFamilyAdd(Context context, String phoneNo, int groupSn, String groupName, int actionSn, String actionName, String imageThumb) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("to_pincode", "" + phoneNo);
            args.put("group_sn", "" + groupSn);
            args.put("group_name", "" + groupName);
            args.put("usn", "" + actionSn);
            args.put("action_usn", "" + SessionState.getUsn(context));
            args.put("name", "" + actionName);
            args.put("img_name", "" + imageThumb);
            args.put("is_sms", "N");

            String result = commApiServer(context, "gper_set_family_add", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK")) {
                // 서버 내용과 동기화를 위해 강제 업데이트
                SessionState.RefreshSession(context, "UPDATE");
                setMyFamilyGroup(context, null, null);

                response.IsOk = true;

                BroadcastMessage msg = new BroadcastMessage();
                msg.MessageType = 12001;

                AppUtil.sendBroadcastMessage(context, msg);
            }
            else
                response.IsOk = false;

            response.Code = json.getString("status");
            response.Usn = json.getInt("usn");
            response.Phone = json.getString("phone");
            response.Message = json.getString("message");
            response.ExtMessage = json.getString("sms_message");
        }
        catch (Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Usn = 0;
            response.Phone = "";
            response.Message = e.getMessage();
        }

        return response;
    }


    /**
     * Unlike the other calls, this posts multipart form data straight to main.php and names the
     * endpoint in the "api" field. Thumbnail and original files are attached only when non-null,
     * keyed by absolute path, so either or both may be left out.
     */
    public static ResponseResult requestFamilyAddBle(Context context, int inviteType, int sortKey, int groupSn, String groupName, int actionSn, String actionName,
                                                  String targetType, int targetSn,  String targetName, String devicePin,
                                                  File attachThumb, File attachOrigin) {

        ResponseResult response = new ResponseResult();

        try {
            String postUrl = AppConstants.API_SERVER_ADDR + "/main.php";

            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String,String> fileMaps = new HashMap<>();

            if  (attachThumb != null){  //첨부파일이 있는 경우
                fileMaps.put("attach_thumb", attachThumb.getAbsolutePath());
            }


            if  (attachOrigin != null){  //첨부파일이 있는 경우
                fileMaps.put("attach_origin", attachOrigin.getAbsolutePath());
            }

            params.put("api", "set_family_add_ble");
            params.put("invite_type", "" + inviteType);
            params.put("sort_key", "" + sortKey);
            params.put("group_sn", "" + groupSn);
            params.put("group_name", "" + groupName);
            params.put("usn", "" + actionSn);
            params.put("name", "" + actionName);
            params.put("beacon_type", "" + targetType);
            params.put("beacon_sn", "" + targetSn);
            params.put("beacon_name", "" + targetName);
            params.put("password", "" + devicePin);

            params.put("action_usn", "" + SessionState.getUsn(context));

            // The timeout argument is 20*1000 = 20000; any failure inside the call ends in the
            // catch with IsOk false and Code "FAIL".
            String result = postMultipart(context, postUrl, 20*1000, params, fileMaps);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK")) {
                // 서버 내용과 동기화를 위해 강제 업데이트
                SessionState.RefreshSession(context, "UPDATE");
                setMyFamilyGroup(context, null, null);

                response.IsOk = true;

                BroadcastMessage msg = new BroadcastMessage();
                msg.MessageType = 11001;

                AppUtil.sendBroadcastMessage(context, msg);
            }
            else
                response.IsOk = false;

            response.Code = json.getString("code");
        }
        catch (Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
        }

        return response;
    }

    /**
     * On "OK" the session and family group are refreshed, then broadcast 12001 carries sendUsn,
     * which is separate from the userSn sent to the server.
     */
    public static ResponseResult requestFamilyOut(Context context, int groupSn, String groupName, int userSn, String userName
            , String status, String userId, int sendUsn) {
        ResponseResult response = new ResponseResult();

        try {
            HashMap<String, String> args = new HashMap<>();

            args.put("group_sn", "" + groupSn);
            args.put("group_name", "" + groupName);
            args.put("usn", "" + userSn);
            args.put("action_usn", "" + SessionState.getUsn(context));
            args.put("name", "" + userName);
            args.put("status", "" + status);
            args.put("user_id", "" + userId);


            String result = commApiServer(context, "gper_request_family_out", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject json = new JSONObject(result);

            if (json.getString("result").equals("OK")) {
                // 서버 내용과 동기화를 위해 강제 업데이트
                SessionState.RefreshSession(context, "UPDATE");
                setMyFamilyGroup(context, null, null);

                response.IsOk = true;

                BroadcastMessage msg = new BroadcastMessage();
                msg.MessageType = 12001;
                msg.Usn = sendUsn;
                AppUtil.sendBroadcastMessage(context, msg);
            }
            else
                response.IsOk = false;

            response.Code = json.getString("result");
            response.Message = json.getString("message");
        }
        catch (Exception e) {
            response.IsOk = false;
            response.Code = "FAIL";
            response.Message = e.getMessage();
        }

        return response;
    }

    /**
     * Returns null, not an empty result, when the reply is empty or "ERROR" or when any field or
     * location entry fails to parse. One bad entry in location_list discards the whole result.
     */
    public static LocationResult requestLocation(Context context, int userSn, long lastRequest, int getDays) {
        LocationResult response = null;
        try {
            // milliseconds to seconds
            lastRequest = lastRequest / 1000;

            HashMap<String, String> args = new HashMap<>();
            args.put("usn", "" + userSn);
            args.put("days", "" + getDays);
            args.put("last_request", "" + lastRequest);

            String result = commApiServer(context, "gper_get_member_location", args);

            if ((result == null) || (result.equals("")) || (result.equals("ERROR")))
                return response;

            JSONObject mainResult = new JSONObject(result);
            boolean isOk = mainResult.getString("result").equals("OK");

            ArrayList<LocationInfo2> list = new ArrayList<>();

            JSONArray locationArray = mainResult.getJSONArray("location_list");
            for (int i=0; i<locationArray.length(); i++) {
                JSONObject json = locationArray.getJSONObject(i);

                GeoPoint geoPoint = parseLocation(context, json.getString("crypto"));

                // Server times are in seconds and are scaled back to milliseconds with long
                // arithmetic, e.g. 90 becomes 90000.
                list.add(new LocationInfo2("LOCATION"
                        , 0
                        , i
                        , geoPoint.latitude, geoPoint.longitude, (float)json.getDouble("accuracy")
                        , "", json.getLong("in_date") * 1000L
                        , json.getLong("out_date") * 1000L
                        , json.getLong("reg_date") * 1000L
                        , json.getLong("log_date") * 1000L
                        , json.getString("poi_info"), json.getInt("battery")
                ));
            }

            GeoPoint lastLocation = parseLocation(context, mainResult.getString("last_location_crypto"));
            response = new LocationResult(isOk
                    , mainResult.getString("message")
                    , mainResult.getLong("from_date") * 1000L
                    , mainResult.getLong("to_date") * 1000L
                    , lastLocation.latitude
                    , lastLocation.longitude
                    , (float)mainResult.getDouble("accuracy")
                    , mainResult.getLong("location_date") * 1000L
                    , list);

        }
        catch (Exception e) {
        }

        return response;
    }

}
