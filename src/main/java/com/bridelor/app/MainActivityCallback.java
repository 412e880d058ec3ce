/*
 * Adapts MainActivity handlers to a shared callback interface, choosing the handler by the kind
 * number fixed at construction.
 */
package com.bridelor.app;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.activity.result.ActivityResult;
import app.activity.result.ActivityResultCallback;

public final class MainActivityCallback implements SwipeRefreshLayout.OnChildScrollUpCallback,
        SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback {
    public final MainActivity activity;
    public final int kind;

    public MainActivityCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Kind 0, the swipe layout's scroll-up check.
     */
    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        return MainActivity.canChildScrollUp(this.activity, parent, child);
    }

    /**
     * Kind 1, the swipe layout's refresh gesture.
     */
    @Override
    public void onRefresh() {
        MainActivity.onSwipeRefreshTriggered(this.activity);
    }

    @Override
    public void onResult(Object result) {
        // Only kind 2 expects an ActivityResult. Every other kind unboxes the result as a Boolean,
        // so a non-Boolean throws ClassCastException and null throws NullPointerException.
        switch (this.kind) {

            default:
                MainActivity.onNotificationPermissionResult(this.activity, (Boolean) result);
                break;

            case 2:
                MainActivity.onFileChooserResult(this.activity, (ActivityResult) result);
                break;
        }
    }
}
