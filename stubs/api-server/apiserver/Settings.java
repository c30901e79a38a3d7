// Stand-in for the app's API server, which can't be had: the server's own content and
// configuration (settings of get_server_settings2, starter notices, the goods and charge catalogs), seeded
// once when the store is made; everything here can be changed through ApiServer.setSetting.
package apiserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class Settings {
    private Settings() {}

    static void seed(Store s) {
        Map<String, Object> c = s.settings;
        c.put("location_engine_1st", "CLIENT");
        c.put("location_engine_2nd", "MANAGER");
        c.put("location_update_time", 25000L);
        c.put("ble_scan_time", 25000L);
        c.put("gps_find_time", 10000L);
        c.put("location_min_distance", 50.0);
        c.put("location_min_distance_realtime", 20.0);
        c.put("location_min_distance_device", 5.0);
        c.put("location_retry_distance", 500.0);
        c.put("location_max_speed", 30.0);
        c.put("location_min_accuracy", 50.0);
        c.put("location_min_time", 600000L);
        c.put("location_min_realtime", 60000L);
        c.put("location_min_distance_celltower", 0.0);
        c.put("status_min_time", 900000L);
        c.put("location_update_alert_min_time", 7200000L);
        c.put("location_update_error_min_time", 1800000L);
        c.put("location_family_reqeust_min_time", 1800000L);
        c.put("item_rebuy_alert_time", 432000000L);
        c.put("default_family_size", 1);
        c.put("default_family_member_size", 3);
        c.put("default_selected_charge", 100);
        c.put("max_family_size", 10);
        c.put("max_family_member_size", 10);
        c.put("location_days_default", 1);
        c.put("location_days_min", 3);
        c.put("location_days_max", 10);
        c.put("shop_famy_add_item", 1);
        c.put("shop_notify_location_item", 3);
        c.put("shop_package_item", 13);
        c.put("shop_ble_device", 14);
        c.put("minimal_version", 1);
        c.put("member_info_refresh_min_time", 600000L);
        c.put("main_event_popup", "");
        c.put("main_event_popup_link", "");
        c.put("main_event_popup_min_time", 86400000L);
        c.put("geocode_address", "KOSTAT");
        c.put("ad_rate_cauly", 0);
        c.put("setting_bluetooth_default", 0);
        c.put("admin_event_popup", "");
        c.put("admin_event_popup_link", "");
        c.put("admin_event_popup_start", "");
        c.put("admin_event_popup_end", "");
        c.put("admin_event_popup_min_time", 0L);
        c.put("web_payment_event_popup", "");
        c.put("web_payment_event_popup_link", "");
        c.put("web_payment_event_popup_start", "");
        c.put("web_payment_event_popup_end", "");
        c.put("web_payment_event_popup_min_time", 0L);
        c.put("apk_download_link", "");
        c.put("apk_name", "");
        // api_server_addr, location_server_addr, attach_server_addr: this server's own address
        c.put("home_url", "https://www.service.example");   // the app's home page: its invite links open the app
        c.put("is_app_info", "N");
        c.put("daum_map_enable", "Y");
        c.put("location_min_accuracy_cut", "N");
        c.put("show_poi_info", "N");
        c.put("fake_location_app_info", new ArrayList<>());
        c.put("background_recover_mode", new ArrayList<>());
        c.put("famy_beacon_uuid", new ArrayList<>(List.of(
                Json.obj("UUID", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", "TYPE", "GPER", "URL", ""))));
        c.put("geofence_radius", new ArrayList<>(Arrays.asList(500, 1000, 1500, 2000, 2500, 3000, 4000, 5000)));
        c.put("last_version_gper", "1.0.0");
        // not part of get_server_settings2:
        c.put("last_app_version", 1);               // get_news_info last_version
        c.put("server_stop", null);                 // {status,type,from,to} -> check_server_status answers SERVER_STOP::
        c.put("app_hash", "");                      // get_server_hash; "" = derived from app_package
        c.put("app_package", "com.vellario.android.gper.global");
        c.put("pois", new ArrayList<>());           // get_poi_list: {poi_sn,poi_type,poi_name,poi_info,latitude,longitude}
        c.put("places", new ArrayList<>());         // /v2/local/search/address.json: {address_name,x (longitude),y (latitude)}
        c.put("partner_licenses", new ArrayList<>()); // get_partner_info rows: {partner_sn, amount2, amount3, ...}

        s.addNotice("GPER_NOTICE", "Welcome", "This server keeps your family, trackers and their locations.", "");
        s.addNotice("GPER_HELP", "Registering a tracker", "Scan the tracker, name it and set a password.", "");
    }

    static final String[] SETTINGS_KEYS = {
            "location_engine_1st", "location_engine_2nd", "location_update_time", "ble_scan_time", "gps_find_time",
            "location_min_distance", "location_min_distance_realtime", "location_min_distance_device",
            "location_retry_distance", "location_max_speed", "location_min_accuracy", "location_min_time",
            "location_min_realtime", "location_min_distance_celltower", "status_min_time",
            "location_update_alert_min_time", "location_update_error_min_time", "location_family_reqeust_min_time",
            "item_rebuy_alert_time", "default_family_size", "default_family_member_size", "default_selected_charge",
            "max_family_size", "max_family_member_size", "location_days_default", "location_days_min",
            "location_days_max", "shop_famy_add_item", "shop_notify_location_item", "shop_package_item",
            "shop_ble_device", "minimal_version", "member_info_refresh_min_time", "main_event_popup",
            "main_event_popup_link", "main_event_popup_min_time", "geocode_address", "ad_rate_cauly",
            "setting_bluetooth_default", "admin_event_popup", "admin_event_popup_link", "admin_event_popup_start",
            "admin_event_popup_end", "admin_event_popup_min_time", "web_payment_event_popup",
            "web_payment_event_popup_link", "web_payment_event_popup_start", "web_payment_event_popup_end",
            "web_payment_event_popup_min_time", "apk_download_link", "apk_name",
            "api_server_addr", "home_url", "location_server_addr", "attach_server_addr",
            "is_app_info", "daum_map_enable", "location_min_accuracy_cut", "show_poi_info",
            "fake_location_app_info", "background_recover_mode", "famy_beacon_uuid", "geofence_radius",
            "last_version_gper"};

    /** The get_server_settings2 object, in the order the app reads it. */
    static Map<String, Object> serverSettings(Store s, String baseUrl) {
        Map<String, Object> out = Json.obj();
        for (String k : SETTINGS_KEYS) {
            switch (k) {
                case "api_server_addr": case "location_server_addr": case "attach_server_addr":
                    out.put(k, baseUrl);
                    break;
                case "last_version_gper":
                    Store.Firmware fw = s.firmware.get("GPER");
                    out.put(k, fw != null ? fw.version : s.settings.get(k));
                    break;
                default:
                    out.put(k, s.settings.get(k));
            }
        }
        return out;
    }

    /** The goods catalog (server content); buying any of it is refused. */
    static List<Object> goods(Store s) {
        List<Object> out = new ArrayList<>();
        out.add(good(48, "GPER tracker", "Bluetooth tracker", 39000, "KRW", 0, "SHOP_NORMAL_DEVICE"));
        out.add(good(21, "Service ticket 30 days", "30 days of tracking service", 3300, "KRW", 30, "SHOP_NORMAL_GPER"));
        out.add(good(42, "Monthly subscription", "Tracking service renewed monthly", 3300, "KRW", 30, "SHOP_NORMAL_GPER"));
        out.add(good(43, "Retain subscription", "Keeps the tracker's line while it rests", 1100, "KRW", 30, "SHOP_RETAIN_GPER"));
        out.add(good(49, "3G subscription", "3G tracking service renewed monthly", 5500, "KRW", 30, "SHOP_NORMAL_GPER"));
        return out;
    }

    /**
     * The wallet's charge products (server content) sold through Google Play, for the Android app
     * (its session fields overwrite the platform it asks for with GPER_AND); none is ever charged here.
     */
    static List<Object> chargeProducts(String platform) {
        List<Object> out = new ArrayList<>();
        if (!"GOOGLE".equals(platform) && !"GPER_AND".equals(platform)) return out;
        out.add(Json.obj("billing_id", "heart_10", "amount", 10, "bonus", 0, "price", 1100, "discount_rate", 0));
        out.add(Json.obj("billing_id", "heart_50", "amount", 50, "bonus", 5, "price", 5500, "discount_rate", 10));
        out.add(Json.obj("billing_id", "heart_100", "amount", 100, "bonus", 15, "price", 11000, "discount_rate", 15));
        return out;
    }

    private static Map<String, Object> good(int sn, String name, String desc, int price, String unit, int days, String itemType) {
        return Json.obj("goods_sn", sn, "goods_type", "SHOP_GPER", "remarks", name, "price", price, "unit", unit,
                "item_sn", sn, "item_name", name, "item_desc", desc, "item_type", itemType, "image", "",
                "info_link", "", "buy_link", "", "valid_day", days, "package_info", "");
    }
}
