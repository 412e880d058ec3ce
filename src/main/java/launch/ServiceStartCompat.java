/*
 * API 26 and above: starts a service that must enter the foreground.
 */
package launch;

import android.content.Context;
import android.content.Intent;

public final class ServiceStartCompat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
