/*
 * Hashes a string's UTF-8 bytes with SHA-1 and spells the digest as 40 lowercase hex characters,
 * returning an empty string if the algorithm cannot be loaded.
 */
package app.media;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DigestUtils {

    public static String sha1Hex(String string){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        byte[] digesta = md.digest(string.getBytes(StandardCharsets.UTF_8));
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < digesta.length; i++) {
            int halfbyte = (digesta[i] >>> 4) & 0x0F;
            // The update step switches halfbyte to the low nibble, so byte 0x3c appends "3" then
            // "c".
            for (int j = 0; j < 2; halfbyte = digesta[i] & 0x0F, j++) {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append(Integer.toHexString(halfbyte & 0xff));
            }
        }
        return buf.toString();
    }
}
