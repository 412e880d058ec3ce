/*
 * Producer handed to RokJsBridge for the battery optimization request: invoke posts a
 * MainActivityRunnable to the main handler. requestBatteryOptimizationSafely forwards to the
 * activity only while it is neither finishing nor destroyed.
 */
package com.bridelor.app;

import app.functional.Producer;

import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

final class BatteryOptimizationCallback extends Lambda implements Producer {

    final MainActivity activity;

    public static void requestBatteryOptimizationSafely(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.requestIgnoreBatteryOptimizationsInternal();
    }

    public final void postRequestBatteryOptimization() {
        activity.mainHandler.post(new MainActivityRunnable(activity, 1));
    }

    public BatteryOptimizationCallback(MainActivity activity) {
        super(0);
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        postRequestBatteryOptimization();
        return Unit.INSTANCE;
    }
}
