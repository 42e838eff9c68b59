// Small replacement for the analytics SDK's work-key encryption (the SDK can't be had): RSA-OAEP with
// the Base64 X.509 public key; the result is Base64.
package analytics.event;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import logging.Logger;

public class RsaCipher {
    /** "" when the key can't be read or used. */
    public static String encrypt(String publicKey, String plain) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("hmsSdk", "rsa encrypt error: " + e.getMessage());
            return "";
        }
    }
}
