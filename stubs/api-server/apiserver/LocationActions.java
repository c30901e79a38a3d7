// Stand-in for the app's API server, which can't be had: location history, geofences,
// location saves, POIs and address search, and the /report entry by which tracker positions
// arrive (as a tracker network would deliver them; the app itself never uploads them).
package apiserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer.Action;
import apiserver.ApiServer.Req;

import static apiserver.ApiServer.done;
import static apiserver.ApiServer.res;

final class LocationActions {
    private LocationActions() {}

    static void register(Map<String, Action> a) {
        a.put("gper_get_member_location_day3", r -> history(r, true));
        a.put("gper_get_member_location", r -> history(r, false));
        a.put("get_geofence_list", LocationActions::geofenceList);
        a.put("set_geofence_setting", LocationActions::setGeofence);
        a.put("remove_geofence_setting", LocationActions::removeGeofence);
        a.put("add_location_save", LocationActions::addSave);
        a.put("get_location_save_list", LocationActions::saveList);
        a.put("get_location_save_info", LocationActions::saveInfo);
        a.put("remove_location_save", LocationActions::removeSave);
        a.put("get_poi_list", LocationActions::poiList);
        a.put("get_geocode_address2", LocationActions::geocode);
    }

    // ------------------------------------------------------------------ /report

    /**
     * A tracker position: usn or ble_sn, lat, lng [, accuracy, battery, time (s or ms; default
     * now), provider, poi_info, lost, and for the hardware record: protocol, device_type,
     * ble_type, version, provision_status, provision_valid_date (epoch ms; both may be set
     * empty)]. Positions of an unregistered ble_sn only update the hardware record.
     */
    static Object report(Req r) {
        Store s = r.store;
        Store.Member target = null;
        Store.Hardware h = null;
        if (r.has("ble_sn")) {
            h = s.hardware(r.i("ble_sn"), true);
            target = s.deviceByBleSn(r.i("ble_sn"));
        } else if (r.has("usn")) {
            target = s.member(r.i("usn"));
            if (target != null && target.isDevice()) h = s.hardware(target.bleSn, true);
        }
        if (target == null && h == null) return res("NO_DATA", "usn", 0, "stored", false);
        if (h != null) {
            if (r.has("protocol")) h.protocol = r.s("protocol");
            if (r.has("device_type")) h.deviceType = r.s("device_type");
            if (r.has("ble_type")) h.bleType = r.s("ble_type");
            if (r.has("version")) h.version = r.s("version");
            if (r.has("battery")) h.battery = r.i("battery");
            if (r.params.containsKey("provision_status")) h.provisionStatus = r.s("provision_status");
            if (r.params.containsKey("provision_valid_date")) h.provisionValidDate = r.s("provision_valid_date");
        }
        if (target != null) {
            if (r.has("battery") && r.i("battery") >= 0) target.battery = r.i("battery");
            if (r.has("lost")) target.lostStatus = r.i("lost");
            if (r.has("partner_sn")) target.partnerSn = r.i("partner_sn"); // the partner that serves the device
            if (r.has("version") && target.isDevice()) {
                target.version = r.s("version");
                target.versionCode = FamilyActions.versionCode(target.version);
            }
        }
        boolean stored = false;
        if (r.has("lat") && r.has("lng")) {
            long time = r.l("time");
            if (time <= 0) time = Store.now();
            else if (time > 100_000_000_000L) time /= 1000L;
            double lat = r.d("lat"), lng = r.d("lng");
            double acc = r.has("accuracy") ? r.d("accuracy") : 10.0;
            if (h != null) {
                h.lastLat = lat;
                h.lastLng = lng;
                h.lastAcc = acc;
                h.lastTime = time;
            }
            if (target != null) {
                Store.Loc l = s.addLoc(target.usn, lat, lng, acc, time, r.has("provider") ? r.s("provider") : "gps",
                        r.s("poi_info"), target.battery);
                stored = true;
                checkGeofences(s, target, l);
            }
        }
        return res("OK", "usn", target == null ? 0 : target.usn, "ble_sn", h == null ? 0 : h.bleSn, "stored", stored);
    }

    private static void checkGeofences(Store s, Store.Member d, Store.Loc l) {
        for (Store.Geofence gf : s.geofences.values()) {
            if (gf.groupUsn != d.usn) continue;
            boolean inside = distance(l.lat, l.lng, gf.lat, gf.lng) <= gf.radius;
            Boolean before = gf.inside.put(d.usn, inside);
            if (before == null || before == inside) continue;
            if ((inside && "Y".equals(gf.checkIn)) || (!inside && "Y".equals(gf.checkOut))) {
                s.addMessage(d.usn, 0, gf.groupSn, 10001, d.name + (inside ? " entered " : " left ") + gf.name + ".",
                        Crypto.location(l.lat, l.lng, l.inDate * 1000L));
            }
        }
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ history

    /** May the caller read this member's positions? (itself, or a member of a shared group). */
    private static boolean canSee(Store s, Store.Member caller, Store.Member target) {
        if (caller == null || caller.usn == target.usn) return true;
        for (Store.Membership ms : s.membershipsOf(target.usn))
            if (s.isConfirmed(ms.groupSn, caller.usn)) return true;
        return false;
    }

    /**
     * The points of one day (days = that day as epoch ms, day3) or of the last n days (days = a
     * count), from last_request (s) on when it falls inside that window; oldest first.
     */
    private static Object history(Req r, boolean day3) {
        Store s = r.store;
        Store.Member m = s.members.get(r.i("usn"));
        long now = Store.now();
        ZoneId zone = ZoneId.systemDefault();
        long days = r.l("days");
        long from, to;
        if (days > 100_000_000_000L) {
            LocalDate day = Instant.ofEpochMilli(days).atZone(zone).toLocalDate();
            from = day.atStartOfDay(zone).toEpochSecond();
            to = day.plusDays(1).atStartOfDay(zone).toEpochSecond() - 1;
        } else {
            LocalDate today = LocalDate.now(zone);
            from = today.minusDays(Math.max(1, days) - 1).atStartOfDay(zone).toEpochSecond();
            to = now;
        }
        long last = r.l("last_request");
        if (last > from && last <= to) from = last;
        List<Object> list = new ArrayList<>();
        String result = "OK", message = "";
        if (m == null) {
            result = "NO_DATA";
            message = "member not found";
        } else if (!canSee(s, r.sessionMember(), m)) {
            result = "NO_PERMISSION";
            message = "not a member of this group";
        } else {
            List<Store.Loc> pts = new ArrayList<>();
            for (Store.Loc l : s.locs) if (l.usn == m.usn && l.inDate >= from && l.inDate <= to) pts.add(l);
            pts.sort(Comparator.comparingLong(l -> l.inDate));
            for (Store.Loc l : pts) {
                Map<String, Object> row = Rows.locPoint(l);
                if (!day3) row.remove("provider");
                list.add(row);
            }
        }
        Store.Loc lastLoc = m == null || !"OK".equals(result) ? null : s.lastLoc(m.usn);
        return res(result, "message", message, "from_date", from, "to_date", to,
                "last_location_crypto", lastLoc == null ? "" : Crypto.location(lastLoc.lat, lastLoc.lng, lastLoc.inDate * 1000L),
                "accuracy", lastLoc == null ? 0.0 : lastLoc.accuracy,
                "location_date", lastLoc == null ? 0L : lastLoc.inDate,
                "location_list", list);
    }

    // ------------------------------------------------------------------ geofences

    private static Map<String, Object> geofenceRow(Store.Geofence g) {
        return Json.obj("geofence_sn", g.sn, "name", g.name, "group_sn", g.groupSn, "group_usn", g.groupUsn,
                "latitude", g.lat, "longitude", g.lng, "radius", g.radius, "check_in", g.checkIn, "check_out", g.checkOut);
    }

    private static Object geofenceList(Req r) {
        Store s = r.store;
        List<Object> out = new ArrayList<>();
        Store.Member me = r.me("usn");
        if (me == null) return out;
        for (Store.Geofence g : s.geofences.values()) if (s.isConfirmed(g.groupSn, me.usn)) out.add(geofenceRow(g));
        return out;
    }

    private static Object setGeofence(Req r) {
        Store s = r.store;
        Store.Member me = r.me("usn");
        if (me == null) return done("FAIL", "NO_DATA", "member not found");
        Store.Geofence g;
        if (r.i("geofence_sn") > 0) {
            g = s.geofences.get(r.i("geofence_sn"));
            if (g == null || !s.isConfirmed(g.groupSn, me.usn)) return done("FAIL", "NO_DATA", "geofence not found");
        } else {
            Store.Group grp = s.groups.get(r.i("group_sn"));
            if (grp == null || !s.isConfirmed(grp.groupSn, me.usn)) return done("FAIL", "NO_PERMISSION", "not a member of this group");
            int target = r.i("group_usn") > 0 ? r.i("group_usn") : grp.deviceUsn;
            if (s.membership(grp.groupSn, target) == null) return done("FAIL", "NO_DATA", "member not in this group");
            if (r.i("geofence_radius") <= 0) return done("FAIL", "INVALID_RADIUS", "radius must be positive");
            g = s.newGeofence();
            g.ownerUsn = me.usn;
            g.groupSn = grp.groupSn;
            g.groupUsn = target;
        }
        if (r.has("geofence_name")) g.name = r.s("geofence_name");
        if (r.i("geofence_radius") > 0) g.radius = r.i("geofence_radius");
        if (r.has("geofence_check_in")) g.checkIn = "Y".equals(r.s("geofence_check_in")) ? "Y" : "N";
        if (r.has("geofence_check_out")) g.checkOut = "Y".equals(r.s("geofence_check_out")) ? "Y" : "N";
        if (r.has("geofence_latitude")) g.lat = r.d("geofence_latitude");
        if (r.has("geofence_longitude")) g.lng = r.d("geofence_longitude");
        g.inside.clear();
        Store.Loc l = s.lastLoc(g.groupUsn);
        if (l != null) g.inside.put(g.groupUsn, distance(l.lat, l.lng, g.lat, g.lng) <= g.radius);
        return done("OK", "OK", "");
    }

    private static Object removeGeofence(Req r) {
        Store s = r.store;
        Store.Geofence g = s.geofences.get(r.i("geofence_sn"));
        Store.Member me = r.me("usn");
        if (g == null || me == null || !s.isConfirmed(g.groupSn, me.usn)) return done("NO_DATA", "NO_DATA", "geofence not found");
        s.geofences.remove(g.sn);
        return done("OK", "OK", "");
    }

    // ------------------------------------------------------------------ location saves

    private static Object addSave(Req r) {
        Store s = r.store;
        Store.Member me = r.me("usn");
        if (me == null) return done("FAIL", "NO_DATA", "member not found");
        String data = r.s("data");
        String name = Json.stringField(data, "SaveName");
        if (name.isEmpty()) return done("FAIL", "INVALID_DATA", "SaveName missing");
        Store.Save sv = s.newSave();
        sv.usn = me.usn;
        sv.groupSn = r.i("group_sn");
        sv.groupUsn = r.i("group_usn");
        sv.name = name;
        sv.imageName = Json.stringField(data, "ImgName");
        sv.path = Json.stringField(data, "Path");
        sv.data = data;
        sv.fromDate = r.l("from_date");
        sv.toDate = r.l("to_date");
        sv.regDate = r.l("reg_date") > 0 ? r.l("reg_date") : Store.now();
        return done("OK", "OK", "");
    }

    private static Map<String, Object> saveRow(Store.Save sv) {
        return Json.obj("save_sn", sv.saveSn, "usn", sv.usn, "group_sn", sv.groupSn, "group_usn", sv.groupUsn,
                "name", sv.name, "reg_date", sv.regDate);
    }

    private static Object saveList(Req r) {
        List<Store.Save> mine = new ArrayList<>();
        int usn = r.i("usn");
        for (Store.Save sv : r.store.saves.values()) if (sv.usn == usn || sv.groupSn == usn) mine.add(sv);
        mine.sort(Comparator.comparingLong((Store.Save sv) -> sv.regDate).reversed());
        List<Object> out = new ArrayList<>();
        for (Store.Save sv : mine) out.add(saveRow(sv));
        return out;
    }

    private static Object saveInfo(Req r) {
        Store.Save sv = r.store.saves.get(r.i("save_sn"));
        if (sv == null || sv.usn != r.i("usn")) return res("NO_DATA");
        Map<String, Object> row = saveRow(sv);
        row.put("image_name", sv.imageName);
        row.put("path", sv.path);
        row.put("data", sv.data);
        return row;
    }

    private static Object removeSave(Req r) {
        Store.Save sv = r.store.saves.get(r.i("save_sn"));
        if (sv == null || sv.usn != r.i("usn")) return done("NO_DATA", "NO_DATA", "save not found");
        r.store.saves.remove(sv.saveSn);
        return done("OK", "OK", "");
    }

    // ------------------------------------------------------------------ POIs, address search

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pois(Store s) {
        Object p = s.settings.get("pois");
        return p instanceof List ? (List<Map<String, Object>>) p : new ArrayList<>();
    }

    /** The server's POIs, nearest to latitude/longitude first. */
    private static Object poiList(Req r) {
        double lat = r.d("latitude"), lng = r.d("longitude");
        List<Map<String, Object>> all = new ArrayList<>(pois(r.store));
        all.sort(Comparator.comparingDouble(p -> distance(lat, lng, num(p.get("latitude")), num(p.get("longitude")))));
        return new ArrayList<Object>(all);
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0.0;
    }

    /** Address search answered locally: the geofences and POIs whose name holds the text. */
    private static Object geocode(Req r) {
        String q = r.s("address").trim().toLowerCase();
        List<Object> docs = new ArrayList<>();
        if (!q.isEmpty()) {
            for (Store.Geofence g : r.store.geofences.values())
                if (g.name.toLowerCase().contains(q)) docs.add(Json.obj("address_name", g.name, "x", "" + g.lng, "y", "" + g.lat));
            for (Map<String, Object> p : pois(r.store)) {
                String name = String.valueOf(p.get("poi_name"));
                if (name.toLowerCase().contains(q))
                    docs.add(Json.obj("address_name", name, "x", "" + num(p.get("longitude")), "y", "" + num(p.get("latitude"))));
            }
        }
        return Json.obj("documents", Json.write(docs));
    }

    /** Kakao Local's address search (/v2/local/search/address.json): the held places whose address holds the query. */
    static Object addressSearch(Store s, String query) {
        String q = query.trim().toLowerCase();
        List<Object> docs = new ArrayList<>();
        Object places = s.settings.get("places");
        if (!q.isEmpty() && places instanceof List)
            for (Object p : (List<?>) places)
                if (String.valueOf(((Map<?, ?>) p).get("address_name")).toLowerCase().contains(q)) docs.add(p);
        return Json.obj("documents", docs);
    }
}
