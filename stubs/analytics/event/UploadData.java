// Small replacement for the analytics SDK's upload body (the SDK can't be had). The events go out
// encrypted with AES-GCM under the raw work key (Base64 of IV + ciphertext); the header carries
// that key RSA-encrypted.
package analytics.event;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadData {
    public final String rawKey;
    public EventHeader header;
    public DeviceInfo deviceInfo;
    public EnvInfo envInfo;
    public String flowControl;
    public List<Event> events;

    public UploadData(String rawKey) {
        this.rawKey = rawKey;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Event event : events) {
            list.put(event.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("header", header.toJson());
        json.put("deviceinfo", deviceInfo.toJson());
        json.put("envinfo", envInfo.toJson());
        json.put("flowcontrol", flowControl);
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey.getBytes(StandardCharsets.UTF_8), "AES"),
                    new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(list.toString().getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            json.put("event", Base64.encodeToString(all, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new JSONException("event encryption failed: " + e.getMessage());
        }
        return json;
    }
}
