package com.vellario.android.gper.global;

import android.content.Context;

import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.model.BeaconDevice;
import com.vellario.android.gper.global.model.ResponseResult;
import com.vellario.android.gper.global.model.ServerStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the app's server calls. The cached lists live in static fields, so every
 * caller in the process shares them.
 */
public class GeofenceRepository {
    private static int cachedIndex = -1;
    private static ArrayList<GperInfo> myGperList;

    static EmptyPlaceholder2 getDeviceInfo2(Context context, int bleSn, String bleType) {
        EmptyPlaceholder2 empty = new EmptyPlaceholder2();
        try {
            String url = AppConstants.API_SERVER_ADDR + "/api.php";
            HashMap<String, String> req = new HashMap<>();
            req.put("session", SessionState.getSessionKey(context));
            req.put("api", "get_device_info");
            req.put("ble_sn", "" + bleSn);
            req.put("ble_type", bleType);
            // postHttp adds no session, so the key is put into the map above. This call goes to
            // /api.php, not /main.php.
            String ret = postHttp(url, 20 * 1000, req);

            if (ret != null && !ret.equals("") && !ret.equals("ERROR")) {
                JSONObject json = new JSONObject(ret);
                json.getInt("device_sn");
                json.getString("device_type");
                json.getString("app_eui");
                json.getString("device_id");
                json.getString("app_key");
                json.getInt("ble_sn");
                json.getString("ble_type");
                json.getString("status");
                json.getLong("reg_date");
            }
        } catch (Exception ignored) {
            AppUtil.setLog("getDeviceInfo Error : " + ignored.getMessage());
        }

        return empty;
    }

    /**
     * Puts session, platform and app_info into the caller's map, overwriting any same-named keys,
     * before building the form body. Returns the reply lines, each ending in "\n". Returns "" on a
     * non-200 reply or on any exception, so a failure looks like an empty reply.
     */
    static String postHttpWithSession(Context context, String addr, int timeout, HashMap<String, String> data) {
        HttpURLConnection conn = null;
        StringBuilder log = new StringBuilder();
        AppUtil.setStrictMode();
        try {
            data.put("session", SessionState.getSessionKey(context));
            data.put("platform", SessionState.getPlatform(context));
            data.put("app_info", SessionState.getAppInfo(context));
            URL url = new URL(addr);
            conn = (HttpURLConnection) url.openConnection();
            if (conn == null) {
                return "";
            }

            // The body always starts with api_system. The other pairs follow in HashMap order,
            // which is not fixed: {"api":"x"} gives "api_system=CATCHLOCSDK&api=x&session=..."
            // with the trailing pairs in any order.
            StringBuilder params = new StringBuilder();
            params.append(URLEncoder.encode("api_system", "UTF-8")).append("=").append(URLEncoder.encode("CATCHLOCSDK", "UTF-8"));
            if (data != null && data.size() > 0) {
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    params.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
                }
            }

            // This limits only connecting. Reading the reply keeps the connection's default
            // timeout.
            conn.setConnectTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            buf.write(params.toString());
            buf.flush();
            buf.close();
            os.close();

            // getResponseCode sends the request and blocks until the status line arrives.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                while ((line = br.readLine()) != null) {
                    log.append(line + "\n");
                }
                br.close();

                conn.disconnect();
            }
        } catch (Exception e) {
        }

        return log.toString();
    }

    /**
     * Posts a multipart body with parts in this order: api_system, the data fields, then the
     * files. Like postHttpWithSession, it adds session, platform and app_info into the caller's
     * map. Returns the reply text only on 200; otherwise, or on any exception, it returns "".
     */
    static String postMultipart(Context context, String addr, int timeout, HashMap<String, String> data, HashMap<String, String> files) {
        // The boundary is fixed, so no field value or file content may contain "--*****", or the
        // server would split the part there.
        String boundary = "*****";
        try {
            data.put("session", SessionState.getSessionKey(context));
            data.put("platform", SessionState.getPlatform(context));
            data.put("app_info", SessionState.getAppInfo(context));
            URL url = new URL(addr);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            int bufferSize = 1024;
            byte[] buffer;
            int size;
            int length;

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // Each part is "--boundary\r\n", its header lines, a blank line, the value, then
            // "\r\n".
            dos.writeBytes("--" + boundary + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"api_system\"" + "\r\n");
            dos.writeBytes("\r\n");
            dos.writeBytes("CATCHLOCSDK");
            dos.writeBytes("\r\n");

            if (data != null && data.size() > 0) {
                Iterator<Entry<String, String>> i = data.entrySet().iterator();
                while (i.hasNext()) {
                    Entry<String, String> entry = i.next();

                    dos.writeBytes("--" + boundary + "\r\n");
                    // writeBytes keeps only the low byte of each char, so keys and file names must
                    // be ASCII. Values go through UTF-8 below and may hold any text.
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "\r\n");
                    dos.writeBytes("\r\n");
                    dos.write(entry.getValue().getBytes("UTF-8"));
                    dos.writeBytes("\r\n");
                }
            }

            if (files != null && files.size() > 0) {
                Iterator<Entry<String, String>> i = files.entrySet().iterator();
                while (i.hasNext()) {
                    Entry<String, String> entry = i.next();

                    dos.writeBytes("--" + boundary + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\";filename=\"" + entry.getValue() + "\"" + "\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\";filename=\"" + entry.getValue() + "\"" + "\r\n");
                    dos.writeBytes("\r\n");

                    // The map value is both the local path opened here and the filename sent in
                    // the header.
                    FileInputStream fin = new FileInputStream(entry.getValue());
                    // Copies at most 1024 bytes per pass, bounded by available(). Once available()
                    // reports 0, a zero-length read returns 0 and the loop ends.
                    size = Math.min(fin.available(), bufferSize);
                    buffer = new byte[size];
                    length = fin.read(buffer, 0, size);
                    while (length > 0) {
                        dos.write(buffer, 0, size);
                        size = Math.min(fin.available(), bufferSize);
                        length = fin.read(buffer, 0, size);
                    }
                    dos.writeBytes("\r\n");
                    dos.writeBytes("--" + boundary + "--" + "\r\n");
                    fin.close();
                }
            }

            dos.flush();
            dos.close();

            int responseCode = conn.getResponseCode();

            StringBuilder log = new StringBuilder();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                while ((line = br.readLine()) != null) {
                    log.append(line + "\n");
                }
                br.close();

                conn.disconnect();

                return log.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Same form encoding and reply handling as postHttpWithSession, but it adds no session fields
     * and leaves the caller's map unchanged. The reply is decoded with the platform default
     * charset, not UTF-8. Errors are logged and give "".
     */
    static String postHttp(String addr, int timeout, HashMap<String, String> data) {
        HttpURLConnection conn = null;
        StringBuilder log = new StringBuilder();

        try {
            URL url = new URL(addr);
            conn = (HttpURLConnection) url.openConnection();
            if (conn == null) {
                return "";
            }

            StringBuilder params = new StringBuilder();
            params.append(URLEncoder.encode("api_system", "UTF-8")).append("=").append(URLEncoder.encode("CATCHLOCSDK", "UTF-8"));
            if (data != null && data.size() > 0) {
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    params.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
                }
            }

            conn.setConnectTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            buf.write(params.toString());
            buf.flush();
            buf.close();
            os.close();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line = br.readLine()) != null) {
                    log.append(line + "\n");
                }
                br.close();

                conn.disconnect();
            }
        } catch (Exception e) {
            AppUtil.setLog("postHttp Error : " + e.getMessage());
        }

        return log.toString();
    }

    /**
     * Decrypts sv and splits it on "/". For example, "37.5/127.0/1600000000" gives latitude 37.5,
     * longitude 127.0 and timestamp 1600000000. A null or empty input returns a new GeoPoint with
     * nothing set. A failed decrypt leaves "", which splits into one field and yields zeros.
     */
    static GeoPoint parseLocation(Context context, String sv) {
        GeoPoint point = new GeoPoint();
        if (sv == null || sv.equals("")) {
            return point;
        }

        String desString = "";
        try {
            desString = CryptoUtil.decrypt("DECRYPT_KEY_PLACEHOLDER", sv);
        } catch (Exception ignored) {
        }

        // Decrypted format: latitude/longitude/timestamp
        String[] str = desString.split("\\/");
        // split never returns null. This check catches decrypt failure and replies with fewer than
        // three fields; fields past the third are ignored. A non-numeric field throws
        // NumberFormatException out of this method.
        if (str == null || str.length < 3) {
            point.latitude = 0;
            point.longitude = 0;
            point.timestamp = 0;
        } else {
            point.latitude = Double.parseDouble(str[0]);
            point.longitude = Double.parseDouble(str[1]);
            point.timestamp = Long.parseLong(str[2]);
        }

        return point;
    }

    private static ArrayList<GroupList> cachedItems;
    private static ArrayList<PendingRecord> memberSettings;

    /**
     * Returns the reply's "result" field. Returns "" for an empty or "ERROR" reply and on any
     * exception.
     */
    public static String certificationSMS(Context context, String phone) {

        String token = "";
        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("phone", "" + phone);
            post.put("platform", "ANDROID");

            String result = GeofenceRepository.commApiServer(context, "certification_sms_gper2", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                String result1 = json.getString("result");

                token = result1;
            }

        } catch (Exception ignored) {
        }

        return token;
    }

    // 회원 비밀번호 변경
    public static ResponseResult changeMemberPassword(Context context, int usn, String type, String passwordPrev, String passwordNew) {
        ResponseResult res = new ResponseResult();
        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("usn", "" + usn);
            post.put("type", "" + type);
            post.put("user_pwd_prev", "" + passwordPrev);
            post.put("user_pwd_new", "" + passwordNew);

            String result = commApiServer(context, "change_password", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                if (json.getString("result").equals("OK")) {
                    res.IsOk = true;
                } else {
                    res.IsOk = false;
                }

                res.Usn = json.getInt("usn");
                res.Code = json.getString("result");
                res.Message = json.getString("message");
            }
        } catch (Exception e) {
            res.IsOk = false;
            res.Code = "FAIL";
            res.Message = e.getMessage();
        }

        return res;
    }

    // 중복 ID 확인
    public static boolean checkJoinedId(Context context, String token) {
        // A failed call also returns false, the same as an ID with count 0.
        boolean o = false;
        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("token", "" + token);

            String result = commApiServer(context, "check_joined_id", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                int count = json.getInt("count");

                if (count > 0) {
                    o = true;
                }
            }

        } catch (Exception ignored) {
        }

        return o;
    }
    /**
     * IsOk is true only when "result" is the string "true", and GroupSn is filled only in that
     * case.
     */
    public static ResponseResult checkRegistGper(Context context, int gperSn) {
        ResponseResult res = new ResponseResult();
        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("ble_sn", "" + gperSn);

            String result = commApiServer(context, "gper_check_regist_gper_app", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                if (json.getString("result").equals("true")) {
                    res.IsOk = true;
                    res.GroupSn = json.getInt("group_sn");
                } else {
                    res.IsOk = false;
                }

            }
        } catch (Exception e) {
            AppUtil.setLog("EXCEPTION : " + e.getMessage());
        }

        return res;
    }

    // 서버 상태 체크
    public static ServerStatus checkServerStatus(Context context) {
        ServerStatus status = new ServerStatus();

        // A network status of 0 is treated as having no connection, and the server is not
        // contacted.
        boolean networkType = AppUtil.getNetworkStatus(context) == 0;
        if (networkType) {
            status.Status = false;
            status.Type = "OFFLINE";
            status.FromDate = 0;
            status.ToDate = 0;
            status.Message = "\ub124\ud2b8\uc6cc\ud06c\uc5d0 \uc5f0\uacb0\ub418\uc9c0 \uc54a\uc544\uc11c \uc624\ud504\ub77c\uc778\uc73c\ub85c \uc9c0\ud37c\ub97c \uc0ac\uc6a9\ud569\ub2c8\ub2e4. \ubcf4\uc720 \uc544\uc774\ud15c\uc740 \ub124\ud2b8\uc6cc\ud06c\uc5d0 \uc5f0\uacb0\ub420 \ub54c\uae4c\uc9c0 \ub3d9\uc791\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.";
        } else {
            HashMap<String, String> post = new HashMap<>();
            String code = commApiServer(context, "check_server_status", post);

            // Network errors and non-200 replies arrive here as "". "SERVER_FAIL" comes only from
            // an exception inside commApiServer itself.
            if (code == null || code.equals("")) {
                status.Status = false;
                status.Type = "EMERGENCY";
                status.FromDate = 0;
                status.ToDate = 0;
                status.Message = context.getString(R.string.server_status_emergency);
            } else {
                if (code.equals("SERVER_FAIL")) {
                    status.Status = false;
                    status.Type = "OFFLINE";
                    status.FromDate = 0;
                    status.ToDate = 0;
                    status.Message = context.getString(R.string.famy_string_0362);
                } else {
                    // 13 is the length of "SERVER_STOP::". The JSON starts right after it.
                    if (code.length() >= 13 && code.substring(0, 13).equals("SERVER_STOP::")) {
                        try {
                            String json = code.substring(13);
                            JSONObject status1 = new JSONObject(json);
                            // Status is false only for "STOP". Any other value counts as running.
                            if (status1.getString("status").equals("STOP")) {
                                status.Status = false;
                            } else {
                                status.Status = true;
                            }
                            status.Type = status1.getString("type");
                            // from and to are in seconds and are stored as milliseconds:
                            // 1700000000 becomes 1700000000000.
                            status.FromDate = status1.getLong("from") * 1000L;
                            status.ToDate = status1.getLong("to") * 1000L;

                            long now = new Date().getTime();
                            long total = status.ToDate - status.FromDate;
                            long used = now - status.FromDate;
                            long spare = status.ToDate - now;

                            long totalMin = total / (60 * 1000);
                            long usedMin = used / (60 * 1000);
                            long spareMin = spare / (60 * 1000);

                            if (status.Type.equals("REGULAR")) {
                                // Only REGULAR gets the weekday and the from/to times. Every other
                                // type shows the emergency text. A JSON error keeps whatever
                                // fields were set before it.
                                status.Message = context.getString(R.string.server_status_regular,
                                        "" + AppUtil.getDateWeekday(context, status.FromDate, 0),
                                        AppUtil.setDateToDisp(context, status.FromDate, 2),
                                        AppUtil.setDateToDisp(context, status.ToDate, 2));
                            } else {
                                status.Message = context.getString(R.string.server_status_emergency);
                            }

                            if (status.FromDate > 0 && status.ToDate > 0) {
                                status.Message = "" + status.Message;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return status;
    }

    // ios 영수증 테스트
    public static void check_ios_receipt(Context context) {

        try {
            HashMap<String, String> post = new HashMap<>();

            commApiServer(context, "a_test", post);
        } catch (Exception ignored) {
        }
    }

    /**
     * FamilyGroup 리스트 복제
     */
    public static ArrayList<FamilyGroup> cloneFamilyGroup(Context context) {
        ArrayList<FamilyGroup> o = GeofenceRepository.getFamilyGroup(context);
        ArrayList<FamilyGroup> clone = new ArrayList<>();
        if (o != null && o.size() > 0) {
            clone = (ArrayList<FamilyGroup>) o.clone();
            for (int i = 0; i < o.size(); i++) {
                FamilyGroup group = clone.get(i);
                group.members = (ArrayList<GperInfo>) o.get(i).members.clone();
            }

            // Runs only when there was at least one group.
            GeofenceRepository.setMyFamilyGroup(context, null, null);
        }

        return clone;
    }

    // 서버 명령어 실행.
    public static String commApiServer(Context context, String cmd, HashMap<String, String> req) {
        String ret;

        try {
            String url = AppConstants.API_SERVER_ADDR + "/main.php";
            req.put("api", cmd);
            ret = postHttpWithSession(context, url, 20 * 1000, req);

            AppUtil.setLog("commApiServer : " + cmd);

            if (ret != null && !ret.equals("")) {
                ret.equals("ERROR");
            }
        } catch (Exception e) {
            ret = "SERVER_FAIL";
            AppUtil.setLog("commApiServer Exception[" + cmd + "] : " + e.getMessage());
        }

        return ret;
    }

    /**
     * Code is always "OK". With auto_rebuy "Y", Message carries the price. With any other value,
     * Message is "0" and IsOk is false. A result other than "SUCCESS" leaves Message "".
     */
    public static ResponseResult getAutoRebuy(Context context, int gperSn) {
        ResponseResult result = new ResponseResult();
        result.Code = "OK";
        result.Message = "";

        try {
            HashMap<String, String> post = new HashMap<>();
            post.put("ble_sn", "" + gperSn);

            String response = GeofenceRepository.commApiServer(context, "get_auto_rebuy", post);

            if (response != null && !response.equals("") && !response.equals("ERROR")) {
                JSONObject json = new JSONObject(response);

                if (json.getString("result").equals("SUCCESS")) {
                    if (json.getString("auto_rebuy").equals("Y")) {
                        result.IsOk = true;
                        result.Message = json.getString("price");
                    } else {
                        result.IsOk = false;
                        result.Message = "0";
                    }
                } else {
                    result.IsOk = false;
                }
            }

        } catch (Exception ignored) {
        }

        return result;
    }

    private static ArrayList<BeaconDevice> beaconList;

    /**
     * The list is rebuilt on refresh or when it is empty, so an empty result is fetched again on
     * every call. Each entry costs one server call, keyed by the Usn of each GperInfo.
     */
    public static ArrayList<BeaconDevice> getBeaconList(Context context, boolean isNeedRefresh) {
        if (isNeedRefresh) {
            beaconList = null;
        }

        if (beaconList == null || beaconList.size() == 0) {

            beaconList = new ArrayList<>();
            for (int j = 0; j < GeofenceRepository.getMyGperList(context).size(); j++) {
                // A failed lookup still adds a BeaconDevice with only its constructed values, so
                // the list length always matches the GperInfo list.
                BeaconDevice beaconDevice = GeofenceRepository.getBleDeviceInfo(context, GeofenceRepository.getMyGperList(context).get(j).Usn);
                beaconList.add(beaconDevice);
            }
        }

        return beaconList;
    }

    public static BeaconDevice getBleDeviceInfo(Context context, int usn) {
        BeaconDevice beaconDevice = new BeaconDevice();

        try {

            HashMap<String, String> post = new HashMap<>();
            post.put("usn", "" + usn);

            String result = commApiServer(context, "get_ble_device_info", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                beaconDevice.BeaconSn = json.getInt("bsn");
                beaconDevice.BeaconName = json.getString("name");
                beaconDevice.Usn = usn;
                beaconDevice.Type = json.getString("type");
                beaconDevice.OwnUsn = json.getInt("own_usn");

            }
        } catch (Exception ignored) {
        }

        return beaconDevice;
    }

    /**
     * The mac address is sent under the "type" key. Usn is filled from the reply's "bsn", not from
     * a usn.
     */
    public static BeaconDevice getBleDeviceInfo(Context context, int bsn, String macAddress) {
        BeaconDevice beaconDevice = new BeaconDevice();

        try {

            HashMap<String, String> post = new HashMap<>();
            post.put("bsn", "" + bsn);
            post.put("type", "" + macAddress);

            String result = commApiServer(context, "get_ble_device_info", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {
                JSONObject json = new JSONObject(result);

                beaconDevice.BeaconSn = json.getInt("bsn");
                beaconDevice.BeaconName = json.getString("name");
                beaconDevice.Usn = json.getInt("bsn");
                beaconDevice.Type = json.getString("type");
                beaconDevice.Password = json.getString("password");
                beaconDevice.GroupCount = json.getInt("group_count");
                beaconDevice.OwnUsn = json.getInt("own_usn");

            }
        } catch (Exception ignored) {
        }

        return beaconDevice;
    }

    // 서버에서 지갑 정보 구하기.
    public static ArrayList<ShopItem2> getChargeList(Context context, String search_id, int more_idx) {

        ArrayList<ShopItem2> ret_values = new ArrayList<>();

        try {

            HashMap<String, String> post = new HashMap<>();
            post.put("usn", "" + SessionState.getUsn(context));
            post.put("charge_type", "" + search_id);
            post.put("limit", "" + more_idx);
            post.put("page_size", "" + 31);

            String result = commApiServer(context, "get_member_charge", post);

            if (result != null && !result.equals("") && !result.equals("ERROR")) {

                if (result != null && result.length() > 0) {
                    JSONArray gper_list = new JSONArray(result);

                    for (int i = 0; i < gper_list.length(); i++) {
                        JSONObject gper_data = gper_list.getJSONObject(i);

                        ShopItem2 item = new ShopItem2();
                        item.amount = gper_data.getInt("amount");
                        item.priceText = gper_data.getString("payment");
                        // balance is not kept, but a row without it throws and ends the loop. Rows
                        // already added are still returned.
                        gper_data.getInt("balance");
                        item.buyDate = gper_data.getLong("reg_date") * 1000L;

                        ret_values.add(item);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return ret_values;
    }

}
