/*
 * Once the activity has a context, takes back the state CompatStateProvider saved under
 * "androidx:appcompat", so the registry does not keep it.
 */
package appcompat;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.contextaware.OnContextAvailableListener;

public final class ContextAvailableListener implements OnContextAvailableListener {
    final ComponentActivity activity;

    public ContextAvailableListener(ComponentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContextAvailable(Context context) {
        activity.getSavedStateRegistry().consumeRestoredStateForKey("androidx:appcompat");
    }
}
