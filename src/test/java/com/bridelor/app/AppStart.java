/*
 * The app's start, with Robolectric standing in for the Android device (not a test; the default
 * test run leaves it out). It launches MainActivity from its launcher intent with the base-URL
 * setting pointed at an alert server, calls the bridge's setAuthSession as the trusted page would
 * when a token is given, starts RokAlertService whenever the app asks the system to, and prints
 * what the app does for the given seconds. With -Dtap=true it then taps the newest alert
 * notification and prints the page it opens.
 *   mvn test -Dtest=AppStart -Dbase=http://127.0.0.1:8080 -Dtoken=TOKEN -Dseconds=60 -Dtap=true
 */
package com.bridelor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.bridelor.app.bridge.RokJsBridge;
import com.bridelor.app.data.AlertPrefs;
import com.bridelor.app.notification.AlertNotificationHelper;
import com.bridelor.app.service.RokAlertService;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(AlertPrefs.PREFS_NAME, 0).edit()
                .putString(AlertPrefs.KEY_API_BASE_URL, System.getProperty("base", "")).commit();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        WebView webView = activity.get().findViewById(AppResources.id.webView);
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        String token = System.getProperty("token", "");
        if (!token.isEmpty()) {
            ((RokJsBridge) shadowOf(webView).getJavascriptInterface("BrideLorAndroid")).setAuthSession(token, "demo", "1");
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ServiceController<RokAlertService> service = null;
        Set<Integer> shown = new HashSet<>();
        String monitor = "";
        StatusBarNotification newest = null;
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30L);
        for (int startId = 1; System.currentTimeMillis() < end; Thread.sleep(200)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null) {
                if (service == null) service = Robolectric.buildService(RokAlertService.class, start).create();
                service.withIntent(start).startCommand(0, startId++);
            }
            boolean stopped = shadowOf(app).getNextStoppedService() != null;
            if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
                System.out.println("Service stopped");
            }
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                String text = String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                if (posted.getId() == AlertNotificationHelper.MONITOR_NOTIFICATION_ID && !text.equals(monitor)) {
                    System.out.println("Monitor notification: " + (monitor = text));
                } else if (AlertNotificationHelper.ALERT_TAG.equals(posted.getTag()) && shown.add(posted.getId())) {
                    System.out.println("Alert notification: " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + text);
                    newest = posted;
                }
            }
        }
        if (Boolean.getBoolean("tap") && newest != null) {
            activity.newIntent(shadowOf(newest.getNotification().contentIntent).getSavedIntent());
            System.out.println("Tapped alert " + newest.getId() + ", page loaded: " + shadowOf(webView).getLastLoadedUrl());
        }
        if (service != null) service.destroy();
    }
}
