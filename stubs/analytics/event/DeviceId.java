// Small replacement for the analytics SDK's device-id pair (the SDK can't be had): an id type
// (type) with its value (getValue()); kind tells which pair this is.
package analytics.event;

public class DeviceId {
    public final Object type;
    public final String value;
    public final int kind;

    public DeviceId(Object type, String value, int kind) {
        this.type = type;
        this.value = value;
        this.kind = kind;
    }

    public String getValue() {
        return value;
    }
}
