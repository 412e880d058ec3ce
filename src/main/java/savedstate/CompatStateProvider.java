/*
 * The activity's saved-state entry under "androidx:appcompat"; it has no state of its own to keep.
 */
package savedstate;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.savedstate.SavedStateRegistry;

public final class CompatStateProvider implements SavedStateRegistry.SavedStateProvider {
    public CompatStateProvider(ComponentActivity activity) {
    }

    @Override
    public Bundle saveState() {
        return new Bundle();
    }
}
