/*
 * Encrypts a string with AES under a key derived from the second argument through MD5, and returns
 * the result as hex text. AuthParams passes the shared key joined with the request time as that
 * argument, so each timestamp gets its own key.
 */
package digicloud.DCNEH;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DCNEH {

    /**
     * Uppercase hex of AES/ECB/PKCS5Padding over the UTF-8 plain text; the AES key is the 16 raw
     * bytes of MD5(time).
     */
    public static String getAESEncryptStr(String plain, String time) {
        try {
            // MD5 always yields 16 bytes, so the key is AES-128.
            byte[] key = MessageDigest.getInstance("MD5").digest(time.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : enc) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Checked crypto exceptions are rethrown unchecked, so callers need no try block.
            throw new RuntimeException(e);
        }
    }
}
