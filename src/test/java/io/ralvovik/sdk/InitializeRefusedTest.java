/*
 * Runs RalvovikSDK.initialize through its failure cases in order, against the backend server: a
 * direct API call and an initialize with a wrong client key, then initialize with an empty key or
 * a null app id, then a cached sign-in token that the server rejects. The ready counter registered
 * after the wrong-key attempt is reused at the end, when a clean initialize must finally fire it.
 */
package io.ralvovik.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import io.ralvovik.sdk.utils.RemoteUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Initialize's error paths: a wrong client key is refused and logged, empty keys leave the SDK
 * uninitialized, a cached token the sign-in rejects is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializeRefusedTest {

    @Test
    public void wrongClientKeyIsRefusedAndTheCallbackNeverFires() throws Exception {
        Backend.start();
        try {
            // resolve sends this request to the backend server, so only its path matters.
            RemoteUtils.queryRalvovikApi("https://api.vendor.example/v2/places", Backend.APP_ID, "wrong-key");
            throw new AssertionError("not refused");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("401"));
        }

        RalvovikSDK.initialize(RuntimeEnvironment.getApplication(), Backend.APP_ID, "wrong-key");
        AtomicInteger ready = new AtomicInteger();
        RalvovikSDK.setKCaptureReadyCallback(ready::incrementAndGet);
        // About 2 s of idling gives the refused initialize time to finish before its state is
        // checked.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A refused key still counts as initialized, but nothing is loaded and the ready callback
        // has not fired.
        assertTrue(RalvovikSDK.isSDKInitialized());
        assertFalse(RalvovikSDK.intentsManager().IsIntentsInitialized());
        assertTrue(RalvovikSDK.intentsManager().intentThemes().isEmpty());
        assertFalse(RalvovikSDK.isCustomPlaceEnabled());
        assertTrue(ready.get() == 0);
        assertFalse(ShadowLog.getLogsForTag("RALVOVIK-INIT").isEmpty());

        RalvovikSDK.initialize(RuntimeEnvironment.getApplication(), Backend.APP_ID, "");
        assertFalse(RalvovikSDK.isSDKInitialized());
        RalvovikSDK.initialize(RuntimeEnvironment.getApplication(), null, Backend.CLIENT_KEY);
        assertFalse(RalvovikSDK.isSDKInitialized());

        SharedPreferences cache = RuntimeEnvironment.getApplication().getSharedPreferences(Backend.APP_ID, 0);
        // An expiry of Long.MAX_VALUE keeps the token from looking expired locally, so only the
        // sign-in can reject it.
        cache.edit().putString("firebase-auth-token", "{\"id_token\":\"revoked\",\"expirartion_time\":" + Long.MAX_VALUE + "}").commit();
        Backend.initialize();
        Backend.await(() -> cache.getString("firebase-auth-token", null) == null);
        // The second initialize starts with the token gone and must reach ready, firing the
        // counter registered earlier.
        Backend.initialize();
        Backend.await(() -> ready.get() > 0);
    }
}
