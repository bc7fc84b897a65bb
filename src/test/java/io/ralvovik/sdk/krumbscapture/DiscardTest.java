/*
 * Drives two captures through the example host against the backend started before each test, using
 * the shared helpers from SaveTest and CaptureScreenTest. In the first capture the user records a
 * voice note and then discards it. The test checks that discard logs a cancelled capture, removes
 * every fragment, recycles the current bitmap and deletes the note file. The second capture
 * restarts in the same container after the SDK is initialized again with blank app id and key.
 * Saving it must report not initialized, with a local image path but no JSON URL.
 */
package io.ralvovik.sdk.krumbscapture;

import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.camera;
import static io.ralvovik.sdk.krumbscapture.SaveTest.logged;
import static io.ralvovik.sdk.krumbscapture.SaveTest.step;
import static io.ralvovik.sdk.krumbscapture.SaveTest.takePhoto;
import static io.ralvovik.sdk.krumbscapture.SaveTest.value;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.example.ExampleActivity;
import io.ralvovik.sdk.example.ExampleLauncher;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.SharedPrefUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discard from the example host; then a save once the SDK has no keys. */
@RunWith(RobolectricTestRunner.class)
public class DiscardTest {

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void discardCancelsAndDropsPhotoAndNoteThenSaveWithoutKeysReportsNotInitialized() throws Exception {
        ExampleActivity activity = ExampleLauncher.launch(true);
        // The container id is read now because the camera fragment is gone after discard, and
        // startCapture below must reuse the same container.
        int container = camera(activity).getId();
        // Turns the microphone mode on so that taking the photo starts a note; step then runs the
        // looper until recording is on.
        camera(activity).getView().findViewById(R.id.camera_audio_rec_mode_image).performClick();
        takePhoto(activity, "Mood", "Happy");
        assertTrue(step(KCameraFragment::isRecordingOn));
        activity.findViewById(R.id.audio_rec_stop_button).performClick();
        File note = new File(SharedPrefUtils.getRecentAudioPath(activity));
        assertTrue(note.isFile());
        activity.findViewById(R.id.discard).performClick();
        // Discard's work is posted to the main looper, so idling runs it before the assertions
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // A note was recorded, yet the cancelled report is expected to say audio=false and end
        // with null.
        assertNotNull(logged("capture CAPTURE_CANCELLED audio=false null"));
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(SensorController.getInstance().currentBitmap().isRecycled());
        assertFalse(note.exists());

        RalvovikSDK.startCapture(container, activity, activity);
        // Clicks below look up views inside the new camera fragment, so the test waits until that
        // fragment and its view exist.
        assertTrue(ExampleLauncher.runUntil(() -> camera(activity) != null && camera(activity).getView() != null));
        RalvovikSDK.initialize(activity.getApplicationContext(), "", "");
        camera(activity).getView().findViewById(R.id.camera_audio_rec_mode_image).performClick(); // microphone off
        takePhoto(activity, "Mood", "Happy");
        activity.findViewById(R.id.save).performClick();
        // Waits for any not-initialized report, then fetches it with the stricter audio=false
        // pattern; if the report had audio, capture would be null and the next lines would fail.
        assertTrue(ExampleLauncher.runUntil(() -> logged("capture SDK_NOT_INITIALIZED .*") != null));
        String capture = logged("capture SDK_NOT_INITIALIZED audio=false .*");
        // The photo file still exists locally, even though the null JSON URL below shows nothing
        // was posted.
        assertTrue(new File(value(capture, KCaptureCompleteListener.CAPTURE_MEDIA_IMAGE_PATH)).isFile());
        assertNull(value(capture, KCaptureCompleteListener.CAPTURE_MEDIA_JSON_URL));
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
