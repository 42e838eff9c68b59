// Small replacement for the analytics SDK's data manager (the SDK can't be had): holds the context it was initialised with.
package analytics.event;

import android.content.Context;

public class DataManager {
    public static final Object lock = new Object();
    private static final DataManager instance = new DataManager();
    public Context context;

    public static DataManager getInstance() {
        return instance;
    }
}
