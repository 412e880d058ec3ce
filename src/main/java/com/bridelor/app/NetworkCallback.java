/*
 * Connectivity callback owned by MainActivity: each newly available network posts a
 * MainActivityRunnable to the activity's main handler. retryIfOfflineVisible retries the
 * main-frame load only while the activity is alive and its offline overlay is showing.
 */
package com.bridelor.app;

import android.net.ConnectivityManager;
import android.net.Network;
import android.view.View;

public final class NetworkCallback extends ConnectivityManager.NetworkCallback {

    final MainActivity activity;

    public static void retryIfOfflineVisible(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (activity.offlineOverlay.getVisibility() == View.VISIBLE) {
            activity.retryMainFrameLoad();
        }
    }

    @Override
    public void onAvailable(Network network) {
        activity.mainHandler.post(new MainActivityRunnable(activity, 5));
    }

    public NetworkCallback(MainActivity activity) {
        this.activity = activity;
    }
}
