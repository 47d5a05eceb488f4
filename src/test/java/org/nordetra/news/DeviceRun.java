package org.nordetra.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordetra.stubs.NewsServerSetting;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: does what Android does for this app, against the NewsServer stand-in.
 * mvn -q test -Dtest=DeviceRun [-Dlink=URL] [-Drounds=3] [-Dinterval=20] [-Dnews.server=127.0.0.1:8089]
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        NewsServerSetting.install();
        String link = System.getProperty("link");
        Intent launch = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("MainActivity shows " + shadowOf(activity.webView).getLastLoadedUrl());

        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        int rounds = Integer.getInteger("rounds", 3);
        for (int round = 1; round <= rounds; round++) {
            System.out.println("-- round " + round + ": " + scheduler.getAllPendingJobs().size() + " pending job(s)");
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                UrgentJobService service = Robolectric.setupService(UrgentJobService.class);
                service.onStartJob(null);
                while (!shadowOf(service).getIsJobFinished()) Thread.sleep(50);
                if (!job.isPeriodic()) scheduler.cancel(job.getId());
            }
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                if (!shown.add(notification)) continue;
                NotificationChannel channel = manager.getNotificationChannel(notification.getChannelId());
                System.out.println("NOTIFICATION [" + notification.getChannelId() + "] "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " | sound " + (channel == null ? null : channel.getSound()));
            }
            if (round < rounds) Thread.sleep(Integer.getInteger("interval", 20) * 1000L);
        }
    }
}
