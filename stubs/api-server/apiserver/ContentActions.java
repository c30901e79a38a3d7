// Stand-in for the app's API server, which can't be had: notices and news counters, messages
// (polled; push, KakaoTalk and SMS sending answered locally), logs and reports, and the shop.
// Purchase, billing and subscription actions answer "unpaid" and grant nothing; every purchase
// attempt is logged.
package apiserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import apiserver.ApiServer.Action;
import apiserver.ApiServer.Req;

import static apiserver.ApiServer.done;
import static apiserver.ApiServer.res;

final class ContentActions {
    private ContentActions() {}

    static final String[] PURCHASES = {
            "gper_set_buy_provision_subscription_item2", "gper_set_buy_gper_subscription_item2",
            "gper_set_buy_gper_global_subscription_item", "gper_set_buy_geofence_item", "gper_set_buy_gper_ticket_item",
            "gper_set_buy_location_save_item", "set_buy_protect_device_lost_item", "gper_set_charge_item"};

    static void register(Map<String, Action> a) {
        a.put("notice_list", ContentActions::noticeList);
        a.put("get_news_info", ContentActions::newsInfo);
        a.put("get_message_info", ContentActions::messageInfo);
        a.put("gper_send_message", ContentActions::sendMessage);
        a.put("gper_push_test", ContentActions::pushTest);
        a.put("send_requset_extension_push", ContentActions::extensionRequest);
        a.put("send_kakao_message", ContentActions::kakaoMessage);
        a.put("send_log", r -> logged(r, "send_log", r.s("usn") + " " + r.s("email") + " bsn=" + r.s("bsn") + " " + r.s("log"), res("OK")));
        a.put("set_report_server", r -> logged(r, "report", r.s("usn") + " " + r.s("type") + " " + r.s("content"), res("OK")));
        a.put("send_customer_report", r -> logged(r, "customer_report",
                r.s("usn") + " [" + r.s("category") + "] " + r.s("subject") + ": " + r.s("content"), res("OK", "code", "OK")));

        // shop and wallet: the catalog is served, nothing is ever owned
        a.put("get_goods_list", r -> Settings.goods(r.store));
        a.put("get_charge_product", r -> new ArrayList<>());
        a.put("get_member_charge", r -> new ArrayList<>());
        a.put("get_member_balance", r -> res("OK", "balance", 0));
        a.put("gper_get_member_item", r -> new ArrayList<Object>(r.store.itemsOf(r.i("usn"), r.s("type"))));
        a.put("get_member_settings", r -> new ArrayList<>());
        a.put("get_is_subscription", r -> res("NO_DATA", "message", ""));
        a.put("get_is_subscription_from_catchloc", r -> res("NO_DATA", "message", ""));
        a.put("get_is_subscription_from_catchloc2", r -> res("NO_DATA", "message", "", "ext_message", "", "buy_sn", 0));
        a.put("get_auto_rebuy", r -> res("SUCCESS", "auto_rebuy", "N", "price", "0"));
        a.put("get_subscription_date", r -> res("NO_DATA", "message", 0L));
        a.put("get_subscription_list", r -> res("NO_DATA", "message", ""));
        a.put("gper_get_subscription_type", r -> res("NO_DATA", "type", "", "message", ""));
        a.put("get_provision_subscription", r -> res("NO_DATA", "message", ""));
        a.put("get_partner_info", ContentActions::partnerInfo);

        for (String p : PURCHASES)
            a.put(p, r -> logged(r, "purchase_refused", p + " usn=" + r.s("usn") + " goods_sn=" + r.s("goods_sn"),
                    done("FAIL", "PAYMENT_NOT_SUPPORTED", "Purchases are not available on this server.")));
        a.put("set_modify_location_notify_item", ContentActions::modifyNotifyItem);
        a.put("send_direct_purchase_subscription", r -> logged(r, "purchase_refused", "send_direct_purchase_subscription", new ArrayList<>()));
        a.put("purchase_restore_ios", r -> res("NO_DATA"));
        a.put("a_test", r -> logged(r, "receipt_test", "a_test", res("NO_DATA")));
        a.put("set_subscription_cancel_from_catchloc", r -> done("NO_DATA", "NO_SUBSCRIPTION", ""));
        a.put("set_subscription_cancel_ble_sn", r -> done("NO_DATA", "NO_SUBSCRIPTION", ""));
    }

    private static Object logged(Req r, String kind, String text, Object reply) {
        r.store.log(kind, text);
        return reply;
    }

    /** The notify-location schedule kept on the FUNC_AUTO_NOTIFY_LOCATION item the member holds for a device. */
    private static Object modifyNotifyItem(Req r) {
        for (Map<String, Object> item : r.store.itemsOf(r.i("usn"), "FUNCTION")) {
            if (!"FUNC_AUTO_NOTIFY_LOCATION".equals(item.get("item_type")) || !Integer.valueOf(r.i("usn")).equals(item.get("usn"))) continue;
            if (r.i("buy_sn") > 0 ? !Integer.valueOf(r.i("buy_sn")).equals(item.get("bsn")) : !Integer.valueOf(r.i("group_usn")).equals(item.get("group_usn")))
                continue;
            item.put("extra_var_1", r.s("time_start"));
            item.put("extra_var_2", r.s("time_end"));
            item.put("extra_var_3", r.s("interval"));
            item.put("extra_var_4", r.s("weekday"));
            item.put("extra_var_5", "Y".equals(r.s("is_enable")) ? "Y" : "N");
            return done("OK", "OK", "");
        }
        return done("FAIL", "NO_ITEM", "No such item.");
    }

    // ------------------------------------------------------------------ notices

    /** page_size (30 if not given) per page, newest first, from offset "limit". */
    private static Object noticeList(Req r) {
        List<Store.Notice> all = new ArrayList<>();
        for (Store.Notice n : r.store.notices.values()) if (n.menu.equals(r.s("menu"))) all.add(0, n);
        List<Object> out = new ArrayList<>();
        int from = Math.max(0, r.i("limit"));
        int size = r.i("page_size") > 0 ? r.i("page_size") : 30;
        for (int i = from; i < all.size() && i < from + size; i++) {
            Store.Notice n = all.get(i);
            out.add(Json.obj("notice_id", n.id, "board_type", n.boardType, "subject", n.subject,
                    "reg_date", Store.dateText(n.regDate), "system_type", n.systemType, "version", n.version,
                    "link_url", n.linkUrl, "is_link", n.isLink));
        }
        return out;
    }

    /** Counters of notices newer than last_notice_seq, per board. */
    private static Object newsInfo(Req r) {
        int last = r.i("last_notice_seq");
        int notice = 0, help = 0, event = 0;
        for (Store.Notice n : r.store.notices.values()) {
            if (n.id <= last) continue;
            if (n.menu.equals("GPER_NOTICE")) notice++;
            else if (n.menu.equals("GPER_HELP")) help++;
            else if (n.menu.equals("SHOP_EVENT")) event++;
        }
        return Json.obj("notice_cnt", notice, "help_cnt", help, "event_cnt", event, "social_cnt", 0, "login_popup_cnt", 0,
                "last_version", r.store.intSetting("last_app_version"), "minimal_version", r.store.intSetting("minimal_version"));
    }

    private static Map<String, Object> partnerRow(int sn) {
        return Json.obj("license_sn", 0, "partner_sn", sn, "partner_type", "", "partner_name", "", "license", "",
                "amount", 0, "amount2", 0, "amount3", 0, "tax_bill", "", "settings", "", "programs", "", "status", "",
                "reg_date", "", "start_date", "", "end_date", "", "work_weekday", 0, "work_hour_start", 0, "work_hour_end", 0);
    }

    private static Object partnerInfo(Req r) {
        return partnerRow(r.i("partner_sn"));
    }

    // ------------------------------------------------------------------ messages

    /** Messages about or to any usn of the list ("3, 7, 12") newer than msn, oldest first. */
    private static Object messageInfo(Req r) {
        Set<Integer> usns = new HashSet<>();
        for (String p : r.s("usn").split("[,\\s]+")) {
            try {
                usns.add(Integer.parseInt(p.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        usns.remove(0);
        usns.remove(-1);
        int msn = r.i("msn");
        List<Object> out = new ArrayList<>();
        for (Store.Message m : r.store.messages) {
            if (m.msn <= msn) continue;
            boolean mine = usns.contains(m.toUsn) || (m.toUsn == 0 && usns.contains(m.usn));
            if (!mine) continue;
            out.add(Json.obj("msn", m.msn, "usn", m.usn, "to_usn", m.toUsn, "type", m.type, "message", m.message,
                    "message_id", m.messageId, "reg_date", Store.dateText(m.regDate), "location", m.location));
        }
        return out;
    }

    private static Object sendMessage(Req r) {
        Store.Member me = r.sessionMember();
        if (me == null) return res("NO_DATA");
        for (Store.Membership ms : r.store.membershipsOf(me.usn))
            if ("C".equals(ms.status)) r.store.groupMessage(r.store.groups.get(ms.groupSn), 0, 10001, r.s("message").isEmpty()
                    ? me.name + " sent a message." : r.s("message"));
        return res("OK");
    }

    /** Push delivery is answered locally: the test push becomes a message to the caller. */
    private static Object pushTest(Req r) {
        Store.Member me = r.sessionMember();
        if (me == null) return res("NO_DATA");
        r.store.addMessage(me.usn, me.usn, 0, 10001, "Push test", "");
        System.out.println("[api-server] push to " + me.usn + ": Push test");
        return res("OK");
    }

    /** "Ask the owner to extend": a message to the device's owner. */
    private static Object extensionRequest(Req r) {
        Store s = r.store;
        Store.Member d = s.deviceByBleSn(r.i("bsn"));
        if (d == null) d = s.device(r.i("bsn"));
        Store.Member from = s.person(r.i("usn"));
        if (d == null || from == null) return res("NO_DATA");
        Store.Group g = s.groupOfDevice(d);
        s.addMessage(d.usn, d.ownUsn, g == null ? 0 : g.groupSn, 10001,
                from.name + " asks to extend the service of " + (r.s("ble_name").isEmpty() ? d.name : r.s("ble_name")) + ".", "");
        return res("OK");
    }

    /** KakaoTalk/SMS notices are answered locally: logged and printed, nothing is sent. */
    private static Object kakaoMessage(Req r) {
        r.store.log("kakao", r.s("phone") + " " + r.s("type"));
        System.out.println("[api-server] KakaoTalk/SMS notice to " + r.s("phone") + ": " + r.s("type"));
        return res("OK");
    }
}
