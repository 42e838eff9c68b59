// Small replacement for the analytics SDK's compressor (the SDK can't be had): gzip.
package compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import logging.Logger;

public class Compressor {
    /** Gzips data; an I/O failure gives an empty array, which the caller treats as no body. */
    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            Logger.error("hmsSdk", "compress error: " + e.getMessage());
            return new byte[0];
        }
        return out.toByteArray();
    }
}
