package com.vellario.android.gper.global;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellario.android.gper.global.cache.CachePrefs;
import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.BeaconDevice;
import com.vellario.android.gper.global.model.ResponseResult;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceRepository {

    private static ArrayList<Geofence> geofences;
    private static ArrayList<ShopItem> goodsList;
    private static ArrayList<GroupList> cachedItems;
    private static ArrayList<Group> memberList;
    private static ArrayList<NoticeItem> deviceRecords;
    private static PagingState newsInfo = new PagingState();
    private static ArrayList<FamilyGroup> familyGroups;
    private static ArrayList<FamilyGroup> groupCache;
    private static int selectedIndex = -1;
    private static ArrayList<BeaconDevice> beaconList;

    //지오펜스 리스트를 반환한다
    public static ArrayList<Geofence> getGeofenceList(Context context, int usn, boolean isReset) {
        if (isReset || geofences == null) {
            resetGeofenceList(context, usn);
        }
        return geofences;
    }

    //장비, 부가기능 리스트를 반환한다
    public static ArrayList<ShopItem> getGoodsList(Context context, int goods_sn, String goods_type) {
        if (goodsList == null || goodsList.size() == 0) {
            goodsList = new ArrayList<ShopItem>();
            try {
                int currentVersionCode = 0;
                PackageInfo pInfo = null;
                try {
                    pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    currentVersionCode = pInfo.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("version", "" + currentVersionCode);
                params.put("goods_sn", "" + 0);
                params.put("goods_type", "SHOP_GPER");
                String jsonData = commApiServer(context, "get_goods_list", params);
                if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR") && jsonData != null && jsonData.length() > 0) {

                    JSONArray jArray = new JSONArray(jsonData);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = jArray.getJSONObject(i);
                        ShopItem item = new ShopItem();
                        item.price_sn = obj.getInt("goods_sn");
                        item.goodsType = obj.getString("goods_type");
                        String title = obj.getString("remarks");
                        item.unitPrice = obj.getInt("price");
                        item.unit = obj.getString("unit");
                        int itemSn = obj.getInt("item_sn");
                        item.name = obj.getString("item_name");
                        item.detail = obj.getString("item_desc");
                        item.type = obj.getString("item_type");
                        item.image = obj.getString("image");
                        item.info_link = obj.getString("info_link");
                        item.link = obj.getString("buy_link");
                        item.validDay = obj.getInt("valid_day");
                        String packageInfo = obj.getString("package_info");
                        // 등록된 장비가 없으면 장비 상품만 보여줌
                        if(getMyGperList(context).size() == 0){
                            if(item.price_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_DEVICE ){
                                goodsList.add(item);
                            }
                        } else {
                            goodsList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        ArrayList<ShopItem> list = new ArrayList<ShopItem>();
        for (int i = 0; i < goodsList.size(); i++) {
            ShopItem item = goodsList.get(i);
            if (goods_sn > 0) {
                if (item.price_sn == goods_sn && goodsList.get(i).goodsType.equals(goods_type)) {
                    list.add(goodsList.get(i));
                }
            } else {
                if (item.goodsType.equals(goods_type)) {
                    list.add(goodsList.get(i));
                }
            }
        }

        return list;
    }

    //그룹Sn으로 인덱스 얻음
    public static int getGroupIndex(int group_sn) {
        int group_index = 0;
        if(familyGroups != null) {
            for (int j = 0; j < familyGroups.size(); j++) {
                if (familyGroups.get(j).usn == group_sn) {
                    group_index = j;
                }
            }
        }
        return group_index;
    }

    //그룹 정보를 얻음
    public static FamilyGroup getGroupInfo(int group_sn) {
        FamilyGroup group = null;
        if(familyGroups != null) {
            for (int j = 0; j < familyGroups.size(); j++) {
                if (familyGroups.get(j).usn == group_sn) {
                    group = familyGroups.get(j);
                }
            }
        }
        return group;
    }

    //그룹 정보를 얻음
    public static FamilyGroup getGroupInfo(Context context, int group_sn) {
        FamilyGroup group = null;
        if(familyGroups == null) {
            setMyFamilyGroup(context, null, null);
        }
        for (int j = 0; j < familyGroups.size(); j++) {
            if (familyGroups.get(j).usn == group_sn) {
                group = familyGroups.get(j);
            }
        }
        return group;
    }

    //그룹 리스트를 반환함
    public static ArrayList<FamilyGroup> getGroupList(Context context, int group_usn) {
        ArrayList<FamilyGroup> groupList = new ArrayList<FamilyGroup>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("usn", "" + group_usn);
            String jsonData = commApiServer(context, "gper_get_group_list", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR") && jsonData.length() > 0) {
                JSONArray jArray = new JSONArray(jsonData);
                if(group_usn == SessionState.getUsn(context)) {
                    CachePrefs.setInfoData(context, "CACHE_FAMILY_INFO", jsonData);
                }
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject obj = jArray.getJSONObject(i);
                    ArrayList<IndexTime> times = new ArrayList<IndexTime>();
                    if(!obj.isNull("member_item")) {
                        JSONArray item_jArray = obj.getJSONArray("member_item");
                        for (int j = 0; j < item_jArray.length(); j++) {
                            JSONObject item_obj = item_jArray.getJSONObject(j);
                            IndexTime indexTime = new IndexTime();
                            int usn = item_obj.getInt("usn");
                            indexTime.index = item_obj.getInt("buy_sn");
                            indexTime.time = item_obj.getLong("valid_date") * 1000;
                            times.add(indexTime);
                        }
                    }
                    FamilyGroup group = new FamilyGroup();
                    group.usn = obj.getInt("group_sn");
                    group.name = obj.getString("group_name");
                    int mode = obj.getInt("mode");
                    group.imgStatus = obj.getString("status");
                    obj.getInt("invite_usn");
                    obj.getInt("master_usn");
                    obj.getString("master_phone");
                    obj.getString("master_name");
                    obj.getString("master_image");
                    int maxMember = obj.getInt("max_member");
                    group.members = new ArrayList<Group>();
                    groupList.add(group);
                }
            }
        } catch (Exception e) {
        }
        return groupList;
    }

    //요청한 멤버의 정보 반환
    public static Group getGroupMemberInfo(Context context, int groupSn, int n, boolean extra) {
        FamilyGroup groupData = getGroupInfo( groupSn );
        Group member = new Group();
        int cnt = 0;
        for (int j = 0; j < groupData.members.size(); j++) {
            if(extra) {
                if(cnt == n){
                    member = groupData.members.get(j);
                }
            } else {
                if(groupData.members.get(j).Usn == SessionState.getUsn(context)){
                    continue;
                } else {
                    if(cnt == n){
                        member = groupData.members.get(j);
                    }
                }
            }
            cnt ++;
        }
        return member;
    }

    //인덱스에 해당하는 그룹Sn를 얻음
    public static int getGroupSn(int index) {
        int group_sn = 0;
        if (familyGroups != null && familyGroups.size() > index) {
            group_sn = familyGroups.get(index).usn;
        }
        return group_sn;
    }

    //구독 상품 정보를 반환함
    public static InventoryInfo getInventoryInfo(Context context, int productType, int deviceUsn, int bleSn) {
        ArrayList<InventoryInfo> invList = SessionState.getInventoryInfo(context);
        InventoryInfo inventoryInfo = null;
        for (int i = 0; i < invList.size(); i++) {
            if (invList.get(i).productType == productType && invList.get(i).deviceUsn == deviceUsn && invList.get(i).bleSn == bleSn ) {
                inventoryInfo = invList.get(i);
            }
        }
        return inventoryInfo;
    }

    //구독 상품 정보를 반환함
    public static InventoryInfo getInventoryInfo(Context context, String itemName, int deviceUsn, int bleSn) {
        ArrayList<InventoryInfo> invList = SessionState.getInventoryInfo(context);
        InventoryInfo inventoryInfo = null;
        for (int i = 0; i < invList.size(); i++) {
            if (invList.get(i).itemName.equals(itemName) && invList.get(i).deviceUsn == deviceUsn && invList.get(i).bleSn == bleSn) {
                inventoryInfo = invList.get(i);
            }
        }
        return inventoryInfo;
    }

    //구독 상품 리스트
    public static ArrayList<InventoryInfo> getInventoryInfoFromMember(Context context, int groupUsn) {
        return getMyItemList(context, "FUNCTION", groupUsn, 0);
    }

    //가능 여부 반환
    public static ResponseResult getIsSubscription(Context context, int buySn, int goodsSn) {
        ResponseResult isResult = new ResponseResult();
        isResult.Code = "OK";
        isResult.Message = "";
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ble_sn", "" + buySn);
            params.put("goods_sn", "" + goodsSn);
            String jsonData = commApiServer(context, "get_is_subscription_from_catchloc", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject gpsInfo = new JSONObject(jsonData);
                isResult.IsOk = gpsInfo.getString("result").equals("OK");
                isResult.Code = gpsInfo.getString("result");
                isResult.Message = gpsInfo.getString("message");
            }
        } catch (Exception e) {
        }
        return isResult;
    }

    //가능 여부 반환
    public static ResponseResult getIsSubscription(Context context, int buySn, String type) {
        ResponseResult isResult = new ResponseResult();
        isResult.Code = "OK";
        isResult.Message = "";
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ble_sn", "" + buySn);
            params.put("type", "" + type);
            String jsonData = commApiServer(context, "get_is_subscription", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject gpsInfo = new JSONObject(jsonData);
                isResult.IsOk = gpsInfo.getString("result").equals("OK");
                isResult.Code = gpsInfo.getString("result");
                isResult.Message = gpsInfo.getString("message");
            }
        } catch (Exception e) {
        }
        return isResult;
    }

    //가능 여부 반환
    public static ResponseResult getIsSubscriptionBuySn(Context context, int buySn, int goodsSn) {
        ResponseResult isResult = new ResponseResult();
        isResult.Code = "OK";
        isResult.Message = "";
        isResult.ExtMessage = "";
        isResult.CodeSn = 0;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ble_sn", "" + buySn);
            params.put("goods_sn", "" + goodsSn);
            String jsonData = commApiServer(context, "get_is_subscription_from_catchloc2", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject gpsInfo = new JSONObject(jsonData);
                isResult.IsOk = gpsInfo.getString("result").equals("OK");
                isResult.Code = gpsInfo.getString("result");
                isResult.Message = gpsInfo.getString("message");
                isResult.ExtMessage = gpsInfo.getString("ext_message");
                isResult.CodeSn = gpsInfo.getInt("buy_sn");
            }
        } catch (Exception e) {
        }
        return isResult;
    }

    //최근 접속한 USN 얻기
    public static ResponseResult getLastAccount(Context context, String value, String type) {
        ResponseResult isResult = new ResponseResult();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("value", "" + value);
            params.put("type", "" + type);
            String jsonData = commApiServer(context, "get_last_account", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject gpsInfo = new JSONObject(jsonData);
                isResult.IsOk = gpsInfo.getString("result").equals("OK");
                isResult.Code = gpsInfo.getString("result");
                isResult.Message = gpsInfo.getString("device");
                isResult.Phone = gpsInfo.getString("email");
                isResult.Usn = gpsInfo.getInt("usn");
                isResult.ExtMessage = gpsInfo.getString("platform");
            }
        } catch (Exception e) {
            isResult.IsOk = false;
            isResult.Code = "FAIL";
            isResult.Message = e.getMessage();
            isResult.Usn = 0;
        }
        return isResult;
    }

    //로케이션 요청을 한날짜 이후로 오래된 정보인지 조회하여 반환함
    public static long getLastLocationRequest(Context context, int usn, long date) {
        DatabaseHelper conn = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = conn.getWritableDatabase();
        AppUtil.setLog("getLastLocationRequest select location");
        Cursor cursor = null;
        Date time = new Date(date);
        time.setHours(0);
        time.setMinutes(0);
        time.setSeconds(0);
        long default_time = time.getTime();
        if(usn > 0) {
            cursor = db.rawQuery("SELECT out_date FROM location WHERE in_date < " + date + " AND usn = " + usn + " ORDER BY reg_date DESC LIMIT 1", null);
            int idxScheIn = cursor.getColumnIndex("out_date");
            if (cursor.moveToNext()) {
                default_time = cursor.getLong(idxScheIn);
            }
        }
        return default_time;
    }

    //날짜 기준 로케이션 정보를 반환함
    public static ArrayList<LocationInfo2> getLocationInfo(Context context, int usn, long dateTime, int page_no) {
        ArrayList<LocationInfo2> list = new ArrayList<LocationInfo2>();
        AppUtil.setLog("getLocationInfo select location");
        DatabaseHelper conn = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = conn.getWritableDatabase();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

        if(dateTime == 0){
            dateTime = new Date().getTime();
        }
        String date = formatter.format(new Date(dateTime)).substring(0, 8);
        long startTime = 0;
        long endTime = 0;
        try {
            endTime = formatter.parse(date + "235959").getTime();
            startTime = formatter.parse(date + "000000").getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Cursor cursor = db.rawQuery("SELECT * FROM location WHERE usn = " + usn + " AND in_date <= '" + endTime + "' AND (out_date >= '" + startTime + "' OR out_date = '') ORDER BY in_date DESC, _id DESC limit " + page_no + ", 8640", null);

        int col_id = cursor.getColumnIndex("_id");
        int col_latitude = cursor.getColumnIndex("latitude");
        int col_longitude = cursor.getColumnIndex("longitude");
        int col_accuracy = cursor.getColumnIndex("accuracy");
        int col_provider = cursor.getColumnIndex("provider");
        int col_inDate = cursor.getColumnIndex("in_date");
        int col_outDate = cursor.getColumnIndex("out_date");
        int col_regDate = cursor.getColumnIndex("reg_date");
        int col_logDate = cursor.getColumnIndex("log_date");
        int col_poiInfo = cursor.getColumnIndex("poi_info");
        int col_battery = cursor.getColumnIndex("battery");
        int index = 1 + page_no;
        while (cursor.moveToNext()) {
            double latitude = cursor.getDouble(col_latitude);
            double longitude = cursor.getDouble(col_longitude);
            LocationInfo2 latlng = new LocationInfo2("LOCATION",
                    cursor.getInt(col_id),
                    index,
                    latitude,
                    longitude,
                    cursor.getFloat(col_accuracy),
                    cursor.getString(col_provider),
                    cursor.getLong(col_inDate),
                    cursor.getLong(col_outDate),
                    cursor.getLong(col_regDate),
                    cursor.getLong(col_logDate),
                    cursor.getString(col_poiInfo),
                    cursor.getInt(col_battery)
            );
            if (latlng.rawStatus.equals("ON")) {
                latlng.status = "ON";
            } else if (latlng.rawStatus.equals("OFF")) {
                latlng.status = "OFF";
            } else if (latlng.rawStatus.equals("SOS")) {
                latlng.status = "SOS";
            }
            list.add(latlng);
            index++;
        }
        cursor.close();

        return list;
    }

    //위치 데이터를 반환(시간대 순서 역순)
    public static ArrayList<LocationInfo2> getLocationList(Context context, int usn, long startTime, long endTime) {
        ArrayList<LocationInfo2> list = new ArrayList<LocationInfo2>();
        AppUtil.setLog("getLocationList select location");
        DatabaseHelper conn = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = conn.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM location WHERE usn = " + usn + " AND in_date <= '" + endTime + "' AND (out_date >= '" + startTime + "' OR out_date = '') ORDER BY in_date DESC, _id DESC", null);

        int col_id = cursor.getColumnIndex("_id");
        int col_latitude = cursor.getColumnIndex("latitude");
        int col_longitude = cursor.getColumnIndex("longitude");
        int col_accuracy = cursor.getColumnIndex("accuracy");
        int col_provider = cursor.getColumnIndex("provider");
        int col_inDate = cursor.getColumnIndex("in_date");
        int col_outDate = cursor.getColumnIndex("out_date");
        int col_regDate = cursor.getColumnIndex("reg_date");
        int col_logDate = cursor.getColumnIndex("log_date");
        int col_poiInfo = cursor.getColumnIndex("poi_info");
        int col_battery = cursor.getColumnIndex("battery");
        int index = 1;
        while (cursor.moveToNext()) {
            double latitude = cursor.getDouble(col_latitude);
            double longitude = cursor.getDouble(col_longitude);
            LocationInfo2 latlng = new LocationInfo2("LOCATION",
                    cursor.getInt(col_id),
                    index,
                    latitude,
                    longitude,
                    cursor.getFloat(col_accuracy),
                    cursor.getString(col_provider),
                    cursor.getLong(col_inDate),
                    cursor.getLong(col_outDate),
                    cursor.getLong(col_regDate),
                    cursor.getLong(col_logDate),
                    cursor.getString(col_poiInfo),
                    cursor.getInt(col_battery)
            );
            list.add(latlng);
            index++;
        }
        cursor.close();

        return list;
    }

    //로케이션 로그 정보를 반환함
    public static String getLocationLog(Context context, long time) {
        DatabaseHelper conn = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = conn.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM location_log WHERE reg_date >= '" + time + "' ORDER BY in_date ASC", null);

        int col_latitude = cursor.getColumnIndex("latitude");
        int col_longitude = cursor.getColumnIndex("longitude");
        int col_accuracy = cursor.getColumnIndex("accuracy");
        int col_inDate = cursor.getColumnIndex("in_date");
        int col_outDate = cursor.getColumnIndex("out_date");
        int col_regDate = cursor.getColumnIndex("reg_date");
        int col_logDate = cursor.getColumnIndex("log_date");
        int col_provider = cursor.getColumnIndex("provider");
        int col_clientEnv = cursor.getColumnIndex("client_env");

        JSONArray jsonArray = new JSONArray();
        int c = 0;
        while (cursor.moveToNext()) {
            float accuracy = cursor.getFloat(col_accuracy);
            double latitude = cursor.getDouble(col_latitude);
            double longitude = cursor.getDouble(col_longitude);

            long inDate = cursor.getLong(col_inDate);
            long outDate = cursor.getLong(col_outDate);
            long regDate = cursor.getLong(col_regDate);
            long logDate = cursor.getLong(col_logDate);
            String provider = cursor.getString(col_provider);
            String clientEnv = cursor.getString(col_clientEnv);

            String key = "tmvkzhtkeoqkr";
            String raw_data = latitude + "/" + longitude + "/" + inDate;
            String encrypted = CryptoUtil.encrypt(key, raw_data);

            inDate /= 1000;
            outDate /= 1000;
            regDate /= 1000;
            logDate /= 1000;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Accuracy", (double) accuracy);
                jsonObject.put("Provider", provider);
                jsonObject.put("InDate", inDate);
                jsonObject.put("OutDate", outDate);
                jsonObject.put("RegDate", regDate);
                jsonObject.put("LogDate", logDate);
                jsonObject.put("ClientEnv", clientEnv);
                jsonObject.put("LocationCrypto", encrypted);
                jsonArray.put(c, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            c++;
        }
        cursor.close();

        return jsonArray.toString();
    }

    //맵에서의 위치 정보 반환
    public static SaveEntry getLocationSaveData(Context context, int usn, int saveSn) {
        SaveEntry gpsInfo = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("usn", "" + usn);
            params.put("save_sn", "" + saveSn);
            String jsonData = commApiServer(context, "get_location_save_info", params);
            if (jsonData != null && !jsonData.equals("") && !jsonData.equals("ERROR")) {
                JSONObject obj = new JSONObject(jsonData);
                gpsInfo = new SaveEntry();
                gpsInfo.saveSn = obj.getInt("save_sn");
                int user_usn = obj.getInt("usn");
                int group_sn = obj.getInt("group_sn");
                int group_usn = obj.getInt("group_usn");
                gpsInfo.fileName = obj.getString("name");
                String image_name = obj.getString("image_name");
                String path = obj.getString("path");
                gpsInfo.label = obj.getString("data");
                long date1 = obj.getLong("reg_date");
                long date2 = obj.getLong("reg_date");
                gpsInfo.savedTime = obj.getLong("reg_date") * 1000;
            }
        } catch (Exception e) {
        }
        return gpsInfo;
    }

}
