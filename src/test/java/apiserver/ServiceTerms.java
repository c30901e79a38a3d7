package apiserver;

/**
 * Test side only: gives a tracker on the stand-in server a service term, as a ticket bought elsewhere
 * would have (the server itself grants none: a new tracker's valid_date is its registration time).
 */
public final class ServiceTerms {
    private ServiceTerms() {
    }

    /** The tracker bleSn stays in service for days after its registration (a negative count: expired). */
    public static void give(ApiServer server, int bleSn, int days) {
        synchronized (server.store) {
            Store.Member device = server.store.deviceByBleSn(bleSn);
            device.validDate = device.regDate + 86400L * days;
        }
    }
}
