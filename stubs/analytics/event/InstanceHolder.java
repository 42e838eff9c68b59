// Small replacement for the analytics SDK's holder of the installed instance (the SDK can't be had).
package analytics.event;

import instance.AnalyticsInstance;

public class InstanceHolder {
    public static final InstanceHolder shared = new InstanceHolder();
    public volatile AnalyticsInstance instance;
}
