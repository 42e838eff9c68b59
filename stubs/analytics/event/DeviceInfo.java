// Small replacement for the analytics SDK's device info of an upload (the SDK can't be had).
package analytics.event;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public String androidId;
    public String uuid;
    public String customSerial;
    public String advertisingId;
    public String udid;
    public String imei;
    public String serialNumber;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("androidid", androidId);
        json.put("uuid", uuid);
        json.put("customserial", customSerial);
        json.put("gaid", advertisingId);
        json.put("udid", udid);
        json.put("imei", imei);
        json.put("sn", serialNumber);
        return json;
    }
}
