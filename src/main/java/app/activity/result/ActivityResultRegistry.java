/*
 * Maps string keys to random integer request codes and their registered callbacks, and routes each
 * incoming activity result back to its key. register reserves a code, stores the contract and
 * callback, then delivers any result that arrived while no callback existed. onActivityResult
 * delivers directly when the key is registered and launched, and otherwise parks the raw result in
 * a Bundle. unregister releases the code unless a launch is outstanding, drops parked results with
 * a warning and detaches lifecycle observers. keyToRequestCode and requestCodeToKey are kept as
 * mirror images of each other.
 */
package app.activity.result;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.LifecycleEventObserver;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

public abstract class ActivityResultRegistry {
    /**
     * Key to RegistryEntry. A key missing here has its results parked instead of delivered.
     */
    public final transient LinkedHashMap callbacks = new LinkedHashMap();
    /**
     * Keys launched and still awaiting a result. Direct delivery needs the key to be listed here,
     * and unregister keeps the request code of a listed key.
     */
    public final ArrayList launchedKeys = new ArrayList();
    public final LinkedHashMap lifecycleBindings = new LinkedHashMap();
    public final LinkedHashMap keyToRequestCode = new LinkedHashMap();
    public final LinkedHashMap pendingResults = new LinkedHashMap();
    /**
     * Raw ActivityResult objects parked per key until register converts them through the contract.
     */
    public final Bundle pendingResultsBundle = new Bundle();
    public final LinkedHashMap requestCodeToKey = new LinkedHashMap();

    /**
     * Returns false only for a request code with no key in requestCodeToKey, and then changes no
     * state; e.g. an unknown code 42 returns false.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        String key = (String) this.requestCodeToKey.get(Integer.valueOf(requestCode));
        if (key == null) {
            return false;
        }
        RegistryEntry registryEntry = (RegistryEntry) this.callbacks.get(key);
        // Direct delivery needs both a registered callback and an outstanding launch. Otherwise
        // the result is parked, even for a registered key.
        if ((registryEntry != null ? registryEntry.callback : null) != null && this.launchedKeys.contains(key)) {
            registryEntry.callback.onResult(registryEntry.contract.parseResult(resultCode, data));
            // Removing the key marks the launch as answered, so a second result with the same code
            // is parked instead of delivered again.
            this.launchedKeys.remove(key);
            return true;
        }
        this.pendingResults.remove(key);

        // A later result for the same key replaces the earlier one in the bundle.
        this.pendingResultsBundle.putParcelable(key, new ActivityResult(data, resultCode));
        return true;
    }

    public final ActivityResultLauncher register(String key, ActivityResultContract contract, ActivityResultCallback callback) {
        Intrinsics.checkNotNullParameter(key, "key");

        // Reserving first keeps the key's code stable across repeated register calls, because
        // reserveRequestCode returns early once a code exists.
        reserveRequestCode(key);
        // Registering the same key again replaces the earlier contract and callback.
        this.callbacks.put(key, new RegistryEntry(contract, callback));

        LinkedHashMap pending = this.pendingResults;
        if (pending.containsKey(key)) {
            Object value = pending.get(key);
            pending.remove(key);
            // Values in pendingResults reach the callback unconverted, whereas bundled results
            // below go through contract.parseResult first.
            callback.onResult(value);
        }

        Bundle bundle = this.pendingResultsBundle;
        ActivityResult parcelable = bundle.getParcelable(key);
        if (parcelable != null) {

            bundle.remove(key);
            callback.onResult(contract.parseResult(parcelable.resultCode, parcelable.data));
        }
        return new ActivityResultLauncher(this, key, contract, 1);
    }

    public final void reserveRequestCode(String key) {
        LinkedHashMap keyToCode = keyToRequestCode;
        // A key that already holds a code keeps it, so repeated calls have no further effect.
        if (keyToCode.get(key) != null) {
            return;
        }

        // Take the first random request code that is not in use yet
        Iterator iterator = SequencesKt.generateSequence(RequestCodeGenerator.INSTANCE).iterator();
        while (iterator.hasNext()) {
            Number number = (Number) iterator.next();
            // Candidates are checked against requestCodeToKey so no two keys share a code.
            if (!requestCodeToKey.containsKey(number.intValue())) {
                int intValue = number.intValue();
                requestCodeToKey.put(intValue, key);
                keyToRequestCode.put(key, intValue);
                return;
            }
        }
        // Reached only if the candidate sequence ends without yielding a free code.
        throw new NoSuchElementException("Sequence contains no element matching the predicate.");
    }

    public final void unregister(String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // A launched key keeps its code mapping, so a result arriving after unregister is still
        // parked under the key.
        if (!launchedKeys.contains(key)) {

            Integer requestCode = (Integer) keyToRequestCode.remove(key);
            if (requestCode != null) {
                requestCodeToKey.remove(requestCode);
            }
        }

        callbacks.remove(key);

        LinkedHashMap pending = this.pendingResults;
        if (pending.containsKey(key)) {

            Log.w("ActivityResultRegistry", "Dropping pending result for request " + key + ": " + pending.get(key));
            pending.remove(key);
        }

        Bundle bundle = this.pendingResultsBundle;
        if (bundle.containsKey(key)) {

            Log.w("ActivityResultRegistry", "Dropping pending result for request " + key + ": " + bundle.getParcelable(key));
            bundle.remove(key);
        }

        LinkedHashMap bindings = lifecycleBindings;
        LifecycleBinding binding = (LifecycleBinding) bindings.get(key);
        if (binding != null) {
            ArrayList observers = binding.observers;
            Iterator iterator = observers.iterator();
            while (iterator.hasNext()) {

                binding.lifecycle.removeObserver((LifecycleEventObserver) iterator.next());
            }
            observers.clear();
            bindings.remove(key);
        }
    }

    /**
     * Implemented by subclasses to start a launch for a reserved request code, using the contract
     * and its input.
     */
    public abstract void onLaunch(int requestCode, ActivityResultContract contract, Object input);
}
