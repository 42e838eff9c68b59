// Small replacement for the analytics SDK's system-property reader (the SDK can't be had):
// reads properties by reflection on the named class's static get(key, default).
package analytics.event;

public class SystemPropertyReader {
    /** The OS version as the system reports it, or "" where it can't be read. */
    public static String getSystemVersion() {
        return get("android.os.SystemProperties", "ro.build.version.release", "");
    }

    /** The property from className.get(key, def); def when the class or method is missing. */
    public static String get(String className, String key, String def) {
        try {
            Object value = Class.forName(className).getMethod("get", String.class, String.class).invoke(null, key, def);
            return value != null ? (String) value : def;
        } catch (Exception | LinkageError e) {
            logging.Logger.info("hmsSdk", "SystemProperties: " + className + " not readable");
            return def;
        }
    }
}
