/*
 * Holds app-wide settings as public mutable fields with built-in defaults: location engine order,
 * timing and distance thresholds, family and history-day limits, shop item codes, popup texts and
 * links, and beacon and server-status settings. Nothing here validates or recomputes a value, so
 * code that overwrites a field changes it for every reader of the same instance. The time fields
 * are long values built from products of minutes or days down to milliseconds.
 */
package com.vellario.android.gper.global.model;

import java.util.ArrayList;

public class AppConfig {

    public boolean IS_RESET = false;

    public String LOCATION_ENGINE_1ST = "CLIENT";
    public String LOCATION_ENGINE_2ND = "MANAGER";

    public long LOCATION_UPDATE_TIME = 25000;
    public long BLE_SCAN_TIME = 25000;
    public long GPS_FIND_TIME = 10000;

    public float LOCATION_MIN_DISTANCE = 50;
    public float LOCATION_MIN_DISTANCE_REALTIME = 20;
    public float LOCATION_MIN_DISTANCE_DEVICE = 5;
    public float LOCATION_RETRY_DISTANCE = 500;
    public float LOCATION_MAX_SPEED = 30;
    public float LOCATION_MIN_ACCURACY = 50;
    public boolean LOCATION_MIN_ACCURACY_CUT = false;

    /**
     * 10 * 60 * 1000 = 600000; the other minute-based fields follow the same pattern, e.g. 120 *
     * 60 * 1000 = 7200000 for the alert time below.
     */
    public long LOCATION_MIN_TIME = 10 * 60 * 1000;
    public long LOCATION_MIN_REALTIME = 1 * 60 * 1000;
    public long STATUS_MIN_TIME = 15 * 60 * 1000;
    public long LOCATION_UPDATE_ALERT_MIN_TIME = 120 * 60 * 1000;
    public long LOCATION_UPDATE_ERROR_MIN_TIME = 30 * 60 * 1000;
    public long LOCATION_FAMLIY_REQUEST_MIN_TIME = 30 * 60 * 1000;
    public float LOCATION_MIN_DISTANCE_CELLTOWER = 0;

    /**
     * The product is computed in int before widening to long: 5 * 24 * 60 * 60 * 1000 = 432000000
     * fits below Integer.MAX_VALUE, but a day count of 25 would give 2160000000 and overflow
     * before widening.
     */
    public long ITEM_REBUY_ALERT_TIME = 5 * 24 * 60 * 60 * 1000;

    public int DEFAULT_FAMILY_SIZE = 1;
    public int DEFAULT_FAMILY_MEMBER_SIZE = 3;
    public int MAX_FAMILY_SIZE = 10;
    public int MAX_FAMILY_MEMBER_SIZE = 10;

    public int LOCATION_DAYS_DEFAULT = 1;
    public int LOCATION_DAYS_MIN = 3;
    public int LOCATION_DAYS_MAX = 10;

    /**
     * Integer item codes; the defaults are all distinct and not in numeric order, so refer to a
     * code by its field rather than by position.
     */
    public int SHOP_FAMY_ADD_ITEM = 1;
    public int SHOP_NOTIFY_LOCATION_ITEM = 3;
    public int SHOP_PROTECT_DEVICE_LOST_ITEM = 4;
    public int SHOP_PACKAGE_ITEM = 13;
    public int SHOP_BLE_DEVICE = 14;
    public int SHOP_LOCATION_SAVE = 45;
    public int SHOP_LOCATION_SAVE_30 = 44;
    public int SHOP_GPER_TICKET_30 = 21;
    public int SHOP_GPER_SUBSCRIPTION = 42;
    public int SHOP_RETAIN_SUBSCRIPTION = 43;
    public int SHOP_GPER_SUBSCRIPTION_3G = 49;

    public int SHOP_GPER_3G_90 = 61;
    public int SHOP_GPER_3G_180 = 62;

    public int SHOP_GPER_LORA_90 = 63;
    public int SHOP_GPER_LORA_180 = 64;

    public int SHOP_GPER_RETAIN_90 = 65;
    public int SHOP_GPER_RETAIN_180 = 66;

    public int SHOP_CATCHLOC_GPER_TICKET_30 = 36;
    public int SHOP_CATCHLOC_GPER_RETAIN_30 = 38;
    public int SHOP_CATCHLOC_GPER_RETAIN_SUBSCRIPTION = 41;
    public int SHOP_CATCHLOC_GPER_TICKET_SUBSCRIPTION = 40;

    public int SHOP_GPER_DEVICE = 48;

    public int SHOP_GEOFENCE_30 = 46;
    public int SHOP_GEOFENCE_365 = 47;

    public int MINIMAL_VERSION = 101;
    public String GEOCODE_ADDRESS = "KOSTAT";

    public long MEMBER_INFO_REFRESH_MIN_TIME = 10 * 60 * 1000;

    public boolean IS_APP_INFO = false;

    public String MAIN_EVENT_POPUP = "";
    /**
     * 86400000 equals 24 * 60 * 60 * 1000, on the same millisecond scale as the other time fields.
     */
    public long MAIN_EVENT_POPUP_MIN_TIME = 86400000;
    public String MAIN_EVENT_POPUP_LINK = "";

    /**
     * Package identifiers held as plain strings; the array has a fixed size, so adding entries
     * means replacing the array.
     */
    public String[] FAKE_LOCATION_APP_INFO = { "kr.woot0pia.gps", "com.tistory.maxxgreen.app.virtuallocation", "com.lexa.fakegps", "com.incorporateapps.fakegps.fre", "com.gpslocation.prankapp", "com.ocd.dev.gpsforger", "in.andro.locationforgerfornoroot", "com.fakegps.mock", "com.my.fake.location" };

    public int DEFAULT_SELECTED_CHARGE = 100;

    /**
     * Each AppConfig gets its own ServerStatus and its own empty beacon list, so instances share
     * no nested state.
     */
    public ServerStatus SERVER_STATUS = new ServerStatus();
    public ArrayList<BeaconConfig> BEACON_UUID = new ArrayList<>();

    public boolean DAUM_MAP_ENABLE = true;

    public int AD_RATE_CAULY = 50;

    public int SETTING_BLUETOOTH_DEFAULT = 0;

    public boolean IS_SHOW_POI_INFO = false;

    public long BLE_SOS_SEND_SKIP = 60000;

    public long BLE_SOS_RECEIVE_SKIP = 60000;

    public String[] BACKGROUND_RECOVER_MODE = { "LG-F600K" };

    public String LAST_GPER_VERSION = "0.0.0";

    public int LAST_GPER_VERSION_CODE = 0;

    /**
     * Eight radii in ascending order from 500 to 5000.
     */
    public int[] GEOFENCE_RADIUS = { 500, 1000, 1500, 2000, 2500, 3000, 4000, 5000 };

    public String ADMIN_EVENT_POPUP = "";
    public String ADMIN_EVENT_POPUP_LINK = "";
    public String ADMIN_EVENT_POPUP_START = "";
    public String ADMIN_EVENT_POPUP_END = "";
    public long ADMIN_EVENT_POPUP_MIN_TIME = 0;

    public String WEB_PAYMENT_EVENT_POPUP = "";
    public String WEB_PAYMENT_EVENT_POPUP_LINK = "";
    public String WEB_PAYMENT_EVENT_POPUP_START = "";
    public String WEB_PAYMENT_EVENT_POPUP_END = "";
    public long WEB_PAYMENT_EVENT_POPUP_MIN_TIME = 0;

    public String APK_DOWNLOAD_LINK = "";
    public String APK_NAME = "";
}
