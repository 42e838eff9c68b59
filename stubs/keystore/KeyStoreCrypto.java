// Small replacement for the analytics SDK's key-store crypto (the SDK can't be had): AES-GCM
// with a key held in the Android key store under the alias; values are Base64 of IV + ciphertext.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import logging.Logger;

/**
 * Encrypts with AES-GCM under a key made in the Android key store on first use of the alias.
 * Values are stored as Base64 of the IV followed by the ciphertext. Decrypt reads the first 12
 * bytes as the IV and uses a 128-bit tag. An empty input, or any failure, logs and gives "".
 */
public class KeyStoreCrypto {
    private static Key key(String alias) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return store.getKey(alias, null);
    }

    public static String encrypt(String alias, String plain) {
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(alias));
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("hmsSdk", "keystore encrypt error: " + e.getMessage());
            return "";
        }
    }

    /** An empty or unreadable value gives "". */
    public static String decrypt(String alias, String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            byte[] all = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(alias), new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.error("hmsSdk", "keystore decrypt error: " + e.getMessage());
            return "";
        }
    }
}
