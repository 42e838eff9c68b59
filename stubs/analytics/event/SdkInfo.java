// Small replacement for the analytics SDK's cached SDK state (the SDK can't be had).
package analytics.event;

import android.content.Context;

public class SdkInfo {
    public Context context;
    public String packageName = "";
    public String appId = "";
    public String systemVersion = "";
    public String mcc = "";
    public String mnc = "";
    public String publicKeyVersion = "";
    public String operPublicKey = "";
    public String maintPublicKey = "";
    public String publicKeyTimeInterval = "";
    public String publicKeyTimeLast = "";
}
