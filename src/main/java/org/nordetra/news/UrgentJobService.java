/*
 * Polls a few web endpoints in the background and turns new results into Android notifications. A
 * scheduled job enters onStartJob, which on a worker thread first checks a remote page for an app
 * update, then the main post feed, then the home-front feed. Each feed stores the highest post id
 * it has handled in shared preferences as a baseline. A zero baseline is seeded on the next run
 * without notifying, and the static setters zero it whenever a preference changes. Notification
 * channels come from the stored sound settings and, for home-front posts, from a keyword severity
 * read from the title.
 */
package org.nordetra.news;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UrgentJobService extends JobService {
    /**
     * Asks for the 30 most recent posts with only the fields the loop reads; the code treats the
     * first element as the newest.
     */
    private static final String API = "https://news-portal.example/wp-json/wp/v2/posts?per_page=30&_fields=id,link,title,categories";
    /**
     * The category in the query equals HOME_FRONT_CATEGORY_ID, so every returned post is treated
     * as a home-front alert without checking its categories again.
     */
    private static final String HOME_FRONT_API = "https://homefront-news.example/wp-json/wp/v2/posts?categories=34860&per_page=100&_fields=id,link,title,categories";
    /**
     * Looks up one page by slug; its rendered content must hold a JSON object with versionCode and
     * optionally versionName, downloadUrl and message.
     */
    private static final String UPDATE_API = "https://news-portal.example/wp-json/wp/v2/pages?slug=nordetra-app-update&_fields=content";
    private static final String UPDATE_CHANNEL_ID = "ylb_app_updates_v1";
    /**
     * Used both as the notification id and as the PendingIntent request code, so a later update
     * notice replaces an earlier one.
     */
    private static final int UPDATE_NOTIFICATION_ID = 3360999;
    /**
     * Posts carrying this category use the urgent news channel and pass the urgent-preference
     * check in shouldNotify.
     */
    static final int URGENT_CATEGORY_ID = 33608;
    static final int HOME_FRONT_CATEGORY_ID = 34860;

    private static final String PREFS = "nordetra_prefs";
    /**
     * Highest post id already handled by each feed; 0 means no baseline yet, which the next fetch
     * seeds silently.
     */
    private static final String KEY_LAST_SITE = "last_site_notification_id";
    private static final String KEY_LAST_HOME_FRONT = "last_home_front_notification_id";
    private static final String KEY_LAST_UPDATE_NOTIFIED = "last_update_notified_code";
    private static final String KEY_URGENT = "urgent_notifications";
    private static final String KEY_HOME_FRONT_ALERTS = "notify_home_front_alerts";
    private static final String KEY_HOME_FRONT_ALERT_LEVEL = "home_front_alert_level";
    /**
     * One-time flag read and set by ensureRecommendedDefaults.
     */
    private static final String KEY_DEFAULTS_V101 = "notification_defaults_v101";
    private static final String KEY_SITE_ALL = "notify_site_all";
    private static final String KEY_SOUND_MODE = "notification_sound_mode";
    private static final String KEY_CUSTOM_SOUND = "notification_custom_sound_uri";
    /**
     * Per-category opt-in keys are this prefix plus the numeric category id, for example
     * notify_cat_12.
     */
    private static final String CAT_PREFIX = "notify_cat_";
    /**
     * Separate ids so the one-off run from scheduleImmediate does not replace the periodic job.
     */
    private static final int JOB_ID = 3360801;
    private static final int JOB_ID_IMMEDIATE = 3360802;

    /**
     * Network I/O cannot run on the main thread, so the work moves to a new thread, and returning
     * true tells the scheduler the job keeps running until jobFinished. Each check catches its own
     * exceptions; the finally block still reports completion, with no reschedule request, if
     * anything else escapes.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                checkAppUpdate();
                checkLatest();
            } finally {
                jobFinished(params, false);
            }
        }, "nordetra-news-check").start();
        return true;
    }

    /**
     * Returning true asks the scheduler to reschedule the job when it stops it before jobFinished
     * is called.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /**
     * Downloads the update page, strips its HTML with Html.fromHtml and parses the remaining text
     * as a JSON object. A non-200 status, an empty page array or any exception ends the method
     * silently, and the connection is closed in finally.
     */
    private void checkAppUpdate() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(UPDATE_API);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "NordeTraAndroid/1.0.7");
            if (connection.getResponseCode() != 200) return;
            StringBuilder body = new StringBuilder();
            // readLine drops line breaks, which JSON parsing does not need; the reader uses the
            // platform default charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            JSONArray pages = new JSONArray(body.toString());
            if (pages.length() == 0) return;
            String html = pages.getJSONObject(0).getJSONObject("content").getString("rendered");
            String raw = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
            JSONObject update = new JSONObject(raw);
            int remoteVersion = update.optInt("versionCode", 0);
            // only version codes above 9 are announced
            if (remoteVersion <= 9) return;
            SharedPreferences prefs = prefs(this);
            // Only equality with the last announced code is checked: with 13 stored, a remote 13
            // returns here, while a remote 14 is announced once and then stored.
            if (prefs.getInt(KEY_LAST_UPDATE_NOTIFIED, 0) == remoteVersion) return;
            String remoteVersionName = update.optString("versionName", "");
            String downloadUrl = update.optString("downloadUrl", "https://downloads.example/download/nordetra");
            String message = update.optString("message", "يتوفر إصدار أحدث من تطبيق يا لبنان.");
            showUpdateNotification(this, remoteVersion, remoteVersionName, message, downloadUrl);
            // Stored only after the notification is posted, so an exception while showing it
            // leaves the code unrecorded and the next run tries again.
            prefs.edit().putInt(KEY_LAST_UPDATE_NOTIFIED, remoteVersion).apply();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The main feed runs before the home-front feed; they use separate baselines and gates, so one
     * being off does not stop the other.
     */
    private void checkLatest() {
        checkPrimaryLatest();
        checkHomeFrontLatest();
    }

    /**
     * Notifies about posts newer than the stored baseline that pass shouldNotify, oldest first, at
     * most six per run.
     */
    private void checkPrimaryLatest() {
        SharedPreferences prefs = prefs(this);
        // Urgent defaults to true, so with no stored preferences the feed is fetched; when both
        // switches are off, the loop looks for any per-category key set to true before giving up
        // without a network call.
        boolean anyEnabled = prefs.getBoolean(KEY_SITE_ALL, false) || prefs.getBoolean(KEY_URGENT, true);
        if (!anyEnabled) {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().startsWith(CAT_PREFIX) && Boolean.TRUE.equals(entry.getValue())) { anyEnabled = true; break; }
            }
        }
        if (!anyEnabled) return;

        HttpURLConnection connection = null;
        try {
            URL url = new URL(API);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "NordeTraAndroid/1.0.7");
            if (connection.getResponseCode() != 200) return;

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            JSONArray posts = new JSONArray(body.toString());
            if (posts.length() == 0) return;

            // The first element's id becomes the new baseline, relying on the feed listing newest
            // first.
            long newestId = posts.getJSONObject(0).getLong("id");
            long last = prefs.getLong(KEY_LAST_SITE, 0L);
            // The first run after install or after resetBaseline only records the newest id, so
            // turning notifications on does not flood the user with the backlog.
            if (last == 0L) {
                prefs.edit().putLong(KEY_LAST_SITE, newestId).apply();
                return;
            }

            int shown = 0;
            // Walks from the end so older posts are notified first and newer ones land on top.
            // Example: baseline 100 and ids 105, 103, 100, 98 in feed order gives 103 then 105;
            // 100 and 98 fail the id check.
            for (int i = posts.length() - 1; i >= 0; i--) {
                JSONObject post = posts.getJSONObject(i);
                long id = post.getLong("id");
                if (id <= last) continue;
                JSONArray categories = post.optJSONArray("categories");
                String link = post.getString("link");
                String title = Html.fromHtml(post.getJSONObject("title").getString("rendered"), Html.FROM_HTML_MODE_LEGACY).toString();
                boolean urgent = containsCategory(categories, URGENT_CATEGORY_ID);
                if (shouldNotify(this, categories, urgent, false)) {
                    showNotification(this, id, title, link, urgent, false);
                    shown++;
                    // After six shown posts the loop stops, yet the baseline below still moves to
                    // the newest id, so the remaining newer posts are not notified later.
                    if (shown >= 6) break;
                }
            }
            // Reached only when nothing above threw; after an exception the baseline stays put and
            // the next run reconsiders the same posts.
            prefs.edit().putLong(KEY_LAST_SITE, newestId).apply();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Same baseline scheme as checkPrimaryLatest, gated only by the home-front switch, which
     * defaults to true; every new post is shown, with no per-run cap and no category filter.
     */
    private void checkHomeFrontLatest() {
        SharedPreferences prefs = prefs(this);
        if (!prefs.getBoolean(KEY_HOME_FRONT_ALERTS, true)) return;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(HOME_FRONT_API);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "NordeTraAndroid/1.0.7");
            if (connection.getResponseCode() != 200) return;

            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            JSONArray posts = new JSONArray(body.toString());
            if (posts.length() == 0) return;

            long newestId = posts.getJSONObject(0).getLong("id");
            long last = prefs.getLong(KEY_LAST_HOME_FRONT, 0L);
            if (last == 0L) {
                prefs.edit().putLong(KEY_LAST_HOME_FRONT, newestId).apply();
                return;
            }

            for (int i = posts.length() - 1; i >= 0; i--) {
                JSONObject post = posts.getJSONObject(i);
                long id = post.getLong("id");
                if (id <= last) continue;
                String title = Html.fromHtml(post.getJSONObject("title").getString("rendered"), Html.FROM_HTML_MODE_LEGACY).toString();
                String link = post.getString("link");
                // urgent false and homeFront true make showNotification pick the severity-based
                // home-front channel instead of the news channels.
                showNotification(this, id, title, link, false, true);
            }
            prefs.edit().putLong(KEY_LAST_HOME_FRONT, newestId).apply();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Checks in order the all-posts switch, the home-front switch when homeFront is set, the
     * urgent switch for urgent posts, then each listed category's opt-in key. A null categories
     * array only skips the last check.
     */
    private static boolean shouldNotify(Context context, JSONArray categories, boolean urgent, boolean homeFront) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_SITE_ALL, false)) return true;
        if (homeFront && prefs.getBoolean(KEY_HOME_FRONT_ALERTS, true)) return true;
        if (urgent && prefs.getBoolean(KEY_URGENT, true)) return true;
        if (categories == null) return false;
        for (int i = 0; i < categories.length(); i++) {
            // optInt yields -1 for entries that are not numbers, and the positive-id test skips
            // them.
            int id = categories.optInt(i, -1);
            if (id > 0 && prefs.getBoolean(CAT_PREFIX + id, false)) return true;
        }
        return false;
    }

    /**
     * Linear scan; non-numeric entries read as -1, and a null array never matches.
     */
    private static boolean containsCategory(JSONArray categories, int target) {
        if (categories == null) return false;
        for (int i = 0; i < categories.length(); i++) {
            if (categories.optInt(i, -1) == target) return true;
        }
        return false;
    }

    /**
     * Classifies a title by substring search: any phrase from the first list gives strong,
     * otherwise any from the second gives medium, otherwise light. The first list wins when a
     * title holds phrases from both, and a null title is treated as empty and ends up light.
     */
    private static String homeFrontSeverity(String title) {
        String t = title == null ? "" : title.trim();
        if (t.contains("إخلاء") || t.contains("اخلاء") || t.contains("إخلاء فوري") || t.contains("اخلاء فوري") || t.contains("غادروا") || t.contains("غادر فور") || t.contains("مغادرة فورية") || t.contains("التوجه إلى الملاجئ") || t.contains("ادخلوا الملاجئ") || t.contains("دخول الملاجئ")) return "strong";
        if (t.contains("إنذار") || t.contains("انذار") || t.contains("تحذير") || t.contains("صفارات") || t.contains("تنبيه للسكان") || t.contains("اعتراض") || t.contains("غارة") || t.contains("قصف") || t.contains("صاروخ") || t.contains("صواريخ") || t.contains("مسيّرة") || t.contains("مسيرة معادية") || t.contains("دوي انفجار") || t.contains("انفجار")) return "medium";
        return "light";
    }

    /**
     * Defaults to medium when nothing is stored; setHomeFrontAlertLevel limits stored values to
     * strong, medium, light or silent.
     */
    static String homeFrontAlertLevel(Context context) {
        return prefs(context).getString(KEY_HOME_FRONT_ALERT_LEVEL, "medium");
    }

    /**
     * Caps the post severity by the user's chosen level. silent and light replace the severity
     * outright, medium lowers only strong to medium, and strong or any other stored value passes
     * the severity through. Example: user medium with a strong post gives medium, user medium with
     * a light post gives light.
     */
    private static String effectiveHomeFrontSoundLevel(Context context, String severity) {
        String userLevel = homeFrontAlertLevel(context);
        if ("silent".equals(userLevel)) return "silent";
        if ("light".equals(userLevel)) return "light";
        if ("medium".equals(userLevel) && "strong".equals(severity)) return "medium";
        return severity;
    }

    /**
     * Creates or refreshes the news channel for the current sound mode and returns its id. On
     * Android 8 and later an app cannot change a channel's sound or vibration once created, so the
     * id carries the mode and, for a custom sound, a hex hash of the URI string, as in
     * ylb_news_v2_app or ylb_urgent_v2_silent.
     */
    private static String ensureChannel(Context context, NotificationManager manager, boolean urgent) {
        String mode = soundMode(context);
        Uri custom = selectedSoundUri(context);
        String suffix = "custom".equals(mode) && custom != null ? mode + "_" + Integer.toHexString(custom.toString().hashCode()) : mode;
        String channelId = (urgent ? "ylb_urgent_v2_" : "ylb_news_v2_") + suffix;
        // Channels do not exist below Android 8; the id is only handed to the builder, and
        // showNotification sets sound on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId;
        CharSequence name = urgent ? "عاجل يا لبنان" : "أخبار يا لبنان";
        NotificationChannel channel = new NotificationChannel(channelId, name,
                urgent ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("إشعارات تطبيق يا لبنان");
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Silent mode clears both sound and vibration; other modes use the URI from
        // selectedSoundUri, with a longer vibration pattern for urgent posts.
        if ("silent".equals(mode)) {
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
        } else {
            channel.setSound(custom, attrs);
            channel.enableVibration(true);
            channel.setVibrationPattern(urgent ? new long[]{0, 260, 150, 360} : new long[]{0, 180});
        }
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Builds one channel per effective sound level, so its id and sound depend on both the post
     * severity and the user's cap. Only the light level gets default importance; medium, strong
     * and silent are created with high importance.
     */
    private static String ensureHomeFrontAlertChannel(Context context, NotificationManager manager, String severity) {
        String soundLevel = effectiveHomeFrontSoundLevel(context, severity);
        String channelId = "ylb_homefront_alert_v3_" + soundLevel;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId;
        // The visible name comes from the raw post severity, while the id comes from the effective
        // level.
        CharSequence name = "strong".equals(severity) ? "الجبهة الداخلية - إخلاء" : ("medium".equals(severity) ? "الجبهة الداخلية - متوسط" : "الجبهة الداخلية - عادي");
        NotificationChannel channel = new NotificationChannel(channelId, name,
                "light".equals(soundLevel) ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("إشعارات الجبهة الداخلية اللبنانية حسب مستوى الخبر");
        channel.setShowBadge(true);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        Uri sound = homeFrontAlertSoundUri(context, severity);
        // homeFrontAlertSoundUri returns null only for the silent level, which gets neither sound
        // nor vibration.
        if (sound == null) {
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
        } else {
            channel.setSound(sound, attrs);
            channel.enableVibration(true);
            // Vibration grows with the level: strong has three long pulses, medium two, light two
            // shorter ones.
            if ("strong".equals(soundLevel)) channel.setVibrationPattern(new long[]{0, 450, 160, 450, 160, 650});
            else if ("medium".equals(soundLevel)) channel.setVibrationPattern(new long[]{0, 300, 160, 420});
            else channel.setVibrationPattern(new long[]{0, 180, 120, 240});
        }
        manager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Maps the effective level to a bundled raw sound through an android.resource URI; any level
     * other than strong or light, including unexpected ones, falls back to the medium sound.
     */
    private static Uri homeFrontAlertSoundUri(Context context, String severity) {
        String level = effectiveHomeFrontSoundLevel(context, severity);
        if ("silent".equals(level)) return null;
        final int res;
        if ("strong".equals(level)) res = R.raw.homefront_danger_strong;
        else if ("light".equals(level)) res = R.raw.homefront_danger_light;
        else res = R.raw.homefront_danger_medium;
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + res);
    }

    /**
     * Resolves the news sound: silent gives null, custom gives the stored URI, system gives the
     * default notification tone, and app mode, or custom with nothing stored, falls through to the
     * bundled sound resource.
     */
    private static Uri selectedSoundUri(Context context) {
        String mode = soundMode(context);
        if ("silent".equals(mode)) return null;
        if ("custom".equals(mode)) {
            String value = prefs(context).getString(KEY_CUSTOM_SOUND, "");
            if (value != null && !value.isEmpty()) {
                try { return Uri.parse(value); } catch (Exception ignored) {}
            }
        }
        if ("system".equals(mode)) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.beirut_general_alert);
    }

    /**
     * Creates the update channel on Android 8 and later and posts a notice whose tap opens
     * downloadUrl through an ACTION_VIEW intent.
     */
    private static void showUpdateNotification(Context context, int versionCode, String versionName, String message, String downloadUrl) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(UPDATE_CHANNEL_ID, "تحديثات التطبيق", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("تنبيه عند توفر إصدار جديد من تطبيق يا لبنان");
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT swaps in the newest URL since the request code is always the same.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, UPDATE_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Falls back to a generic title when versionName is missing or empty.
        String title = versionName == null || versionName.isEmpty() ? "تحديث جديد ليا لبنان" : "تحديث يا لبنان " + versionName;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, UPDATE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(UPDATE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Shared by both feeds and the test methods. For home-front posts the title's severity picks
     * the channel, heading, summary and priority; for news posts the urgent flag does.
     */
    private static void showNotification(Context context, long id, String title, String link, boolean urgent, boolean homeFront) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String severity = homeFront ? homeFrontSeverity(title) : "";
        String channelId = homeFront ? ensureHomeFrontAlertChannel(context, manager, severity) : ensureChannel(context, manager, urgent);
        // The post link travels as intent data to MainActivity; with CLEAR_TOP and SINGLE_TOP an
        // existing instance on top receives it through onNewIntent instead of being recreated.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Masks the id to a non-negative int, used as both the PendingIntent request code and the
        // notification id, so notifying the same post again replaces its notification. Example: id
        // 0x100000005 becomes 5, the same as a post with id 5.
        int requestCode = (int) (id & 0x7fffffff);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String contentTitle = homeFront ? (
                "strong".equals(severity) ? "🚨 إخلاء | الجبهة الداخلية اللبنانية" :
                ("medium".equals(severity) ? "⚠ تنبيه متوسط | الجبهة الداخلية اللبنانية" : "🔔 الجبهة الداخلية اللبنانية")
        ) : (urgent ? "عاجل | يا لبنان" : "يا لبنان");
        String summary = homeFront ? (
                "strong".equals(severity) ? "إخلاء / خطر مباشر" :
                ("medium".equals(severity) ? "تنبيه متوسط" : "خبر عادي")
        ) : "يا لبنان";
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(contentTitle)
                .bigText(title)
                .setSummaryText(summary);

        // Priority matters only below Android 8, where channel importance does not exist: light
        // home-front posts and ordinary news get default, other home-front posts max and urgent
        // news high.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(contentTitle)
                .setContentText(title)
                .setSubText(homeFront ? "الجبهة الداخلية اللبنانية" : null)
                .setStyle(style)
                .setPriority(homeFront ? ("light".equals(severity) ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MAX) : (urgent ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setTicker(homeFront ? summary : title)
                .setContentIntent(pendingIntent);
        // Without channels, sound and vibration must be set per notification; a null sound,
        // meaning silent, gets a one-element zero pattern instead of the default vibration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri sound = homeFront ? homeFrontAlertSoundUri(context, severity) : selectedSoundUri(context);
            if (sound != null) {
                builder.setSound(sound);
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            } else {
                builder.setVibrate(new long[]{0});
            }
        }
        manager.notify(requestCode, builder.build());
    }

    /**
     * The current time, masked like post ids, serves as the id so each test yields a new
     * notification; urgent true routes it through the urgent news channel.
     */
    static void showTestNotification(Context context) {
        showNotification(context, System.currentTimeMillis() & 0x7fffffff,
                "هذا إشعار اختبار جديد من تطبيق يا لبنان", "https://news-portal.example/", true, false);
    }

    /**
     * The title contains a phrase from the first keyword list, so homeFrontSeverity rates it
     * strong and the user's level then decides the effective sound.
     */
    static void showTestHomeFrontAlert(Context context) {
        showNotification(context, System.currentTimeMillis() & 0x7fffffff,
                "اختبار إنذار إخلاء للسكان ضمن الجبهة الداخلية اللبنانية", "https://homefront-news.example/category/the-lebanese-home-front/", true, true);
    }

    /**
     * Scheduling with the same JOB_ID replaces any existing periodic job, so repeated calls leave
     * one job. Fifteen minutes is the shortest period JobScheduler allows, and setPersisted keeps
     * the job across reboots, which needs the boot-completed permission.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(context, UrgentJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15 * 60 * 1000L)
                .build();
        scheduler.schedule(info);
    }

    /**
     * A one-off run with no delay; the five-second override deadline makes the system start it by
     * then even if the network constraint is not yet met.
     */
    static void scheduleImmediate(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo info = new JobInfo.Builder(JOB_ID_IMMEDIATE, new ComponentName(context, UrgentJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0)
                .setOverrideDeadline(5000)
                .build();
        scheduler.schedule(info);
    }

    /**
     * Cancels both the periodic and the one-off job; preferences and baselines stay as they are.
     */
    static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);
        scheduler.cancel(JOB_ID_IMMEDIATE);
    }

    static boolean notificationsEnabled(Context context) { return anyNotificationsEnabled(context); }

    /**
     * One-time migration guarded by KEY_DEFAULTS_V101: turns on urgent and home-front alerts,
     * turns off the all-posts switch and every stored category opt-in, and sets the home-front
     * level to strong. Later calls return at once, so changes the user makes afterwards are kept.
     */
    static void ensureRecommendedDefaults(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_DEFAULTS_V101, false)) return;
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_URGENT, true)
                .putBoolean(KEY_HOME_FRONT_ALERTS, true)
                .putBoolean(KEY_SITE_ALL, false)
                .putString(KEY_HOME_FRONT_ALERT_LEVEL, "strong")
                .putBoolean(KEY_DEFAULTS_V101, true);
        // Only keys already stored are cleared; categories never stored already read as false.
        for (String key : prefs.getAll().keySet()) if (key.startsWith(CAT_PREFIX)) editor.putBoolean(key, false);
        editor.apply();
        // The periodic job is scheduled here only when the migration actually runs.
        schedule(context);
    }

    static boolean urgentNotificationsEnabled(Context context) { return prefs(context).getBoolean(KEY_URGENT, true); }
    static boolean homeFrontAlertNotificationsEnabled(Context context) { return prefs(context).getBoolean(KEY_HOME_FRONT_ALERTS, true); }

    /**
     * Each setter follows the same order: save the flag, zero both baselines, reschedule the
     * periodic job and, when enabling, request an immediate run. The zeroed baseline makes the
     * next run seed silently instead of notifying every post published while the setting was off.
     */
    static void setHomeFrontAlertNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_HOME_FRONT_ALERTS, enabled).apply();
        resetBaseline(context);
        schedule(context);
        if (enabled) scheduleImmediate(context);
    }

    /**
     * Alias for the urgent switch.
     */
    static void setNotificationsEnabled(Context context, boolean enabled) { setUrgentNotificationsEnabled(context, enabled); }
    static void setUrgentNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_URGENT, enabled).apply();
        resetBaseline(context);
        schedule(context);
        if (enabled) scheduleImmediate(context);
    }

    static boolean siteNotificationsEnabled(Context context) { return prefs(context).getBoolean(KEY_SITE_ALL, false); }
    static void setSiteNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SITE_ALL, enabled).apply();
        resetBaseline(context);
        schedule(context);
        if (enabled) scheduleImmediate(context);
    }

    static boolean categoryEnabled(Context context, int categoryId) { return prefs(context).getBoolean(CAT_PREFIX + categoryId, false); }
    static void setCategoryEnabled(Context context, int categoryId, boolean enabled) {
        prefs(context).edit().putBoolean(CAT_PREFIX + categoryId, enabled).apply();
        resetBaseline(context);
        schedule(context);
        if (enabled) scheduleImmediate(context);
    }

    /**
     * Unlike the gate in checkPrimaryLatest, this also counts the home-front switch, so it is true
     * whenever either feed would be fetched.
     */
    static boolean anyNotificationsEnabled(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_SITE_ALL, false) || prefs.getBoolean(KEY_URGENT, true) || prefs.getBoolean(KEY_HOME_FRONT_ALERTS, true)) return true;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) if (entry.getKey().startsWith(CAT_PREFIX) && Boolean.TRUE.equals(entry.getValue())) return true;
        return false;
    }

    static String soundMode(Context context) { return prefs(context).getString(KEY_SOUND_MODE, "app"); }
    /**
     * Unknown level strings are stored as medium.
     */
    static void setHomeFrontAlertLevel(Context context, String level) {
        String safe = ("strong".equals(level) || "medium".equals(level) || "light".equals(level) || "silent".equals(level)) ? level : "medium";
        prefs(context).edit().putString(KEY_HOME_FRONT_ALERT_LEVEL, safe).apply();
    }
    /**
     * Unknown modes are stored as app; a new mode makes ensureChannel produce a different channel
     * id for the next notification.
     */
    static void setSoundMode(Context context, String mode) {
        String safe = ("app".equals(mode) || "system".equals(mode) || "custom".equals(mode) || "silent".equals(mode)) ? mode : "app";
        prefs(context).edit().putString(KEY_SOUND_MODE, safe).apply();
    }
    /**
     * Saving a custom sound also switches the mode to custom; a null URI changes nothing.
     */
    static void setCustomSound(Context context, Uri uri) {
        if (uri == null) return;
        prefs(context).edit().putString(KEY_CUSTOM_SOUND, uri.toString()).putString(KEY_SOUND_MODE, "custom").apply();
    }

    /**
     * Reports every stored category key with the prefix removed, so notify_cat_12 set to true
     * becomes {"12":true}; stored values other than Boolean.TRUE come out false.
     */
    static String enabledCategoriesJson(Context context) {
        JSONObject result = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
                if (entry.getKey().startsWith(CAT_PREFIX)) {
                    result.put(entry.getKey().substring(CAT_PREFIX.length()), Boolean.TRUE.equals(entry.getValue()));
                }
            }
        } catch (Exception ignored) {}
        return result.toString();
    }

    /**
     * Zeroes both baselines together, whichever setting changed, so both feeds re-seed on their
     * next successful fetch.
     */
    private static void resetBaseline(Context context) {
        prefs(context).edit()
                .putLong(KEY_LAST_SITE, 0L)
                .putLong(KEY_LAST_HOME_FRONT, 0L)
                .apply();
    }

    /**
     * All state lives in one private preferences file shared by the job and the static settings
     * methods.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
