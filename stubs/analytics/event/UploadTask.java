// Small replacement for the analytics SDK's upload (the SDK can't be had): an HTTPS POST of the gzipped
// body. Success drops the batch's backup; failure keeps the batch as pending events.
package analytics.event;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger;

public class UploadTask extends ReportTask {
    public final byte[] body;
    public final String url;
    public final String tag;
    public final String type;
    public final String sessionId;
    public final List<Event> events;

    public UploadTask(byte[] body, String url, String tag, String type, String sessionId, List<Event> events) {
        this.body = body;
        this.url = url;
        this.tag = tag;
        this.type = type;
        this.sessionId = sessionId;
        this.events = events;
    }

    /** POSTs body to an https URL and gives back the response text; any other answer than 200 throws. */
    public static String post(String url, byte[] body, boolean gzip) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            if (gzip) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            connection.setRequestProperty("App-Id", ConfigUtils.getAppId());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK) {
                throw new IOException("response code " + code);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            return text.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void run() {
        try {
            post(url, body, true);
            SpUtils.remove(ConfigUtils.getContext(), "backup_event", ConfigUtils.buildSpKey(tag, type, sessionId));
        } catch (IOException | ClassCastException e) {
            Logger.error("hmsSdk", "upload failed: " + e.getMessage());
            new PendingEventsTask(events, tag, sessionId, type).run();
        }
    }
}
