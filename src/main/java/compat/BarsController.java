/*
 * Turns the system bars' icons light for the app's dark bars, one subclass per API range. Also
 * holds two static helpers MainActivity uses: a permission check and the permission that keeps a
 * dynamic receiver private below API 26.
 */
package compat;

import android.content.Context;
import android.os.Process;

public abstract class BarsController {
    public abstract void applyDarkStatusBars();

    public abstract void applyDarkNavigationBars();

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static String dynamicReceiverPermission(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
