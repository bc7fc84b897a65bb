/*
 * Takes a Mood/Happy photo with helpers from CaptureScreenTest and SaveTest, saves it, and polls
 * the listener's lines under the EXAMPLE log tag. A progress line must come before the success
 * line, and the success line's media URL must end in the upload's key. The backend URL property is
 * then pointed at a stopped server, capture restarts in the same container, and a second save must
 * log a failure.
 */
package io.ralvovik.sdk.krumbscapture;

import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.camera;
import static io.ralvovik.sdk.krumbscapture.SaveTest.logged;
import static io.ralvovik.sdk.krumbscapture.SaveTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.example.ExampleActivity;
import io.ralvovik.sdk.example.ExampleLauncher;
import io.ralvovik.sdk.stub.BackendServer;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The app's upload listener hears the progress and success of an upload, and the failure of a refused one. */
@RunWith(RobolectricTestRunner.class)
public class UploadListenerTest {

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void listenerHearsProgressThenSuccessWithTheUrlAndFailureOfARefusedUpload() throws Exception {
        ExampleActivity activity = ExampleLauncher.launch(true);
        // Kept so that capture can be restarted in the same view for the second upload.
        int container = camera(activity).getId();
        takePhoto(activity, "Mood", "Happy");
        activity.findViewById(R.id.save).performClick();
        // Asserting runUntil's result makes a timeout fail the test here, instead of leaving a
        // null line for the split below.
        assertTrue(ExampleLauncher.runUntil(() -> logged("upload \\S+ UPLOAD_SUCCESS .*") != null));
        String success = logged("upload \\S+ UPLOAD_SUCCESS .*");
        // The key is the second space-separated word: for "upload K UPLOAD_SUCCESS PHOTO url" it
        // is K.
        String key = success.split(" ")[1];
        assertEquals("upload " + key + " UPLOAD_SUCCESS PHOTO http://media.capture-service.example/" + key, success);
        String progress = "upload " + key + " UPLOAD_PROGRESS null null";
        // indexOf gives -1 for a missing line, which is why the first check is needed; the first
        // progress line must come before the success line.
        assertTrue(messages().indexOf(progress) >= 0 && messages().indexOf(progress) < messages().indexOf(success));

        // The media store's host refuses the connection.
        BackendServer gone = BackendServer.start(0);
        gone.stop();
        System.setProperty(RemoteUtils.BACKEND_URL_PROPERTY, gone.baseUrl());
        RalvovikSDK.startCapture(container, activity, activity);
        assertTrue(ExampleLauncher.runUntil(() -> camera(activity) != null && camera(activity).getView() != null));
        takePhoto(activity, "Mood", "Happy");
        activity.findViewById(R.id.save).performClick();
        assertTrue(ExampleLauncher.runUntil(() -> logged("upload \\S+ UPLOAD_FAILED null null") != null));
    }

    /**
     * Gathers the EXAMPLE messages into a new list on each call, in the order they were logged.
     */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EXAMPLE")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
