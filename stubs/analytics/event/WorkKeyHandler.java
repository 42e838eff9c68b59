// Small replacement for the analytics SDK's work-key holder (the SDK can't be had).
package analytics.event;

public class WorkKeyHandler {
    public static final WorkKeyHandler instance = new WorkKeyHandler();
    public final WorkKey workKey = new WorkKey();

    public static class WorkKey {
        /** 0 until a work key is made. */
        public long createTime;
        public String rawKey = "";
        /** rawKey RSA-encrypted with the public key. */
        public String encryptedKey = "";
    }
}
