// Small replacement for the analytics SDK's configs of one tag (the SDK can't be had).
package analytics.event;

public class TagConfig {
    public TypeConfig operConfig;
    public TypeConfig maintConfig;

    /** The oper or maint config; other types have none. */
    public TypeConfig getConfig(String type) {
        if ("oper".equals(type)) {
            return operConfig;
        }
        return "maint".equals(type) ? maintConfig : null;
    }
}
