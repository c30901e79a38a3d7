// Stand-in for the app's API server, which can't be had: status and settings, sign-in,
// sign-up (with the SMS code answered locally), account recovery, profile, PIN, withdrawal.
package apiserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer.Action;
import apiserver.ApiServer.Req;

import static apiserver.ApiServer.done;
import static apiserver.ApiServer.res;

final class AccountActions {
    private AccountActions() {}

    static void register(Map<String, Action> a) {
        a.put("check_server_status", AccountActions::checkServerStatus);
        a.put("get_server_settings2", r -> Settings.serverSettings(r.store, r.server.baseUrl()));
        a.put("get_network_status", r -> res("OK"));
        a.put("gper_login_process", AccountActions::login);
        a.put("gper_member_verify", AccountActions::verify);
        a.put("gper_check_account", AccountActions::checkAccount);
        a.put("check_joined_id", r -> Json.obj("count", r.store.byToken(r.s("token")) == null ? 0 : 1));
        a.put("get_usn", r -> {
            Store.Member m = r.store.byToken(r.s("token"));
            return "" + (m == null ? 0 : m.usn);
        });
        a.put("certification_sms_gper2", AccountActions::certificationSms);
        a.put("get_server_hash", AccountActions::serverHash);
        a.put("get_last_account", AccountActions::lastAccount);
        a.put("set_migration_gper_account", AccountActions::migrate);
        a.put("set_member_device", AccountActions::memberDevice);
        a.put("update_member_device", AccountActions::updateMemberDevice);
        a.put("gper_join_member", AccountActions::join);
        a.put("set_rejoin_member3", AccountActions::rejoin);
        a.put("profile_update2", AccountActions::profileUpdate);
        a.put("set_personal_info", AccountActions::personalInfo);
        a.put("set_reissue_pincode", AccountActions::reissuePin);
        a.put("out_member", AccountActions::outMember);
        a.put("set_catchloc_member_agree", AccountActions::partnerAgree);
    }

    /** Plain text: "OK", or SERVER_STOP::{json} while a maintenance window is set. */
    private static Object checkServerStatus(Req r) {
        Object stop = r.store.settings.get("server_stop");
        if (stop instanceof Map) return "SERVER_STOP::" + Json.write(stop);
        return "OK";
    }

    /** The login id of a login: the session's, else the one inside cert_key ("<id>||<seconds>"). */
    private static String loginToken(Req r) {
        String token = r.token();
        if (!token.isEmpty()) return token;
        String cert = Crypto.decrypt(Crypto.CERT_KEY, r.s("cert_key"));
        if (cert == null) return "";
        int sep = cert.indexOf("||");
        return sep < 0 ? "" : cert.substring(0, sep);
    }

    private static Object login(Req r) {
        Store s = r.store;
        Store.Member me = s.byToken(loginToken(r));
        if (me == null || me.isDevice()) {
            return res("NO_DATA", "my_info", Rows.memberNone(s), "group_info", new ArrayList<>(), "family_info", new ArrayList<>(),
                    "item_info_have", null, "item_info_function", null, "item_info_subscription", null, "lost_device_info", null);
        }
        me.lastLogin = Store.now();
        if (r.sessionVersionCode() > 0) me.versionCode = r.sessionVersionCode();
        if (r.has("platform")) me.platform = r.s("platform");
        if (r.has("client_env")) me.clientEnv = r.s("client_env");
        List<Object> groups = new ArrayList<>(), family = new ArrayList<>(), lost = new ArrayList<>();
        for (Store.Membership ms : s.membershipsOf(me.usn)) {
            Store.Group g = s.groups.get(ms.groupSn);
            groups.add(Rows.groupRow(s, g, ms));
            if (!"C".equals(ms.status)) continue;
            for (Store.Membership o : s.membersOf(g.groupSn)) {
                Store.Member m = s.members.get(o.usn);
                family.add(Rows.memberRow(s, m, o));
                if (m.isDevice() && m.lostStatus > 0) lost.add(Rows.lostRow(s, m, g));
            }
        }
        Map<String, Object> myInfo = Rows.memberFull(s, me);
        return res("OK", "my_info", myInfo, "group_info", groups, "family_info", family,
                "item_info_have", s.itemsOf(me.usn, "HAVE"), "item_info_function", s.itemsOf(me.usn, "FUNCTION"),
                "item_info_subscription", new ArrayList<>(), "lost_device_info", lost);
    }

    /** Always a full member object (usn 0 for nobody), since a parse failure means "offline". */
    private static Object verify(Req r) {
        String token = r.has("token") ? r.s("token") : r.token();
        Store.Member me = r.store.byToken(token);
        if (me == null || me.isDevice()) return Rows.memberNone(r.store);
        if (r.has("country")) me.country = r.s("country");
        Map<String, Object> row = Rows.memberFull(r.store, me);
        row.remove("last_accuracy");
        return row;
    }

    private static Object checkAccount(Req r) {
        Store.Member m = r.store.byToken(r.s("token"));
        if (m == null || m.isDevice()) return res("NO_DATA", "usn", 0, "reg_date", 0L);
        return res("OK", "usn", m.usn, "reg_date", m.regDate);
    }

    /** The code the SMS would carry; kept, printed on the console and returned as the app expects. */
    private static Object certificationSms(Req r) {
        String phone = ApiServer.digits(r.s("phone"));
        if (phone.isEmpty()) return res("");
        String code = String.format("%04d", r.store.random.nextInt(10000));
        r.store.smsCodes.put(phone, code);
        r.store.log("sms", phone + " " + code);
        System.out.println("[api-server] SMS to " + phone + ": 인증번호는 " + code + "입니다");
        return res(code);
    }

    /** The SMS Retriever app hash: 11 Base64 characters of SHA-256 over the app package. */
    private static Object serverHash(Req r) {
        String hash = (String) r.store.settings.get("app_hash");
        if (hash == null || hash.isEmpty()) {
            try {
                byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(
                        ((String) r.store.settings.get("app_package")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                hash = java.util.Base64.getEncoder().withoutPadding().encodeToString(d).substring(0, 11);
            } catch (Exception e) {
                hash = "";
            }
        }
        return done("OK", "OK", hash);
    }

    /** The newest account holding this phone (type PHONE) or email (type EMAIL). */
    private static Object lastAccount(Req r) {
        String value = r.s("value").trim();
        boolean byPhone = !"EMAIL".equals(r.s("type"));
        Store.Member found = null;
        if (!value.isEmpty()) {
            for (Store.Member m : r.store.members.values()) {
                if (m.withdrawn || m.isDevice() || m.joinIds.isEmpty()) continue;
                boolean hit = byPhone ? !ApiServer.digits(m.phone).isEmpty() && ApiServer.digits(m.phone).equals(ApiServer.digits(value))
                        : m.email.equalsIgnoreCase(value);
                if (hit && (found == null || m.lastLogin >= found.lastLogin)) found = m;
            }
        }
        if (found == null) return res("NO_DATA", "device", "", "email", "", "usn", 0, "platform", "");
        return res("OK", "device", found.joinIds.get(found.joinIds.size() - 1), "email", found.email,
                "usn", found.usn, "platform", found.platform);
    }

    /** Binds this login id to an existing account ("SUCCESS", not "OK"). */
    private static Object migrate(Req r) {
        Store.Member target = r.store.person(r.i("usn"));
        String token = r.s("token");
        if (target == null || token.isEmpty()) return res("FAIL", "usn", 0);
        r.store.bindToken(target, token);
        if (r.i("version") > 0) target.versionCode = r.i("version");
        return res("SUCCESS", "usn", target.usn);
    }

    private static Object memberDevice(Req r) {
        Store.Member target = r.store.person(r.i("usn"));
        if (target == null || r.s("device").isEmpty()) return res("NO_DATA");
        r.store.bindToken(target, r.s("device"));
        return res("OK");
    }

    /** token and email arrive encrypted (JOIN key); usn is a device serial here. */
    private static Object updateMemberDevice(Req r) {
        String token = Crypto.decrypt(Crypto.JOIN_KEY, r.s("token"));
        Store.Member m = r.store.byToken(token);
        if (m == null) return res("NO_DATA");
        String email = Crypto.decrypt(Crypto.JOIN_KEY, r.s("email"));
        if (email != null && !email.isEmpty()) m.email = email;
        if (r.has("usn")) m.regId = r.s("usn");
        return res("OK");
    }

    /** Multipart from JoinActivity (or an empty form from joinMember). */
    private static Object join(Req r) {
        Store s = r.store;
        String token = r.s("token");
        if (token.isEmpty()) return res("FAIL", "usn", 0, "reg_date", 0L, "message", "INVALID_TOKEN", "code", "INVALID_TOKEN");
        Store.Member existing = s.byToken(token);
        if (existing != null) return res("FAIL", "usn", 0, "reg_date", 0L, "message", "ALREADY_JOINED", "code", "ALREADY_JOINED");
        Store.Member m = s.newMember();
        s.bindToken(m, token);
        String phone = Crypto.decrypt(Crypto.JOIN_KEY, r.s("phone"));
        String email = Crypto.decrypt(Crypto.JOIN_KEY, r.s("email"));
        m.phone = phone == null ? "" : phone;
        m.email = email == null ? "" : email;
        m.name = r.decoded("name");
        m.birth = r.i("birth");
        m.sex = r.s("sex").isEmpty() ? "N" : r.s("sex");
        m.versionCode = r.i("version_code");
        m.platform = r.has("platform") ? r.s("platform") : "GPER_AND";
        m.appInfo = r.has("app_info") ? r.s("app_info") : "DEFAULT";
        m.pinCode = s.newPin();
        m.status = "C";
        storePhoto(r, m);
        s.log("join", m.usn + " " + token);
        return res("OK", "usn", m.usn, "reg_date", m.regDate, "message", "", "code", "OK");
    }

    /** Keeps uploaded attach_origin/attach_thumb under profile/ and points the member at them. */
    static void storePhoto(Req r, Store.Member m) {
        byte[] origin = r.files.get("attach_origin");
        byte[] thumb = r.files.get("attach_thumb");
        if (origin == null && thumb == null) return;
        String name = m.usn + "_" + Store.now() + ".jpg";
        m.path = "profile";
        m.imageName = name;
        r.store.files.put("profile/" + name, origin != null ? origin : thumb);
        if (thumb != null) r.store.files.put("profile/thumb/" + name, thumb);
    }

    private static Object rejoin(Req r) {
        Store s = r.store;
        String token = r.s("token");
        Store.Member found = null;
        for (Store.Member m : s.members.values()) {
            if (!m.withdrawn || m.isDevice()) continue;
            if (m.usn == r.i("usn") || (!token.isEmpty() && m.formerJoinIds.contains(token))) found = m;
        }
        if (found == null) return done("NO_DATA", "NO_DATA", "");
        found.withdrawn = false;
        found.status = "C";
        found.lastLogin = Store.now();
        s.bindToken(found, token.isEmpty() && !found.formerJoinIds.isEmpty() ? found.formerJoinIds.get(0) : token);
        return done("OK", "OK", "");
    }

    private static Object profileUpdate(Req r) {
        Store.Member m = r.me("usn");
        if (m == null) return res("NO_DATA", "message", "member not found");
        m.name = r.decoded("name");
        m.profile = r.decoded("profile");
        if (r.has("birth")) m.birth = r.i("birth");
        if (r.has("sex")) m.sex = r.s("sex");
        storePhoto(r, m);
        for (Store.Membership ms : r.store.membershipsOf(m.usn)) {
            if ("C".equals(ms.status))
                r.store.groupMessage(r.store.groups.get(ms.groupSn), 0, 17001, m.name + " changed the profile.");
        }
        return res("OK", "message", "");
    }

    private static Object personalInfo(Req r) {
        Store.Member m = r.me("usn");
        if (m == null) return res("NO_DATA");
        if (r.has("phone")) m.phone = r.s("phone");
        String email = r.has("email") ? r.s("email") : r.s("device");
        if (!email.isEmpty()) m.email = email;
        return res("OK");
    }

    private static Object reissuePin(Req r) {
        Store.Member m = r.me("usn");
        if (m == null) return res("NO_DATA", "message", "member not found", "code", "NO_DATA");
        m.pinCode = r.store.newPin();
        return res("OK", "message", "", "code", "OK");
    }

    /** Withdrawal: the account stops signing in, leaves every group; a device left alone is released. */
    private static Object outMember(Req r) {
        Store s = r.store;
        Store.Member m = s.members.get(r.i("usn"));
        Store.Member caller = r.sessionMember();
        if (m == null || m.isDevice()) return res("NO_DATA", "message", "member not found");
        if (m.withdrawn) return res("OK", "message", "");   // asked again: already withdrawn
        if (caller != null && caller.usn != m.usn) return res("NO_PERMISSION", "message", "not your account");
        for (Store.Membership ms : new ArrayList<>(s.membershipsOf(m.usn))) {
            Store.Group g = s.groups.get(ms.groupSn);
            if (g != null && "C".equals(ms.status)) s.groupMessage(g, 0, 12001, m.name + " left " + g.name + ".");
            s.removeMembership(ms.groupSn, m.usn);
        }
        m.formerJoinIds.addAll(m.joinIds);
        m.joinIds.clear();
        m.withdrawn = true;
        m.withdrawnAt = Store.now();
        m.status = "X";
        s.log("withdraw", "" + m.usn);
        return res("OK", "message", "");
    }

    /** A partner's consent request answered; "N" (deny) drops the partner link. */
    private static Object partnerAgree(Req r) {
        Store.Member m = r.me("usn");
        if (m == null) return done("NO_DATA", "NO_DATA", "member not found");
        if ("N".equals(r.s("action"))) {
            m.partnerSn = 0;
            m.partnerType = "";
        } else {
            m.partnerSn = r.i("partner_sn");
        }
        return done("OK", "OK", "");
    }
}
