/*
 * Base of MainActivity: an androidx ComponentActivity that also runs the project's own
 * activity-result flow. Each registerForActivityResult call takes a fresh key in one
 * ActivityResultRegistry, whose onLaunch asks for permissions or starts the contract's intent for
 * a result; the answers come back through onRequestPermissionsResult and onActivityResult.
 */
package appcompat;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import app.activity.result.ActivityResultCallback;
import app.activity.result.ActivityResultLauncher;
import app.activity.result.ActivityResultRegistry;

import java.util.concurrent.atomic.AtomicInteger;

public class CompatActivity extends ComponentActivity {
    private final ActivityResultRegistry resultRegistry = new ActivityResultRegistry() {
        @Override
        public void onLaunch(int requestCode, ActivityResultContract contract, Object input) {
            Intent intent = contract.createIntent(CompatActivity.this, input);
            if (RequestMultiplePermissions.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                requestPermissions(intent.getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS), requestCode);
            } else {
                startActivityForResult(intent, requestCode);
            }
        }
    };
    private final AtomicInteger nextLocalRequestCode = new AtomicInteger();

    public final ActivityResultLauncher registerForActivityResult(ActivityResultContract contract, ActivityResultCallback callback) {
        return resultRegistry.register("activity_rq#" + nextLocalRequestCode.getAndIncrement(), contract, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!resultRegistry.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results travel as the result's data.
        Intent data = new Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
        if (!resultRegistry.onActivityResult(requestCode, RESULT_OK, data)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
