// Small replacement for the analytics SDK's task queues (the SDK can't be had): one thread each.
package analytics.event;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public static final ExecutorService storeExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService keyExecutor = Executors.newSingleThreadExecutor();
}
