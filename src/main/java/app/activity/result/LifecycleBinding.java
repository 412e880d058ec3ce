/*
 * Ties one lifecycle to the observers added for a registry key, so unregister can remove each
 * observer from that lifecycle and then drop the binding.
 */
package app.activity.result;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class LifecycleBinding {
    public final Lifecycle lifecycle;
    public final ArrayList observers;

    public LifecycleBinding(Lifecycle lifecycle) {
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        this.lifecycle = lifecycle;
        this.observers = new ArrayList();
    }
}
