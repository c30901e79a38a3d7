// Stand-in for the app's API server, which can't be had: the in-memory store held for the
// server's life (members and devices, groups and memberships, locations, geofences, saves,
// notices, messages, SMS codes, firmware, attachments, logs, settings, held items). Not thread safe by
// itself: ApiServer serialises every request on this object.
package apiserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class Store {

    /** A person (type NORMAL) or a tracked device (type = its ble type, e.g. GPER). */
    static final class Member {
        int usn;
        String type = "NORMAL";
        final List<String> joinIds = new ArrayList<>();
        final List<String> formerJoinIds = new ArrayList<>();
        String phone = "", email = "", userId = "", globalNumber = "", name = "", profile = "", sex = "N";
        int birth;
        String status = "C";
        String imageName = "", path = "";
        long regDate, lastLogin, validDate;
        String password = "";
        int versionCode;
        String version = "";
        String pinCode = "";
        int lostStatus;
        String sosPhone = "", deviceSettings = "", regId = "", clientEnv = "", country = "";
        String platform = "GPER_AND", appInfo = "DEFAULT", partnerType = "";
        int partnerSn, objectStatus;
        boolean withdrawn;
        long withdrawnAt;
        // device part
        int bleSn;
        String bleType = "";
        int ownUsn;
        int interval = 600;
        int battery;
        long filterResetAt;
        String deviceStatus = "Y", locationStatus = "Y", timeStatus = "N", locationRealtime = "N", locationEnable = "Y";

        boolean isDevice() { return !"NORMAL".equals(type); }
    }

    /** What the tracker network knows about a piece of hardware, registered or not. */
    static final class Hardware {
        int bleSn;
        String protocol = "GPERG", deviceType = "GPER", bleType = "GPER", version = "1.0.0", status = "ACTIVE";
        // the network's service state (get_device_info2): "" normal, STOP1.., CANCEL..; valid date as epoch ms text
        String provisionStatus = "", provisionValidDate = "";
        int battery;
        long regDate;
        double lastLat, lastLng, lastAcc;
        long lastTime;
    }

    static final class Group {
        int groupSn;
        String name = "";
        int masterUsn, deviceUsn, maxMember;
        long regDate;
    }

    static final class Membership {
        int groupSn, usn, inviteUsn, mode;
        String status = "C";
        boolean blocked;
        long regDate;
    }

    static final class Loc {
        int usn;
        double lat, lng, accuracy;
        String provider = "", poiInfo = "";
        long inDate, outDate, regDate, logDate;
        int battery;
    }

    static final class Geofence {
        int sn, ownerUsn, groupSn, groupUsn, radius;
        String name = "", checkIn = "N", checkOut = "N";
        double lat, lng;
        final Map<Integer, Boolean> inside = new HashMap<>();
    }

    static final class Save {
        int saveSn, usn, groupSn, groupUsn;
        String name = "", imageName = "", path = "", data = "";
        long fromDate, toDate, regDate;
    }

    static final class Notice {
        int id, version;
        String menu = "GPER_NOTICE", boardType = "NOTICE", subject = "", body = "", systemType = "ANDROID", linkUrl = "", isLink = "N";
        long regDate;
    }

    static final class Message {
        int msn, usn, toUsn, groupSn, type;
        String message = "", messageId = "", location = "";
        long regDate;
    }

    static final class Firmware {
        String bleType = "", version = "", url = "", allowDowngrade = "N", file = "";
    }

    // ---- state ----
    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<Integer, Hardware> hardware = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final List<Membership> memberships = new ArrayList<>();
    final List<Loc> locs = new ArrayList<>();
    final Map<Integer, Geofence> geofences = new LinkedHashMap<>();
    final Map<Integer, Save> saves = new LinkedHashMap<>();
    final Map<Integer, Notice> notices = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Firmware> firmware = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<String> log = new ArrayList<>();
    final Map<String, Object> settings = new LinkedHashMap<>();
    /**
     * Items members hold, one row each in the shape gper_get_member_item answers (usn = the holder,
     * group_sn/group_usn = the device it serves). Purchases are refused here, so no action adds one;
     * only tests place them.
     */
    final List<Map<String, Object>> items = new ArrayList<>();
    /** Charges of a member's wallet, one row each in the shape get_member_charge answers; like items, only tests place them. */
    final List<Map<String, Object>> charges = new ArrayList<>();

    private int nextUsn = 100001, nextGroupSn = 501, nextGeofenceSn = 1, nextSaveSn = 1, nextMsn = 1, nextNoticeId = 1;
    final Random random = new Random();

    Store() {
        Settings.seed(this);
    }

    static long now() { return System.currentTimeMillis() / 1000L; }

    static String dateText(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000L));
    }

    int intSetting(String key) {
        Object v = settings.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    // ---- members ----
    Member newMember() {
        Member m = new Member();
        m.usn = nextUsn++;
        m.regDate = now();
        m.lastLogin = m.regDate;
        members.put(m.usn, m);
        return m;
    }

    Member member(int usn) {
        Member m = members.get(usn);
        return m == null || m.withdrawn ? null : m;
    }

    Member person(int usn) {
        Member m = member(usn);
        return m == null || m.isDevice() ? null : m;
    }

    Member byToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (Member m : members.values()) if (!m.withdrawn && m.joinIds.contains(token)) return m;
        return null;
    }

    Member byPin(String pin) {
        for (Member m : members.values()) if (!m.withdrawn && !m.isDevice() && m.pinCode.equals(pin)) return m;
        return null;
    }

    Member deviceByBleSn(int bleSn) {
        for (Member m : members.values()) if (!m.withdrawn && m.isDevice() && m.bleSn == bleSn) return m;
        return null;
    }

    /** A device by its usn, or by its ble_sn (some callers send one for the other). */
    Member device(int usnOrBleSn) {
        Member m = member(usnOrBleSn);
        if (m != null && m.isDevice()) return m;
        return deviceByBleSn(usnOrBleSn);
    }

    /** Binds a join id to one member only. */
    void bindToken(Member m, String token) {
        if (token == null || token.isEmpty()) return;
        for (Member o : members.values()) o.joinIds.remove(token);
        m.joinIds.add(token);
    }

    String newPin() {
        while (true) {
            String pin = String.format("%09d", random.nextInt(1_000_000_000));
            if (byPin(pin) == null) return pin;
        }
    }

    Hardware hardware(int bleSn, boolean create) {
        Hardware h = hardware.get(bleSn);
        if (h == null && create) {
            h = new Hardware();
            h.bleSn = bleSn;
            h.regDate = now();
            hardware.put(bleSn, h);
        }
        return h;
    }

    // ---- groups ----
    Group newGroup(String name, int masterUsn, int deviceUsn) {
        Group g = new Group();
        g.groupSn = nextGroupSn++;
        g.name = name;
        g.masterUsn = masterUsn;
        g.deviceUsn = deviceUsn;
        g.maxMember = intSetting("max_family_member_size");
        g.regDate = now();
        groups.put(g.groupSn, g);
        return g;
    }

    Membership membership(int groupSn, int usn) {
        for (Membership ms : memberships) if (ms.groupSn == groupSn && ms.usn == usn) return ms;
        return null;
    }

    Membership join(Group g, int usn, String status, int inviteUsn) {
        Membership ms = membership(g.groupSn, usn);
        if (ms == null) {
            ms = new Membership();
            ms.groupSn = g.groupSn;
            ms.usn = usn;
            ms.regDate = now();
            memberships.add(ms);
        }
        ms.status = status;
        ms.inviteUsn = inviteUsn;
        ms.mode = usn == g.masterUsn ? 1 : 0;
        return ms;
    }

    List<Membership> membershipsOf(int usn) {
        List<Membership> out = new ArrayList<>();
        for (Membership ms : memberships) if (ms.usn == usn && groups.containsKey(ms.groupSn)) out.add(ms);
        return out;
    }

    List<Membership> membersOf(int groupSn) {
        List<Membership> out = new ArrayList<>();
        for (Membership ms : memberships) if (ms.groupSn == groupSn && members.containsKey(ms.usn) && !members.get(ms.usn).withdrawn) out.add(ms);
        return out;
    }

    /** Confirmed person members of a group. */
    int personCount(int groupSn) {
        int n = 0;
        for (Membership ms : membersOf(groupSn)) if ("C".equals(ms.status) && !members.get(ms.usn).isDevice()) n++;
        return n;
    }

    boolean isConfirmed(int groupSn, int usn) {
        Membership ms = membership(groupSn, usn);
        return ms != null && "C".equals(ms.status);
    }

    /** The group a device belongs to. */
    Group groupOfDevice(Member device) {
        for (Group g : groups.values()) if (g.deviceUsn == device.usn) return g;
        for (Membership ms : membershipsOf(device.usn)) return groups.get(ms.groupSn);
        return null;
    }

    /** Devices the person sees: those of groups where they hold a confirmed membership. */
    List<Member> devicesOf(int personUsn) {
        List<Member> out = new ArrayList<>();
        for (Membership ms : membershipsOf(personUsn)) {
            if (!"C".equals(ms.status)) continue;
            for (Membership o : membersOf(ms.groupSn)) {
                Member d = members.get(o.usn);
                if (d.isDevice() && !out.contains(d)) out.add(d);
            }
        }
        return out;
    }

    void removeMembership(int groupSn, int usn) {
        memberships.removeIf(ms -> ms.groupSn == groupSn && ms.usn == usn);
        releaseIfOrphaned(groupSn);
    }

    /** A device group left with no confirmed person is dissolved and its device released. */
    void releaseIfOrphaned(int groupSn) {
        Group g = groups.get(groupSn);
        if (g == null || personCount(groupSn) > 0) return;
        boolean pending = false;
        for (Membership ms : membersOf(groupSn)) if (!members.get(ms.usn).isDevice()) pending = true;
        if (pending && g.deviceUsn == 0) return;
        if (g.deviceUsn != 0) {
            Member d = members.get(g.deviceUsn);
            if (d != null) {
                d.withdrawn = true;
                d.withdrawnAt = now();
                d.status = "X";
            }
        }
        memberships.removeIf(ms -> ms.groupSn == groupSn);
        geofences.values().removeIf(gf -> gf.groupSn == groupSn);
        groups.remove(groupSn);
    }

    // ---- locations ----
    Loc addLoc(int usn, double lat, double lng, double acc, long time, String provider, String poi, int battery) {
        Loc l = new Loc();
        l.usn = usn;
        l.lat = lat;
        l.lng = lng;
        l.accuracy = acc;
        l.inDate = time;
        l.outDate = time;
        l.regDate = now();
        l.logDate = time;
        l.provider = provider == null ? "" : provider;
        l.poiInfo = poi == null ? "" : poi;
        l.battery = battery;
        locs.add(l);
        return l;
    }

    Loc lastLoc(int usn) {
        Loc best = null;
        for (Loc l : locs) if (l.usn == usn && (best == null || l.inDate >= best.inDate)) best = l;
        return best;
    }

    String lastLocationCrypto(int usn) {
        Loc l = lastLoc(usn);
        return l == null ? "" : Crypto.location(l.lat, l.lng, l.inDate * 1000L);
    }

    int geofenceCount(Member m) {
        int n = 0;
        for (Geofence g : geofences.values()) if (m.isDevice() ? g.groupUsn == m.usn : g.ownerUsn == m.usn) n++;
        return n;
    }

    /** Unexpired items held by usn or serving the device usn: all of them (HAVE) or the function items (FUNCTION). */
    List<Map<String, Object>> itemsOf(int usn, String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (!"HAVE".equals(type) && !"FUNCTION".equals(type)) return out;
        for (Map<String, Object> item : items) {
            boolean mine = Integer.valueOf(usn).equals(item.get("usn")) || Integer.valueOf(usn).equals(item.get("group_usn"));
            boolean valid = item.get("valid_date") instanceof Number && ((Number) item.get("valid_date")).longValue() > now();
            if (mine && valid && ("HAVE".equals(type) || String.valueOf(item.get("item_type")).startsWith("FUNC_"))) out.add(item);
        }
        return out;
    }

    // ---- messages, codes, misc ----
    Message addMessage(int usn, int toUsn, int groupSn, int type, String text, String location) {
        Message msg = new Message();
        msg.msn = nextMsn++;
        msg.usn = usn;
        msg.toUsn = toUsn;
        msg.groupSn = groupSn;
        msg.type = type;
        msg.message = text;
        msg.location = location == null ? "" : location;
        msg.regDate = now();
        messages.add(msg);
        return msg;
    }

    /** A message every member of the group receives (it is keyed to the group's device). */
    Message groupMessage(Group g, int toUsn, int type, String text) {
        return addMessage(g.deviceUsn != 0 ? g.deviceUsn : g.masterUsn, toUsn, g.groupSn, type, text, "");
    }

    Geofence newGeofence() {
        Geofence g = new Geofence();
        g.sn = nextGeofenceSn++;
        geofences.put(g.sn, g);
        return g;
    }

    Save newSave() {
        Save s = new Save();
        s.saveSn = nextSaveSn++;
        saves.put(s.saveSn, s);
        return s;
    }

    Notice addNotice(String menu, String subject, String body, String linkUrl) {
        Notice n = new Notice();
        n.id = nextNoticeId++;
        n.menu = menu;
        n.boardType = menu.endsWith("HELP") ? "HELP" : menu.endsWith("EVENT") ? "EVENT" : "NOTICE";
        n.subject = subject;
        n.body = body;
        n.linkUrl = linkUrl == null ? "" : linkUrl;
        n.isLink = n.linkUrl.isEmpty() ? "N" : "Y";
        n.regDate = now();
        notices.put(n.id, n);
        return n;
    }

    void log(String kind, String text) {
        String line = dateText(now()) + " " + kind + " " + text;
        log.add(line);
    }
}
