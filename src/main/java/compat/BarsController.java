/*
 * Turns the system bars' icons light for the app's dark bars, one subclass per API range. Also
 * holds the permission that keeps MainActivity's dynamic receiver private below API 26.
 */
package compat;

import android.content.Context;

public abstract class BarsController {
    public abstract void applyDarkStatusBars();

    public abstract void applyDarkNavigationBars();

    public static String dynamicReceiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
