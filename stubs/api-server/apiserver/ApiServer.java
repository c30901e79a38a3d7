// Stand-in for the app's API server, which can't be had. A small working replacement on the
// JDK's com.sun.net.httpserver: form posts and multipart bodies to /main.php and /api.php with
// api=<action>, answered from one in-memory store kept for the server's life. Also serves the
// attachments, firmware files, notice, agreement and road-view pages it holds, Kakao Local's address
// search from the places it holds, and takes tracker positions on POST /report the way a tracker
// network would deliver them.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

    /** One action: the parsed request in, a JSON value (Map/List) or plain text (String) out. */
    interface Action {
        Object handle(Req r);
    }

    /** A parsed request: form or multipart fields, uploaded files, the session's parts. */
    static final class Req {
        final Store store;
        final ApiServer server;
        final String path;
        final Map<String, String> params;
        final Map<String, byte[]> files;

        Req(ApiServer server, String path, Map<String, String> params, Map<String, byte[]> files) {
            this.server = server;
            this.store = server.store;
            this.path = path;
            this.params = params;
            this.files = files;
        }

        String s(String k) {
            String v = params.get(k);
            return v == null ? "" : v;
        }

        /** A field the app URL-encoded before form-encoding it: decoded once more. */
        String decoded(String k) {
            try {
                return URLDecoder.decode(s(k), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s(k);
            }
        }

        int i(String k) {
            try {
                return Integer.parseInt(s(k).trim());
            } catch (NumberFormatException e) {
                try {
                    return (int) Double.parseDouble(s(k).trim());
                } catch (NumberFormatException e2) {
                    return 0;
                }
            }
        }

        long l(String k) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k).trim());
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }

        boolean has(String k) {
            return params.containsKey(k) && !s(k).isEmpty();
        }

        /** The login id: the sixth "|"-separated part of the session field. */
        String token() {
            String[] p = s("session").split("\\|", -1);
            return p.length > 5 ? p[5] : "";
        }

        int sessionVersionCode() {
            String[] p = s("session").split("\\|", -1);
            try {
                return p.length > 3 ? Integer.parseInt(p[3]) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** The signed-in person named by the session, or null. */
        Store.Member sessionMember() {
            return store.byToken(token());
        }

        /** The person named by field k (when > 0), else the session's person. */
        Store.Member me(String k) {
            int usn = i(k);
            if (usn > 0) return store.person(usn);
            return sessionMember();
        }
    }

    /** {"result":r, ...more}. */
    static Map<String, Object> res(String result, Object... more) {
        Map<String, Object> m = Json.obj("result", result);
        m.putAll(Json.obj(more));
        return m;
    }

    /** The common write result {"result","code","message"}. */
    static Map<String, Object> done(String result, String code, String message) {
        return Json.obj("result", result, "code", code, "message", message);
    }

    final Store store = new Store();
    private final Map<String, Action> actions = new HashMap<>();
    /** The fields of the last request of each action, as the app sent them. */
    private final Map<String, Map<String, String>> lastCalls = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;
    private int port;

    private ApiServer() {
        AccountActions.register(actions);
        FamilyActions.register(actions);
        LocationActions.register(actions);
        ContentActions.register(actions);
    }

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.port = s.http.getAddress().getPort();
        return s;
    }

    public int port() {
        return port;
    }

    /** http://127.0.0.1:port, no trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    /** The last certification code the server "sent" to this phone (as printed on its console), or null. */
    public String lastSmsCode(String phone) {
        synchronized (store) {
            return store.smsCodes.get(digits(phone));
        }
    }

    /** Delivers one tracker position, as POST /report does (usn or ble_sn; time in seconds, 0 = now). */
    public void report(int bleSn, double lat, double lng, double accuracy, int battery, long time) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("ble_sn", "" + bleSn);
        p.put("lat", "" + lat);
        p.put("lng", "" + lng);
        p.put("accuracy", "" + accuracy);
        p.put("battery", "" + battery);
        p.put("time", "" + time);
        synchronized (store) {
            LocationActions.report(new Req(this, "/report", p, new HashMap<>()));
        }
    }

    /**
     * What the tracker network knows of a serial besides its positions, as POST /report takes it:
     * its device type (GPER, FINDER) and provision status ("" in service, STOP*, CANCEL*).
     */
    public void setDevice(int bleSn, String deviceType, String provisionStatus) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("ble_sn", "" + bleSn);
        p.put("device_type", deviceType);
        p.put("provision_status", provisionStatus);
        synchronized (store) {
            LocationActions.report(new Req(this, "/report", p, new HashMap<>()));
        }
    }

    /** Holds a firmware for a ble type, served at /firmware/<type>_<version>.zip; returns its URL. */
    public String setFirmware(String bleType, String version, byte[] zip, boolean allowDowngrade) {
        synchronized (store) {
            return FamilyActions.setFirmware(this, bleType, version, zip, allowDowngrade);
        }
    }

    /**
     * Publishes an app build: the apk is served at /apk/<name>, and the settings (apk_download_link,
     * apk_name) and get_news_info (last_version) name it; returns its URL.
     */
    public String publishApp(int versionCode, String apkName, byte[] apk) {
        synchronized (store) {
            store.files.put("apk/" + apkName, apk);
            store.settings.put("apk_download_link", baseUrl() + "/apk/" + apkName);
            store.settings.put("apk_name", apkName);
            store.settings.put("last_app_version", versionCode);
            return baseUrl() + "/apk/" + apkName;
        }
    }

    /** Posts a notice (menu GPER_NOTICE, GPER_HELP or SHOP_EVENT; link "" = its own page); returns its id. */
    public int addNotice(String menu, String subject, String body, String link) {
        synchronized (store) {
            return store.addNotice(menu, subject, body, link).id;
        }
    }

    /** The fields the app sent with its last request of this action (api, session, ...), or null if none came. */
    public Map<String, String> lastCall(String action) {
        synchronized (store) {
            return lastCalls.get(action);
        }
    }

    /** Changes one server setting (a get_server_settings2 key, or server_stop, ...). */
    public void setSetting(String key, Object value) {
        synchronized (store) {
            store.settings.put(key, value);
        }
    }

    /** A partner location service asks to follow a person: the person carries the partner until they answer (set_catchloc_member_agree). */
    public void partnerRequest(int usn, int partnerSn) {
        synchronized (store) {
            Store.Member m = store.person(usn);
            if (m != null) m.partnerSn = partnerSn;
        }
    }

    /** The lines the server logged of one kind (send_log, ble_sn, purchase_refused, ...), oldest first. */
    public java.util.List<String> logLines(String kind) {
        synchronized (store) {
            return store.log.stream().filter(line -> line.contains(" " + kind + " ")).collect(java.util.stream.Collectors.toList());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer s = start(port);
        System.out.println("API stand-in server listening on " + s.baseUrl()
                + "  (POST /main.php api=<action>; POST /report usn|ble_sn,lat,lng,accuracy,battery,time)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = ctype != null && ctype.toLowerCase().startsWith("multipart/");
            if (multipart) parseMultipart(body, ctype, params, files);

            if (path.equals("/main.php") || path.equals("/api.php")) {
                if (!multipart) parseForm(new String(body, StandardCharsets.UTF_8), params);
                Req r = new Req(this, path, params, files);
                String api = r.s("api");
                Object reply;
                synchronized (store) {
                    lastCalls.put(api, new HashMap<>(params));
                    Action a = actions.get(api);
                    if (a == null) {
                        reply = "ERROR";
                        store.log("unknown", api);
                    } else {
                        reply = a.handle(r);
                    }
                }
                String text = reply instanceof String ? (String) reply : Json.write(reply);
                System.out.println("[api-server] " + path + " " + api + " -> " + abbreviate(text));
                send(ex, 200, reply instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                        text.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/report")) {
                if (!multipart) parseForm(new String(body, StandardCharsets.UTF_8), params);
                Object reply;
                synchronized (store) {
                    reply = LocationActions.report(new Req(this, path, params, files));
                }
                send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/firmware") && "POST".equals(ex.getRequestMethod())) {
                Req r = new Req(this, path, params, files);
                String url = setFirmware(r.s("ble_type").isEmpty() ? "GPER" : r.s("ble_type"), r.s("version"), body,
                        "Y".equals(r.s("allow_downgrade")));
                send(ex, 200, "application/json; charset=utf-8", Json.write(res("OK", "firmware_url", url)).getBytes(StandardCharsets.UTF_8));
            } else {
                serveGet(ex, path, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("ERROR " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveGet(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        String html = null, json = null;
        byte[] bytes = null;
        synchronized (store) {
            if (path.equals("/notice_view.php")) {
                Store.Notice n = store.notices.get(parseInt(params.get("notice_id")));
                if (n != null) html = "<html><body><h3>" + esc(n.subject) + "</h3><p>" + esc(n.body) + "</p></body></html>";
            } else if (path.equals("/daum_roadview.php")) {
                // no street imagery here: the page names the point it was asked for
                html = "<html><body><h3>Road view</h3><p>" + esc(params.getOrDefault("latitude", "")) + ", "
                        + esc(params.getOrDefault("longitude", "")) + "</p></body></html>";
            } else if (path.equals("/v2/local/search/address.json")) {
                json = Json.write(LocationActions.addressSearch(store, params.getOrDefault("query", "")));
            } else if (path.matches("/agreement[^/]*\\.html")) {
                html = "<html><body><h3>Terms</h3><p>Terms of service, privacy and location terms of this server ("
                        + esc(path.substring(1)) + ").</p></body></html>";
            } else if (path.equals("/") || path.isEmpty()) {
                html = "<html><body>API stand-in server</body></html>";
            } else {
                bytes = store.files.get(path.substring(1));
            }
        }
        if (html != null) send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        else if (json != null) send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        else if (bytes != null) send(ex, 200, path.endsWith(".zip") ? "application/zip"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", bytes);
        else send(ex, 404, "text/plain; charset=utf-8", "NOT FOUND".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(urlDecode(k), urlDecode(v));
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * Multipart as the app writes it: fixed boundary, no per-part Content-Type (delimiters
     * starting with "--" are simply skipped).
     */
    static void parseMultipart(byte[] body, String ctype, Map<String, String> params, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ctype);
        if (!bm.find()) return;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            int next = indexOf(body, delim, start);
            int end = next < 0 ? body.length : next;
            if (!(start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')) {
                int p = start;
                if (p + 1 < end && body[p] == '\r' && body[p + 1] == '\n') p += 2;
                int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p);
                if (hdrEnd >= 0 && hdrEnd < end) {
                    String headers = new String(body, p, hdrEnd - p, StandardCharsets.UTF_8);
                    int cStart = hdrEnd + 4;
                    int cEnd = end;
                    if (cEnd - 2 >= cStart && body[cEnd - 2] == '\r' && body[cEnd - 1] == '\n') cEnd -= 2;
                    Matcher nm = NAME.matcher(headers);
                    if (nm.find()) {
                        String name = nm.group(1);
                        byte[] content = java.util.Arrays.copyOfRange(body, cStart, Math.max(cStart, cEnd));
                        Matcher fm = FILENAME.matcher(headers);
                        if (fm.find()) {
                            files.put(name, content);
                            params.put(name + "__filename", fm.group(1));
                        } else {
                            params.put(name, new String(content, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String abbreviate(String s) {
        String t = s.replace('\n', ' ');
        return t.length() > 160 ? t.substring(0, 160) + "..." : t;
    }
}
