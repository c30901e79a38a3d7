// Stand-in for the app's API server, which can't be had: family groups and invitations,
// tracked devices (registration, listing, info, password, interval, serial), member lookups
// and the firmware record.
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer.Action;
import apiserver.ApiServer.Req;

import static apiserver.ApiServer.done;
import static apiserver.ApiServer.res;

final class FamilyActions {
    private FamilyActions() {}

    static void register(Map<String, Action> a) {
        a.put("gper_get_group_list", FamilyActions::groupList);
        a.put("get_family_list", FamilyActions::familyList);
        a.put("gper_request_family_add", FamilyActions::requestFamilyAdd);
        a.put("gper_set_family_add", FamilyActions::invite);
        a.put("gper_set_family_add_sns", FamilyActions::inviteByLink);
        a.put("gper_set_family_accept", FamilyActions::accept);
        a.put("gper_request_family_out", FamilyActions::leave);
        a.put("gper_set_block", FamilyActions::block);
        a.put("set_family_add_ble", FamilyActions::addBle);
        a.put("get_regist_member_list", FamilyActions::registMemberList);
        a.put("gper_get_gper_list", FamilyActions::gperList);
        a.put("gper_get_member_list", FamilyActions::memberList);
        a.put("gper_get_member_info", FamilyActions::memberInfo);
        a.put("get_ble_device_info", FamilyActions::bleDeviceInfo);
        a.put("get_device_info", FamilyActions::deviceInfo);
        a.put("get_device_info2", FamilyActions::deviceInfo2);
        a.put("get_device_lost_list", FamilyActions::lostList);
        a.put("get_provision_status", FamilyActions::provisionStatus);
        a.put("gper_check_regist_gper_app", FamilyActions::checkRegist);
        a.put("gper_set_family_add_gper", FamilyActions::addGper);
        a.put("get_encrypt_data", r -> res(Crypto.encrypt(Crypto.DEVICE_PASSWORD_KEY, r.s("data"))));
        a.put("gper_set_gper_filter_reset", FamilyActions::filterReset);
        a.put("set_location_interval3", FamilyActions::interval);
        a.put("set_device_ble_sn", FamilyActions::changeBleSn);
        a.put("change_password", FamilyActions::changePassword);
        a.put("gper_device_profile_update", FamilyActions::deviceProfile);
        a.put("get_firmware_info2", FamilyActions::firmwareInfo);
        a.put("set_firmware_version_info", FamilyActions::firmwareVersion);
    }

    // ------------------------------------------------------------------ groups

    private static Object groupList(Req r) {
        List<Object> out = new ArrayList<>();
        Store.Member me = r.me("usn");
        if (me == null) return out;
        for (Store.Membership ms : r.store.membershipsOf(me.usn)) out.add(Rows.groupRow(r.store, r.store.groups.get(ms.groupSn), ms));
        return out;
    }

    /** One row per membership of the groups asked for ("12/15/20") that the caller belongs to. */
    private static Object familyList(Req r) {
        Store s = r.store;
        Store.Member caller = r.sessionMember();
        List<Object> out = new ArrayList<>();
        for (String part : r.s("group").split("[/,\\s]+")) {
            int sn;
            try {
                sn = Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (!s.groups.containsKey(sn) || (caller != null && s.membership(sn, caller.usn) == null)) continue;
            for (Store.Membership ms : s.membersOf(sn)) out.add(Rows.memberRow(s, s.members.get(ms.usn), ms));
        }
        return out;
    }

    /** Joins the group of a device that is already registered (its password is checked by the app). */
    private static Object requestFamilyAdd(Req r) {
        Store s = r.store;
        Store.Group g = s.groups.get(r.i("group_sn"));
        Store.Member me = r.me("usn");
        if (g == null || me == null) return res("FAIL", "usn", 0, "code", "NO_DATA");
        if (s.isConfirmed(g.groupSn, me.usn)) return res("FAIL", "usn", g.deviceUsn, "code", "ALREADY_GROUP_MEMBER");
        if (s.personCount(g.groupSn) >= g.maxMember) return res("FAIL", "usn", g.deviceUsn, "code", "EXCEED_MAX_MEMBER_COUNT");
        if (s.devicesOf(me.usn).size() >= s.intSetting("max_family_size"))
            return res("FAIL", "usn", g.deviceUsn, "code", "EXCEED_MAX_MEMBER_COUNT");
        s.join(g, me.usn, "C", g.masterUsn);
        s.groupMessage(g, 0, 11001, me.name + " joined " + g.name + ".");
        return res("OK", "usn", g.deviceUsn, "code", "OK");
    }

    private static Map<String, Object> inviteReply(String result, String status, int usn, String phone, String message) {
        return res(result, "status", status, "usn", usn, "phone", phone, "message", message, "sms_message", "", "code", status);
    }

    /** Invites the person holding a 9-character PIN into a group (membership "R"). */
    private static Object invite(Req r) {
        Store s = r.store;
        Store.Member invitee = s.byPin(r.s("to_pincode").trim());
        if (invitee == null) return inviteReply("NO_DATA", "NO_DATA", 0, "", "PIN not found");
        Store.Group g = s.groups.get(r.i("group_sn"));
        int actor = r.i("action_usn") > 0 ? r.i("action_usn") : r.i("usn");
        if (g == null || !s.isConfirmed(g.groupSn, actor)) return inviteReply("FAIL", "NO_PERMISSION", 0, "", "not a member of this group");
        Store.Membership existing = s.membership(g.groupSn, invitee.usn);
        if (existing != null) return inviteReply("FAIL", "ALREADY_GROUP_MEMBER", invitee.usn, invitee.phone, "already invited");
        if (s.personCount(g.groupSn) >= g.maxMember) return inviteReply("FAIL", "EXCEED_MAX_MEMBER_COUNT", 0, "", "group is full");
        s.join(g, invitee.usn, "R", actor);
        String from = r.decoded("name").isEmpty() ? nameOf(s, actor) : r.decoded("name");
        s.addMessage(g.deviceUsn != 0 ? g.deviceUsn : actor, invitee.usn, g.groupSn, 12001, from + " invited you to " + g.name + ".", "");
        return inviteReply("OK", "OK", invitee.usn, invitee.phone, invitee.name + " was invited to " + g.name + ".");
    }

    /** An invitation link opened by the invitee (to_usn): they join the inviter's group. */
    private static Object inviteByLink(Req r) {
        Store s = r.store;
        Store.Member me = r.me("to_usn");
        Store.Group g = s.groups.get(r.i("group_sn"));
        if (me == null || g == null) return inviteReply("NO_DATA", "NO_DATA", 0, "", "invitation not found");
        if (!s.isConfirmed(g.groupSn, r.i("from_usn"))) return inviteReply("FAIL", "NO_PERMISSION", 0, "", "invitation is no longer valid");
        if (s.isConfirmed(g.groupSn, me.usn)) return inviteReply("FAIL", "ALREADY_GROUP_MEMBER", me.usn, me.phone, "already a member");
        if (s.personCount(g.groupSn) >= g.maxMember) return inviteReply("FAIL", "EXCEED_MAX_MEMBER_COUNT", 0, "", "group is full");
        s.join(g, me.usn, "C", r.i("from_usn"));
        s.groupMessage(g, 0, 12001, me.name + " joined " + g.name + ".");
        return inviteReply("OK", "OK", me.usn, me.phone, me.name + " joined " + g.name + ".");
    }

    private static Object accept(Req r) {
        Store s = r.store;
        Store.Member me = r.me("usn");
        Store.Group g = s.groups.get(r.i("group_sn"));
        Store.Membership ms = me == null || g == null ? null : s.membership(g.groupSn, me.usn);
        if (ms == null || !"R".equals(ms.status)) return res("NO_DATA", "message", "no invitation");
        if (s.personCount(g.groupSn) >= g.maxMember) return res("EXCEED_MAX_MEMBER_COUNT", "message", "group is full");
        ms.status = "C";
        s.groupMessage(g, 0, 12001, me.name + " joined " + g.name + ".");
        return res("OK", "message", "");
    }

    /** Leaves a group (status C) or rejects an invitation (status R). */
    private static Object leave(Req r) {
        Store s = r.store;
        Store.Group g = s.groups.get(r.i("group_sn"));
        int usn = r.i("usn");
        if (g == null || s.membership(g.groupSn, usn) == null) return res("NO_DATA", "message", "not a member");
        boolean wasConfirmed = s.isConfirmed(g.groupSn, usn);
        String name = nameOf(s, usn);
        if (wasConfirmed) s.groupMessage(g, 0, 12001, name + " left " + g.name + ".");
        s.removeMembership(g.groupSn, usn);
        return res("OK", "message", "");
    }

    /** Blocks a member of a group (group_sn + usn); a device named by group_usn or ble_sn is taken off the caller's list. */
    private static Object block(Req r) {
        Store s = r.store;
        if (!r.has("group_sn") && (r.i("group_usn") > 0 || r.i("ble_sn") > 0) && "Y".equals(r.s("block"))) {
            Store.Member d = r.i("group_usn") > 0 ? s.device(r.i("group_usn")) : s.deviceByBleSn(r.i("ble_sn"));
            Store.Member me = r.sessionMember();
            Store.Group g = d == null ? null : s.groupOfDevice(d);
            if (g == null || me == null || s.membership(g.groupSn, me.usn) == null) return res("NO_DATA");
            s.groupMessage(g, 0, 12001, me.name + " removed " + d.name + ".");
            s.removeMembership(g.groupSn, me.usn);
            return res("OK");
        }
        Store.Membership ms = s.membership(r.i("group_sn"), r.i("usn"));
        if (ms == null) return res("NO_DATA");
        ms.blocked = "Y".equals(r.s("block"));
        return res("OK");
    }

    private static Object registMemberList(Req r) {
        Store s = r.store;
        List<Object> out = new ArrayList<>();
        Store.Member d = s.deviceByBleSn(r.i("ble_sn"));
        Store.Group g = d == null ? null : s.groupOfDevice(d);
        if (g == null) return out;
        for (Store.Membership ms : s.membersOf(g.groupSn)) {
            Store.Member m = s.members.get(ms.usn);
            if (!m.isDevice() && "C".equals(ms.status))
                out.add(Json.obj("usn", m.usn, "name", m.name, "reg_date", ms.regDate, "group_name", g.name));
        }
        return out;
    }

    // ------------------------------------------------------------------ devices

    private static Object gperList(Req r) {
        Store s = r.store;
        List<Object> out = new ArrayList<>();
        Store.Member me = r.me("usn");
        if (me == null) return out;
        for (Store.Member d : s.devicesOf(me.usn)) {
            Store.Group g = s.groupOfDevice(d);
            out.add(Rows.memberRow(s, d, g == null ? null : s.membership(g.groupSn, d.usn)));
        }
        return out;
    }

    /** The people sharing a device (usn = the device's usn). */
    private static Object memberList(Req r) {
        Store s = r.store;
        List<Object> out = new ArrayList<>();
        Store.Member d = s.device(r.i("usn"));
        Store.Group g = d == null ? s.groups.get(r.i("usn")) : s.groupOfDevice(d);
        if (g == null) return out;
        for (Store.Membership ms : s.membersOf(g.groupSn)) {
            Store.Member m = s.members.get(ms.usn);
            if (!m.isDevice()) out.add(Rows.memberRow(s, m, ms));
        }
        return out;
    }

    private static Object memberInfo(Req r) {
        Store s = r.store;
        Store.Member m = s.members.get(r.i("usn"));
        if (m == null || (m.withdrawn && !"Y".equals(r.s("withdrawal")))) return res("NO_DATA");
        Store.Membership ms = s.membership(r.i("group_sn"), m.usn);
        if (ms == null) {
            List<Store.Membership> all = s.membershipsOf(m.usn);
            if (!all.isEmpty()) ms = all.get(0);
        }
        return Rows.memberOne(s, m, ms);
    }

    /** By usn (a device of mine) or by bsn + type (a scanned device, registered or not). */
    private static Object bleDeviceInfo(Req r) {
        Store s = r.store;
        Store.Member d = r.has("bsn") ? s.deviceByBleSn(r.i("bsn")) : s.device(r.i("usn"));
        if (d == null) {
            int bsn = r.i("bsn");
            return Json.obj("bsn", bsn, "name", "", "type", r.s("type"), "password", "", "group_count", 0, "own_usn", 0);
        }
        Store.Group g = s.groupOfDevice(d);
        return Json.obj("bsn", d.bleSn, "name", d.name, "type", d.bleType, "password", d.password,
                "group_count", g == null ? 0 : s.personCount(g.groupSn), "own_usn", d.ownUsn);
    }

    /** Both shapes at once: device_type (main.php reader) and the LoRa identity (api.php reader). */
    private static Object deviceInfo(Req r) {
        Store s = r.store;
        int bleSn = r.i("ble_sn");
        Store.Hardware h = s.hardware(bleSn, false);
        Store.Member d = s.deviceByBleSn(bleSn);
        String type = h != null ? h.deviceType : d != null ? d.bleType : "";
        return Json.obj("device_type", type, "device_sn", h == null ? 0 : bleSn, "app_eui", "", "device_id", h == null ? "" : "" + bleSn,
                "app_key", "", "ble_sn", bleSn, "ble_type", h != null ? h.bleType : r.s("ble_type"),
                "status", h == null ? "" : h.status, "reg_date", h == null ? 0L : h.regDate);
    }

    private static Object deviceInfo2(Req r) {
        Store s = r.store;
        List<Object> out = new ArrayList<>();
        for (String part : r.s("ble_sn").split("[/,\\s]+")) {
            try {
                int sn = Integer.parseInt(part.trim());
                if (s.deviceByBleSn(sn) != null || s.hardware(sn, false) != null) out.add(Rows.deviceStatus(s, sn));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private static Object lostList(Req r) {
        Store s = r.store;
        List<Object> out = new ArrayList<>();
        for (String part : r.s("group").split("[/,\\s]+")) {
            Store.Group g;
            try {
                g = s.groups.get(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                continue;
            }
            if (g == null) continue;
            for (Store.Membership ms : s.membersOf(g.groupSn)) {
                Store.Member d = s.members.get(ms.usn);
                if (d.isDevice() && d.lostStatus > 0) out.add(Rows.lostRow(s, d, g));
            }
        }
        return out;
    }

    /** The provision status the tracker network reported for a serial ("" for one it does not know). */
    private static Object provisionStatus(Req r) {
        Store.Hardware h = r.store.hardware(r.i("ble_sn"), false);
        return res("OK", "provision_status", h == null ? "" : h.provisionStatus);
    }

    private static Object checkRegist(Req r) {
        Store.Member d = r.store.deviceByBleSn(r.i("ble_sn"));
        Store.Group g = d == null ? null : r.store.groupOfDevice(d);
        return g == null ? res("false", "group_sn", 0) : res("true", "group_sn", g.groupSn);
    }

    /** Registers a new device: its member row, its group (me as master) and a first location. */
    private static Object addGper(Req r) {
        Store s = r.store;
        Store.Member me = r.me("usn");
        if (me == null) return res("FAIL", "usn", 0, "code", "NO_DATA");
        int bleSn = r.i("beacon_sn");
        String type = r.s("beacon_type").isEmpty() ? "GPER" : r.s("beacon_type");
        Object bad = checkNewDevice(s, me, bleSn);
        if (bad != null) return bad;
        String name = r.decoded("beacon_name");
        Store.Member d = newDevice(s, me, bleSn, type, name.isEmpty() ? type + " " + bleSn : name, r.s("password"));
        Store.Group g = s.newGroup(d.name, me.usn, d.usn);
        s.join(g, d.usn, "C", me.usn);
        s.join(g, me.usn, "C", me.usn);
        String loc = Crypto.decrypt(Crypto.LOCATION_IN_KEY, r.s("location_crypto"));
        if (loc != null) {
            String[] p = loc.split("/");
            try {
                long t = p.length > 2 ? Long.parseLong(p[2].trim()) / 1000L : Store.now();
                s.addLoc(d.usn, Double.parseDouble(p[0]), Double.parseDouble(p[1]), r.d("location_accuracy"), t,
                        r.s("location_provider"), "", d.battery);
            } catch (RuntimeException ignored) {
            }
        } else {
            Store.Hardware h = s.hardware(bleSn, false);
            if (h != null && h.lastTime > 0) s.addLoc(d.usn, h.lastLat, h.lastLng, h.lastAcc, h.lastTime, "gps", "", d.battery);
        }
        s.groupMessage(g, 0, 11001, me.name + " registered " + d.name + ".");
        return res("OK", "usn", d.usn, "code", "OK", "message", "");
    }

    private static Object checkNewDevice(Store s, Store.Member me, int bleSn) {
        if (bleSn <= 0) return res("FAIL", "usn", 0, "code", "INVALID_DEVICE");
        Store.Member existing = s.deviceByBleSn(bleSn);
        if (existing != null) {
            Store.Group g = s.groupOfDevice(existing);
            boolean mine = g != null && s.isConfirmed(g.groupSn, me.usn);
            return res("FAIL", "usn", existing.usn, "code", mine ? "ALREADY_GROUP_MEMBER" : "DUPLICATED_GROUP_MEMBER");
        }
        if (s.devicesOf(me.usn).size() >= s.intSetting("max_family_size")) return res("FAIL", "usn", 0, "code", "EXCEED_MAX_MEMBER_COUNT");
        return null;
    }

    private static Store.Member newDevice(Store s, Store.Member owner, int bleSn, String type, String name, String password) {
        Store.Hardware h = s.hardware(bleSn, true);
        h.bleType = type;
        Store.Member d = s.newMember();
        d.type = type;
        d.bleSn = bleSn;
        d.bleType = type;
        d.name = name;
        d.ownUsn = owner.usn;
        d.password = password;
        d.version = h.version;
        d.versionCode = versionCode(h.version);
        d.battery = h.battery;
        d.platform = "";
        d.appInfo = "";
        d.validDate = d.regDate;                        // no service term: nothing was paid for it
        return d;
    }

    /** Multipart: a BLE beacon added to a group (or to a new one when group_sn is 0). */
    private static Object addBle(Req r) {
        Store s = r.store;
        Store.Member me = s.person(r.i("action_usn") > 0 ? r.i("action_usn") : r.i("usn"));
        if (me == null) me = r.sessionMember();
        if (me == null) return done("FAIL", "NO_DATA", "member not found");
        int bleSn = r.i("beacon_sn");
        Object bad = checkNewDevice(s, me, bleSn);
        if (bad != null) return bad;
        Store.Group g = s.groups.get(r.i("group_sn"));
        if (g != null && !s.isConfirmed(g.groupSn, me.usn)) return done("FAIL", "NO_PERMISSION", "not a member of this group");
        String type = r.s("beacon_type").isEmpty() ? "BEACON" : r.s("beacon_type");
        String name = r.decoded("beacon_name");
        Store.Member d = newDevice(s, me, bleSn, type, name.isEmpty() ? type + " " + bleSn : name, r.s("password"));
        AccountActions.storePhoto(r, d);
        if (g == null) {
            g = s.newGroup(r.decoded("group_name").isEmpty() ? d.name : r.decoded("group_name"), me.usn, d.usn);
            s.join(g, me.usn, "C", me.usn);
        } else if (g.deviceUsn == 0) {
            g.deviceUsn = d.usn;
        }
        s.join(g, d.usn, "C", me.usn);
        s.groupMessage(g, 0, 11001, me.name + " registered " + d.name + ".");
        return done("OK", "OK", "");
    }

    private static Object filterReset(Req r) {
        Store.Member d = r.store.device(r.i("usn"));
        if (d == null) return done("NO_DATA", "NO_DATA", "device not found");
        d.filterResetAt = Store.now();
        return done("OK", "OK", "");
    }

    /** Location interval of a device (by usn or ble_sn) or of a person. */
    private static Object interval(Req r) {
        Store s = r.store;
        Store.Member m = s.device(r.i("usn"));
        if (m == null) m = s.person(r.i("usn"));
        if (m == null || r.i("interval") <= 0) return res("NO_DATA", "message", "not found");
        m.interval = r.i("interval");
        return res("OK", "message", "");
    }

    /** A device's serial rewritten over BLE: device_id = the old serial, ble_sn = the new one. */
    private static Object changeBleSn(Req r) {
        Store s = r.store;
        int old;
        try {
            old = Integer.parseInt(r.s("device_id").trim());
        } catch (NumberFormatException e) {
            old = -1;
        }
        Store.Member d = s.deviceByBleSn(old);
        int sn = r.i("ble_sn");
        if (d == null || sn <= 0) return done("NO_DATA", "NO_DATA", "device not found");
        if (s.deviceByBleSn(sn) != null) return done("FAIL", "DUPLICATED", "serial in use");
        Store.Hardware h = s.hardware(old, true);
        s.hardware.remove(old);
        h.bleSn = sn;
        s.hardware.put(sn, h);
        d.bleSn = sn;
        s.log("ble_sn", old + " -> " + sn);
        return done("OK", "OK", "");
    }

    /** A device's password, the device named by its usn or by its group (group_sn). */
    private static Object changePassword(Req r) {
        Store s = r.store;
        Store.Member d = s.device(r.i("usn"));
        Store.Group owner = s.groups.get(r.i("group_sn"));
        if (d == null && owner != null && owner.deviceUsn > 0) d = s.device(owner.deviceUsn);
        if (d == null) return res("NO_DATA", "usn", 0, "message", "device not found");
        Store.Member caller = r.sessionMember();
        Store.Group g = s.groupOfDevice(d);
        if (caller != null && caller.usn != d.ownUsn && (g == null || !s.isConfirmed(g.groupSn, caller.usn)))
            return res("NO_PERMISSION", "usn", d.usn, "message", "not a member of this device");
        d.password = r.s("user_pwd_new");
        return res("OK", "usn", d.usn, "message", "");
    }

    /** Multipart: a device's name and photo. */
    private static Object deviceProfile(Req r) {
        Store.Member d = r.store.device(r.i("usn"));
        if (d == null) return res("NO_DATA", "message", "device not found");
        if (r.has("name")) d.name = r.decoded("name");
        AccountActions.storePhoto(r, d);
        return res("OK", "message", "");
    }

    // ------------------------------------------------------------------ firmware

    static String setFirmware(ApiServer server, String bleType, String version, byte[] zip, boolean allowDowngrade) {
        Store.Firmware f = new Store.Firmware();
        f.bleType = bleType;
        f.version = version;
        f.allowDowngrade = allowDowngrade ? "Y" : "N";
        f.file = "firmware/" + bleType + "_" + version + ".zip";
        f.url = server.baseUrl() + "/" + f.file;
        server.store.files.put(f.file, zip == null ? new byte[0] : zip);
        server.store.firmware.put(bleType, f);
        return f.url;
    }

    private static Object firmwareInfo(Req r) {
        Store s = r.store;
        String type = r.s("ble_type");
        Store.Member d = s.deviceByBleSn(r.i("ble_sn"));
        if (type.isEmpty() && d != null) type = d.bleType;
        Store.Firmware f = s.firmware.get(type.isEmpty() ? r.s("type") : type);
        if (f == null) f = s.firmware.get(r.s("type"));
        if (f == null) return res("NO_DATA");
        return Json.obj("result", "OK", "version", f.version, "firmware_url", f.url, "allow_downgrade", f.allowDowngrade);
    }

    private static Object firmwareVersion(Req r) {
        Store s = r.store;
        Store.Member d = s.deviceByBleSn(r.i("bsn"));
        if (d == null) d = s.device(r.i("bsn"));
        if (d == null) return res("NO_DATA");
        d.version = r.s("version");
        d.versionCode = versionCode(d.version);
        Store.Hardware h = s.hardware(d.bleSn, true);
        h.version = d.version;
        return res("OK");
    }

    static int versionCode(String v) {
        String[] p = v.split("\\.");
        try {
            return Integer.parseInt(p[0]) * 65536 + Integer.parseInt(p[1]) * 256 + Integer.parseInt(p[2]);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String nameOf(Store s, int usn) {
        Store.Member m = s.members.get(usn);
        return m == null ? "" : m.name;
    }
}
