/*
 * Producer handed to RokJsBridge for opening notification settings: invoke posts a
 * MainActivityRunnable to the activity's main handler rather than acting directly.
 * openNotificationSettingsSafely opens the screen only while the activity is neither finishing nor
 * destroyed.
 */
package com.bridelor.app;

import app.functional.Producer;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class NotificationSettingsCallback extends Lambda implements Producer {

    final MainActivity activity;

    public static void openNotificationSettingsSafely(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.openAppNotificationSettingsInternal();
    }

    public final void postOpenNotificationSettings() {
        activity.mainHandler.post(new MainActivityRunnable(activity, 0));
    }

    public NotificationSettingsCallback(MainActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        postOpenNotificationSettings();
        return Unit.INSTANCE;
    }
}
