/*
 * Tests the JavaScript interface that MainActivity puts on its WebView as BrideLorAndroid, calling
 * it directly from Java the way page script would. Setup launches a full activity and takes the
 * bridge from the WebView shadow, so the bridge sees the activity's current page.
 * leaveForUntrustedPage moves history to another host, and calls that change the session are
 * checked to do nothing there. Results are read from AlertPrefs, the service flags, started
 * intents and services, notifications and evaluated JavaScript.
 */
package com.bridelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import com.bridelor.app.bridge.RokJsBridge;
import com.bridelor.app.data.AlertPrefs;
import com.bridelor.app.data.MobileAlert;
import com.bridelor.app.notification.AlertNotificationHelper;
import com.bridelor.app.service.RokAlertService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RokJsBridgeTest {
    private MainActivity activity;
    private Application app;
    private WebView web;
    private RokJsBridge bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        web = activity.findViewById(AppResources.id.webView);
        bridge = (RokJsBridge) shadowOf(web).getJavascriptInterface("BrideLorAndroid");
    }

    private void leaveForUntrustedPage() {
        // The activity learns the current page from doUpdateVisitedHistory. A foreign host here
        // makes the session-changing bridge calls do nothing.
        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://other.example/", false);
    }

    @Test
    public void statusJsonReportsTheAppAndPairingAndHidesTheUserWhenUnpaired() throws Exception {
        assertTrue(bridge.isNativeApp());
        assertEquals("1.0.0", bridge.getAppVersion());
        // An empty token with a username counts as unpaired, and the status then reports an empty
        // username.
        AlertPrefs.INSTANCE.saveAuthSession(app, "", "ghost", "1");
        JSONObject status = new JSONObject(bridge.getServiceStatusJson());
        assertTrue(status.getBoolean("is_native"));
        assertEquals("1.0.0", status.getString("app_version"));
        assertFalse(status.getBoolean("paired") || status.getBoolean("service_running") || status.getBoolean("stream_connected"));
        assertEquals("", status.getString("username"));
        assertEquals(0, status.getLong("last_event_at"));

        // Pairing through the bridge also starts the service, so service_running becomes true
        // without the test starting it.
        bridge.setAuthSession("tok", "ann", "7");
        // last_event_at is reported as the stored epoch-second value, unchanged.
        AlertPrefs.INSTANCE.setLastEventEpochSec(app, 1700000000L);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        status = new JSONObject(bridge.getServiceStatusJson());
        assertTrue(status.getBoolean("paired") && status.getBoolean("service_running") && status.getBoolean("battery_unrestricted"));
        assertTrue(status.getBoolean("notifications_enabled"));
        assertEquals("ann", status.getString("username"));
        assertEquals(1700000000L, status.getLong("last_event_at"));
    }

    @Test
    public void setAuthSessionFromATrustedPageStoresTheTrimmedTokenStartsTheServiceAndPrompts() {
        leaveForUntrustedPage();
        bridge.setAuthSession("tok", "ann", "7");
        assertEquals("", AlertPrefs.INSTANCE.getDeviceToken(app));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://alerthub.example/login", false);
        // Whitespace around the token is trimmed before it is saved.
        bridge.setAuthSession("  tok  ", "ann", "7");
        assertEquals("tok", AlertPrefs.INSTANCE.getDeviceToken(app));
        assertEquals("ann", AlertPrefs.INSTANCE.getUsername(app));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RokAlertService.ACTION_START_OR_RELOAD, start.getAction());
        // The notification prompt is posted to the main looper, so it only appears after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void clearAuthSessionFromATrustedPageEndsTheSessionServiceAndAlertNotifications() {
        bridge.setAuthSession("tok", "ann", "7");
        // One monitor notification and one alert. After clearing, the alert is gone and one
        // notification is still active, so the monitor notification is not removed by this call.
        AlertNotificationHelper.INSTANCE.updateMonitorNotification(app, true);
        AlertNotificationHelper.INSTANCE.showAlertNotification(app, new MobileAlert(3, "Gate", "Open", null));
        leaveForUntrustedPage();
        bridge.clearAuthSession();
        assertEquals("tok", AlertPrefs.INSTANCE.getDeviceToken(app));

        shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, "https://alerthub.example/", false);
        bridge.clearAuthSession();
        assertEquals("", AlertPrefs.INSTANCE.getDeviceToken(app));
        assertFalse(RokAlertService.Companion.isServiceRunning());
        assertEquals(RokAlertService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(manager).getNotification(AlertNotificationHelper.ALERT_TAG, 3));
        assertEquals(1, manager.getActiveNotifications().length);
    }

    @Test
    public void settingsAndBatteryRequestsOpenTheSystemScreensOrTellThePage() {
        // Both settings requests post their work to the main looper, so the looper is idled before
        // the started intent is read.
        bridge.openNotificationSettings();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        bridge.requestIgnoreBatteryOptimizations();
        shadowOf(Looper.getMainLooper()).idle();
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Dummy script, so the assertion at the end proves a fresh native-status event.
        web.evaluateJavascript("0", null);
        // The app is already exempt, so no screen opens and the page is told through a
        // native-status script instead.
        bridge.requestIgnoreBatteryOptimizations();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("bridelor:native-status"));
    }
}
