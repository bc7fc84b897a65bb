/*
 * Launches the example host, picks up the permission screen that the Dexter library starts, denies
 * every requested permission and checks that the capture is cancelled. A log line must report
 * CAPTURE_CANCELLED with audio off, and the host must hold no fragments. The log is cleared right
 * after launch, so only lines from this run can match.
 */
package io.ralvovik.sdk.krumbscapture;

import static org.junit.Assert.assertTrue;
import static io.ralvovik.sdk.krumbscapture.SaveTest.logged;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.karumi.dexter.DexterActivity;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.example.ExampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Denied permissions. Each class launches the host once: the SDK keeps one app in its singletons. */
@RunWith(RobolectricTestRunner.class)
public class CapturePermissionsTest {

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void deniedPermissionsCancelTheCapture() throws Exception {
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        ShadowLog.clear();
        DexterActivity[] dexter = new DexterActivity[1];
        // The permission activity starts asynchronously, so each poll takes the next started
        // intent and builds a DexterActivity from it once one appears.
        Backend.await(() -> {
            android.content.Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                dexter[0] = Robolectric.buildActivity(DexterActivity.class, started).setup().get();
            }
            return dexter[0] != null;
        });
        ShadowActivity.PermissionsRequest request = shadowOf(dexter[0]).getLastRequestedPermission();
        // Every requested permission gets PERMISSION_DENIED and is passed back with the same
        // request code.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        dexter[0].onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Idling delivers the denial to the host before the log and the fragments are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("capture CAPTURE_CANCELLED audio=false null") != null);
        assertTrue(host.get().getSupportFragmentManager().getFragments().isEmpty());
    }

}
