// Small replacement for the analytics SDK's start-up (the SDK can't be had): fills the SDK's context and system version once.
package analytics.event;

import android.content.Context;
import android.text.TextUtils;

public class Initializer {
    private static final Initializer instance = new Initializer();

    public static Initializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        SdkInfo info = SdkConfigManager.getInstance().sdkInfo;
        if (info.context == null) {
            info.context = context.getApplicationContext();
        }
        if (TextUtils.isEmpty(info.systemVersion)) {
            info.systemVersion = SystemPropertyReader.getSystemVersion();
        }
    }
}
