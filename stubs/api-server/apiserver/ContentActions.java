// Stand-in for the app's API server, which can't be had: notices and news counters, messages
// (polled; push, KakaoTalk and SMS sending answered locally), logs and reports, and the shop.
// Purchase, billing and subscription actions answer "unpaid" and grant nothing; every purchase
// attempt is logged. Items, subscriptions and charges the store holds (no action adds one) are listed,
// and a subscription the service bills can be cancelled.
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
        a.put("get_charge_product", r -> Settings.chargeProducts(r.s("platform")));
        a.put("get_member_charge", ContentActions::memberCharges);
        a.put("get_member_balance", r -> res("OK", "balance", 0));
        a.put("gper_get_member_item", ContentActions::memberItems);
        a.put("get_member_settings", r -> new ArrayList<>());
        a.put("get_is_subscription", r -> res("NO_DATA", "message", ""));
        a.put("get_is_subscription_from_catchloc", r -> res("NO_DATA", "message", ""));
        a.put("get_is_subscription_from_catchloc2", ContentActions::isSubscribed);
        a.put("get_auto_rebuy", r -> res("SUCCESS", "auto_rebuy", "N", "price", "0"));
        a.put("get_subscription_date", ContentActions::subscriptionDate);
        a.put("get_subscription_list", r -> res("NO_DATA", "message", ""));
        a.put("gper_get_subscription_type", ContentActions::subscriptionType);
        a.put("get_provision_subscription", r -> res("NO_DATA", "message", ""));
        a.put("get_partner_info", ContentActions::partnerInfo);

        for (String p : PURCHASES)
            a.put(p, r -> logged(r, "purchase_refused", p + " usn=" + r.s("usn") + " goods_sn=" + r.s("goods_sn"),
                    done("FAIL", "PAYMENT_NOT_SUPPORTED", "Purchases are not available on this server.")));
        a.put("set_modify_location_notify_item", ContentActions::modifyNotifyItem);
        a.put("send_direct_purchase_subscription", r -> logged(r, "purchase_refused", "send_direct_purchase_subscription", new ArrayList<>()));
        a.put("purchase_restore_ios", r -> res("NO_DATA"));
        a.put("a_test", r -> logged(r, "receipt_test", "a_test", res("NO_DATA")));
        a.put("set_subscription_cancel_from_catchloc", ContentActions::cancelByBuySn);
        a.put("set_subscription_cancel_ble_sn", ContentActions::cancelByBleSn);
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

    /** The licence the server holds for the partner (setting partner_licenses), else an empty one. */
    @SuppressWarnings("unchecked")
    private static Object partnerInfo(Req r) {
        Map<String, Object> row = partnerRow(r.i("partner_sn"));
        Object licences = r.store.settings.get("partner_licenses");
        if (licences instanceof List)
            for (Object l : (List<Object>) licences)
                if (Integer.valueOf(r.i("partner_sn")).equals(((Map<String, Object>) l).get("partner_sn"))) row.putAll((Map<String, Object>) l);
        return row;
    }

    // ------------------------------------------------------------------ items and subscriptions

    /**
     * A member's items, newest first, page_size of them from offset "limit": what usn bought
     * (BUY_LOG), the subscriptions on the devices of bsn_list whoever bought them
     * (SUBSCRIPTION_LIST), or the items held (HAVE, FUNCTION).
     */
    private static Object memberItems(Req r) {
        if (!"BUY_LOG".equals(r.s("type")) && !"SUBSCRIPTION_LIST".equals(r.s("type")))
            return new ArrayList<Object>(r.store.itemsOf(r.i("usn"), r.s("type")));
        List<String> devices = List.of(r.s("bsn_list").split("[,\\s]+"));
        List<Object> all = new ArrayList<>();
        for (Map<String, Object> item : r.store.items) {
            boolean listed = "BUY_LOG".equals(r.s("type")) ? Integer.valueOf(r.i("usn")).equals(item.get("usn"))
                    : "Y".equals(item.get("rebuy")) && devices.contains(String.valueOf(item.get("member_ble_sn")));
            if (listed) all.add(0, item);
        }
        int from = Math.max(0, r.i("limit"));
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + Math.max(1, r.i("page_size")))));
    }

    /** The member's charges of charge_type that the store holds (none is sold here), newest first, a page of them. */
    private static Object memberCharges(Req r) {
        List<Object> all = new ArrayList<>();
        for (Map<String, Object> charge : r.store.charges)
            if (Integer.valueOf(r.i("usn")).equals(charge.get("usn")) && r.s("charge_type").equals(charge.get("charge_type"))) all.add(0, charge);
        int from = Math.max(0, r.i("limit"));
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + Math.max(1, r.i("page_size")))));
    }

    /** Subscriptions still renewing: the one numbered buySn (> 0), or those on the device bleSn. */
    private static List<Map<String, Object>> subscriptions(Store s, int buySn, int bleSn) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> item : s.items) {
            boolean renewing = "Y".equals(item.get("rebuy")) && "Y".equals(item.get("auto_rebuy"))
                    && ((Number) item.get("valid_date")).longValue() > Store.now();
            if (renewing && (buySn > 0 ? Integer.valueOf(buySn).equals(item.get("bsn")) : String.valueOf(bleSn).equals(item.get("member_ble_sn"))))
                out.add(item);
        }
        return out;
    }

    /** The subscription a device has: ext_message = its goods number. */
    private static Object isSubscribed(Req r) {
        for (Map<String, Object> item : subscriptions(r.store, 0, r.i("ble_sn")))
            return res("OK", "message", "C", "ext_message", "" + item.get("goods_sn"), "buy_sn", item.get("bsn"));
        return res("NO_DATA", "message", "", "ext_message", "", "buy_sn", 0);
    }

    /** Until when a device's service subscription (type "") or retain subscription (RETAIN) runs. */
    private static Object subscriptionDate(Req r) {
        for (Map<String, Object> item : subscriptions(r.store, 0, r.i("ble_sn")))
            if ("RETAIN".equals(r.s("type")) == "SHOP_RETAIN_GPER".equals(item.get("item_type")))
                return res("OK", "message", item.get("valid_date"));
        return res("NO_DATA", "message", 0L);
    }

    /** How a subscription (bsn) is billed: "gper_..." by the app store, else by the service itself. */
    private static Object subscriptionType(Req r) {
        for (Map<String, Object> item : subscriptions(r.store, r.i("bsn"), 0))
            return res("OK", "type", item.get("buy_type"), "message", "");
        return res("NO_DATA", "type", "", "message", "");
    }

    /** Stops the renewal of a subscription the service bills; those the app store bills are cancelled there. */
    private static Object cancel(Req r, List<Map<String, Object>> found) {
        int n = 0;
        for (Map<String, Object> item : found) {
            if (String.valueOf(item.get("buy_type")).startsWith("gper_")) continue;
            item.put("auto_rebuy", "N");
            r.store.log("subscription_cancel", "bsn=" + item.get("bsn") + " by " + r.token());
            n++;
        }
        return n > 0 ? done("OK", "OK", "") : done("NO_DATA", "NO_SUBSCRIPTION", "");
    }

    /** From the purchase history: only the buyer cancels. */
    private static Object cancelByBuySn(Req r) {
        Store.Member me = r.sessionMember();
        List<Map<String, Object>> found = subscriptions(r.store, r.i("buy_sn"), 0);
        found.removeIf(item -> me == null || !Integer.valueOf(me.usn).equals(item.get("usn")));
        return cancel(r, found);
    }

    /** From the device screen: a member who shares the device cancels its subscriptions. */
    private static Object cancelByBleSn(Req r) {
        Store.Member me = r.sessionMember();
        Store.Member device = r.store.deviceByBleSn(r.i("ble_sn"));
        Store.Group g = device == null ? null : r.store.groupOfDevice(device);
        if (me == null || g == null || !r.store.isConfirmed(g.groupSn, me.usn)) return done("NO_DATA", "NO_SUBSCRIPTION", "");
        return cancel(r, subscriptions(r.store, 0, r.i("ble_sn")));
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
