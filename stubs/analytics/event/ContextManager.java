// Small replacement for the analytics SDK's context manager (the SDK can't be had).
package analytics.event;

import android.content.Context;

public class ContextManager {
    private static final ContextManager instance = new ContextManager();
    public final Object lock = new Object();
    public Context context;

    public static ContextManager getInstance() {
        return instance;
    }
}
