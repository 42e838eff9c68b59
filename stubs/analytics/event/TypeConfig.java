// Small replacement for the analytics SDK's config for one report type (the SDK can't be had).
package analytics.event;

public class TypeConfig {
    public String collectUrl = "";
    /** Days an event stays sendable. */
    public int cacheDays = 7;
    public boolean uuidEnabled = true;
    public boolean mccMncEnabled;
    public String customSerial = "";
    public String advertisingId = "";
    public String romType = "";
    public String flowControl = "";

    public TypeConfig() {
    }

    public TypeConfig(TypeConfig other) {
        this.collectUrl = other.collectUrl;
        this.cacheDays = other.cacheDays;
        this.uuidEnabled = other.uuidEnabled;
        this.mccMncEnabled = other.mccMncEnabled;
        this.customSerial = other.customSerial;
        this.advertisingId = other.advertisingId;
        this.romType = other.romType;
        this.flowControl = other.flowControl;
    }
}
