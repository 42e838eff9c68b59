// Small replacement for the analytics SDK's config look-ups (the SDK can't be had).
package analytics.event;

import android.content.Context;

public class ConfigUtils {
    public static TypeConfig getConfig(String tag, String type) {
        TagConfig tagConfig = SdkConfigManager.getInstance().getTagConfig(tag);
        return tagConfig != null ? tagConfig.getConfig(type) : null;
    }

    public static TypeConfig getConfigByType(String tag, String type) {
        return getConfig(tag, type);
    }

    public static Context getContext() {
        return SdkConfigManager.getInstance().sdkInfo.context;
    }

    public static String getAppId() {
        return SdkConfigManager.getInstance().sdkInfo.appId;
    }

    /** The shared-preferences key of one batch. */
    public static String buildSpKey(String tag, String type, String sessionId) {
        return tag + "-" + type + "-" + sessionId;
    }

    /** The store the app was installed from, or "". */
    public static String getChannel(Context context, String tag, String type) {
        if (context == null) {
            return "";
        }
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return installer != null ? installer : "";
    }
}
