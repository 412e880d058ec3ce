/*
 * Hosts the web app in a full-screen WebView and keeps it on pages that pass
 * AlertPrefs.isTrustedRokOrigin: every explicit load goes through loadTrustedUrl, and
 * handleUrlIntercept sends other navigations to external apps. The WebViewClient callbacks share
 * currentMainFrameUrl, lastTrustedUrl and mainFrameHasError. From these they decide when to hide
 * the splash, when to show the offline overlay and what to retry on swipe, retry button or network
 * return. RokJsBridge lets the page ask for notification permission, notification settings or a
 * battery exemption. Each such request is posted back to mainHandler. The page is told of native
 * state changes through a DOM event. onCreate must look up the views before any setup method runs.
 */
package com.bridelor.app;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.activity.result.ActivityResult;
import app.activity.result.ActivityResultLauncher;
import app.functional.Producer;

import appcompat.CompatActivity;
import appcompat.ContextAvailableListener;

import com.bridelor.app.bridge.RokJsBridge;
import com.bridelor.app.data.AlertPrefs;
import com.bridelor.app.notification.AlertNotificationHelper;
import com.bridelor.app.service.RokAlertService;

import compat.Api26BarsController;
import compat.Api30BarsController;
import compat.BarsController;
import compat.LegacyBarsController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import permission.PermissionCompatApi23;
import permission.PermissionCompatApi31;
import permission.PermissionCompatApi32;

import receiver.ReceiverApi26;
import receiver.ReceiverApi33;

import savedstate.CompatStateProvider;

public final class MainActivity extends CompatActivity {

    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar topProgressBar;
    /**
     * Package-private because NetworkCallback reads its visibility; VISIBLE here means the last
     * main-frame load failed, and several handlers use that as their "offline" test.
     */
    FrameLayout offlineOverlay;
    private FrameLayout splashOverlay;
    private WebView webView;
    private Button retryButton;

    private boolean statusReceiverRegistered = false;
    private boolean networkCallbackRegistered = false;

    /**
     * Shared with the helper callback classes so their work always runs on the main thread;
     * onDestroy clears every message still queued on it.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so dismissSplashOverlay can cancel this exact instance with removeCallbacks
     * once the splash goes away early.
     */
    private final Runnable splashTimeoutRunnable = new MainActivityRunnable(this, 4);

    /**
     * Volatile because TrustedOriginCheck reads it and may do so off the main thread, while the
     * WebView callbacks write it on the main thread; only http(s) URLs are ever stored.
     */
    private volatile String currentMainFrameUrl = "https://alerthub.example";
    /**
     * Set by each explicit load and refreshed on every page start, history update or main-frame
     * error whose URL passes isTrustedRokOrigin, so it holds the last such URL and serves as the
     * retry target.
     */
    private String lastTrustedUrl = "https://alerthub.example";
    /**
     * One-shot guard: whichever of page commit, page finish, main-frame error or the safety
     * timeout comes first dismisses the splash, and the others become no-ops.
     */
    private boolean splashDismissed = false;
    /**
     * Set by a main-frame error and cleared on each page start and explicit load; while set, page
     * commit and finish leave the offline overlay visible.
     */
    private boolean mainFrameHasError = false;

    /**
     * Remembers whether the permission request in flight was forced by the page;
     * onNotificationPermissionResult reads it and resets it.
     */
    private boolean pendingUserInitiatedNotifPerm = false;

    /**
     * At most one chooser is pending; every path hands the callback either a value or null exactly
     * once, otherwise the WebView will not open another chooser.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Both launchers are field initializers because androidx requires registerForActivityResult to
     * be called before the activity is started.
     */
    private final ActivityResultLauncher fileChooserLauncher = registerForActivityResult(
            new MainActivityContract(),
            new MainActivityCallback(this, 2)
    );
    private final ActivityResultLauncher notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new MainActivityCallback(this, 3)
    );
    private ConnectivityManager connectivityManager;
    private final NetworkCallback networkCallback = new NetworkCallback(this);
    /**
     * Assigned in the constructor so that its onReceive can reach the enclosing activity.
     */
    private final BroadcastReceiver serviceStatusReceiver;

    private static final long SPLASH_FADE_MS = 220L;
    /**
     * Upper bound on how long the splash can stay if no page callback ever arrives; it is posted
     * in onCreate before the first load.
     */
    private static final long SPLASH_SAFETY_TIMEOUT_MS = 6000L;

    // Hosts that always open outside the WebView, also for sub-frame navigations.
    private static final Set<String> EXTERNAL_SOCIAL_HOSTS;

    static {
        String[] hosts = {
                "discord.gg",
                "discord.com",
                "www.discord.com",
                "zalo.me",
                "chat.zalo.me",
                "t.me",
                "telegram.me"
        };
        // Built once in static init and sized from the host count; lookups use lowercased hosts,
        // so entries must stay lowercase.
        LinkedHashSet<String> set = new LinkedHashSet<>(MapsKt.mapCapacity(hosts.length));
        for (int i = 0; i < hosts.length; i++) {
            set.add(hosts[i]);
        }
        EXTERNAL_SOCIAL_HOSTS = set;
    }

    /**
     * Appended to the default WebView user agent so the server can tell requests from this app
     * apart.
     */
    private static final String UA_TOKEN = "BrideLorAndroid/1.0.0";

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    public MainActivity() {
        getSavedStateRegistry().registerSavedStateProvider("androidx:appcompat", new CompatStateProvider(this));
        addOnContextAvailableListener(new ContextAvailableListener(this));
        // Fires on the SERVICE_STATUS_CHANGED action and only forwards it to the page;
        // notifyWebNativeStatusChanged itself checks that the activity is alive.
        this.serviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifyWebNativeStatusChanged();
            }
        };
    }

    private final void configureDarkSystemBars() {
        int background = Color.parseColor("#0B0F19");
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        Window window = getWindow();
        getWindow().getDecorView();
        // Picks the bars controller by API level: 30 and above, 26 to 29, or older.
        BarsController barsController = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new Api30BarsController(window) : Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Api26BarsController(window) : new LegacyBarsController(window);
        barsController.applyDarkStatusBars();
        barsController.applyDarkNavigationBars();
    }

    /**
     * Clears the field before anything else, so the callback is answered only once even if the
     * launcher delivers a second time. A multi-select result comes as ClipData. For example, three
     * picked files give a three-element array. A single pick or a cancel goes through parseResult;
     * a cancel, where resultCode is not RESULT_OK, yields null. Any exception also leaves
     * results null, and the callback is still answered.
     */
    private final void handleFileChooserResult(ActivityResult result) {
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        if (callback == null) {
            return;
        }
        Uri[] results = null;
        try {
            Intent data = result.data;
            int resultCode = result.resultCode;
            if (resultCode == RESULT_OK && data != null) {
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    int count = clipData.getItemCount();
                    ArrayList<Uri> uris = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        uris.add(clipData.getItemAt(i).getUri());
                    }
                    results = uris.toArray(new Uri[0]);
                } else {
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                }
            } else {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
        } catch (Exception e) {
        }
        callback.onReceiveValue(results);
    }

    /**
     * Only http and https URLs are handed to DownloadManager; a blank, unparsable or other-scheme
     * URL is silently dropped with no fallback. The page's cookies and user agent are copied onto
     * the request so downloads that need the web session still succeed. If building or enqueuing
     * throws, or there is no DownloadManager, the URL is opened in an external app instead.
     */
    private final void handleFileDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        if (url == null || StringsKt.isBlank(url)) {
            return;
        }
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
        }
        if (uri == null) {
            return;
        }
        String scheme = uri.getScheme();
        String schemeLower = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        if (schemeLower == null) {
            schemeLower = "";
        }
        // For example, blob: and data: downloads stop here and nothing happens.
        if (!schemeLower.equals("https") && !schemeLower.equals("http")) {
            return;
        }
        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setMimeType(mimeType);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !StringsKt.isBlank(cookie)) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (userAgent != null && !StringsKt.isBlank(userAgent)) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            request.setTitle(fileName);
            request.setDescription("AlertHub");
            // The system notification stays after the download finishes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            Object systemService = getSystemService("download");
            DownloadManager dm = systemService instanceof DownloadManager ? (DownloadManager) systemService : null;
            if (dm != null) {
                dm.enqueue(request);
                // Reaching this toast means the request was enqueued; the return skips the
                // external fallback.
                Toast.makeText(this, "Đang tải xuống " + fileName + "...", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
        }
        launchExternalUri(uri);
    }

    private final boolean handleUrlIntercept(Uri targetUri, boolean isMainFrame) {
        String scheme = targetUri.getScheme();
        String schemeLower = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        if (schemeLower == null) {
            return false;
        }
        if (schemeLower.equals("https") || schemeLower.equals("http")) {
            String host = targetUri.getHost();
            String hostLower = host != null ? host.toLowerCase(Locale.ROOT) : null;
            if (hostLower == null) {
                hostLower = "";
            }
            // Trusted hosts stay in the WebView; plain http main-frame loads are upgraded to https.
            if (AlertPrefs.INSTANCE.isTrustedRokHost(hostLower)) {
                if (schemeLower.equals("http") && isMainFrame) {
                    loadTrustedUrl(targetUri.buildUpon().scheme("https").build().toString());
                    return true;
                }
                return false;
            } else if (isMainFrame || EXTERNAL_SOCIAL_HOSTS.contains(hostLower)) {
                launchExternalUri(targetUri);
                return true;
            } else {
                return false;
            }
        } else if (schemeLower.equals("intent")) {
            // Android intent: URIs are parsed and started as browsable intents, never loaded in
            // the WebView.
            launchIntentSchemeUri(targetUri.toString());
            return true;
        } else {
            switch (schemeLower) {
                // These schemes never leave the app; the WebView handles them itself.
                case "blob":
                case "data":
                case "about":
                case "javascript":
                    return false;
                // Any other scheme, such as tel: or mailto:, is given to the system; if nothing
                // handles it, the exception is swallowed.
                default:
                    launchExternalUri(targetUri);
                    return true;
            }
        }
    }

    /**
     * The page is always told the permission may have changed. Only a denial of a request the page
     * forced can open settings. When the system will no longer show a rationale, another request
     * would be refused without a dialog, so the settings screen is the only way left.
     */
    public static final void onNotificationPermissionResult(MainActivity activity, boolean granted) {
        boolean userInitiated = activity.pendingUserInitiatedNotifPerm;
        activity.pendingUserInitiatedNotifPerm = false;
        activity.notifyWebNativeStatusChanged();
        if (!granted && userInitiated) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                boolean showRationale;
                if (sdk >= Build.VERSION_CODES.S_V2) {
                    showRationale = PermissionCompatApi32.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS");
                } else if (sdk == Build.VERSION_CODES.S) {
                    showRationale = PermissionCompatApi31.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS");
                } else {
                    showRationale = PermissionCompatApi23.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS");
                }
                // Without a rationale the system won't ask again, so the user is sent to the settings screen.
                if (!showRationale) {
                    activity.openAppNotificationSettingsInternal();
                }
            }
        }
    }

    /**
     * forceRequest is true when the page asks through the bridge and false for the automatic
     * prompt after launch. The automatic prompt is shown at most once ever, tracked in AlertPrefs.
     * On API 33 and above, if the permission is already granted but notifications are switched
     * off, only a forced request opens settings. Below API 33 there is no runtime permission, so
     * only a forced request with notifications off opens settings.
     */
    private final void promptNotificationPermission(boolean forceRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                if (forceRequest && !AlertNotificationHelper.INSTANCE.areNotificationsEnabled(this)) {
                    openAppNotificationSettingsInternal();
                }
                return;
            }
            if (!forceRequest && AlertPrefs.INSTANCE.hasPromptedNotificationPermOnce(this)) {
                return;
            }
            // Marked before launching, so even a launch that throws counts as the one automatic
            // prompt.
            AlertPrefs.INSTANCE.markPromptedNotificationPermOnce(this);
            this.pendingUserInitiatedNotifPerm = forceRequest;
            try {
                this.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                return;
            } catch (Exception e) {
                // A launch failure on a forced request falls through to the settings screen; an
                // unforced one gives up quietly.
                this.pendingUserInitiatedNotifPerm = false;
                if (!forceRequest) {
                    return;
                }
            }
        } else if (!forceRequest || AlertNotificationHelper.INSTANCE.areNotificationsEnabled(this)) {
            return;
        }
        openAppNotificationSettingsInternal();
    }

    /**
     * The flag is set only after registration succeeds, so a failed attempt can be retried and a
     * repeat call never registers twice.
     */
    private final void registerStatusBroadcastReceiver() {
        if (this.statusReceiverRegistered) {
            return;
        }
        try {
            IntentFilter filter = new IntentFilter("com.bridelor.app.action.SERVICE_STATUS_CHANGED");
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverApi33.registerReceiver(this, serviceStatusReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
            } else if (sdk >= Build.VERSION_CODES.O) {
                ReceiverApi26.registerReceiver(this, serviceStatusReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(serviceStatusReceiver, filter, BarsController.dynamicReceiverPermission(this), null);
            }
            this.statusReceiverRegistered = true;
        } catch (Exception e) {
        }
    }

    /**
     * Configures settings, user agent and cookies first, then attaches the bridge, the clients and
     * the download listener. Navigation policy and overlay state live in the WebViewClient below.
     * File choosing and progress live in the WebChromeClient.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private final void setupWebView() {
        webView.setBackgroundColor(Color.parseColor("#0B0F19"));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // http subresources on https pages are blocked.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        String defaultUa = settings.getUserAgentString();
        if (defaultUa == null) {
            defaultUa = "";
        }
        // Appends the token only if it is not already present, so repeated setup never duplicates
        // it; trim drops the leading space when the default UA is empty.
        if (StringsKt.indexOf(defaultUa, "BrideLorAndroid/", 0, false) < 0) {
            settings.setUserAgentString(StringsKt.trim(defaultUa + " " + UA_TOKEN).toString());
        }
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } catch (Exception e) {
        }
        Context appContext = getApplicationContext();
        // The bridge gets a getter tied to currentMainFrameUrl plus three handlers, each of which
        // posts its work to mainHandler rather than running on the caller's thread.
        Producer trustedOriginGetter = new TrustedOriginCheck();
        Function1 notificationPermissionHandler = new NotificationPromptHandler();
        NotificationSettingsCallback openNotificationSettings = new NotificationSettingsCallback(this);
        RokJsBridge bridge = new RokJsBridge(appContext, trustedOriginGetter, notificationPermissionHandler, openNotificationSettings, new BatteryOptimizationCallback(this));
        // The name must match the removeJavascriptInterface call in onDestroy.
        webView.addJavascriptInterface(bridge, "BrideLorAndroid");
        webView.setWebViewClient(new WebViewClient() {
            @Override // android.webkit.WebViewClient
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (url != null && !StringsKt.isBlank(url) && (url.startsWith("https://") || url.startsWith("http://"))) {
                    currentMainFrameUrl = url;
                    if (AlertPrefs.INSTANCE.isTrustedRokOrigin(url)) {
                        lastTrustedUrl = url;
                    }
                }
            }

            @Override // android.webkit.WebViewClient
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url != null && !StringsKt.isBlank(url) && (url.startsWith("https://") || url.startsWith("http://"))) {
                    currentMainFrameUrl = url;
                    // Clearing the error here lets a successful new load hide the offline overlay
                    // again.
                    mainFrameHasError = false;
                    if (AlertPrefs.INSTANCE.isTrustedRokOrigin(url)) {
                        lastTrustedUrl = url;
                    }
                }
                // Shows a small initial value so the bar appears at once, before onProgressChanged
                // reports.
                topProgressBar.setProgress(8);
                topProgressBar.setVisibility(View.VISIBLE);
            }

            @Override // android.webkit.WebViewClient
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                if (url != null && !StringsKt.isBlank(url) && (url.startsWith("https://") || url.startsWith("http://"))) {
                    currentMainFrameUrl = url;
                }
                // Without this check, the error page committing after onReceivedError would hide
                // the offline overlay that the error just showed.
                if (!mainFrameHasError) {
                    offlineOverlay.setVisibility(View.GONE);
                    dismissSplashOverlay();
                }
            }

            @Override // android.webkit.WebViewClient
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (url != null && !StringsKt.isBlank(url) && (url.startsWith("https://") || url.startsWith("http://"))) {
                    currentMainFrameUrl = url;
                }
                swipeRefresh.setRefreshing(false);
                topProgressBar.setVisibility(View.GONE);
                flushCookiesSafely();
                if (!mainFrameHasError) {
                    offlineOverlay.setVisibility(View.GONE);
                }
                // The splash is dismissed even after an error, so the offline overlay underneath
                // becomes visible.
                dismissSplashOverlay();
            }

            @Override // android.webkit.WebViewClient
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request == null) {
                    return;
                }
                // Only main-frame failures switch to the offline overlay; failed images or scripts
                // are ignored.
                if (request.isForMainFrame()) {
                    Uri requestUrl = request.getUrl();
                    String urlString = requestUrl != null ? requestUrl.toString() : null;
                    // Remembered for retry only if it passes the origin check, so a retry never
                    // loads a URL outside that check.
                    if (urlString != null && !StringsKt.isBlank(urlString) && AlertPrefs.INSTANCE.isTrustedRokOrigin(urlString)) {
                        lastTrustedUrl = urlString;
                    }
                    mainFrameHasError = true;
                    swipeRefresh.setRefreshing(false);
                    topProgressBar.setVisibility(View.GONE);
                    offlineOverlay.setVisibility(View.VISIBLE);
                    dismissSplashOverlay();
                }
            }

            @Override // android.webkit.WebViewClient
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri targetUri = request != null ? request.getUrl() : null;
                if (targetUri == null) {
                    return false;
                }
                return handleUrlIntercept(targetUri, request.isForMainFrame());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override // android.webkit.WebChromeClient
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 0 is ignored, 1 to 99 shows and updates the bar, and 100 or more hides
                // it and ends any swipe refresh.
                if (1 <= newProgress && newProgress < 100) {
                    if (topProgressBar.getVisibility() != View.VISIBLE) {
                        topProgressBar.setVisibility(View.VISIBLE);
                    }
                    topProgressBar.setProgress(newProgress);
                } else if (newProgress >= 100) {
                    topProgressBar.setProgress(100);
                    topProgressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override // android.webkit.WebChromeClient
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A chooser that is still pending is answered with null before being replaced,
                // because the WebView needs every callback answered.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                Intent intent = null;
                if (fileChooserParams != null) {
                    try {
                        intent = fileChooserParams.createIntent();
                    } catch (Exception e) {
                        intent = null;
                    }
                }
                // Used when the params give no intent or creating one throws: any openable file of
                // any type.
                if (intent == null) {
                    intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                }
                try {
                    fileChooserLauncher.launch(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    filePathCallback = null;
                    return false;
                } catch (Exception e) {
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                    }
                    filePathCallback = null;
                    return false;
                }
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            handleDownloadRequest(this, url, userAgent, contentDisposition, mimeType, contentLength);
        });
    }

    private static final void handleDownloadRequest(MainActivity activity, String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        activity.handleFileDownload(url, userAgent, contentDisposition, mimeType);
    }

    /**
     * Only the first call acts: it cancels the safety timeout and fades the splash over
     * SPLASH_FADE_MS. If the splash is already not visible, the call just marks it dismissed.
     */
    private final void dismissSplashOverlay() {
        if (this.splashDismissed) {
            return;
        }
        this.splashDismissed = true;
        mainHandler.removeCallbacks(splashTimeoutRunnable);
        if (splashOverlay.getVisibility() != View.VISIBLE) {
            return;
        }
        splashOverlay.animate().alpha(0.0f).setDuration(SPLASH_FADE_MS).withEndAction(new MainActivityRunnable(this, 3)).start();
    }

    /**
     * Takes the splash out of layout entirely; public static so a helper outside this class can
     * call it.
     */
    public static final void hideSplashOverlay(MainActivity activity) {
        activity.splashOverlay.setVisibility(View.GONE);
    }

    /**
     * Persists WebView cookies to storage; called after each page finish and on pause, and any
     * failure is ignored.
     */
    private final void flushCookiesSafely() {
        try {
            CookieManager.getInstance().flush();
        } catch (Exception e) {
        }
    }

    /**
     * Only intents whose target_path passes sanitizeTargetPath change the page; any other new
     * intent leaves the current page untouched.
     */
    private final void handleIntent(Intent intent) {
        String url = resolveTargetUrlFromIntent(intent);
        if (url == null) {
            return;
        }
        loadTrustedUrl(url);
    }

    private final void launchExternalUri(Uri uri) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // The target opens in its own task. Failures, such as no app for the scheme, are
            // swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The component and selector are cleared and BROWSABLE is added, so the intent resolves only
     * through its action, data and categories to browsable activities. If nothing resolves, the
     * browser_fallback_url extra, when present, is opened externally; otherwise nothing happens.
     */
    private final void launchIntentSchemeUri(String intentUriText) {
        try {
            Intent resolved = Intent.parseUri(intentUriText, Intent.URI_INTENT_SCHEME);
            resolved.addCategory("android.intent.category.BROWSABLE");
            resolved.setComponent(null);
            resolved.setSelector(null);
            if (resolved.resolveActivity(getPackageManager()) != null) {
                startActivity(resolved);
                return;
            }
            String fallbackUrl = resolved.getStringExtra("browser_fallback_url");
            if (fallbackUrl != null && !StringsKt.isBlank(fallbackUrl)) {
                launchExternalUri(Uri.parse(fallbackUrl));
            }
        } catch (Exception e) {
        }
    }

    private final void loadTrustedUrl(String rawUrl) {
        String safeUrl = AlertPrefs.INSTANCE.isTrustedRokOrigin(rawUrl) ? rawUrl : "https://alerthub.example";
        this.currentMainFrameUrl = safeUrl;
        this.lastTrustedUrl = safeUrl;
        this.mainFrameHasError = false;
        webView.loadUrl(safeUrl);
    }

    /**
     * Runs script only while the activity is alive and the current page passes the origin check,
     * so other pages never get the event; dispatchEvent is tested first in case the page lacks it.
     */
    private final void notifyWebNativeStatusChanged() {
        if (isFinishing() || isDestroyed() || !AlertPrefs.INSTANCE.isTrustedRokOrigin(this.currentMainFrameUrl)) {
            return;
        }
        try {
            webView.evaluateJavascript("window.dispatchEvent && window.dispatchEvent(new CustomEvent('bridelor:native-status'));", null);
        } catch (Exception e) {
        }
    }

    public static final void onSplashTimeout(MainActivity activity) {
        activity.dismissSplashOverlay();
    }

    /**
     * With the offline overlay showing, a swipe retries the failed load. Otherwise it reloads the
     * current page. If the WebView has no URL or only about:blank, lastTrustedUrl is loaded through
     * loadTrustedUrl.
     */
    public static final void onSwipeRefreshTriggered(MainActivity activity) {
        if (activity.offlineOverlay.getVisibility() == View.VISIBLE) {
            activity.retryMainFrameLoad();
            return;
        }
        String currentUrl = activity.webView.getUrl();
        if (currentUrl != null && !StringsKt.isBlank(currentUrl) && !currentUrl.equals("about:blank")) {
            activity.webView.reload();
            return;
        }
        activity.loadTrustedUrl(activity.lastTrustedUrl);
    }

    /**
     * The refresh gesture only starts when the WebView is scrolled to the top, scrollY 0; the
     * layout and view arguments are not used.
     */
    public static final boolean canChildScrollUp(MainActivity activity, SwipeRefreshLayout swipeRefreshLayout, View view) {
        return activity.webView.getScrollY() > 0;
    }

    /**
     * Checks liveness because this runs from a delayed post and the activity may be finishing by
     * then.
     */
    public static final void requestNotificationPermissionOnLaunch(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.promptNotificationPermission(false);
    }

    /**
     * API 26 and above take the package extra; older versions use the app_package and app_uid
     * extras. If the notification screen cannot be opened, the app details screen is tried, and
     * failures there are ignored.
     */
    final void openAppNotificationSettingsInternal() {
        try {
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            } else {
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
            }
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {
            }
        }
    }

    public static final void onFileChooserResult(MainActivity activity, ActivityResult result) {
        activity.handleFileChooserResult(result);
    }

    /**
     * The manager is kept so unregisterNetworkCallback can use the same instance; the flag is set
     * only after registration succeeds.
     */
    private final void registerNetworkCallback() {
        if (this.networkCallbackRegistered) {
            return;
        }
        try {
            Object systemService = getSystemService("connectivity");
            ConnectivityManager cm = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            if (cm == null) {
                return;
            }
            this.connectivityManager = cm;
            cm.registerDefaultNetworkCallback(this.networkCallback);
            this.networkCallbackRegistered = true;
        } catch (Exception e) {
        }
    }

    /**
     * If the app is already exempt, the page is just told to refresh its status. Otherwise the
     * system exemption dialog for this package is opened. If that throws, the general optimization
     * list is tried instead.
     */
    @SuppressLint({"BatteryLife"})
    final void requestIgnoreBatteryOptimizationsInternal() {
        try {
            Object systemService = getSystemService("power");
            PowerManager pm = systemService instanceof PowerManager ? (PowerManager) systemService : null;
            if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                notifyWebNativeStatusChanged();
                return;
            }
            startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            try {
                startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The extra is removed once read, so a later reuse of the same intent does not redirect again.
     * sanitizeTargetPath returning null means no target. Otherwise the API base URL is joined
     * directly with the path.
     */
    private final String resolveTargetUrlFromIntent(Intent intent) {
        String rawPath = intent != null ? intent.getStringExtra("target_path") : null;
        if (intent != null) {
            intent.removeExtra("target_path");
        }
        AlertPrefs alertPrefs = AlertPrefs.INSTANCE;
        String safePath = alertPrefs.sanitizeTargetPath(rawPath);
        if (safePath == null) {
            return null;
        }
        return alertPrefs.getApiBaseUrl(this) + safePath;
    }

    private static final void onRetryClicked(MainActivity activity, View view) {
        activity.retryMainFrameLoad();
    }

    /**
     * Retries go to lastTrustedUrl if it passes the check, else to the API base URL. If the
     * WebView's current URL passes the check, that page is reloaded instead of loading the target.
     * This bypasses loadTrustedUrl, so the URL fields are updated later by the page callbacks.
     */
    final void retryMainFrameLoad() {
        this.mainFrameHasError = false;
        this.topProgressBar.setProgress(10);
        this.topProgressBar.setVisibility(View.VISIBLE);
        String target = AlertPrefs.INSTANCE.isTrustedRokOrigin(this.lastTrustedUrl) ? this.lastTrustedUrl : AlertPrefs.INSTANCE.getApiBaseUrl(this);
        String wUrl = webView.getUrl();
        if (wUrl != null && !StringsKt.isBlank(wUrl) && AlertPrefs.INSTANCE.isTrustedRokOrigin(wUrl)) {
            webView.reload();
            return;
        }
        webView.loadUrl(target);
    }

    private final void setupBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override // androidx.activity.OnBackPressedCallback
            public void handleOnBackPressed() {
                // While offline, or with no history left, Back sends the task to the background
                // instead of finishing, so the activity and page survive.
                if (offlineOverlay.getVisibility() == View.VISIBLE) {
                    MainActivity.this.moveTaskToBack(true);
                    return;
                }
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    MainActivity.this.moveTaskToBack(true);
                }
            }
        });
    }

    private final void setupSwipeRefresh() {
        swipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#131B2E"));
        swipeRefresh.setColorSchemeColors(Color.parseColor("#6366F1"), Color.parseColor("#818CF8"));
        // Both hooks go through MainActivityCallback with different codes; the activity is passed
        // so the callbacks can reach its WebView and retry logic.
        swipeRefresh.setOnChildScrollUpCallback(new MainActivityCallback(this, 0));
        swipeRefresh.setOnRefreshListener(new MainActivityCallback(this, 1));
    }

    /**
     * The flag is cleared in finally, so even a failed unregister leaves the state ready for a
     * fresh registration.
     */
    private final void unregisterNetworkCallback() {
        if (!this.networkCallbackRegistered) {
            return;
        }
        try {
            ConnectivityManager connectivityManager = this.connectivityManager;
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(this.networkCallback);
            }
        } catch (Exception e) {
        } finally {
            this.networkCallbackRegistered = false;
        }
    }

    /**
     * As with the network callback, the flag is cleared even if unregisterReceiver throws.
     */
    private final void unregisterStatusBroadcastReceiver() {
        if (!this.statusReceiverRegistered) {
            return;
        }
        try {
            unregisterReceiver(this.serviceStatusReceiver);
        } catch (Exception e) {
        } finally {
            this.statusReceiverRegistered = false;
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureDarkSystemBars();
        // The layout must be set and every view looked up before the setup calls below, which
        // dereference these fields.
        setContentView(AppResources.layout.activity_main);
        AlertNotificationHelper.INSTANCE.ensureChannels(this);
        this.swipeRefresh = findViewById(AppResources.id.swipeRefresh);
        this.webView = findViewById(AppResources.id.webView);
        this.topProgressBar = findViewById(AppResources.id.topProgressBar);
        this.offlineOverlay = findViewById(AppResources.id.offlineOverlay);
        this.splashOverlay = findViewById(AppResources.id.splashOverlay);
        this.retryButton = findViewById(AppResources.id.retryButton);
        setupSwipeRefresh();
        setupWebView();
        setupBackNavigation();
        retryButton.setOnClickListener(clickedView -> {
            onRetryClicked(this, clickedView);
        });
        registerNetworkCallback();
        registerStatusBroadcastReceiver();
        AlertPrefs prefs = AlertPrefs.INSTANCE;
        // The background service starts only once a device token is stored; a blank token skips
        // it.
        if (!StringsKt.isBlank(prefs.getDeviceToken(this))) {
            RokAlertService.Companion.startOrReload(this);
        }
        // The safety timeout is posted before the first load, so the splash cannot stay up
        // forever.
        this.mainHandler.postDelayed(this.splashTimeoutRunnable, SPLASH_SAFETY_TIMEOUT_MS);
        String url = resolveTargetUrlFromIntent(getIntent());
        // A target path from the launching intent takes priority over the API base URL; either way
        // the URL passes through loadTrustedUrl.
        loadTrustedUrl(url != null ? url : prefs.getApiBaseUrl(this));
        this.mainHandler.postDelayed(new MainActivityRunnable(this, 2), 1200L);
    }

    @Override // android.app.Activity
    public void onDestroy() {
        // Drops every pending post, including the splash timeout and queued bridge actions, so
        // none runs after the WebView is destroyed.
        this.mainHandler.removeCallbacksAndMessages(null);
        ValueCallback<Uri[]> callback = this.filePathCallback;
        if (callback != null) {
            // A chooser still open is answered with null so the WebView is not left waiting.
            callback.onReceiveValue(null);
        }
        this.filePathCallback = null;
        unregisterNetworkCallback();
        unregisterStatusBroadcastReceiver();
        try {
            webView.stopLoading();
            webView.removeJavascriptInterface("BrideLorAndroid");
            webView.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override // android.app.Activity
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent from now on.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override // android.app.Activity
    public void onPause() {
        // Cookies are flushed before pausing so a process kill in the background does not lose the
        // session.
        flushCookiesSafely();
        webView.onPause();
        super.onPause();
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        webView.onResume();
        // Notifying on resume lets the page re-read permission and exemption state that may have
        // changed in system settings.
        notifyWebNativeStatusChanged();
    }

    /**
     * Gives the bridge a live check of whether the page currently shown passes the origin check,
     * read from currentMainFrameUrl at call time.
     */
    final class TrustedOriginCheck extends Lambda implements Producer {
        TrustedOriginCheck() {
            super(0);
        }

        @Override
        public final Boolean invoke() {
            return Boolean.valueOf(AlertPrefs.INSTANCE.isTrustedRokOrigin(currentMainFrameUrl));
        }
    }

    /**
     * Bridge entry for permission prompts: the Boolean argument is forceRequest. The prompt is
     * posted to the main thread and skipped if the activity is finishing or destroyed when it
     * runs.
     */
    final class NotificationPromptHandler extends Lambda implements Function1 {
        NotificationPromptHandler() {
            super(1);
        }

        @Override
        public Object invoke(Object obj) {
            invoke(((Boolean) obj).booleanValue());
            return Unit.INSTANCE;
        }

        public final void invoke(boolean forceRequest) {
            mainHandler.post(() -> promptNotificationPermissionSafely(MainActivity.this, forceRequest));
        }

        private void promptNotificationPermissionSafely(MainActivity activity, boolean forceRequest) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.promptNotificationPermission(forceRequest);
        }
    }
}
