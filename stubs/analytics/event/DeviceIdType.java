// Small replacement for the analytics SDK's device-id kinds (the SDK can't be had).
package analytics.event;

public enum DeviceIdType {
    EMPTY, UDID, IMEI, SN
}
