/*
 * Sends a one-time install event and a ping at most every five minutes to a JSON endpoint, plus a
 * Firebase launch event, all tagged with a random per-install ID and the detected distribution
 * source. track hands the work to a single background thread, which reads or creates the ID in
 * shared preferences, calls detectInstallSource, then calls sendPayload for each event. The
 * install flag and last-ping time are stored only after sendPayload reports a 2xx reply, so a
 * failed send is retried on a later track call.
 */
package org.nordetra.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Install and periodic ping telemetry to the backend, keyed by a random per-install device UUID.
 */
public final class AppTelemetry {
    private static final String PREF_NAME = "yl_app_telemetry";
    private static final String KEY_DEVICE_ID = "device_uuid";
    private static final String KEY_INSTALLED = "installed_tracked_v2";
    private static final String KEY_LAST_PING = "last_ping_ms";
    /**
     * 5 × 60 × 1000 = 300,000 ms between pings.
     */
    private static final long PING_INTERVAL_MS = 5L * 60L * 1000L;

    private static final String ENDPOINT =
            "https://news-backend.example/wp-json/tv/v1/telemetry";

    /**
     * With one thread, queued track calls run one after another, so a later call reads the ID and
     * flags an earlier call stored.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private AppTelemetry() {
    }

    /**
     * Returns at once; all work runs on one background thread, one call after another, and any
     * failure there is swallowed, so callers never see an exception.
     */
    public static void track(Context context) {
        if (context == null) {
            return;
        }
        // Only the application context is captured, so the background task does not hold on to the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            try {
                SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                String deviceId = prefs.getString(KEY_DEVICE_ID, null);
                // An empty stored ID is treated like a missing one and replaced.
                if (deviceId == null || deviceId.isEmpty()) {
                    deviceId = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
                }

                String source = detectInstallSource(appContext);

                // Firebase has its own try block, so a failure there does not skip the backend
                // sends.
                try {
                    FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(appContext);
                    firebase.setUserProperty("distribution_source", source);
                    Bundle launch = new Bundle();
                    launch.putString("distribution_source", source);
                    launch.putString("app_version", BuildConfig.VERSION_NAME);
                    firebase.logEvent("tv_app_launch", launch);
                } catch (Throwable ignored) {
                }

                boolean installedTracked = prefs.getBoolean(KEY_INSTALLED, false);
                // Thanks to short-circuiting, sendPayload runs only while the install flag is
                // still false.
                if (!installedTracked && sendPayload(appContext, deviceId, "install", source)) {
                    prefs.edit().putBoolean(KEY_INSTALLED, true).apply();
                }

                long now = System.currentTimeMillis();
                long lastPing = prefs.getLong(KEY_LAST_PING, 0L);
                // On the first run lastPing is 0, so a ping is sent. With lastPing 1,000,000 and
                // now 1,200,000, the gap of 200,000 is below 300,000, so no ping is sent. If the
                // clock goes backwards the gap is negative and no ping is sent.
                if (now - lastPing >= PING_INTERVAL_MS) {
                    if (sendPayload(appContext, deviceId, "ping", source)) {
                        prefs.edit().putLong(KEY_LAST_PING, now).apply();
                    }
                }
            } catch (Throwable ignored) {
            }
        });
    }

    private static String detectInstallSource(Context context) {
        try {
            String installer;
            // API 30 and up use getInstallSourceInfo; older releases use getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = context.getPackageManager()
                        .getInstallSourceInfo(context.getPackageName())
                        .getInstallingPackageName();
            } else {
                installer = context.getPackageManager()
                        .getInstallerPackageName(context.getPackageName());
            }
            // Any other installer, including a null one, maps to "direct_apk", as does any
            // exception.
            if ("com.android.vending".equals(installer)) {
                return "google_play";
            }
            return "direct_apk";
        } catch (Throwable ignored) {
            return "direct_apk";
        }
    }

    private static boolean sendPayload(
            Context context, String deviceId, String event, String source) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("app_id", context.getPackageName());
            body.put("device_id", deviceId);
            body.put("event", event);
            body.put("source", source);
            body.put("version_name", BuildConfig.VERSION_NAME);
            body.put("version_code", BuildConfig.VERSION_CODE);

            // The body is encoded once so its byte length is known for fixed-length streaming.
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

            URL url = new URL(ENDPOINT);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "AppTelemetry/" + BuildConfig.VERSION_NAME
                    + " (" + context.getPackageName() + ")");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(payload.length);

            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
                out.flush();
            }

            int code = connection.getResponseCode();
            // Codes from 200 to 399 read the normal stream and others read the error stream, which
            // may be null.
            InputStream stream = (code >= 200 && code < 400)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (stream != null) {
                byte[] buf = new byte[256];
                // The reply body is read to the end and discarded; only the status code decides
                // the result.
                while (stream.read(buf) != -1) {
                    // drain
                }
                stream.close();
            }
            // Only 2xx counts as success, so a 302 returns false even though its body was read.
            return code >= 200 && code < 300;
        } catch (Throwable ignored) {
            // Any exception, including an 8000 ms connect or read timeout, returns false, so the
            // caller keeps its flag unset.
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
