// Stand-in for the app's API server, which can't be had: the reply shapes the app's parsers
// read (member, group, item, lost-device and location rows), each key with the type the app
// reads it as (getInt -> number, getString -> string, getLong -> number of seconds).
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Rows {
    private Rows() {}

    /** my_info / gper_member_verify. */
    static Map<String, Object> memberFull(Store s, Store.Member m) {
        Store.Loc last = s.lastLoc(m.usn);
        return Json.obj(
                "last_location_crypto", s.lastLocationCrypto(m.usn),
                "platform", m.platform,
                "partner_sn", m.partnerSn,
                "partner_type", m.partnerType,
                "object_status", m.objectStatus,
                "app_info", m.appInfo,
                "usn", m.usn,
                "reg_id", m.regId,
                "valid_date", m.validDate,
                "phone", m.phone,
                "phone_global", m.email,
                "user_id", m.userId,
                "global_number", m.globalNumber,
                "name", m.name,
                "profile", m.profile,
                "sex", m.sex,
                "birth", m.birth,
                "status", m.status,
                "image_name", m.imageName,
                "path", m.path,
                "reg_date", m.regDate,
                "last_login", m.lastLogin,
                "last_accuracy", last == null ? 0.0 : last.accuracy,
                "password", m.password,
                "version_code", m.versionCode,
                "version", m.version,
                "geofence", s.geofenceCount(m),
                "pin_code", m.pinCode,
                "lost_status", m.lostStatus,
                "sos_phone", m.sosPhone,
                "device_settings", m.deviceSettings,
                "device_status", m.deviceStatus,
                "location_status", m.locationStatus,
                "time_status", m.timeStatus,
                "location_realtime", m.locationRealtime,
                "location_enable", m.locationEnable);
    }

    /** The row an unknown or signed-out user gets: every key present, usn 0. */
    static Map<String, Object> memberNone(Store s) {
        Store.Member none = new Store.Member();
        none.usn = 0;
        none.status = "";
        none.platform = "";
        none.appInfo = "";
        return memberFull(s, none);
    }

    /** family_info / get_family_list / gper_get_member_list / gper_get_gper_list rows. */
    static Map<String, Object> memberRow(Store s, Store.Member m, Store.Membership ms) {
        Store.Loc last = s.lastLoc(m.usn);
        return Json.obj(
                "last_location_crypto", s.lastLocationCrypto(m.usn),
                "platform", m.platform,
                "partner_sn", m.partnerSn,
                "type", m.type,
                "usn", m.usn,
                "group_sn", ms == null ? 0 : ms.groupSn,
                "phone", m.phone,
                "phone_global", m.email,
                "user_id", m.userId,
                "name", m.name,
                "profile", m.profile,
                "password", m.password,
                "invite_usn", ms == null ? 0 : ms.inviteUsn,
                "mode", m.withdrawn ? 2 : ms == null ? 0 : ms.mode,
                "ble_sn", m.bleSn,
                "ble_type", m.bleType,
                "status", ms == null ? m.status : ms.status,
                "image_name", m.imageName,
                "path", m.path,
                "reg_date", ms == null ? m.regDate : ms.regDate,
                "last_login", m.lastLogin,
                "lost_status", m.lostStatus,
                "version", m.version,
                "version_code", m.versionCode,
                "geofence", s.geofenceCount(m),
                "battery", m.battery,
                "device_settings", m.deviceSettings,
                "valid_date", m.validDate,
                "device_status", m.deviceStatus,
                "location_status", m.locationStatus,
                "time_status", m.timeStatus,
                "location_realtime", m.locationRealtime,
                "premium_remain", 0,
                "last_accuracy", last == null ? 0.0 : last.accuracy,
                "last_location_in_date", last == null ? 0L : last.inDate,
                "last_location_out_date", last == null ? 0L : last.outDate,
                "location_check_date", last == null ? 0L : last.regDate,
                "location_interval", m.interval);
    }

    /** gper_get_member_info: the union of what its three readers take. */
    static Map<String, Object> memberOne(Store s, Store.Member m, Store.Membership ms) {
        Map<String, Object> row = memberFull(s, m);
        row.putAll(memberRow(s, m, ms));
        return row;
    }

    static Map<String, Object> groupRow(Store s, Store.Group g, Store.Membership ms) {
        Store.Member master = s.members.get(g.masterUsn);
        return Json.obj(
                "member_item", new ArrayList<>(),
                "group_sn", g.groupSn,
                "group_name", g.name,
                "mode", ms.mode,
                "status", ms.status,
                "invite_usn", ms.inviteUsn,
                "master_usn", g.masterUsn,
                "master_phone", master == null ? "" : master.phone,
                "master_name", master == null ? "" : master.name,
                "master_image", master == null ? "" : master.imageName,
                "max_member", g.maxMember);
    }

    static Map<String, Object> lostRow(Store s, Store.Member d, Store.Group g) {
        return Json.obj(
                "usn", d.usn,
                "name", d.name,
                "group_sn", g == null ? 0 : g.groupSn,
                "group_name", g == null ? "" : g.name,
                "mode", 0,
                "version_code", d.versionCode,
                "lost_status", d.lostStatus,
                "buy_sn", 0,
                "device_status", d.deviceStatus,
                "location_status", d.locationStatus);
    }

    static Map<String, Object> locPoint(Store.Loc l) {
        return Json.obj(
                "crypto", Crypto.location(l.lat, l.lng, l.inDate * 1000L),
                "accuracy", l.accuracy,
                "provider", l.provider,
                "in_date", l.inDate,
                "out_date", l.outDate,
                "reg_date", l.regDate,
                "log_date", l.logDate,
                "poi_info", l.poiInfo,
                "battery", l.battery);
    }

    /** get_device_info2 row. */
    static Map<String, Object> deviceStatus(Store s, int bleSn) {
        Store.Hardware h = s.hardware(bleSn, false);
        return Json.obj(
                "ble_sn", bleSn,
                "device_mgmt_protocol", h == null ? "GPERG" : h.protocol,
                "provision_status", h == null ? "" : h.provisionStatus,
                "provision_valid_date", h == null ? "" : h.provisionValidDate,
                "service_stop", "",
                "service_stop_cancel", "",
                "service_stop2", "",
                "service_stop2_cancel", "",
                "service_cancel", "");
    }

    static List<Object> list() { return new ArrayList<>(); }
}
