// Small replacement for the analytics SDK's device-id pair (the SDK can't be had): an id type
// (b) with its value (a()); kind tells which pair this is.
package androidx.appcompat.widget;

public class w {
    public final Object b;
    public final String value;
    public final int kind;

    public w(Object b, String value, int kind) {
        this.b = b;
        this.value = value;
        this.kind = kind;
    }

    public String a() {
        return value;
    }
}
