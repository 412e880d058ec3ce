package app.activity.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions;

import com.bridelor.app.MainActivityContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultRegistryTest {
    private final List<Integer> launches = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private RuntimeException launchFailure;
    private final ActivityResultRegistry registry = new ActivityResultRegistry() {
        @Override
        public void onLaunch(int requestCode, ActivityResultContract contract, Object input) {
            if (launchFailure != null) throw launchFailure;
            launches.add(requestCode);
        }
    };

    private int code(String key) {
        return (Integer) registry.keyToRequestCode.get(key);
    }

    @Test
    public void launchedResultIsDeliveredOnceThroughTheContractAndLaterOnesAreParked() {
        ActivityResultLauncher launcher = registry.register("k", new MainActivityContract(), results::add);
        assertTrue(code("k") >= 65536);
        launcher.launch(new Intent("pick"));
        assertEquals(List.of(code("k")), launches);
        Intent data = new Intent("answer");
        assertTrue(registry.onActivityResult(code("k"), -1, data));
        assertSame(data, ((ActivityResult) results.get(0)).data);
        assertTrue(registry.onActivityResult(code("k"), 0, null));
        assertEquals(1, results.size());
        assertFalse(registry.onActivityResult(42, -1, null));
    }

    @Test
    public void resultArrivingWithoutACallbackWaitsForRegisterAndUnregisterDropsIt() {
        registry.register("k", new ActivityResultContracts.RequestPermission(), results::add).launch("android.permission.CAMERA");
        registry.unregister("k");
        registry.onActivityResult(code("k"), -1, new Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, new int[]{0}));
        assertTrue(results.isEmpty());
        registry.register("k", new ActivityResultContracts.RequestPermission(), results::add);
        assertEquals(List.of(true), results);

        registry.register("j", new ActivityResultContracts.RequestPermission(), results::add).launch("android.permission.CAMERA");
        registry.unregister("j");
        registry.onActivityResult(code("j"), -1, null);
        registry.unregister("j");
        registry.register("j", new ActivityResultContracts.RequestPermission(), results::add);
        assertEquals(1, results.size());
    }

    @Test
    public void launchNeedsARegisteredKeyAndAFailedLaunchIsNotMarked() {
        ActivityResultLauncher launcher = registry.register("k", new MainActivityContract(), results::add);
        registry.unregister("k");
        assertThrows(IllegalStateException.class, () -> launcher.launch(new Intent()));
        ActivityResultLauncher again = registry.register("k", new MainActivityContract(), results::add);
        launchFailure = new IllegalArgumentException("no activity");
        assertThrows(IllegalArgumentException.class, () -> again.launch(new Intent()));
        assertFalse(registry.launchedKeys.contains("k"));
    }

    @Test
    public void activityResultAndIntentSenderRequestSurviveAParcel() {
        for (ActivityResult result : new ActivityResult[]{new ActivityResult(new Intent("done").putExtra("n", 3), -1), new ActivityResult(null, 5)}) {
            Parcel parcel = Parcel.obtain();
            result.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            ActivityResult back = ActivityResult.CREATOR.createFromParcel(parcel);
            assertEquals(result.toString(), back.toString());
            assertEquals(result.data == null ? null : 3, back.data == null ? null : back.data.getIntExtra("n", 0));
        }
        // Robolectric's IntentSender has no binder to write, so the sender here is null.
        IntentSenderRequest request = new IntentSenderRequest(null, new Intent("fill"), 6, 2);
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IntentSenderRequest back = IntentSenderRequest.CREATOR.createFromParcel(parcel);
        assertNull(back.sender);
        assertEquals("fill", back.fillInIntent.getAction());
        assertEquals(6, back.flagsMask);
        assertEquals(2, back.flagValues);
    }
}
