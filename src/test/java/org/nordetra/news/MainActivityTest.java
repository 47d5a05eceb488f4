package org.nordetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("NordetraApp");
    }

    private static JobScheduler scheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void launchShowsHomeSchedulesJobAndSetsDefaultsOnce() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("https://news-portal.example/", shadowOf(activity.webView).getLastLoadedUrl());
        JobInfo job = scheduler(activity).getPendingJob(3360801);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals("strong", bridge(activity).homeFrontAlertLevel());

        bridge(activity).setHomeFrontAlertLevel("light");
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals("light", bridge(again).homeFrontAlertLevel());
    }

    @Test
    public void notificationLinkOpensInNewAndRunningActivity() {
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse("https://news-portal.example/post-1/"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, first).setup();
        assertEquals("https://news-portal.example/post-1/", shadowOf(controller.get().webView).getLastLoadedUrl());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news-portal.example/post-2/")));
        assertEquals("https://news-portal.example/post-2/", shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test
    public void bridgeChangesSettings() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        MainActivity.Bridge bridge = bridge(activity);
        assertFalse(bridge.siteNotificationsEnabled());
        bridge.setSiteNotificationsEnabled(true);
        assertTrue(bridge.siteNotificationsEnabled());
        assertNotNull(scheduler(activity).getPendingJob(3360802));

        bridge.setUrgentNotificationsEnabled(false);
        assertFalse(bridge.urgentNotificationsEnabled());
        bridge.setHomeFrontAlertNotificationsEnabled(false);
        assertFalse(bridge.homeFrontAlertNotificationsEnabled());
        bridge.setCategoryEnabled(12, true);
        bridge.setCategoryEnabled(40, false);
        assertTrue(bridge.categoryEnabled(12));
        JSONObject categories = new JSONObject(bridge.enabledCategoriesJson());
        assertEquals(2, categories.length());
        assertTrue(categories.getBoolean("12") && !categories.getBoolean("40"));

        bridge.setHomeFrontAlertLevel("silent");
        assertEquals("silent", bridge.homeFrontAlertLevel());
        bridge.setHomeFrontAlertLevel("loud");
        assertEquals("medium", bridge.homeFrontAlertLevel());
        bridge.setSoundMode("system");
        assertEquals("system", bridge.soundMode());
        bridge.setSoundMode("bells");
        assertEquals("app", bridge.soundMode());

        bridge.pickCustomSound();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals("app", bridge.soundMode());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals("custom", bridge.soundMode());
    }

    @Test
    public void testNotificationsLandOnUrgentAndHomeFrontChannels() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        bridge(activity).showTestNotification();
        bridge(activity).showTestHomeFrontAlert();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        assertTrue(posted.stream().anyMatch(n -> n.getChannelId().equals("ylb_urgent_v2_app")));
        assertTrue(posted.stream().anyMatch(n -> n.getChannelId().equals("ylb_homefront_alert_v3_strong")));
    }

    @Test
    public void launchWithAllNotificationsOffCancelsBothJobs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        bridge(activity).setNotificationsEnabled(true);
        bridge(activity).setNotificationsEnabled(false);
        bridge(activity).setHomeFrontAlertNotificationsEnabled(false);
        assertFalse(bridge(activity).notificationsEnabled());
        assertEquals(2, scheduler(activity).getAllPendingJobs().size());

        Robolectric.setupActivity(MainActivity.class);
        assertTrue(scheduler(activity).getAllPendingJobs().isEmpty());
    }
}
