// Small replacement for the analytics SDK's device-info reader (the SDK can't be had).
package analytics.event;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

import util.HashUtils;

public class DeviceInfoReader {
    private static final DeviceInfoReader instance = new DeviceInfoReader();
    public Context context;

    public static DeviceInfoReader getInstance() {
        return instance;
    }

    /** The app's own id, made once and kept in shared preferences; "" when not enabled. */
    public synchronized String getUuid(boolean enabled) {
        if (!enabled || context == null) {
            return "";
        }
        String uuid = SpUtils.getString(context, "Privacy_MY", "uuid", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            SpUtils.putString(context, "Privacy_MY", "uuid", uuid);
        }
        return uuid;
    }

    /** Reads the device ids the system lets this app read; an id it may not read is "". */
    public static class DeviceIdReader {
        public final String tag;
        public final String type;

        public DeviceIdReader(String tag, String type) {
            this.tag = tag;
            this.type = type;
        }

        /** A UDID comes only from the maker's own system service, which this device lacks. */
        public String getUdid() {
            return "";
        }

        @SuppressLint({"MissingPermission", "HardwareIds"})
        public String getImei() {
            Context context = getInstance().context;
            try {
                TelephonyManager telephony = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = telephony != null ? telephony.getImei() : null;
                return imei != null ? imei : "";
            } catch (SecurityException e) {
                return "";
            }
        }

        @SuppressLint("MissingPermission")
        public String getSerialNumber() {
            try {
                String serial = Build.getSerial();
                return serial == null || Build.UNKNOWN.equals(serial) ? "" : serial;
            } catch (SecurityException e) {
                return "";
            }
        }

        /** Bit 4: the fallback id may be sent, as the type's config allows the app's own ids. */
        public int getIdFlags() {
            TypeConfig config = ConfigUtils.getConfig(tag, type);
            return config == null || config.uuidEnabled ? 4 : 0;
        }

        /** The SHA-256 of the Android id, or "". */
        @SuppressLint("HardwareIds")
        public String getFallbackUdid() {
            Context context = getInstance().context;
            String androidId = context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return TextUtils.isEmpty(androidId) ? "" : HashUtils.hash(androidId);
        }
    }
}
