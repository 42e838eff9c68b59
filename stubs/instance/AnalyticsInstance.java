// Small replacement for the analytics SDK's instance (the SDK can't be had): a tag and its config.
package instance;

import analytics.event.TagConfig;

public class AnalyticsInstance {
    public final String tag;
    public final TagConfig config = new TagConfig();
    public final int kind;

    public AnalyticsInstance(String tag, int kind) {
        this.tag = tag;
        this.kind = kind;
    }
}
