// Small replacement for the analytics SDK's config manager (the SDK can't be had).
package analytics.event;

import instance.AnalyticsInstance;

public class SdkConfigManager {
    private static final SdkConfigManager instance = new SdkConfigManager();
    public final SdkInfo sdkInfo = new SdkInfo();

    public static SdkConfigManager getInstance() {
        return instance;
    }

    /** The config of the installed instance when it has this tag, else null. */
    public TagConfig getTagConfig(String tag) {
        AnalyticsInstance installed = InstanceHolder.shared.instance;
        return installed != null && installed.tag.equals(tag) ? installed.config : null;
    }
}
