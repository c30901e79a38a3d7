package com.vellario.android.gper.global;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.ResponseResult;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds process-wide static caches shared by every caller, with no locking, so concurrent
 * refreshes can overwrite each other.
 */
public class GeofenceRepository {

    /**
     * Filled by resetMemberSettings and handed out by getMemberSettings; null means not loaded
     * yet.
     */
    private static ArrayList<PendingRecord> memberSettings = null;

    /**
     * Below zero means the login count has not been read from preferences yet.
     */
    private static int selectedIndex = -1;
    private static ArrayList<Group> memberList = null;
    private static PagingState newsInfo = new PagingState();
    private static ArrayList<NoticeItem> deviceRecords = null;
    private static ArrayList<FamilyGroup> familyGroups = null;

    /**
     * Returns an empty list when the response is empty or "ERROR". If parsing fails part way, it
     * returns the entries already added before the failing element.
     */
    public static ArrayList<SaveEntry> getLocationSaveList(Context context, int groupSn) {
        ArrayList<SaveEntry> saveEntries = new ArrayList<>();
        
        try {
            HashMap<String, String> params = new HashMap<>();
            // The group number is sent under the key "usn", not "group_sn".
            params.put("usn", "" + groupSn);
            
            String jsonString = commApiServer(context, "get_location_save_list", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR")) && jsonString != null && jsonString.length() > 0) {
                JSONArray jsonArray = new JSONArray(jsonString);
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    SaveEntry entry = new SaveEntry();
                    
                    entry.saveSn = obj.getInt("save_sn");
                    // read but not stored; a missing key still aborts the parse
                    obj.getInt("usn");
                    obj.getInt("group_sn");
                    obj.getInt("group_usn");
                    entry.fileName = obj.getString("name");
                    obj.getLong("reg_date");
                    obj.getLong("reg_date");
                    // The server sends seconds, and this stores milliseconds, for example
                    // 1500000000 becomes 1500000000000. The multiplication is done in long, so it
                    // does not overflow.
                    entry.savedTime = obj.getLong("reg_date") * 1000;
                    
                    saveEntries.add(entry);
                }
            }
        } catch (Exception e) {
        }
        
        return saveEntries;
    }

    /**
     * Reads "LOGIN_COUNT" from the private "mypref" file once, with 0 when the key is missing, and
     * then serves the cached value. Later changes to the preference are not seen while
     * selectedIndex stays at or above zero.
     */
    public static int getLoginCount(Context context) {
        if (selectedIndex < 0) {
            SharedPreferences prefs = context.getSharedPreferences("mypref", 0);
            int count = prefs.getInt("LOGIN_COUNT", 0);
            selectedIndex = count;
        }
        return selectedIndex;
    }

    /**
     * Returns null when the response is empty, "ERROR" or fails to parse. All date fields are
     * converted from seconds to milliseconds.
     */
    public static Group getMemberInfo(Context context, int groupSn, int usn) {
        Group member = null;
        
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("group_sn", "" + groupSn);
            params.put("usn", "" + usn);
            
            String jsonString = commApiServer(context, "gper_get_member_info", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR"))) {
                if (jsonString.length() > 0) {
                    JSONObject obj = new JSONObject(jsonString);
                    // The encoded last location is turned into a point before the member is built,
                    // and its coordinates are copied below.
                    GeoPoint geoPoint = parseLocation(context, obj.getString("last_location_crypto"));
                    
                    member = new Group();
                    member.Platform = obj.getString("platform");
                    member.PartnerSn = obj.getInt("partner_sn");
                    member.PartnerType = obj.getString("partner_type");
                    member.ObjectStatus = obj.getInt("object_status");
                    member.GroupSn = obj.getInt("group_sn");
                    member.Usn = obj.getInt("usn");
                    member.Mode = obj.getInt("mode");
                    member.RegId = obj.getString("reg_id");
                    member.ValidDate = obj.getLong("valid_date") * 1000;
                    member.Phone = obj.getString("phone");
                    member.UserID = obj.getString("user_id");
                    member.Name = obj.getString("name");
                    member.Profile = obj.getString("profile");
                    member.Status = obj.getString("status");
                    member.Password = obj.getString("password");
                    member.ImgName = obj.getString("image_name");
                    member.Path = obj.getString("path");
                    member.RegDate = obj.getLong("reg_date") * 1000;
                    member.LastLogin = obj.getLong("last_login") * 1000;
                    member.LastLatitude = geoPoint.latitude;
                    member.LastLongitude = geoPoint.longitude;
                    // Accuracy arrives as a JSON number and is narrowed to float.
                    member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                    member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                    member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                    member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                    member.LocationInterval = obj.getInt("location_interval");
                    member.VersionCode = obj.getInt("version_code");
                    member.Version = obj.getString("version");
                    member.Geofence = obj.getInt("geofence");
                    member.BleSn = obj.getInt("ble_sn");
                    member.BleType = obj.getString("ble_type");
                    
                    if (!member.Type.equals("NORMAL")) {
                        member.LastLatitude = geoPoint.latitude;
                        member.LastLongitude = geoPoint.longitude;
                        member.PremiumRemain = obj.getInt("premium_remain");
                        member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                        member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                        member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                        member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                        member.LocationInterval = obj.getInt("location_interval");
                    }
                    
                    // Only the exact string "Y" gives true; any other value, including "y" or "N",
                    // gives false. A missing key throws and ends the parse.
                    if (obj.getString("device_status").equals("Y")) {
                        member.DeviceStatus = true;
                    } else {
                        member.DeviceStatus = false;
                    }
                    
                    if (obj.getString("location_status").equals("Y")) {
                        member.LocationStatus = true;
                    } else {
                        member.LocationStatus = false;
                    }
                    
                    if (obj.getString("location_realtime").equals("Y")) {
                        member.LocationRealtime = true;
                    } else {
                        member.LocationRealtime = false;
                    }
                    
                    if (obj.getString("location_enable").equals("Y")) {
                        member.LocationEnable = true;
                    } else {
                        member.LocationEnable = false;
                    }
                    
                    // With no image name the marker is an empty string rather than null, so
                    // callers can test its length.
                    if (member.ImgName.length() > 0) {
                        // The image URL is the attachment server address, the path and the file
                        // name joined by "/". The marker stores the local cache file name derived
                        // from that URL, not the URL itself.
                        String imageUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + member.Path + "/" + member.ImgName;
                        String fileName = new ImageFileCache(context, imageUrl).convertUrlToFileName(imageUrl);
                        
                        AppUtil.setLog("img_url :: " + imageUrl);
                        AppUtil.setLog("img_path :: " + fileName);
                        
                        member.ImgMarker = fileName;
                    } else {
                        member.ImgMarker = "";
                    }
                }
                
                // A member whose ble_type is "GPER" is replaced by the object that getDeviceInfo
                // returns.
                if (member.BleType.equals("GPER")) {
                    member = getDeviceInfo(context, member);
                }
            }
        } catch (Exception e) {
            // a partly parsed member is not returned
            member = null;
        }
        
        return member;
    }

    // Looks in the cached family groups first; asks the server only when the member
    // is not cached and isOffline is false.
    public static Group getMemberInfo(Context context, boolean isOffline, int groupSn, int usn) {
        Group member = null;
        
        // An absent or empty family cache is rebuilt before searching, so the loops below expect
        // familyGroups to be non-null afterwards.
        if (familyGroups == null || familyGroups.size() == 0) {
            setMyFamilyGroup(context, null, null);
        }
        
        // With a nonzero groupSn, it is compared with each group's usn field, and the last
        // matching member found across those groups is kept. With groupSn 0, every group is
        // searched and the first match is returned at once.
        if (groupSn != 0) {
            for (int i = 0; i < familyGroups.size(); i++) {
                if (groupSn == 0 || familyGroups.get(i).usn == groupSn) {
                    for (int j = 0; j < familyGroups.get(i).members.size(); j++) {
                        if (familyGroups.get(i).members.get(j).Usn == usn) {
                            member = familyGroups.get(i).members.get(j);
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < familyGroups.size(); i++) {
                for (int j = 0; j < familyGroups.get(i).members.size(); j++) {
                    if (familyGroups.get(i).members.get(j).Usn == usn) {
                        return familyGroups.get(i).members.get(j);
                    }
                }
            }
        }
        
        // A member fetched from the server here is not added to familyGroups, so every cache miss
        // asks the server again.
        if (member == null && !isOffline) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("group_sn", "" + groupSn);
                params.put("usn", "" + usn);
                
                String jsonString = commApiServer(context, "gper_get_member_info", params);
                
                if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR"))) {
                    if (jsonString.length() > 0) {
                        JSONObject obj = new JSONObject(jsonString);
                        GeoPoint geoPoint = parseLocation(context, obj.getString("last_location_crypto"));
                        
                        member = new Group();
                        member.Platform = obj.getString("platform");
                        member.PartnerSn = obj.getInt("partner_sn");
                        member.PartnerType = obj.getString("partner_type");
                        member.ObjectStatus = obj.getInt("object_status");
                        member.GroupSn = obj.getInt("group_sn");
                        member.Usn = obj.getInt("usn");
                        member.RegId = obj.getString("reg_id");
                        member.ValidDate = obj.getLong("valid_date") * 1000;
                        member.Phone = obj.getString("phone");
                        member.UserID = obj.getString("user_id");
                        member.Name = obj.getString("name");
                        member.Profile = obj.getString("profile");
                        member.Status = obj.getString("status");
                        member.Password = obj.getString("password");
                        member.ImgName = obj.getString("image_name");
                        member.Path = obj.getString("path");
                        member.RegDate = obj.getLong("reg_date") * 1000;
                        member.PremiumRemain = obj.getInt("premium_remain");
                        // Unlike the other single-member lookups, this one reads invite_usn and
                        // premium_remain for every member type, and it never reads mode.
                        member.InviteUsn = obj.getInt("invite_usn");
                        member.LastLogin = obj.getLong("last_login") * 1000;
                        member.VersionCode = obj.getInt("version_code");
                        member.Version = obj.getString("version");
                        member.Geofence = obj.getInt("geofence");
                        member.BleSn = obj.getInt("ble_sn");
                        member.BleType = obj.getString("ble_type");
                        
                        if (!member.Type.equals("NORMAL")) {
                            member.LastLatitude = geoPoint.latitude;
                            member.LastLongitude = geoPoint.longitude;
                            member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                            member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                            member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                            member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                            member.LocationInterval = obj.getInt("location_interval");
                        }
                        
                        if (obj.getString("device_status").equals("Y")) {
                            member.DeviceStatus = true;
                        } else {
                            member.DeviceStatus = false;
                        }
                        
                        if (obj.getString("location_status").equals("Y")) {
                            member.LocationStatus = true;
                        } else {
                            member.LocationStatus = false;
                        }
                        
                        if (obj.getString("location_realtime").equals("Y")) {
                            member.LocationRealtime = true;
                        } else {
                            member.LocationRealtime = false;
                        }
                        
                        if (obj.getString("location_enable").equals("Y")) {
                            member.LocationEnable = true;
                        } else {
                            member.LocationEnable = false;
                        }
                        
                        if (member.ImgName.length() > 0) {
                            String imageUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + member.Path + "/" + member.ImgName;
                            String fileName = new ImageFileCache(context, imageUrl).convertUrlToFileName(imageUrl);
                            member.ImgMarker = fileName;
                        } else {
                            member.ImgMarker = "";
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        
        return member;
    }

    /**
     * Checks an access token against the server. An empty or "ERROR" response returns a default
     * ResponseResult with no fields set. A parse failure returns IsOk false, Code "FAIL" and the
     * exception message.
     */
    public static ResponseResult getMemberInfo(Context context, String accessToken) {
        ResponseResult result = new ResponseResult();
        
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("token", "" + accessToken);
            
            String jsonString = commApiServer(context, "gper_check_account", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR"))) {
                JSONObject obj = new JSONObject(jsonString);
                String resultCode = obj.getString("result");
                
                if (resultCode.equals("OK")) {
                    result.IsOk = true;
                    // The session is refreshed before usn and reg_date are read. If reading those
                    // fields fails, the refresh has already happened, but the result still reports
                    // IsOk false.
                    SessionState.RefreshSession(context, "LOGIN");
                } else {
                    result.IsOk = false;
                }
                
                result.Usn = obj.getInt("usn");
                // RegDate is kept in seconds here, unlike the member lookups, which convert it to
                // milliseconds.
                result.RegDate = obj.getLong("reg_date");
            }
            return result;
        } catch (Exception e) {
            AppUtil.setLog("Exception e ::" + e.getMessage());
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
            return result;
        }
    }

    /**
     * The groupSn argument is not sent; the request always carries group_sn "0" and withdrawal
     * "Y". Failure returns null, as in the other single-member lookup.
     */
    public static Group getMemberInfoWithdrawal(Context context, int groupSn, int usn) {
        AppUtil.setLog("getMemberInfoWithdrawal");
        Group member = null;
        
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("group_sn", "0");
            params.put("usn", "" + usn);
            params.put("withdrawal", "Y");
            
            String jsonString = commApiServer(context, "gper_get_member_info", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR"))) {
                if (jsonString.length() > 0) {
                    JSONObject obj = new JSONObject(jsonString);
                    GeoPoint geoPoint = parseLocation(context, obj.getString("last_location_crypto"));
                    
                    member = new Group();
                    member.Platform = obj.getString("platform");
                    member.PartnerSn = obj.getInt("partner_sn");
                    member.PartnerType = obj.getString("partner_type");
                    member.ObjectStatus = obj.getInt("object_status");
                    member.GroupSn = obj.getInt("group_sn");
                    member.Usn = obj.getInt("usn");
                    member.Mode = obj.getInt("mode");
                    member.RegId = obj.getString("reg_id");
                    member.ValidDate = obj.getLong("valid_date") * 1000;
                    member.Phone = obj.getString("phone");
                    member.UserID = obj.getString("user_id");
                    member.Name = obj.getString("name");
                    member.Profile = obj.getString("profile");
                    member.Status = obj.getString("status");
                    member.Password = obj.getString("password");
                    member.ImgName = obj.getString("image_name");
                    member.Path = obj.getString("path");
                    member.RegDate = obj.getLong("reg_date") * 1000;
                    member.LastLogin = obj.getLong("last_login") * 1000;
                    member.LastLatitude = geoPoint.latitude;
                    member.LastLongitude = geoPoint.longitude;
                    member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                    member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                    member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                    member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                    member.VersionCode = obj.getInt("version_code");
                    member.Version = obj.getString("version");
                    member.Geofence = obj.getInt("geofence");
                    member.BleSn = obj.getInt("ble_sn");
                    member.BleType = obj.getString("ble_type");
                    
                    if (!member.Type.equals("NORMAL")) {
                        member.LastLatitude = geoPoint.latitude;
                        member.LastLongitude = geoPoint.longitude;
                        member.PremiumRemain = obj.getInt("premium_remain");
                        member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                        member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                        member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                        member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                        member.LocationInterval = obj.getInt("location_interval");
                    }
                    
                    if (obj.getString("device_status").equals("Y")) {
                        member.DeviceStatus = true;
                    } else {
                        member.DeviceStatus = false;
                    }
                    
                    if (obj.getString("location_status").equals("Y")) {
                        member.LocationStatus = true;
                    } else {
                        member.LocationStatus = false;
                    }
                    
                    if (obj.getString("location_realtime").equals("Y")) {
                        member.LocationRealtime = true;
                    } else {
                        member.LocationRealtime = false;
                    }
                    
                    if (obj.getString("location_enable").equals("Y")) {
                        member.LocationEnable = true;
                    } else {
                        member.LocationEnable = false;
                    }
                    
                    if (member.ImgName.length() > 0) {
                        String imageUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + member.Path + "/" + member.ImgName;
                        String fileName = new ImageFileCache(context, imageUrl).convertUrlToFileName(imageUrl);
                        member.ImgMarker = fileName;
                    } else {
                        member.ImgMarker = "";
                    }
                }
                
                if (member.BleType.equals("GPER")) {
                    member = getDeviceInfo(context, member);
                }
            }
        } catch (Exception e) {
            AppUtil.setLog("Exception : " + e.getMessage());
            // a partly parsed member is not returned
            member = null;
        }
        
        return member;
    }

    /**
     * The group number is sent under the key "usn". It returns an empty list on an empty or
     * "ERROR" response. A parse failure returns the members already added before the failing
     * element.
     */
    public static ArrayList<Group> getMemberList(Context context, int groupSn) {
        ArrayList<Group> members = new ArrayList<>();
        
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("usn", "" + groupSn);
            
            String jsonString = commApiServer(context, "gper_get_member_list", params);
            
            if (jsonString != null && (!jsonString.equals("")) && (!jsonString.equals("ERROR")) && jsonString != null && jsonString.length() > 0) {
                JSONArray jsonArray = new JSONArray(jsonString);
                
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    GeoPoint geoPoint = parseLocation(context, obj.getString("last_location_crypto"));
                    
                    Group member = new Group();
                    member.Platform = obj.getString("platform");
                    member.PartnerSn = obj.getInt("partner_sn");
                    // Type is read here and drives the check below. Members of type "NORMAL" keep
                    // the Group defaults for location, accuracy, premium and interval fields.
                    member.Type = obj.getString("type");
                    member.Usn = obj.getInt("usn");
                    member.GroupSn = obj.getInt("group_sn");
                    member.Phone = obj.getString("phone");
                    member.PhoneGlobal = obj.getString("phone_global");
                    member.UserID = obj.getString("user_id");
                    member.Name = obj.getString("name");
                    member.Profile = obj.getString("profile");
                    member.Password = obj.getString("password");
                    member.Mode = obj.getInt("mode");
                    member.BleSn = obj.getInt("ble_sn");
                    member.BleType = obj.getString("ble_type");
                    member.Status = obj.getString("status");
                    member.ImgName = obj.getString("image_name");
                    member.Path = obj.getString("path");
                    member.RegDate = obj.getLong("reg_date") * 1000;
                    member.InviteUsn = obj.getInt("invite_usn");
                    member.LastLogin = obj.getLong("last_login") * 1000;
                    member.LostStatus = obj.getInt("lost_status");
                    member.Version = obj.getString("version");
                    member.VersionCode = obj.getInt("version_code");
                    member.Geofence = obj.getInt("geofence");
                    member.Battery = obj.getInt("battery");
                    member.DeviceSettings = obj.getString("device_settings");
                    // ValidDate stays in seconds in this list, while the single-member lookups
                    // store it in milliseconds.
                    member.ValidDate = obj.getLong("valid_date");
                    
                    if (!member.Type.equals("NORMAL")) {
                        member.LastLatitude = geoPoint.latitude;
                        member.LastLongitude = geoPoint.longitude;
                        member.PremiumRemain = obj.getInt("premium_remain");
                        member.LastAccuracy = (float) obj.getDouble("last_accuracy");
                        member.LastLocationInDate = obj.getLong("last_location_in_date") * 1000;
                        member.LastLocationOutDate = obj.getLong("last_location_out_date") * 1000;
                        member.LocationCheckDate = obj.getLong("location_check_date") * 1000;
                        member.LocationInterval = obj.getInt("location_interval");
                    }
                    
                    if (obj.getString("device_status").equals("Y")) {
                        member.DeviceStatus = true;
                    } else {
                        member.DeviceStatus = false;
                    }
                    
                    if (obj.getString("location_status").equals("Y")) {
                        member.LocationStatus = true;
                    } else {
                        member.LocationStatus = false;
                    }
                    
                    // time_status is read only by the list call. The single-member lookups leave
                    // TimeStatus at its default and read location_enable instead.
                    if (obj.getString("time_status").equals("Y")) {
                        member.TimeStatus = true;
                    } else {
                        member.TimeStatus = false;
                    }
                    
                    if (obj.getString("location_realtime").equals("Y")) {
                        member.LocationRealtime = true;
                    } else {
                        member.LocationRealtime = false;
                    }
                    
                    if (member.ImgName.length() > 0) {
                        String imageUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + member.Path + "/" + member.ImgName;
                        String fileName = new ImageFileCache(context, imageUrl).convertUrlToFileName(imageUrl);
                        member.ImgMarker = fileName;
                    } else {
                        member.ImgMarker = "";
                    }
                    
                    members.add(member);
                }
            }
        } catch (Exception e) {
        }
        
        return members;
    }

    /**
     * The cache holds one settings list and is not keyed by group. A call with a different groupSn
     * returns the earlier group's settings unless forceRefresh is true, because groupSn is used
     * only when reloading.
     */
    public static ArrayList<PendingRecord> getMemberSettings(Context context, int groupSn, boolean forceRefresh) {
        if (forceRefresh || memberSettings == null) {
            resetMemberSettings(context, groupSn);
        }
        return memberSettings;
    }

}
