/*
 * MainActivity's two contracts, chosen by the kind: 2 asks for one permission and answers whether
 * it was granted; 3 starts the given Intent and answers its ActivityResult.
 */
package com.bridelor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import app.activity.result.ActivityResult;

public final class MainActivityContract extends ActivityResultContract {
    public final int kind;

    public MainActivityContract(int kind) {
        this.kind = kind;
    }

    @Override
    public Intent createIntent(Context context, Object input) {
        if (this.kind == 2) {
            return new Intent(RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS).putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, new String[]{(String) input});
        }
        return (Intent) input;
    }

    @Override
    public Object parseResult(int resultCode, Intent data) {
        if (this.kind != 2) {
            return new ActivityResult(data, resultCode);
        }
        int[] grantResults = resultCode == Activity.RESULT_OK && data != null ? data.getIntArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS) : null;
        return Boolean.valueOf(grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
