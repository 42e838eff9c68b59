// Small replacement for the analytics SDK's storage check (the SDK can't be had): size of a shared-preferences file.
package analytics.event;

import android.content.Context;

import java.io.File;

public class StorageChecker {
    public static boolean isOverSize(Context context, String spName, long maxBytes) {
        if (context == null) {
            return false;
        }
        File file = new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), spName + ".xml");
        return file.length() > maxBytes;
    }
}
