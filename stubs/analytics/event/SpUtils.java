// Small replacement for the analytics SDK's shared-preferences storage (the SDK can't be had).
package analytics.event;

import android.content.Context;

public class SpUtils {
    public static void putString(Context context, String spName, String key, String value) {
        if (context != null) {
            context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }

    public static String getString(Context context, String spName, String key, String def) {
        return context == null ? def : context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void remove(Context context, String spName, String key) {
        if (context != null) {
            context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }
}
