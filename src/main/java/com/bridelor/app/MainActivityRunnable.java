/*
 * Wraps one of several MainActivity actions as a Runnable so it can be posted or scheduled. The
 * action is chosen by the kind fixed at construction.
 */
package com.bridelor.app;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kinds 0 to 4 map to fixed actions. Any other kind, negatives included, falls through to
        // the network-state update.
        switch (this.kind) {
            case 0:
                NotificationSettingsCallback.openNotificationSettingsSafely(this.activity);
                break;
            case 1:
                BatteryOptimizationCallback.requestBatteryOptimizationSafely(this.activity);
                break;
            case 2:
                MainActivity.requestNotificationPermissionOnLaunch(this.activity);
                break;
            case 3:
                MainActivity.hideSplashOverlay(this.activity);
                break;
            case 4:
                MainActivity.onSplashTimeout(this.activity);
                break;
            default:
                NetworkCallback.retryIfOfflineVisible(this.activity);
                break;
        }
    }
}
