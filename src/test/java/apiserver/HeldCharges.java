package apiserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test side only: a charge in a member's wallet history on the stand-in server, as a charge made
 * elsewhere would have left it (the server itself charges nothing).
 */
public final class HeldCharges {
    private HeldCharges() {
    }

    /** A charge (charge_type CHARGE) of amount hearts paid with payment, leaving balance, made now. */
    public static void give(ApiServer server, int usn, int amount, String payment, int balance) {
        Map<String, Object> charge = new LinkedHashMap<>();
        charge.put("usn", usn);
        charge.put("charge_type", "CHARGE");
        charge.put("amount", amount);
        charge.put("payment", payment);
        charge.put("balance", balance);
        charge.put("reg_date", System.currentTimeMillis() / 1000);
        synchronized (server.store) {
            server.store.charges.add(charge);
        }
    }
}
