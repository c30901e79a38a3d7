package com.vellario.android.gper.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.ResponseResult;
import com.vellario.android.gper.global.model.ServerSettings;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Loads and saves group, member, location and message data through the server API and the local database.
 */
public class GeofenceRepository {
    private static int selectedIndex = -1;
    private static ArrayList<FamilyGroup> familyGroups;
    private static ArrayList<FamilyGroup> groupCache;
    private static ArrayList<Group> memberList;
    private static ArrayList<GroupList> cachedItems;
    private static ArrayList<PendingRecord> memberSettings;
    private static SharedPreferences preferences;
    private static StateHolder stateHolder = new StateHolder();

    public static void setGperList(Context context) {
        ArrayList<Group> groups = new ArrayList<>();

        try {
            HashMap postParams = new HashMap();
            int ownerUsn = SessionState.getUsn(context);
            // A session USN of 0 falls back to the stored "USN" preference. If that is also
            // absent, "-1" is sent.
            if (ownerUsn == 0) {
                preferences = context.getSharedPreferences("mypref", 0);
                ownerUsn = preferences.getInt("USN", -1);
            }

            postParams.put("usn", "" + ownerUsn);
            String responseText = commApiServer(context, "gper_get_gper_list", postParams);
            // An empty, null or "ERROR" response leaves the list empty.
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR") && responseText != null && responseText.length() > 0) {
                JSONArray itemArray = new JSONArray(responseText);

                for(int i = 0; i < itemArray.length(); ++i) {
                    JSONObject json = itemArray.getJSONObject(i);
                    // Decoded for every row, but the result is used only for non-NORMAL types.
                    GeoPoint decrypted = parseLocation(context, json.getString("last_location_crypto"));
                    Group group = new Group();
                    group.Platform = json.getString("platform");
                    group.PartnerSn = json.getInt("partner_sn");
                    group.Type = json.getString("type");
                    group.Usn = json.getInt("usn");
                    group.GroupSn = json.getInt("group_sn");
                    group.Phone = json.getString("phone");
                    group.PhoneGlobal = json.getString("phone_global");
                    group.UserID = json.getString("user_id");
                    group.Name = json.getString("name");
                    group.Profile = json.getString("profile");
                    group.Password = json.getString("password");
                    group.Mode = json.getInt("mode");
                    group.BleSn = json.getInt("ble_sn");
                    group.BleType = json.getString("ble_type");
                    group.Status = json.getString("status");
                    group.ImgName = json.getString("image_name");
                    group.Path = json.getString("path");
                    // The server sends seconds and these fields hold milliseconds, for example
                    // 1500 becomes 1500000. ValidDate is stored unscaled.
                    group.RegDate = json.getLong("reg_date") * 1000L;
                    group.InviteUsn = json.getInt("invite_usn");
                    group.LastLogin = json.getLong("last_login") * 1000L;
                    group.LostStatus = json.getInt("lost_status");
                    group.Version = json.getString("version");
                    group.VersionCode = json.getInt("version_code");
                    group.Geofence = json.getInt("geofence");
                    group.Battery = json.getInt("battery");
                    group.DeviceSettings = json.getString("device_settings");
                    group.ValidDate = json.getLong("valid_date");
                    // Location and premium fields are read only for non-NORMAL types. NORMAL
                    // members keep whatever defaults Group gives them.
                    if (!group.Type.equals("NORMAL")) {
                        group.LastLatitude = decrypted.latitude;
                        group.LastLongitude = decrypted.longitude;
                        group.PremiumRemain = json.getInt("premium_remain");
                        group.LastAccuracy = (float)json.getDouble("last_accuracy");
                        group.LastLocationInDate = json.getLong("last_location_in_date") * 1000L;
                        group.LastLocationOutDate = json.getLong("last_location_out_date") * 1000L;
                        group.LocationCheckDate = json.getLong("location_check_date") * 1000L;
                        group.LocationInterval = json.getInt("location_interval");
                    }

                    // Only an exact "Y" counts as true. Any other value, including lowercase, is
                    // false.
                    if (json.getString("device_status").equals("Y")) {
                        group.DeviceStatus = true;
                    } else {
                        group.DeviceStatus = false;
                    }

                    if (json.getString("location_status").equals("Y")) {
                        group.LocationStatus = true;
                    } else {
                        group.LocationStatus = false;
                    }

                    if (json.getString("time_status").equals("Y")) {
                        group.TimeStatus = true;
                    } else {
                        group.TimeStatus = false;
                    }

                    if (json.getString("location_realtime").equals("Y")) {
                        group.LocationRealtime = true;
                    } else {
                        group.LocationRealtime = false;
                    }

                    // With no image name the marker is "". Otherwise it is the cache file name
                    // derived from the attachment URL.
                    if (group.ImgName.length() > 0) {
                        String imgUrl = AppConstants.ATTACH_SERVER_ADDR + "/" + group.Path + "/" + group.ImgName;
                        ImageFileCache imgFile = new ImageFileCache(context, imgUrl);
                        group.ImgMarker = imgFile.convertUrlToFileName(imgUrl);
                    } else {
                        group.ImgMarker = "";
                    }

                    // Rows are deduplicated by Usn and the first row wins. Later rows with the
                    // same Usn are dropped even if their GroupSn differs.
                    boolean isNewItem = true;

                    for(int v = 0; v < groups.size(); ++v) {
                        if (groups.get(v).Usn == group.Usn) {
                            isNewItem = false;
                        }
                    }

                    if (isNewItem) {
                        groups.add(group);
                    }
                }
            }
        } catch (Exception exception) {
            // A missing key or bad JSON stops parsing at that row. Rows already parsed are kept
            // and still published.
            AppUtil.setLog("Exception ; " + exception.getMessage());
        }

        // memberList is replaced on every call, with an empty list if the request failed.
        getDeviceInfo(context, groups);
        memberList = groups;
    }

    public static ResponseResult setLocationInterval(Context context, int usn, int interval) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + usn);
            postParams.put("interval", "" + interval);
            String responseText = commApiServer(context, "set_location_interval3", postParams);
            // A null, empty or "ERROR" response returns the result with its default fields
            // untouched.
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    result.IsOk = true;
                    // The session is refreshed only when the change is for the current user. The
                    // group data is reloaded in every OK case.
                    if (usn == SessionState.getUsn(context)) {
                        SessionState.RefreshSession(context, "UPDATE");
                    }

                    setMyFamilyGroup(context, null, null);
                } else {
                    result.IsOk = false;
                }

                // Both "result" and "message" must be present. A missing key lands in the catch,
                // which reports FAIL.
                result.Code = json.getString("result");
                result.Message = json.getString("message");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
        }

        return result;
    }

    /**
     * Sends the same request and performs the same follow-up as setLocationInterval.
     */
    public static ResponseResult setLocationIntervalGlobal(Context context, int usn, int interval) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + usn);
            postParams.put("interval", "" + interval);
            String responseText = commApiServer(context, "set_location_interval3", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    result.IsOk = true;
                    if (usn == SessionState.getUsn(context)) {
                        SessionState.RefreshSession(context, "UPDATE");
                    }

                    setMyFamilyGroup(context, null, null);
                } else {
                    result.IsOk = false;
                }

                result.Code = json.getString("result");
                result.Message = json.getString("message");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
        }

        return result;
    }

    public static ResponseResult setLocationSaveData(Context context, int usn, int groupSn, int groupUsn, long fromDate, long toDate, long regDate, String data) {
        ResponseResult result = new ResponseResult();

        try {
            // Millisecond times are sent as whole seconds, truncated, so 90500 becomes 90.
            long fromDateSec = fromDate / 1000L;
            long toDateSec = toDate / 1000L;
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + usn);
            postParams.put("group_sn", "" + groupSn);
            postParams.put("group_usn", "" + groupUsn);
            postParams.put("from_date", "" + fromDateSec);
            postParams.put("to_date", "" + toDateSec);
            postParams.put("reg_date", "" + regDate / 1000L);
            postParams.put("data", "" + data);
            String responseText = commApiServer(context, "add_location_save", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                // Code comes from the "code" key here, not from "result".
                result.Code = json.getString("code");
                result.Message = json.getString("message");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
        }

        return result;
    }

    public static ResponseResult setLogEmail(Context context, int usn, int bsn, String log, String email) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + usn);
            postParams.put("email", "" + email);
            postParams.put("bsn", "" + bsn);
            postParams.put("log", "" + log);
            String responseText = commApiServer(context, "send_log", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                // Only Code is filled on a response. Message stays unset unless an exception
                // occurs.
                result.Code = json.getString("result");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
            result.Usn = 0;
        }

        return result;
    }

    public static void setLoginCount(Context context) {
        int logincount = getLoginCount(context);
        // The incremented count is kept in selectedIndex and persisted synchronously with commit.
        selectedIndex = logincount + 1;
        SharedPreferences pref = context.getSharedPreferences("mypref", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("LOGIN_COUNT", selectedIndex);
        editor.commit();
    }

    public static void setMemberDevice(Context context, String token, int usn) {
        try {
            HashMap postParams = new HashMap();
            postParams.put("device", "" + token);
            postParams.put("usn", "" + usn);
            // The response and any exception are ignored, so the caller cannot tell whether
            // registration worked.
            commApiServer(context, "set_member_device", postParams);
        } catch (Exception exception) {
        }
    }

    public static void setMemberSettings(Context context, ArrayList<PendingRecord> data) {
        memberSettings = data;
    }

    /**
     * Dates are written in display form, not as numbers. A JSONException returns "".
     */
    public static String setMessageInfo(Context context, BroadcastMessage message) {
        JSONObject j = new JSONObject();
        String r;

        try {
            j.put("message", message.Message);
            j.put("message_type", message.MessageType);
            j.put("group_sn", message.GroupSn);
            j.put("usn", message.Usn);
            j.put("to_usn", message.ToUsn);
            j.put("action_usn", message.ActionUsn);
            j.put("name", message.Name);
            j.put("to_name", message.ToName);
            j.put("phone", message.Phone);
            j.put("to_phone", message.ToPhone);
            j.put("message_notify", message.MessageNotify);
            j.put("reg_date", AppUtil.setDateToDisp(context, message.RegDate));
            j.put("img_name", message.ImgName);
            j.put("attach_name", message.AttachName);
            j.put("attach_path", message.AttachPath);
            j.put("latitude", message.Latitude);
            // The key is spelled "longtitude", so anything reading this JSON has to use that
            // spelling.
            j.put("longtitude", message.Longitude);
            j.put("accuracy", message.Accuracy);
            j.put("location_crypto", message.LocationCrypto);
            j.put("location_date", AppUtil.setDateToDisp(context, message.LocationDate));
            j.put("mode", message.Mode);
            j.put("message_response", message.MessageResponse);
            j.put("link", message.Link);
            j.put("link_name", message.LinkName);
            r = j.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            r = "";
        }

        return r;
    }

    public static ResponseResult setMigrationAccount(Context context, int usn, String token, int type) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("my_usn", "" + SessionState.getUsn(context));
            postParams.put("usn", "" + usn);
            postParams.put("token", "" + token);
            // The type argument is sent under the "version" key.
            postParams.put("version", "" + type);
            String responseText = commApiServer(context, "set_migration_gper_account", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR") && responseText != null && responseText.length() > 0) {
                JSONObject json = new JSONObject(responseText);
                // Success here is "SUCCESS", not "OK". The returned usn is only read on success.
                if (json.getString("result").equals("SUCCESS")) {
                    result.IsOk = true;
                    result.Usn = json.getInt("usn");
                } else {
                    result.IsOk = false;
                }
            }
        } catch (Exception exception) {
            // A failure sets only IsOk. Code and Message stay at their defaults.
            result.IsOk = false;
        }

        return result;
    }

    public static ResponseResult setModifyLocationNotifyItem(Context context, int buy_sn, String auto_rebuy, int group_sn, int group_usn, String is_enable, String time_start, String time_end, String interval, String weekday) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap postParams = new HashMap();
            postParams.put("usn", "" + SessionState.getUsn(context));
            postParams.put("buy_sn", "" + buy_sn);
            postParams.put("auto_rebuy", "" + auto_rebuy);
            postParams.put("group_sn", "" + group_sn);
            postParams.put("group_usn", "" + group_usn);
            postParams.put("time_start", "" + time_start);
            postParams.put("time_end", "" + time_end);
            postParams.put("interval", "" + interval);
            postParams.put("weekday", "" + weekday);
            postParams.put("is_enable", "" + is_enable);
            String responseText = commApiServer(context, "set_modify_location_notify_item", postParams);
            if (responseText != null && !responseText.equals("") && !responseText.equals("ERROR")) {
                JSONObject json = new JSONObject(responseText);
                if (json.getString("result").equals("OK")) {
                    // The session and group list are refreshed before the local setting is built.
                    // If a later step throws, the server change has already happened and the
                    // result still reports FAIL.
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    GeofenceConfig config = new GeofenceConfig();
                    config.minRssi = group_usn;
                    config.minDuration = group_sn;
                    // interval, weekday, time_start and time_end must be decimal integers, or
                    // parseInt throws and the call reports FAIL.
                    config.notifyIn = Integer.parseInt(interval);
                    config.zoneId = Integer.parseInt(weekday);
                    config.notifyOut = Integer.parseInt(time_start);
                    config.zoneType = Integer.parseInt(time_end);
                    // Only "Y" enables the setting.
                    if (is_enable.equals("Y")) {
                        config.enabled = true;
                    } else {
                        config.enabled = false;
                    }

                    setNotifyLocationSetting(context, config, "MODIFY");
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = json.getString("code");
                result.Message = json.getString("message");
            }
        } catch (Exception exception) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = exception.getMessage();
        }

        return result;
    }

    /**
     * Rebuilds both static group lists. A null or empty groups list is reloaded from the server,
     * and null members are fetched for the groups found.
     */
    public static void setMyFamilyGroup(Context context, ArrayList<FamilyGroup> groups, ArrayList<Group> members) {
        if (groups == null || groups.size() == 0) {
            groups = getGroupList(context, SessionState.getUsn(context));
        }

        familyGroups = new ArrayList<>();
        groupCache = new ArrayList<>();
        String sGroupSn = "";

        int k;
        for(k = 0; k < groups.size(); ++k) {
            // Groups whose imgStatus is "R" go to groupCache and all others to familyGroups. Both
            // kinds are added to the "/"-joined key, for example usns 12, 15 and 20 give
            // "12/15/20".
            if (groups.get(k).imgStatus.equals("R")) {
                groupCache.add(groups.get(k));
            } else {
                familyGroups.add(groups.get(k));
            }

            if (k == 0) {
                sGroupSn = "" + groups.get(k).usn;
            } else {
                sGroupSn = sGroupSn + "/" + groups.get(k).usn;
            }
        }

        // Members are fetched and attached only when at least one group is not "R". If every group
        // is "R", groupCache groups are left with no members.
        if (familyGroups.size() > 0) {
            if (members == null) {
                members = getFamilyInfo(context, sGroupSn);
            }

            int levelIdx;
            for(k = 0; k < members.size(); ++k) {
                for(levelIdx = 0; levelIdx < familyGroups.size(); ++levelIdx) {
                    if (members.get(k).GroupSn == familyGroups.get(levelIdx).usn) {
                        Group group = new Group();
                        // The list entry itself is stored, not a copy, so edits made through the
                        // group lists also show in the members list passed in.
                        group = members.get(k);
                        int ownership = group.Mode;
                        familyGroups.get(levelIdx).members.add(group);
                    }
                }
            }

            for(k = 0; k < members.size(); ++k) {
                for(levelIdx = 0; levelIdx < groupCache.size(); ++levelIdx) {
                    if (members.get(k).GroupSn == groupCache.get(levelIdx).usn) {
                        Group group = new Group();
                        group = members.get(k);
                        groupCache.get(levelIdx).members.add(group);
                    }
                }
            }

            // purchased "FUNC_FAMY_ADD" items, newest first
            ArrayList<IndexTime> addItems = new ArrayList();
            ArrayList<InventoryInfo> invs = SessionState.getInventoryInfo(context);

            IndexTime itime;
            int q;
            for(q = invs.size() - 1; q >= 0; --q) {
                if (invs.get(q).funcCode.equals("FUNC_FAMY_ADD")) {
                    itime = new IndexTime();
                    itime.index = invs.get(q).index;
                    itime.time = invs.get(q).time;
                    addItems.add(itime);
                }
            }

            levelIdx = 0;

            // The first DEFAULT_FAMILY_SIZE groups get joinTime -1. Each later group takes the
            // next purchased add item in order. levelIdx advances even when items run out, so a
            // group with no matching item keeps its old joinTime and level. Example: default size
            // 2, four groups, one item: group 2 gets item 0 and group 3 gets nothing.
            for(q = 0; q < familyGroups.size(); ++q) {
                if (q < AppConstants.SERVER_SETTINGS.DEFAULT_FAMILY_SIZE) {
                    familyGroups.get(q).joinTime = -1L;
                } else {
                    if (addItems.size() > levelIdx) {
                        familyGroups.get(q).joinTime = addItems.get(levelIdx).time;
                        familyGroups.get(q).level = addItems.get(levelIdx).index;
                    }

                    ++levelIdx;
                }

                // index 0 requests the group-wide count
                int[] usnList = new int[familyGroups.get(q).members.size() + 1];
                usnList[0] = 0;

                for(int s = 1; s <= familyGroups.get(q).members.size(); ++s) {
                    usnList[s] = familyGroups.get(q).members.get(s - 1).Usn;
                }

                ArrayList<NotificationInfo> requests = getNewMessageCount(context, 0, familyGroups.get(q).usn, usnList);
                int sequence = 1;

                // The group-wide count (Usn 0) is only applied inside the member loop, so a group
                // with no members never has NewMessage set.
                for(int m = 0; m < familyGroups.get(q).members.size(); ++m) {
                    for(int t = 0; t < requests.size(); ++t) {
                        if (requests.get(t).Usn == 0) {
                            familyGroups.get(q).NewMessage = requests.get(t).Count;
                        } else if (familyGroups.get(q).members.get(m).Usn == requests.get(t).Usn) {
                            familyGroups.get(q).members.get(m).NewMessage = requests.get(t).Count;
                        }
                    }

                    // The current user always gets marker 0. Other members get 1, 2, 3 and so on
                    // in list order, so the numbering changes if the member order changes.
                    if (familyGroups.get(q).members.get(m).Usn == SessionState.getUsn(context)) {
                        familyGroups.get(q).members.get(m).MarkerIndex = 0;
                    } else {
                        familyGroups.get(q).members.get(m).MarkerIndex = sequence;
                        ++sequence;
                    }

                    // The current user gets the maximum history days. Everyone else gets the
                    // minimum, with the default for LocationDays.
                    if (familyGroups.get(q).members.get(m).Usn == SessionState.getUsn(context)) {
                        familyGroups.get(q).members.get(m).LocationDays = 0;
                        familyGroups.get(q).members.get(m).LocationHistoryDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_MAX;
                    } else {
                        familyGroups.get(q).members.get(m).LocationDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_DEFAULT;
                        familyGroups.get(q).members.get(m).LocationHistoryDays = AppConstants.SERVER_SETTINGS.LOCATION_DAYS_MIN;
                    }
                }
            }
        }

        // The request time is stored even when nothing was loaded, and commit writes it
        // synchronously.
        SharedPreferences pref = context.getSharedPreferences("mypref", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("LAST_REQUEST_MEMBER_INFO", (new Date()).getTime());
        editor.commit();
    }

    public static ServerConfigHolder setMyItemInfo(ArrayList<InventoryInfo> invs) {
        ServerConfigHolder id = new ServerConfigHolder();
        // counter is the number of FUNC_PROTECT_DEVICE_LOST items. A null or empty inventory
        // returns a fresh holder.
        if (invs != null && invs.size() > 0) {
            ServerSettings settings = AppConstants.SERVER_SETTINGS;
            int familySize = settings.DEFAULT_FAMILY_SIZE;
            int memberSize = settings.DEFAULT_FAMILY_MEMBER_SIZE;
            for(int k = 0; k < invs.size(); ++k) {
                if (invs.get(k).funcCode.equals("FUNC_PROTECT_DEVICE_LOST")) {
                    ++id.counter;
                }
            }
        } else {
            ServerSettings settings = AppConstants.SERVER_SETTINGS;
            int familySize = settings.DEFAULT_FAMILY_SIZE;
            int memberSize = settings.DEFAULT_FAMILY_MEMBER_SIZE;
        }

        return id;
    }

    /**
     * Increments the stored count for this message type, group and user, inserting the row if it
     * is absent. last_date is refreshed with every call.
     */
    public static void setNewMessageCount(Context context, int msgType, int groupSn, int usn) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT count, last_date FROM notification WHERE msg_type = " + msgType + " AND group_sn = " + groupSn + " AND usn = " + usn, (String[])null);
        long currentTime = (new Date()).getTime();
        // Only whether a row exists is used. The selected values are not read.
        if (c.moveToNext()) {
            db.execSQL("UPDATE notification SET count = count + 1, last_date = " + currentTime + " WHERE msg_type = " + msgType + " AND group_sn = " + groupSn + " AND usn = " + usn);
        } else {
            // The values are positional: id, group_sn, usn, msg_type, count and last_date. They
            // must match the table's column order. A first message starts the count at 1.
            db.execSQL("INSERT INTO notification VALUES (null, " + groupSn + ", " + usn + ", " + msgType + ", 1, " + currentTime + ")");
        }

        c.close();
    }
}
