package apiserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test side only: puts an item in a member's hands on the stand-in server, as a purchase made
 * elsewhere would have (the server itself sells nothing and grants nothing).
 */
public final class HeldItems {
    private HeldItems() {
    }

    /** An item of itemType for the device bleSn, held by its owner for 30 days; extra_var_1.. as given. */
    public static void give(ApiServer server, int bleSn, String itemType, String... extraVars) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> item = new LinkedHashMap<>();
        synchronized (server.store) {
            Store.Member device = server.store.deviceByBleSn(bleSn);
            Store.Group group = server.store.groupOfDevice(device);
            item.put("usn", device.ownUsn);
            item.put("bsn", 0);
            item.put("group_sn", group.groupSn);
            item.put("group_name", group.name);
            item.put("group_usn", device.usn);
        }
        item.put("goods_sn", 0);
        item.put("price", 0);
        item.put("valid_day", 30);
        item.put("item_sn", 0);
        item.put("item_name", itemType);
        item.put("item_desc", "");
        item.put("item_type", itemType);
        item.put("buy_type", "TEST");
        item.put("buy_date", now);
        item.put("valid_date", now + 30 * 86400L);
        for (int i = 1; i <= 6; i++) item.put("extra_var_" + i, i <= extraVars.length ? extraVars[i - 1] : "");
        item.put("member_ble_sn", "");
        item.put("rebuy", "N");
        item.put("auto_rebuy", "N");
        item.put("expire", "N");
        synchronized (server.store) {
            server.store.items.add(item);
        }
    }
}
