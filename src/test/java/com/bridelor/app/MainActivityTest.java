/*
 * Drives MainActivity under Robolectric and checks its behaviour from the outside. Each test
 * launches the activity with launch(), takes the WebViewClient, WebChromeClient, download listener
 * and JavaScript interface from the WebView's shadow, and calls their callbacks directly as the
 * engine would. It then asserts on loaded URLs, view visibility, started intents and evaluated
 * scripts. Timed behaviour moves forward only when idle() advances the main looper's virtual
 * clock, so timings are exact rather than wall-clock. Every launch replaces the controller,
 * activity and web fields, so a test that launches twice inspects only the newest activity.
 */
package com.bridelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridelor.app.bridge.RokJsBridge;
import com.bridelor.app.data.MobileAlert;
import com.bridelor.app.notification.AlertNotificationHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Origin the activity loads at start and keeps inside the WebView; every trusted URL in these
     * tests is built from it, and any other host counts as untrusted.
     */
    private static final String BASE = "https://alerthub.example";
    /**
     * The exact script the activity evaluates to tell the page its native status changed. Tests
     * first evaluate a dummy "0", so a later match with this string proves a fresh notification
     * and not a leftover one.
     */
    private static final String NOTIFY_JS = "window.dispatchEvent && window.dispatchEvent(new CustomEvent('bridelor:native-status'));";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    /**
     * setup() runs create, start and resume and makes the activity visible, so by the time this
     * returns the WebView already has its clients, its interface and its first load.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(AppResources.id.webView);
    }

    private void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Advances the paused main looper's virtual clock and runs every task posted with a delay up
     * to that point. This is how tests cross the splash timer and the permission-prompt timer.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Looked up again on each call so that it follows the web field after a relaunch.
     */
    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Bare WebResourceRequest for the navigation and error callbacks. Only the URL and the
     * main-frame flag vary; every request claims a user gesture and is a GET with no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reports a load failure for a main-frame request on the trusted origin, which puts the
     * activity into its offline state. The retry, swipe and back tests depend on that state.
     */
    private void failMainFrame() {
        client().onReceivedError(web, request(BASE + "/feed", true), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        });
    }

    /** The next activity started, past the permission dialogs that Robolectric also records. */
    private Intent nextStarted() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A null result means nothing else was started since the last call, which tests use to
        // assert that nothing left the app.
        while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    @Test
    public void launchSetsUpTheWebViewAndTheSplashFadesOnPageFinishOrAfterSixSeconds() {
        launch();
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
        String ua = web.getSettings().getUserAgentString();
        // indexOf equal to lastIndexOf proves the app token appears only once in the user agent,
        // so setup does not add it twice.
        assertEquals(ua.indexOf("BrideLorAndroid/1.0.0"), ua.lastIndexOf("BrideLorAndroid/"));
        assertTrue(ua.endsWith(" BrideLorAndroid/1.0.0"));
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("BrideLorAndroid") instanceof RokJsBridge);
        assertEquals(0xFF0B0F19, activity.getWindow().getStatusBarColor());
        assertEquals(View.VISIBLE, view(AppResources.id.splashOverlay).getVisibility());
        // At 5000 ms the splash is still showing. The next 1500 ms cross the six-second fallback,
        // so at 6500 ms the overlay is gone without any page finish.
        idle(5000);
        assertEquals(View.VISIBLE, view(AppResources.id.splashOverlay).getVisibility());
        idle(1500);
        assertEquals(View.GONE, view(AppResources.id.splashOverlay).getVisibility());

        // On a fresh activity, onPageFinished ends the splash instead of the timer, and 300 ms of
        // idling is enough for it to reach GONE.
        launch();
        client().onPageFinished(web, BASE);
        idle(300);
        assertEquals(View.GONE, view(AppResources.id.splashOverlay).getVisibility());
    }

    @Test
    public void targetPathOnLaunchOrFromATappedAlertOpensThatPageAndABadPathChangesNothing() {
        // On launch, the target_path extra is appended to BASE and loaded in place of the bare
        // origin.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("target_path", "/alerts/5"));
        assertEquals(BASE + "/alerts/5", shadowOf(web).getLastLoadedUrl());

        // Posts a real alert notification and replays its content PendingIntent through newIntent.
        // This covers the tap path end to end and should load the alert's /alerts/9.
        AlertNotificationHelper.INSTANCE.showAlertNotification(activity, new MobileAlert(9, "Gate", "Open", "/alerts/9"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        controller.newIntent(shadowOf(shadowOf(manager).getNotification(AlertNotificationHelper.ALERT_TAG, 9).contentIntent).getSavedIntent());
        assertEquals(BASE + "/alerts/9", shadowOf(web).getLastLoadedUrl());

        // A path beginning with // would resolve as protocol-relative to another host. It is
        // ignored, and the last loaded URL stays /alerts/9.
        controller.newIntent(new Intent().putExtra("target_path", "//evil.example/x"));
        assertEquals(BASE + "/alerts/9", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void navigationPolicyKeepsTrustedPagesAndSendsTheRestOutside() {
        launch();
        // Returning false lets the WebView load the trusted https page itself.
        assertFalse(client().shouldOverrideUrlLoading(web, request(BASE + "/a", true)));
        // Plain http on the same host is overridden, and the next assertion shows the activity
        // then loads the https form, BASE + "/a", in its place.
        assertTrue(client().shouldOverrideUrlLoading(web, request("http://alerthub.example/a", true)));
        assertEquals(BASE + "/a", shadowOf(web).getLastLoadedUrl());
        // A subresource on another host is allowed through and starts no activity.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://cdn.example/pixel", false)));
        assertNull(nextStarted());

        String[][] outside = {
                {"https://other.example/x", "true", "https://other.example/x"},
                {"https://t.me/group", "false", "https://t.me/group"},
                {"intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffallback.example%2F;end", "true", "https://fallback.example/"},
                {"tel:123", "true", "tel:123"},
        };
        for (String[] c : outside) {
            assertTrue(client().shouldOverrideUrlLoading(web, request(c[0], Boolean.parseBoolean(c[1]))));
            Intent started = nextStarted();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(c[2], started.getDataString());
        }
        // Schemes the WebView handles itself stay inside and start nothing.
        for (String inside : new String[]{"blob:https://alerthub.example/1", "data:text/plain,hi", "about:blank", "javascript:void(0)"}) {
            assertFalse(client().shouldOverrideUrlLoading(web, request(inside, true)));
        }
        assertNull(nextStarted());
    }

    @Test
    public void offlineOverlayShowsOnMainFrameErrorRetriesAndHidesOnAGoodLoad() {
        launch();
        // A failed subresource, even with a null error object, leaves the overlay hidden; only
        // main-frame failures count.
        client().onReceivedError(web, request(BASE + "/img.png", false), null);
        assertEquals(View.GONE, view(AppResources.id.offlineOverlay).getVisibility());
        failMainFrame();
        assertEquals(View.VISIBLE, view(AppResources.id.offlineOverlay).getVisibility());
        // A commit on its own does not hide the overlay. Further down, a page start followed by a
        // commit does.
        client().onPageCommitVisible(web, BASE + "/feed");
        assertEquals(View.VISIBLE, view(AppResources.id.offlineOverlay).getVisibility());

        // The retry button reloads once. A network that becomes available reloads again after a
        // short delay, so the reload count goes from 1 to 2.
        view(AppResources.id.retryButton).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Fires by hand the network callbacks the activity registered with ConnectivityManager, to
        // stand in for the network coming back.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        idle(10);
        assertEquals(2, shadowOf(web).getReloadInvocations());

        client().onPageStarted(web, BASE + "/feed", null);
        client().onPageCommitVisible(web, BASE + "/feed");
        assertEquals(View.GONE, view(AppResources.id.offlineOverlay).getVisibility());
    }

    @Test
    public void swipeWorksOnlyAtTopAndReloadsOrRetriesWhileOffline() throws Exception {
        launch();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(AppResources.id.swipeRefresh);
        // canChildScrollUp turns true once the WebView is scrolled down, so the pull gesture can
        // only start at the top of the page.
        assertFalse(swipe.canChildScrollUp());
        web.scrollTo(0, 40);
        assertTrue(swipe.canChildScrollUp());

        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection so that onRefresh can be called without simulating a drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        ProgressBar bar = (ProgressBar) view(AppResources.id.topProgressBar);
        // While online, a refresh only reloads and the top bar stays hidden.
        refresh.onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(View.GONE, bar.getVisibility());
        failMainFrame();
        // While offline, a refresh still reloads, and it also shows the top bar at progress 10.
        refresh.onRefresh();
        assertEquals(2, shadowOf(web).getReloadInvocations());
        assertEquals(10, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void progressBarIgnoresZeroShowsPartialAndHidesAtFullEndingTheRefresh() {
        launch();
        ProgressBar bar = (ProgressBar) view(AppResources.id.topProgressBar);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(AppResources.id.swipeRefresh);
        swipe.setRefreshing(true);
        // Progress 0 is ignored and the bar stays hidden. Progress 55 shows the bar with that
        // value. Progress 100 hides it and also ends the swipe refresh that was switched on above.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 0);
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 55);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(55, bar.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void fileChooserAnswersOnePickSeveralPicksOrACancelExactlyOnce() {
        launch();
        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");
        ClipData clip = ClipData.newRawUri("picks", one);
        clip.addItem(new ClipData.Item(two));
        // A pick sent only as data goes through FileChooserParams.parseResult, which needs the
        // WebView provider that Robolectric lacks; one pick here comes as one-item ClipData.
        Intent single = new Intent();
        single.setClipData(ClipData.newRawUri("pick", one));
        Intent several = new Intent();
        several.setClipData(clip);
        // Three rounds: one pick, two picks, and a cancel with no data. The callback must fire
        // exactly once per round, with null for the cancel.
        Intent[] answers = {single, several, null};
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        Uri[][] expected = {{one}, {one, two}, null};
        for (int i = 0; i < answers.length; i++) {
            List<Uri[]> got = new ArrayList<>();
            // Returning true claims the request. Using got::add as the ValueCallback counts every
            // delivery, so a double answer would fail the size check.
            assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, got::add, null));
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            // The picker is launched with ACTION_GET_CONTENT. receiveResult hands the code and
            // data back to the activity as if the picker had returned.
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            shadowOf(activity).receiveResult(picker.intent, codes[i], answers[i]);
            assertEquals(1, got.size());
            assertArrayEquals(expected[i], got.get(0));
        }
    }

    @Test
    public void downloadsGoToDownloadManagerWithCookieAndUserAgentOthersAreDropped() {
        launch();
        // The cookie stored for BASE must be copied into the DownloadManager request, together
        // with the user agent the WebView passes in.
        CookieManager.getInstance().setCookie(BASE, "sid=42");
        shadowOf(web).getDownloadListener().onDownloadStart(BASE + "/r.pdf", "UA/1", "attachment; filename=r.pdf", "application/pdf", 10);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        String headers = shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders().toString();
        assertTrue(headers, headers.contains("Cookie sid=42") && headers.contains("User-Agent UA/1"));
        // The toast tells the user which file is being downloaded.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("r.pdf"));

        // A blob: download is dropped: no new DownloadManager request is queued and no activity is
        // started.
        shadowOf(web).getDownloadListener().onDownloadStart("blob:" + BASE + "/1", "UA/1", "", "text/plain", 1);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertNull(nextStarted());
    }

    @Test
    public void backGoesBackInHistoryElseOrWhileOfflineMovesTheTaskBack() {
        launch();
        // With history available, back goes back in the WebView and the task stays in front.
        shadowOf(web).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Once offline, back ignores history, even though canGoBack is still true, and moves the
        // task to the background.
        failMainFrame();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void nativeStatusReachesOnlyATrustedPageOnResumeAndServiceBroadcast() {
        launch();
        assertEquals(NOTIFY_JS, shadowOf(web).getLastEvaluatedJavascript());
        // Dummy script, so the next assertion shows the broadcast caused a fresh notification
        // rather than reading the one from launch.
        web.evaluateJavascript("0", null);
        // A broadcast scoped to the app's package reaches the activity's receiver, and 10 ms of
        // idling delivers it on the main looper.
        activity.sendBroadcast(new Intent("com.bridelor.app.action.SERVICE_STATUS_CHANGED").setPackage(activity.getPackageName()));
        idle(10);
        assertEquals(NOTIFY_JS, shadowOf(web).getLastEvaluatedJavascript());

        // After history moves to another host, resume no longer notifies the page, so the dummy
        // script is still the last one evaluated.
        client().doUpdateVisitedHistory(web, "https://other.example/", false);
        web.evaluateJavascript("0", null);
        controller.pause().resume();
        assertEquals("0", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void notificationPromptIsAutomaticOnceAndAForcedDenialOrDisabledNotificationsOpenSettings() {
        launch();
        // The automatic prompt appears between 1000 and 1300 ms after launch as a
        // POST_NOTIFICATIONS request.
        idle(1000);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        idle(300);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, prompt.requestedPermissions);
        web.evaluateJavascript("0", null);
        // A granted result notifies the page and opens no settings screen.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(NOTIFY_JS, shadowOf(web).getLastEvaluatedJavascript());
        assertNull(nextStarted());

        // On the second launch the automatic prompt does not repeat, so the once-only state
        // outlives the first activity instance.
        launch();
        idle(1300);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        RokJsBridge bridge = (RokJsBridge) shadowOf(web).getJavascriptInterface("BrideLorAndroid");
        // Prompts requested through the bridge: a grant leads nowhere, and a denial opens the
        // app's notification settings. That leaves exactly one settings intent queued.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            bridge.requestNotificationPermission();
            idle(10);
            prompt = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[]{answer});
        }
        Intent settings = nextStarted();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertNull(nextStarted());

        // Even with the permission granted, notifications switched off send a bridge request
        // straight to the settings screen.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        bridge.requestNotificationPermission();
        idle(10);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", nextStarted().getAction());
    }
}
