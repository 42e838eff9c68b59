// Small replacement for the analytics SDK's environment info of an upload (the SDK can't be had).
package analytics.event;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvInfo {
    public String systemVersion;
    public String packageName;
    public String extraInfo;
    public String channel;
    public String mcc;
    public String mnc;
    public String romVersion;
    public String romType;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sys_ver", systemVersion);
        json.put("package", packageName);
        json.put("extra", extraInfo);
        json.put("channel", channel);
        json.put("mcc", mcc);
        json.put("mnc", mnc);
        json.put("rom_ver", romVersion);
        json.put("rom_type", romType);
        return json;
    }
}
