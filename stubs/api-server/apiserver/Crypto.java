// Stand-in for the app's API server, which can't be had: the protocol's encoding steps, the
// same algorithm as the app's CryptoUtil (AES, key bytes = MD5 of the key string, Base64 in
// Android's DEFAULT layout). The key strings are copied from the app's call sites as they
// stand (placeholders); the app and this server must be configured with the same values.
package apiserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    private Crypto() {}

    /** cert_key of gper_login_process (GeofenceRepository.LoginProcess) and invite links. */
    static final String CERT_KEY = "YOUR_API_SECRET_KEY";
    /** Locations the server hands out; the app decrypts them in GeofenceRepository.parseLocation. */
    static final String LOCATION_OUT_KEY = "DECRYPT_KEY_PLACEHOLDER";
    /** location_crypto of gper_set_family_add_gper (GeofenceRepository.setFamilyAddGper). */
    static final String LOCATION_IN_KEY = "ENCRYPTION_KEY";
    /** phone and email of gper_join_member (JoinActivity) and update_member_device. */
    static final String JOIN_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    /** Device passwords as RegisterTask/JoinTask/InviteActivity/SendLogActivity write them; used by get_encrypt_data. */
    static final String DEVICE_PASSWORD_KEY = "tmvkzhtkeoqkr";

    static String encrypt(String key, String text) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, keySpec(key));
            byte[] out = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Android Base64.DEFAULT: a line break every 76 characters and one at the end.
            String b = Base64.getEncoder().encodeToString(out);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < b.length(); i += 76) sb.append(b, i, Math.min(b.length(), i + 76)).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return "error";
        }
    }

    /** Returns the plain text, or null when the text is not a cipher text of this key. */
    static String decrypt(String key, String enc) {
        if (enc == null || enc.trim().isEmpty()) return null;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, keySpec(key));
            byte[] data = Base64.getMimeDecoder().decode(enc.trim());
            return new String(c.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKeySpec keySpec(String key) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /** A location crypto as the app reads it: "<lat>/<lng>/<epoch ms>". */
    static String location(double lat, double lng, long timeMs) {
        return encrypt(LOCATION_OUT_KEY, lat + "/" + lng + "/" + timeMs);
    }
}
