/*
 * An activity-result contract: createIntent turns a launcher's input into the Intent to start,
 * and c turns the raw result into the value the callback gets. A permission request is an Intent
 * with ACTION_REQUEST_PERMISSIONS carrying the names in EXTRA_PERMISSIONS; its answer comes back
 * as the grant results in EXTRA_PERMISSION_GRANT_RESULTS.
 */
package d;

import android.content.Context;
import android.content.Intent;

public abstract class a_2 {
    public static final String ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS";
    public static final String EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    public static final String EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    public abstract Intent createIntent(Context context, Object input);

    public abstract Object c(Intent data, int resultCode);
}
