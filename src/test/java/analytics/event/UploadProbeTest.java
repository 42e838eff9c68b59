package analytics.event;

import static org.junit.Assert.*;

import android.app.Application;
import android.util.Base64;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.net.ssl.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import util.HashUtils;

@RunWith(RobolectricTestRunner.class)
public class UploadProbeTest {
    @Test
    public void upload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DataManager.getInstance().context = null;
        ContextManager.getInstance().context = null;
        char[] pw = "secret".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream("/tmp/ana/ks.p12"), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); kmf.init(ks, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509"); tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AtomicReference<String> got = new AtomicReference<>();
        AtomicReference<String> path = new AtomicReference<>();
        server.createContext("/", ex -> {
            path.set(ex.getRequestURI().getPath());
            byte[] raw = new GZIPInputStream(ex.getRequestBody()).readAllBytes();
            got.set(new String(raw, "UTF-8"));
            ex.sendResponseHeaders(200, 2); ex.getResponseBody().write("ok".getBytes()); ex.close();
        });
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        HashUtils.whitelistHashes = new String[]{HashUtils.hash("collect.example.com")};
        new EventReportBuilder(app).setCollectUrl(0, "https://collect.example.com").create2();
        ConfigUtils.getConfig("_hms_config_tag", "oper").collectUrl = "https://localhost:" + server.getAddress().getPort();
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048);
        KeyPair kp = g.generateKeyPair();
        SdkInfo info = SdkConfigManager.getInstance().sdkInfo;
        info.operPublicKey = Base64.encodeToString(kp.getPublic().getEncoded(), Base64.NO_WRAP);
        info.publicKeyVersion = "1"; info.publicKeyTimeInterval = "100000000"; info.publicKeyTimeLast = "" + System.currentTimeMillis();
        Event e = new Event("click", "oper", "{\"a\":1}", "" + System.currentTimeMillis());
        new EventReportBuilder(new ArrayList<>(List.of(e)), "_hms_config_tag", "oper", "extra").create2();
        TaskExecutor.uploadExecutor.submit(() -> {}).get();
        TaskExecutor.storeExecutor.submit(() -> {}).get();
        server.stop(0);
        System.out.println("PATH " + path.get());
        System.out.println("BODY " + got.get());
        JSONObject body = new JSONObject(got.get());
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        byte[] key = rsa.doFinal(Base64.decode(body.getJSONObject("header").getString("cipher"), 0));
        byte[] all = Base64.decode(body.getString("event"), 0);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, all, 0, 12));
        System.out.println("EVENTS " + new String(aes.doFinal(all, 12, all.length - 12), "UTF-8"));
        System.out.println("PENDING " + app.getSharedPreferences("pending_events", 0).getAll());
    }
}
