package analytics.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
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
        InstanceHolder.shared.instance = null;
        SdkConfigManager.getInstance().sdkInfo.context = null;
    }

    @After
    public void tearDown() {
        HashUtils.whitelistHashes = new String[0];
    }

    private static String collectUrl(EventReportBuilder builder, String url) {
        return ((TypeConfig) builder.setCollectUrl(0, url).operConfig).collectUrl;
    }

    @Test
    public void mode0InstallsConfigReadBack() {
        HashUtils.whitelistHashes = new String[]{HashUtils.hash("collect.example.com")};
        new EventReportBuilder(app).setCollectUrl(0, "https://collect.example.com/o")
                .setCollectUrl(1, "https://collect.example.com/m").create2();

        assertEquals("https://collect.example.com/o", ConfigUtils.getConfig("_hms_config_tag", "oper").collectUrl);
        assertEquals("https://collect.example.com/m", ConfigUtils.getConfig("_hms_config_tag", "maint").collectUrl);
        assertSame(app, ConfigUtils.getContext());
        assertEquals(app.getPackageName(), ConfigUtils.getAppId());
    }

    @Test
    public void mode1BacksUpOnlyFreshEventsAndQueuesThemAsPending() throws Exception {
        new EventReportBuilder(app).create2();
        long now = System.currentTimeMillis();
        Event expired = new Event("old", "preins", "{}", String.valueOf(now - 8 * 86400000L));
        Event fresh = new Event("new", "preins", "{}", String.valueOf(now));

        new EventReportBuilder(Arrays.asList(expired, fresh), null, "_default_config_tag", "extra").create2();
        TaskExecutor.keyExecutor.submit(() -> { }).get();
        TaskExecutor.storeExecutor.submit(() -> { }).get();

        Map<String, ?> backup = app.getSharedPreferences("backup_event", 0).getAll();
        assertEquals(1, backup.size());
        String key = backup.keySet().iterator().next();
        JSONArray events = new JSONArray((String) backup.get(key));
        assertEquals(1, events.length());
        assertEquals("new", events.getJSONObject(0).getString("event"));
        // No work key exists yet, so the batch waits as pending events under the same key.
        SharedPreferences pending = app.getSharedPreferences("pending_events", 0);
        assertEquals(events.toString(), pending.getString(key, ""));
    }

    @Test
    public void setCollectUrlKeepsOnlyWhitelistedHttpsHosts() {
        EventReportBuilder builder = new EventReportBuilder(app);
        assertEquals("", collectUrl(builder, "https://collect.example.com"));

        HashUtils.whitelistHashes = new String[]{HashUtils.hash("collect.example.com")};
        assertEquals("https://collect.example.com/a", collectUrl(builder, "https://collect.example.com/a"));
        assertEquals("", collectUrl(builder, "http://collect.example.com/a"));
        assertEquals("", collectUrl(builder, "https://other.example.com"));
    }

    @Test
    public void setCollectUrlAcceptsSubDomainsOfWhitelistedRootDomain() {
        HashUtils.whitelistHashes = new String[]{HashUtils.hash("example.com")};
        EventReportBuilder builder = new EventReportBuilder(app);
        assertEquals("https://api.eu.example.com/x", collectUrl(builder, "https://api.eu.example.com/x"));
        assertEquals("", collectUrl(builder, "https://evilexample.com"));
        assertEquals("", collectUrl(builder, "https://example.com.evil.org"));
        assertEquals("", collectUrl(builder, "https://localhost"));
    }
}
