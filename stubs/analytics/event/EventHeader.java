// Small replacement for the analytics SDK's upload header (the SDK can't be had).
package analytics.event;

import org.json.JSONException;
import org.json.JSONObject;

public class EventHeader {
    public String cipher;
    public String appId;
    public String tag;
    public String requestId;
    public String serviceId;
    public String timestamp;
    public String checksum;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("cipher", cipher);
        json.put("appid", appId);
        json.put("tag", tag);
        json.put("requestid", requestId);
        json.put("serviceid", serviceId);
        json.put("timestamp", timestamp);
        json.put("checksum", checksum);
        return json;
    }
}
