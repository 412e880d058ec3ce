/*
 * Asks the activity whether to show a permission rationale (API 23 call).
 */
package permission;

import android.app.Activity;

public final class PermissionCompatApi23 {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
