/*
 * Exposes native app state and actions to JavaScript in a WebView through JavascriptInterface
 * methods. The two methods that change the stored auth session first ask the
 * isCurrentOriginTrusted producer and return silently on false; status, settings and permission
 * calls skip that check. Settings, battery and permission requests are forwarded to producers and
 * a function supplied by the creator. Session and service state go through AlertPrefs,
 * RokAlertService and AlertNotificationHelper, always using the application context taken at
 * construction.
 */
package com.bridelor.app.bridge;

import android.content.Context;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

import app.functional.Producer;

import com.bridelor.app.data.AlertPrefs;
import com.bridelor.app.notification.AlertNotificationHelper;
import com.bridelor.app.service.RokAlertService;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class RokJsBridge {
    /**
     * The application context is stored instead of the passed one, so the bridge keeps no
     * reference to the caller's own context.
     */
    private final Context appContext;
    private final Producer isCurrentOriginTrusted;
    /**
     * Invoked with true by requestNotificationPermission and with false after setAuthSession saves
     * a session.
     */
    private final Function1 onRequestNotificationPermission;
    private final Producer onOpenNotificationSettings;
    private final Producer onRequestIgnoreBatteryOptimizations;

    public RokJsBridge(Context context, Producer isCurrentOriginTrusted,
                       Function1 onRequestNotificationPermission,
                       Producer onOpenNotificationSettings, Producer onRequestIgnoreBatteryOptimizations) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(isCurrentOriginTrusted, "isCurrentOriginTrusted");
        Intrinsics.checkNotNullParameter(onRequestNotificationPermission, "onRequestNotificationPermission");
        Intrinsics.checkNotNullParameter(onOpenNotificationSettings, "onOpenNotificationSettings");
        Intrinsics.checkNotNullParameter(onRequestIgnoreBatteryOptimizations, "onRequestIgnoreBatteryOptimizations");
        this.isCurrentOriginTrusted = isCurrentOriginTrusted;
        this.onRequestNotificationPermission = onRequestNotificationPermission;
        this.onOpenNotificationSettings = onOpenNotificationSettings;
        this.onRequestIgnoreBatteryOptimizations = onRequestIgnoreBatteryOptimizations;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.appContext = applicationContext;
    }

    @JavascriptInterface
    public final void clearAuthSession() {
        // A false answer returns before any prefs, service or notification state is touched.
        if (!((Boolean) this.isCurrentOriginTrusted.invoke())) {
            return;
        }
        Context context = this.appContext;
        AlertPrefs.INSTANCE.clearAuthSession(context);
        RokAlertService.Companion.stop(context);
        AlertNotificationHelper.INSTANCE.cancelAllAlertNotifications(context);
    }

    @JavascriptInterface
    public final String getAppVersion() {
        // A fixed string, also reported as app_version by getServiceStatusJson.
        return "1.0.0";
    }

    @JavascriptInterface
    public final String getServiceStatusJson() throws JSONException {
        PowerManager powerManager;
        // Paired means the stored device token is non-empty; getDeviceToken must return non-null
        // or length() throws.
        boolean paired = AlertPrefs.INSTANCE.getDeviceToken(this.appContext).length() > 0;
        Context context = this.appContext;
        boolean batteryUnrestricted = false;
        // "power" names the PowerManager system service, and the instanceof test also turns a null
        // lookup into null.
        Object systemService = context.getSystemService("power");
        if (systemService instanceof PowerManager) {
            powerManager = (PowerManager) systemService;
        } else {
            powerManager = null;
        }
        if (powerManager != null) {
            try {
                batteryUnrestricted = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            } catch (Exception unused) {
            }
        }
        JSONObject status = new JSONObject();
        status.put("is_native", true);
        status.put("app_version", getAppVersion());
        status.put("paired", paired);
        // service_running and stream_connected are forced to false when unpaired, whatever the
        // service reports. E.g. an empty token gives paired false, so both are false.
        status.put("service_running", paired && RokAlertService.Companion.isServiceRunning());
        status.put("stream_connected", paired && RokAlertService.Companion.isStreamConnected());
        status.put("notifications_enabled", AlertNotificationHelper.INSTANCE.areNotificationsEnabled(this.appContext));
        status.put("battery_unrestricted", batteryUnrestricted);
        status.put("last_event_at", RokAlertService.Companion.getEffectiveLastEventSec(this.appContext));
        // An unpaired status always carries an empty username, whatever is stored.
        status.put("username", paired ? AlertPrefs.INSTANCE.getUsername(this.appContext) : "");
        String json = status.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        return json;
    }

    @JavascriptInterface
    public final boolean isNativeApp() {
        return true;
    }

    @JavascriptInterface
    public final void openNotificationSettings() {
        this.onOpenNotificationSettings.invoke();
    }

    @JavascriptInterface
    public final void requestIgnoreBatteryOptimizations() {
        this.onRequestIgnoreBatteryOptimizations.invoke();
    }

    @JavascriptInterface
    public final void requestNotificationPermission() {
        // Passes true, whereas setAuthSession passes false; the supplied function decides how each
        // value is handled.
        this.onRequestNotificationPermission.invoke(true);
    }

    @JavascriptInterface
    public final void setAuthSession(String token, String username, String userId) {
        if (!((Boolean) this.isCurrentOriginTrusted.invoke())) {
            return;
        }
        if (token == null) {
            token = "";
        } else {
            // A null token becomes empty; a non-null one is trimmed before the emptiness test.
            token = StringsKt.trim(token).toString();
        }
        // An empty token ends the call before anything is saved or started.
        if (token.length() == 0) {
            return;
        }
        // If saving reports false, the service is not started or reloaded and no permission
        // request follows.
        if (!AlertPrefs.INSTANCE.saveAuthSession(this.appContext, token, username, userId)) {
            return;
        }
        // The service starts or reloads only after the session has been stored.
        RokAlertService.Companion.startOrReload(this.appContext);
        this.onRequestNotificationPermission.invoke(false);
    }

}
