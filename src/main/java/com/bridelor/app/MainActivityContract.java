/*
 * MainActivity's file chooser contract: starts the given Intent and answers its ActivityResult.
 */
package com.bridelor.app;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import app.activity.result.ActivityResult;

public final class MainActivityContract extends ActivityResultContract {
    @Override
    public Intent createIntent(Context context, Object input) {
        return (Intent) input;
    }

    @Override
    public Object parseResult(int resultCode, Intent data) {
        return new ActivityResult(data, resultCode);
    }
}
