/*
 * Robolectric tests of the event SDK's two builder modes. Built with a context, the builder
 * installs collect URLs into the config; built with an event list, it backs up fresh events and,
 * once a work key and public key exist, uploads them. setUp resets the SDK's singletons and
 * tearDown resets the host whitelist, because both are static state. The upload test runs a local
 * HTTPS server with a keytool-made certificate and installs it as the default socket factory. It
 * then decrypts what arrived: an RSA-OAEP-wrapped AES key in the header and an AES-GCM sealed
 * event batch inside a gzipped body.
 */
package analytics.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.HashUtils;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The SDK's state is process-wide; each test starts as a fresh process would.
        DataManager.getInstance().context = null;
        ContextManager.getInstance().context = null;
        DeviceInfoReader.getInstance().context = null;
        InstanceHolder.shared.instance = null;
        SdkInfo info = SdkConfigManager.getInstance().sdkInfo;
        info.context = null;
        // The chained assignment empties all four public-key fields, so no test starts with a
        // usable public key unless it sets them itself, as the upload test does.
        info.operPublicKey = info.publicKeyVersion = info.publicKeyTimeInterval = info.publicKeyTimeLast = "";
        // A createTime of 0 together with an empty encrypted key leaves no work key, which is why
        // the backup test expects its batch to wait as pending.
        WorkKeyHandler.instance.workKey.createTime = 0;
        WorkKeyHandler.instance.workKey.encryptedKey = "";
    }

    @After
    public void tearDown() {
        // The whitelist is static, so emptying it after each test means a test that sets none sees
        // every host rejected; the first check in setCollectUrlKeepsOnlyWhitelistedHttpsHosts
        // depends on this.
        HashUtils.whitelistHashes = new String[0];
    }

    /**
     * Sets a URL for mode 0 and reads back what the builder kept in operConfig; a rejected URL
     * reads back as an empty string.
     */
    private static String collectUrl(EventReportBuilder builder, String url) {
        return ((TypeConfig) builder.setCollectUrl(0, url).operConfig).collectUrl;
    }

    @Test
    public void mode0InstallsConfigReadBack() {
        // The whitelist holds hashed host names, so hashing collect.example.com with
        // HashUtils.hash admits that host for both URLs below.
        HashUtils.whitelistHashes = new String[]{HashUtils.hash("collect.example.com")};
        new EventReportBuilder(app).setCollectUrl(0, "https://collect.example.com/o")
                .setCollectUrl(1, "https://collect.example.com/m").create();

        // Mode 0 lands in the oper config and mode 1 in the maint config, both under the same tag,
        // and the application is recorded as context with its package name as app id.
        assertEquals("https://collect.example.com/o", ConfigUtils.getConfig("_hms_config_tag", "oper").collectUrl);
        assertEquals("https://collect.example.com/m", ConfigUtils.getConfig("_hms_config_tag", "maint").collectUrl);
        assertSame(app, ConfigUtils.getContext());
        assertEquals(app.getPackageName(), ConfigUtils.getAppId());
    }

    @Test
    public void mode1BacksUpOnlyFreshEventsAndQueuesThemAsPending() throws Exception {
        // A context-mode build comes first, so the SDK already holds the application when the
        // event batch is built.
        new EventReportBuilder(app).create();
        long now = System.currentTimeMillis();
        // 8 * 86400000 ms is eight days before now, so this event is expected to be dropped as
        // expired, while the one stamped now is kept.
        Event expired = new Event("old", "preins", "{}", String.valueOf(now - 8 * 86400000L));
        Event fresh = new Event("new", "preins", "{}", String.valueOf(now));

        new EventReportBuilder(Arrays.asList(expired, fresh), "_default_config_tag", null, "extra").create();
        // Each get() blocks until an empty task on that executor has run, and the preference reads
        // below depend on the builder's work being stored by then.
        TaskExecutor.keyExecutor.submit(() -> { }).get();
        TaskExecutor.storeExecutor.submit(() -> { }).get();

        Map<String, ?> backup = app.getSharedPreferences("backup_event", 0).getAll();
        assertEquals(1, backup.size());
        String key = backup.keySet().iterator().next();
        // The default tag splits the batch by each event's own type.
        assertTrue(key.startsWith("_default_config_tag-preins-"));
        JSONArray events = new JSONArray((String) backup.get(key));
        assertEquals(1, events.length());
        assertEquals("new", events.getJSONObject(0).getString("event"));
        // No work key exists yet, so the batch waits as pending events under the same key.
        SharedPreferences pending = app.getSharedPreferences("pending_events", 0);
        assertEquals(events.toString(), pending.getString(key, ""));
    }

    /** A local HTTPS server whose self-signed certificate (made by the JDK's keytool) the client trusts. */
    private static SSLContext localTls() throws Exception {
        // keytool -genkeypair fails when the alias already exists in the store, so any file left
        // by an earlier run is deleted first.
        File store = new File(System.getProperty("java.io.tmpdir"), "analytics-test.p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "t", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        // One keystore serves both sides: its private key goes to the server's key manager and its
        // certificate is the client's only trust anchor.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    @Test
    public void mode1UploadsEncryptedGzippedBatchWhenWorkKeyAndUrlExist() throws Exception {
        SSLContext tls = localTls();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        // Port 0 lets the system choose a free port, which is read back later through
        // getAddress().getPort().
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<String> body = new AtomicReference<>();
        // The handler keeps the request path and the gunzipped body for the assertions, then
        // answers 200 with length -1, meaning no response body.
        server.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().getPath());
            body.set(new String(new GZIPInputStream(exchange.getRequestBody()).readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The default socket factory is process-wide; it is swapped so HttpsURLConnection trusts
        // the local certificate, and the finally block restores it even when the test fails.
        SSLSocketFactory systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        long start = System.currentTimeMillis();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            new EventReportBuilder(app).create();
            // A single-label host never passes the whitelist, so the local server goes straight into the config.
            ConfigUtils.getConfig("_hms_config_tag", "oper").collectUrl = "https://localhost:" + server.getAddress().getPort();
            SdkInfo info = SdkConfigManager.getInstance().sdkInfo;
            // The key is the X.509 encoding of the test's RSA public key, Base64 without line
            // breaks; its private half unwraps the header cipher below.
            info.operPublicKey = Base64.encodeToString(rsa.getPublic().getEncoded(), Base64.NO_WRAP);
            info.publicKeyVersion = "1";
            // The key is dated now with an interval of 86400000 ms, one day, so it is current for
            // the whole test.
            info.publicKeyTimeInterval = "86400000";
            info.publicKeyTimeLast = String.valueOf(System.currentTimeMillis());

            // A work key older than 12 hours is replaced and dated now, so the next batch keeps it.
            WorkKeyHandler.instance.workKey.createTime = start - 13 * 3600000L;
            Event event = new Event("click", "oper", "{}", String.valueOf(System.currentTimeMillis()));
            new EventReportBuilder(Collections.singletonList(event), "_hms_config_tag", "oper", "extra").create();
            // The empty task on the upload executor is awaited before the finally block stops the
            // server and the recorded request is read.
            TaskExecutor.uploadExecutor.submit(() -> { }).get();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
            server.stop(0);
        }

        // The replacement work key carries a createTime no earlier than start, unlike the
        // 13-hour-old one set above.
        assertTrue(WorkKeyHandler.instance.workKey.createTime >= start);
        assertEquals("/common/hmshioperqrt", path.get());
        JSONObject upload = new JSONObject(body.get());
        assertEquals(app.getPackageName(), upload.getJSONObject("header").getString("appid"));
        // The header's cipher field is the AES work key, wrapped with RSA-OAEP using SHA-256 and
        // MGF1.
        Cipher keyCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        keyCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[] workKey = keyCipher.doFinal(Base64.decode(upload.getJSONObject("header").getString("cipher"), 0));
        // The event field is a 12-byte GCM nonce followed by ciphertext and a 128-bit tag, so the
        // nonce is taken from offset 0 and the rest is decrypted from offset 12.
        byte[] sealed = Base64.decode(upload.getString("event"), 0);
        Cipher eventCipher = Cipher.getInstance("AES/GCM/NoPadding");
        eventCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(workKey, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        JSONArray events = new JSONArray(new String(eventCipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
        assertEquals("click", events.getJSONObject(0).getString("event"));
        // A successful upload leaves no pending events behind.
        assertTrue(app.getSharedPreferences("pending_events", 0).getAll().isEmpty());
    }

    @Test
    public void setCollectUrlKeepsOnlyWhitelistedHttpsHosts() {
        EventReportBuilder builder = new EventReportBuilder(app);
        assertEquals("", collectUrl(builder, "https://collect.example.com"));

        HashUtils.whitelistHashes = new String[]{HashUtils.hash("collect.example.com")};
        assertEquals("https://collect.example.com/a", collectUrl(builder, "https://collect.example.com/a"));
        // The host alone is not enough: a plain http URL to the same host is rejected, and so is
        // another host in the same domain.
        assertEquals("", collectUrl(builder, "http://collect.example.com/a"));
        assertEquals("", collectUrl(builder, "https://other.example.com"));
    }

    @Test
    public void setCollectUrlAcceptsSubDomainsOfWhitelistedRootDomain() {
        HashUtils.whitelistHashes = new String[]{HashUtils.hash("example.com")};
        EventReportBuilder builder = new EventReportBuilder(app);
        // A whitelisted root domain also admits a host two labels deeper.
        assertEquals("https://api.eu.example.com/x", collectUrl(builder, "https://api.eu.example.com/x"));
        // evilexample.com ends with the same letters but not after a dot, and example.com.evil.org
        // holds the domain only as a prefix, so neither matches; a single-label host is never
        // accepted.
        assertEquals("", collectUrl(builder, "https://evilexample.com"));
        assertEquals("", collectUrl(builder, "https://example.com.evil.org"));
        assertEquals("", collectUrl(builder, "https://localhost"));
    }
}
