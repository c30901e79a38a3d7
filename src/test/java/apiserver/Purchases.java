package apiserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test side only: a subscription bought elsewhere (the stand-in server sells nothing and grants
 * nothing), placed on the server as that purchase would have left it.
 */
public final class Purchases {
    private Purchases() {
    }

    /**
     * buyerUsn subscribed the tracker bleSn to the catalogue's goodsSn, billed by the app store
     * ("gper") or by the service itself ("partner"), renewing monthly. Returns its buy number.
     */
    public static int subscribe(ApiServer server, int buyerUsn, int bleSn, int goodsSn, String billing) {
        long now = System.currentTimeMillis() / 1000;
        synchronized (server.store) {
            Store s = server.store;
            Map<String, Object> good = null;
            for (Object g : Settings.goods(s)) {
                if (Integer.valueOf(goodsSn).equals(((Map<?, ?>) g).get("goods_sn"))) good = (Map<String, Object>) g;
            }
            Store.Member device = s.deviceByBleSn(bleSn);
            Store.Group group = s.groupOfDevice(device);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("usn", buyerUsn);
            item.put("bsn", 9001 + s.items.size());
            item.put("group_sn", group.groupSn);
            item.put("group_name", group.name);
            item.put("group_usn", device.usn);
            for (String k : new String[]{"goods_sn", "price", "valid_day", "item_sn", "item_name", "item_desc", "item_type"}) {
                item.put(k, good.get(k));
            }
            item.put("buy_type", billing + "_monthly");
            item.put("buy_date", now);
            item.put("valid_date", now + 30 * 86400L);
            for (int i = 1; i <= 6; i++) item.put("extra_var_" + i, "");
            item.put("member_ble_sn", "" + bleSn);
            item.put("rebuy", "Y");
            item.put("auto_rebuy", "Y");
            item.put("expire", "N");
            s.items.add(item);
            return (Integer) item.get("bsn");
        }
    }
}
