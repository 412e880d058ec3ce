/*
 * Holds the contract and callback registered under one key, so a later result can be converted by
 * the contract and handed to the callback.
 */
package app.activity.result;

import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.Intrinsics;

public final class RegistryEntry {
    public final ActivityResultCallback callback;
    public final ActivityResultContract contract;

    public RegistryEntry(ActivityResultContract contract, ActivityResultCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        Intrinsics.checkNotNullParameter(contract, "contract");
        this.callback = callback;
        this.contract = contract;
    }
}
