package org.nordetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordetra.stubs.NewsServer;
import org.nordetra.stubs.NewsServerSetting;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTelemetryTest {
    private static final String BACKEND = "news-backend.example";

    private NewsServer server;
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = NewsServer.start(0);
        NewsServerSetting.install();
        System.setProperty("news.server", "127.0.0.1:" + server.port());
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("yl_app_telemetry", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the n-th call to track has reached its analytics step, then lets it finish. */
    private static void awaitCall(int n) throws InterruptedException {
        await(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("logEvent tv_app_launch")).count() >= n);
        Thread.sleep(500);
    }

    @Test
    public void launchSendsInstallOnceAndPingAndLogsLaunch() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        await(() -> prefs.getBoolean("installed_tracked_v2", false) && prefs.getLong("last_ping_ms", 0L) > 0L);
        List<String> sent = server.telemetry(BACKEND);
        JSONObject install = new JSONObject(sent.get(0));
        assertEquals("install", install.getString("event"));
        assertEquals("org.nordetra.news", install.getString("app_id"));
        assertEquals("direct_apk", install.getString("source"));
        assertEquals(9, install.getInt("version_code"));
        assertEquals("ping", new JSONObject(sent.get(1)).getString("event"));
        assertEquals(install.getString("device_id"), new JSONObject(sent.get(1)).getString("device_id"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("tv_app_launch") && log.msg.contains("distribution_source=direct_apk")));

        AppTelemetry.track(context);
        awaitCall(2);
        assertEquals(2, server.telemetry(BACKEND).size());
    }

    @Test
    public void closeCallsOnAFreshInstallSendOneInstallUnderOneId() throws Exception {
        AppTelemetry.track(context);
        AppTelemetry.track(context);
        awaitCall(2);
        List<String> sent = server.telemetry(BACKEND);
        assertEquals(2, sent.size());
        assertEquals("install", new JSONObject(sent.get(0)).getString("event"));
        assertEquals("ping", new JSONObject(sent.get(1)).getString("event"));
        assertEquals(new JSONObject(sent.get(0)).getString("device_id"), prefs.getString("device_uuid", null));
    }

    @Test
    public void nothingIsMarkedWhileTheServerIsDownAndInstallIsRetried() throws Exception {
        server.stop();
        AppTelemetry.track(context);
        awaitCall(1);
        assertFalse(prefs.getBoolean("installed_tracked_v2", false));
        assertEquals(0L, prefs.getLong("last_ping_ms", 0L));

        server = NewsServer.start(0);
        System.setProperty("news.server", "127.0.0.1:" + server.port());
        AppTelemetry.track(context);
        await(() -> prefs.getBoolean("installed_tracked_v2", false) && server.telemetry(BACKEND).size() == 2);
        assertEquals("install", new JSONObject(server.telemetry(BACKEND).get(0)).getString("event"));
    }
}
