// Small replacement for the analytics SDK's public-key refresh (the SDK can't be had): asks the type's
// collect server (POST {"keyType": type} to <collectUrl>/getPublicKey) for the RSA public key
// ("publicKey", Base64 X.509), its version and its lifetime in ms ("timeInterval"), and keeps
// them in the Privacy_MY store (the key encrypted by the key store) and in sdkInfo.
package analytics.event;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import keystore.KeyStoreCrypto;
import logging.Logger;

public class PublicKeyTask extends ReportTask {
    public final String tag;
    public final String type;

    public PublicKeyTask(String tag, String type) {
        this.tag = tag;
        this.type = type;
    }

    @Override
    public void run() {
        TypeConfig config = ConfigUtils.getConfig(tag, type);
        if (config == null || TextUtils.isEmpty(config.collectUrl)) {
            Logger.notice("GetPublicKey", "no collect url, TAG: " + tag + ", TYPE: " + type);
            return;
        }
        try {
            String request = new JSONObject().put("keyType", type).toString();
            JSONObject answer = new JSONObject(UploadTask.post(config.collectUrl + "/getPublicKey", request.getBytes(StandardCharsets.UTF_8), false));
            String key = answer.getString("publicKey");
            String version = answer.getString("publicKeyVersion");
            String interval = answer.getString("timeInterval");
            String now = String.valueOf(System.currentTimeMillis());
            boolean maint = "maint".equals(type);
            SdkInfo info = SdkConfigManager.getInstance().sdkInfo;
            SpUtils.putString(info.context, "Privacy_MY", maint ? "public_key_maint" : "public_key_oper",
                    KeyStoreCrypto.encrypt("HiAnalytics_Sdk_Public_Sp_Key", key));
            SpUtils.putString(info.context, "Privacy_MY", "public_key_version", version);
            SpUtils.putString(info.context, "Privacy_MY", "public_key_time_interval", interval);
            SpUtils.putString(info.context, "Privacy_MY", "public_key_time_last", now);
            if (maint) {
                info.maintPublicKey = key;
            } else {
                info.operPublicKey = key;
            }
            info.publicKeyVersion = version;
            info.publicKeyTimeInterval = interval;
            info.publicKeyTimeLast = now;
        } catch (Exception e) {
            Logger.error("GetPublicKey", "public key request failed: " + e.getMessage());
        }
    }
}
