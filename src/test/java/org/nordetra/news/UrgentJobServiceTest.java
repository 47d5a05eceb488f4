package org.nordetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordetra.stubs.NewsServer;
import org.nordetra.stubs.NewsServerSetting;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrgentJobServiceTest {
    private static final String PORTAL = "news-portal.example";
    private static final String HOME_FRONT = "homefront-news.example";

    private NewsServer server;
    private Context context;
    private NotificationManager manager;

    @Before
    public void startServer() throws Exception {
        server = NewsServer.start(0);
        NewsServerSetting.install();
        System.setProperty("news.server", "127.0.0.1:" + server.port());
        context = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        UrgentJobService.ensureRecommendedDefaults(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the job as the scheduler does and answers the notifications it posted. */
    private List<Notification> runJob() throws InterruptedException {
        manager.cancelAll();
        UrgentJobService service = Robolectric.setupService(UrgentJobService.class);
        assertTrue(service.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(service).getIsJobFinished());
        List<Notification> posted = new ArrayList<>();
        Arrays.stream(manager.getActiveNotifications()).sorted(Comparator.comparingInt(StatusBarNotification::getId))
                .forEach(n -> posted.add(n.getNotification()));
        return posted;
    }

    private void post(String host, String title, int category) {
        server.publish(host, "posts", "{\"title\":\"" + title + "\",\"categories\":[" + category + "]}");
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private Uri sound(Notification notification) {
        return manager.getNotificationChannel(notification.getChannelId()).getSound();
    }

    @Test
    public void newsCheckRecordsFirstThenNotifiesUrgentPosts() throws Exception {
        post(PORTAL, "old urgent", 33608);
        assertTrue(runJob().isEmpty());

        post(PORTAL, "new urgent & breaking", 33608);
        post(PORTAL, "sports", 5);
        List<Notification> posted = runJob();
        assertEquals(1, posted.size());
        assertEquals("ylb_urgent_v2_app", posted.get(0).getChannelId());
        assertEquals("new urgent & breaking", text(posted.get(0)));
        assertEquals("https://news-portal.example/?p=2",
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getDataString());
        assertTrue(runJob().isEmpty());
    }

    @Test
    public void homeFrontPostsTakeTheirSeverityFromTheTitle() throws Exception {
        post(HOME_FRONT, "old", 34860);
        runJob();
        post(HOME_FRONT, "إخلاء فوري بعد غارة", 34860);
        post(HOME_FRONT, "غارة على الطريق", 34860);
        post(HOME_FRONT, "افتتاح مدرسة", 34860);
        post(HOME_FRONT, "elsewhere", 5);
        List<Notification> posted = runJob();
        assertEquals(3, posted.size());
        assertEquals("ylb_homefront_alert_v3_strong", posted.get(0).getChannelId());
        assertEquals("ylb_homefront_alert_v3_medium", posted.get(1).getChannelId());
        assertEquals("ylb_homefront_alert_v3_light", posted.get(2).getChannelId());
        assertTrue(sound(posted.get(0)).toString().endsWith("/" + R.raw.homefront_danger_strong));

        UrgentJobService.setHomeFrontAlertLevel(context, "medium");
        post(HOME_FRONT, "اخلاء المبنى", 34860);
        assertEquals("ylb_homefront_alert_v3_medium", runJob().get(0).getChannelId());
    }

    @Test
    public void updateNoticeIsShownOnceForVersionsAboveNine() throws Exception {
        server.publish(PORTAL, "pages", "{\"slug\":\"nordetra-app-update\",\"content\":"
                + "\"{\\\"versionCode\\\":9,\\\"versionName\\\":\\\"1.0.7\\\"}\"}");
        assertTrue(runJob().isEmpty());

        server.publish(PORTAL, "pages", "{\"slug\":\"nordetra-app-update\",\"content\":\"{\\\"versionCode\\\":10,"
                + "\\\"versionName\\\":\\\"1.1.0\\\",\\\"message\\\":\\\"A & B\\\",\\\"downloadUrl\\\":\\\"https://downloads.example/nordetra-1.1.0.apk\\\"}\"}");
        List<Notification> posted = runJob();
        assertEquals(1, posted.size());
        assertEquals("ylb_app_updates_v1", posted.get(0).getChannelId());
        assertEquals("A & B", text(posted.get(0)));
        assertEquals("https://downloads.example/nordetra-1.1.0.apk",
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getDataString());
        assertTrue(runJob().isEmpty());
    }

    @Test
    public void siteAndCategoryTogglesChooseWhichPostsAreNotified() throws Exception {
        UrgentJobService.setSiteNotificationsEnabled(context, true);
        post(PORTAL, "old", 5);
        runJob();
        post(PORTAL, "any post", 5);
        List<Notification> posted = runJob();
        assertEquals(1, posted.size());
        assertEquals("ylb_news_v2_app", posted.get(0).getChannelId());

        UrgentJobService.setSiteNotificationsEnabled(context, false);
        UrgentJobService.setUrgentNotificationsEnabled(context, false);
        UrgentJobService.setCategoryEnabled(context, 7, true);
        runJob();
        post(PORTAL, "other category", 5);
        post(PORTAL, "chosen category", 7);
        post(PORTAL, "urgent while urgent is off", 33608);
        posted = runJob();
        assertEquals(1, posted.size());
        assertEquals("chosen category", text(posted.get(0)));
    }

    @Test
    public void atMostSixPostsARunOldestFirstAndTheRestSkipped() throws Exception {
        post(PORTAL, "old", 33608);
        runJob();
        for (int i = 1; i <= 8; i++) post(PORTAL, "urgent " + i, 33608);
        List<Notification> posted = runJob();
        assertEquals(6, posted.size());
        for (int i = 0; i < 6; i++) assertEquals("urgent " + (i + 1), text(posted.get(i)));
        assertTrue(runJob().isEmpty());
    }

    @Test
    public void soundModeChoosesTheChannelAndItsSound() {
        UrgentJobService.setSoundMode(context, "silent");
        UrgentJobService.showTestNotification(context);
        assertNull(manager.getNotificationChannel("ylb_urgent_v2_silent").getSound());

        UrgentJobService.setSoundMode(context, "system");
        UrgentJobService.showTestNotification(context);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, manager.getNotificationChannel("ylb_urgent_v2_system").getSound());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        UrgentJobService.setCustomSound(context, tone);
        UrgentJobService.showTestNotification(context);
        String custom = "ylb_urgent_v2_custom_" + Integer.toHexString(tone.toString().hashCode());
        assertEquals(tone, manager.getNotificationChannel(custom).getSound());
    }

    @Test
    public void alertLevelCapsTheHomeFrontSound() {
        String[][] cases = {
                {"silent", "ylb_homefront_alert_v3_silent", null},
                {"light", "ylb_homefront_alert_v3_light", "/" + R.raw.homefront_danger_light},
                {"medium", "ylb_homefront_alert_v3_medium", "/" + R.raw.homefront_danger_medium},
                {"strong", "ylb_homefront_alert_v3_strong", "/" + R.raw.homefront_danger_strong},
        };
        for (String[] level : cases) {
            UrgentJobService.setHomeFrontAlertLevel(context, level[0]);
            UrgentJobService.showTestHomeFrontAlert(context);
            Uri sound = manager.getNotificationChannel(level[1]).getSound();
            if (level[2] == null) assertNull(sound);
            else assertTrue(level[0], sound.toString().endsWith(level[2]));
        }
    }
}
