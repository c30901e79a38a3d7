package com.vellario.android.gper.global;

import android.content.Context;

import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.ResponseResult;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that post a parameter map to a named API action through commApiServer. The JSON
 * reply's "result", "code" and "message" are mapped into a ResponseResult, and each network call
 * catches its own exceptions.
 */
public class GeofenceRepository
{
    /**
     * These static lists are shared by every caller in the process.
     */
    private static ArrayList<FamilyGroup> familyGroups;
    private static ArrayList<FamilyMember> familyMembers;
    private static ArrayList<Group> memberList;
    private static ArrayList<Geofence> geofences;

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through this
     * static field.
     */
    public static void setGeofenceList(Context context, ArrayList<Geofence> arrGeofences) {
        geofences = arrGeofences;
    }

    /**
     * Usn and name come from the stored session, not from the arguments. ShopItem price and
     * outRequest must be non-null, or the call reports FAIL.
     */
    public static ResponseResult setBuyGperProvisionSubscriptionItem(Context context, String productId, String orderId, String purchaseToken, ShopItem2 shopItem, FamilyOutRequest outRequest, String chargeType, String chargeStatus) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            // A null value reaches the server as the text "null", since "" + null yields "null".
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("product_id", "" + productId);
            itemList.put("name", "" + SessionState.getName(context));
            itemList.put("order_id", "" + orderId);
            itemList.put("purchase_token", "" + purchaseToken);
            itemList.put("billing_id", "" + shopItem.billingId);
            itemList.put("goods_sn", "" + outRequest.goodsSn);
            itemList.put("group_sn", "" + outRequest.groupSn);
            itemList.put("group_usn", "" + outRequest.groupUsn);
            // Non-digits are stripped, so a price of "$4.99" is sent as "499" and "₩3,300" as
            // "3300". The decimal point is dropped, not rounded.
            itemList.put("payment", "" + shopItem.price.replaceAll("\\D", ""));
            itemList.put("charge_type", "" + chargeType);
            itemList.put("charge_status", "" + chargeStatus);

            String jsonString = commApiServer(context, "gper_set_buy_provision_subscription_item2", itemList);
            // On a null, empty or "ERROR" reply nothing is parsed, and result is returned with
            // none of IsOk, Code or Message set here.
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if(apiResult.equals("OK")){
                    // Only an OK reply refreshes the session and reloads the family group. A
                    // rejected purchase leaves both as they were.
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                // A missing "code" or "message" throws into the catch below, which sets IsOk back
                // to false even after an OK result and the refresh above.
                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }


        return result;
    }
    public static ResponseResult setBuyGperSubscriptionItem(Context context, int sessionUsn, String productId, String orderId, String purchaseToken, ShopItem2 shopItem, FamilyOutRequest outRequest, String chargeType, String chargeStatus) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("name", "" + SessionState.getName(context));
            itemList.put("product_id", "" + productId);
            itemList.put("order_id", "" + orderId);
            itemList.put("purchase_token", "" + purchaseToken);
            itemList.put("billing_id", "" + shopItem.billingId);
            itemList.put("goods_sn", "" + outRequest.goodsSn);
            itemList.put("group_sn", "" + outRequest.groupSn);
            itemList.put("group_usn", "" + outRequest.groupUsn);
            itemList.put("payment", "" + shopItem.price.replaceAll("\\D", ""));
            itemList.put("charge_type", "" + chargeType);
            itemList.put("charge_status", "" + chargeStatus);

            String jsonString = commApiServer(context, "gper_set_buy_gper_subscription_item2", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if(apiResult.equals("OK")){
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    public static ResponseResult setBuyGperGlobalSubscriptionItem(Context context, int sessionUsn, String productId, String orderId, String purchaseToken, ShopItem2 shopItem, FamilyOutRequest outRequest, String chargeType, String chargeStatus) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("name", "" + SessionState.getName(context));
            itemList.put("product_id", "" + productId);
            itemList.put("order_id", "" + orderId);
            itemList.put("purchase_token", "" + purchaseToken);
            itemList.put("billing_id", "" + shopItem.billingId);
            itemList.put("goods_sn", "" + outRequest.goodsSn);
            itemList.put("group_sn", "" + outRequest.groupSn);
            itemList.put("group_usn", "" + outRequest.groupUsn);
            itemList.put("payment", "" + shopItem.price.replaceAll("\\D", ""));
            itemList.put("charge_type", "" + chargeType);
            itemList.put("charge_status", "" + chargeStatus);

            String jsonString = commApiServer(context, "gper_set_buy_gper_global_subscription_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if(apiResult.equals("OK")){
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Usn comes from the stored session. The other fields are sent as given, with ints written in
     * decimal.
     */
    public static ResponseResult setBuyGeofenceItem(Context context, int goodsSn, String action, int buySn, int buyCount, String autoRebuy, int groupSn, int groupUsn, String message) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("goods_sn", "" + goodsSn);
            itemList.put("buy_sn", "" + buySn);
            itemList.put("buy_count", "" + buyCount);
            itemList.put("action", "" + action);
            itemList.put("auto_rebuy", "" + autoRebuy);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("group_usn", "" + groupUsn);
            itemList.put("message", "" + message);

            String jsonString = commApiServer(context, "gper_set_buy_geofence_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    public static ResponseResult setBuyGperTicketItem(Context context, int goodsSn, String action, int buySn, int buyCount, String autoRebuy, int groupSn, int groupUsn, String message) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("goods_sn", "" + goodsSn);
            itemList.put("buy_sn", "" + buySn);
            itemList.put("buy_count", "" + buyCount);
            itemList.put("action", "" + action);
            itemList.put("auto_rebuy", "" + autoRebuy);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("group_usn", "" + groupUsn);
            itemList.put("message", "" + message);

            String jsonString = commApiServer(context, "gper_set_buy_gper_ticket_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                // Unlike most of the buy calls, an OK here does not refresh the session or the
                // family group.
                if (apiResult.equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Unlike the other item purchases, no group sn, group usn or message is sent.
     */
    public static ResponseResult setBuyLocationSaveItem(Context context, int goodsSn, String action, int buySn, int buyCount, String autoRebuy) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("goods_sn", "" + goodsSn);
            itemList.put("buy_sn", "" + buySn);
            itemList.put("buy_count", "" + buyCount);
            itemList.put("action", "" + action);
            itemList.put("auto_rebuy", "" + autoRebuy);

            String jsonString = commApiServer(context, "gper_set_buy_location_save_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    public static ResponseResult setFamilyAddGper(Context context, int partnerSn, int sortKey, int usn, String name, String beaconType, int beaconSn, String beaconName, File attachThumb, File attachOrigin, double latitude, double longitude, float accuracy, String locationProvider, String password) {
        ResponseResult result = new ResponseResult();
        try {
            String apiServer = AppConstants.API_SERVER_ADDR + "/api.php";
            HashMap<String, String> itemList = new HashMap<String, String>();
            HashMap<String, String> fileList = new HashMap<String, String>();

            if (attachThumb != null) {
                fileList.put("attach_thumb", attachThumb.getAbsolutePath());
            }
            if (attachOrigin != null) {
                fileList.put("attach_origin", attachOrigin.getAbsolutePath());
            }

            // Location is sent encrypted as "latitude/longitude/timestamp" when known
            String security_location = "";
            // A point on the equator or the prime meridian counts as unknown. Latitude 0.0 with
            // longitude 127.0 sends an empty location_crypto.
            if (latitude != 0 && longitude != 0) {
                // The third field is Date.getTime(), milliseconds since the epoch, taken when the
                // request is built.
                security_location = CryptoUtil.encrypt("ENCRYPTION_KEY", latitude + "/" + longitude + "/" + new Date().getTime());
            }

            itemList.put("session", SessionState.getSessionKey(context));
            itemList.put("platform", SessionState.getPlatform(context));
            itemList.put("app_info", SessionState.getAppInfo(context));
            itemList.put("sort_key", "" + sortKey);
            itemList.put("partner_sn", "" + partnerSn);
            itemList.put("usn", "" + usn);
            // URLEncoder turns spaces into "+" and non-ASCII bytes into %XX, so "Home Tag" is sent
            // as "Home+Tag". A null name or beaconName throws NullPointerException and the call
            // reports FAIL.
            itemList.put("name", URLEncoder.encode(name, "UTF-8"));
            itemList.put("beacon_type", beaconType);
            itemList.put("beacon_sn", "" + beaconSn);
            itemList.put("beacon_name", URLEncoder.encode(beaconName, "UTF-8"));
            itemList.put("location_accuracy", "" + accuracy);
            itemList.put("location_provider", locationProvider);
            itemList.put("location_crypto", security_location);
            itemList.put("password", password);

            String jsonString = commApiServer(context, "gper_set_family_add_gper", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                    // CodeSn is read from the reply's "usn" only on an OK result.
                    result.CodeSn = jsonObject.getInt("usn");

                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
            }
        } catch (Exception e) {
            // On failure this method sets only Code; Message is left unset.
            result.IsOk = false;
            result.Code = "FAIL";
        }

        return result;
    }

    /**
     * The sn and memberSn arguments are sent as partner_sn and usn, not the session's own usn.
     */
    public static ResponseResult setCatchLocMemberAgree(Context context, int sn, int memberSn, String type) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("partner_sn", "" + sn);
            itemList.put("usn", "" + memberSn);
            itemList.put("action", "" + type);

            String jsonString = commApiServer(context, "set_catchloc_member_agree", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    result.IsOk = true;
                    // Refreshes with an empty mode rather than the "UPDATE" used by the purchase
                    // calls, then clears the pending member request. Neither happens unless the
                    // reply is OK.
                    SessionState.RefreshSession(context, "");
                    AppUtil.setCatchLocMemberRequest(context, "");

                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    public static ResponseResult setBuyProtectDeviceLostItem(Context context, String action, int buySn, int buyCount, String autoRebuy, int groupSn, int groupUsn, String message) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("buy_sn", "" + buySn);
            itemList.put("buy_count", "" + buyCount);
            itemList.put("action", "" + action);
            itemList.put("auto_rebuy", "" + autoRebuy);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("group_usn", "" + groupUsn);
            itemList.put("message", "" + message);

            String jsonString = commApiServer(context, "set_buy_protect_device_lost_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                // An OK here does not refresh the session or the family group.
                if (apiResult.equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    /**
     * Returns a new list, which is empty when the input is null or empty and is never null.
     */
    public static ArrayList<InventoryInfo> setAddDescItemInfo(Context context, ArrayList<InventoryInfo> list) {
        String currentUuid;
        InventoryInfo newItem;
        InventoryInfo currentItem;
        ArrayList<InventoryInfo> newList = new ArrayList<>();

        int memberCount = 0;

        if (list != null) {
            if (list.size() > 0) {
                for (int d = 0; d < list.size(); d++) {
                    currentUuid = list.get(d).itemType;
                    // Only SHOP_NORMAL_GPER items are kept and every other type is dropped.
                    // itemType must be non-null, since equals is called on it.
                    if (currentUuid.equals("SHOP_NORMAL_GPER")) {
                        newItem = new InventoryInfo();
                        currentItem = list.get(d);
                        int orderSn = list.get(d).itemSn;
                        // Family-add items are matched to slots in list order. With a default
                        // family size of 4, the first, second and third such items look up member
                        // sns 4, 5 and 6.
                        if (orderSn == AppConstants.SERVER_SETTINGS.SHOP_FAMY_ADD_ITEM) {
                            // Extra family slots follow the default family size
                            int memberSn = AppConstants.SERVER_SETTINGS.DEFAULT_FAMILY_SIZE + memberCount;
                            int memberGroupSn = getGroupSn(memberSn);
                            if (memberGroupSn > 0) {
                                // The returned group is read without a null check, so getGroupInfo
                                // must find a group for any positive group sn.
                                FamilyGroup familyItem = getGroupInfo(memberGroupSn);

                                int groupSn = familyItem.groupSn;
                                String name = familyItem.name;

                                // This writes into the caller's InventoryInfo object. The returned
                                // list holds the same instances as the input list.
                                currentItem.groupSn = groupSn;
                                currentItem.groupName = name;
                            }
                            // The count advances even when no group is found, so later items keep
                            // their slot position.
                            memberCount++;
                        }

                        newList.add(currentItem);
                    }
                }
            }
        }

        return newList;
    }

    public static ResponseResult setBlock(Context context, int sn, int groupSn, boolean isBlock) {
        ResponseResult result = new ResponseResult();
        try {
            // The block flag travels as "Y" or "N".
            String strBlock = "N";
            if (isBlock) {
                strBlock = "Y";
            }

            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + sn);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("block", "" + strBlock);

            String jsonString = commApiServer(context, "gper_set_block", itemList);
            // There is no "ERROR" check here. An "ERROR" reply fails to parse as JSON and ends in
            // the empty catch, as does any other exception, so Code and Message are never set.
            if (jsonString != null && !jsonString.equals("")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                result.IsOk = jsonObject.getString("result").equals("OK");
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static ResponseResult setGeofenceSetting(Context context, int geofenceSn, int groupSn, int groupUsn, String geofenceName, int radius, boolean checkIn, boolean checkOut, double latitude, double longitude) {
        ResponseResult result = new ResponseResult();

        // Check-in and check-out flags travel as "Y" or "N".
        String checkInStr = checkIn ? "Y" : "N";
        String checkOutStr = checkOut ? "Y" : "N";

        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("geofence_sn", "" + geofenceSn);
            itemList.put("group_sn", "" + groupSn);
            itemList.put("group_usn", "" + groupUsn);
            // The name is sent as given, without the URL encoding applied to names in
            // setFamilyAddGper.
            itemList.put("geofence_name", "" + geofenceName);
            itemList.put("geofence_radius", "" + radius);
            itemList.put("geofence_check_in", "" + checkInStr);
            itemList.put("geofence_check_out", "" + checkOutStr);
            // Doubles use Java's default text form, so 37.5665 goes as "37.5665" but 0.0001 goes
            // as "1.0E-4".
            itemList.put("geofence_latitude", "" + latitude);
            itemList.put("geofence_longitude", "" + longitude);

            String jsonString = commApiServer(context, "set_geofence_setting", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if (apiResult.equals("OK")) {
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    public static ResponseResult setChargeItem(Context context, String billingId, String productId, String orderId, String payment, String chargeType, String chargeStatus, String purchaseToken) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + SessionState.getUsn(context));
            itemList.put("billing_id", "" + billingId);
            itemList.put("product_id", "" + productId);
            itemList.put("order_id", "" + orderId);
            itemList.put("purchase_token", "" + purchaseToken);
            // Amount is always "0". Payment is passed through unchanged, without the digit
            // stripping the buy calls apply to the item price.
            itemList.put("amount", "0");
            itemList.put("payment", "" + payment);
            itemList.put("charge_type", "" + chargeType);
            itemList.put("charge_status", "" + chargeStatus);

            String jsonString = commApiServer(context, "gper_set_charge_item", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
                String apiResult = jsonObject.getString("result");
                if(apiResult.equals("OK")){
                    SessionState.RefreshSession(context, "UPDATE");
                    setMyFamilyGroup(context, null, null);
                    result.IsOk = true;
                } else {
                    result.IsOk = false;
                }

                result.Code = jsonObject.getString("code");
                result.Message = jsonObject.getString("message");
            }
        } catch (Exception e) {
            result.IsOk = false;
            result.Code = "FAIL";
            result.Message = e.getMessage();
        }

        return result;
    }

    public static ResponseResult setFirmwareInfo(Context context, int bsn, String type, String version) {
        ResponseResult result = new ResponseResult();

        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("bsn", "" + bsn);
            itemList.put("type", "" + type);
            itemList.put("version", "" + version);

            String jsonString = commApiServer(context, "set_firmware_version_info", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONObject jsonObject = new JSONObject(jsonString);
            }

        } catch (Exception e) {

        }

        return result;
    }

    public static void send_direct_purchase_subscription(Context context) {
        new ArrayList<>();

        try {
            HashMap<String, String> itemList = new HashMap<String, String>();

            String jsonString = commApiServer(context, "send_direct_purchase_subscription", itemList);
            if (jsonString != null && !jsonString.equals("") && !jsonString.equals("ERROR")) {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i=0; i< jsonArray.length(); i++) {
                    jsonArray.getJSONObject(i);
                }
            }

        } catch (Exception e) {

        }

    }

    public static ResponseResult sendRequestExtensionPush(Context context, int usn, int bsn, String bleName, String type) {
        ResponseResult result = new ResponseResult();
        try {
            HashMap<String, String> itemList = new HashMap<String, String>();
            itemList.put("usn", "" + usn);
            itemList.put("bsn", "" + bsn);
            itemList.put("ble_name", "" + bleName);
            itemList.put("type", "" + type);

            String jsonString = commApiServer(context, "send_requset_extension_push", itemList);
            if (jsonString != null && !jsonString.equals("")) {
                if (!jsonString.equals("ERROR")) {

                }
            }

        } catch (Exception e) {
            // Failures are only logged, and result goes back as it was created.
            AppUtil.setLog("e : " + e.getMessage());
        }

        return result;
    }
}
