/*
 * Launches the example host with the capture screen and clicks its controls, checking view tags,
 * visibility and the preferences each control writes. The flash button cycles through ON, AUTO and
 * OFF and stores each mode's ordinal under FLASH_MODE. The front camera hides the flash control.
 * The microphone toggle enables audio recording and survives a restart of the capture. The intent
 * panel's tabs then change the camera: selecting the first tab leaves the front camera active.
 */
package io.ralvovik.sdk.krumbscapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.camera;
import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.restartCapture;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.camera.RalvovikCameraFlashMode;
import io.ralvovik.sdk.example.ExampleActivity;
import io.ralvovik.sdk.example.ExampleLauncher;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.krumbscapture.layouts.SlidingTabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The capture screen's controls: flash, camera switch, microphone, then the category tabs. Each class launches the host once: the SDK keeps one app in its singletons. */
@RunWith(RobolectricTestRunner.class)
public class CaptureControlsTest {

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void controlsCycleFlashSwitchCameraAndToggleTheMicrophone() throws Exception {
        ExampleActivity activity = ExampleLauncher.launch(true);
        KCameraFragment camera = camera(activity);
        View flash = camera.getView().findViewById(R.id.camera_flash_mode_image);
        // Each click must advance to the next mode. The -1 default makes a missing preference fail
        // the ordinal check.
        for (RalvovikCameraFlashMode expected : new RalvovikCameraFlashMode[] {RalvovikCameraFlashMode.ON, RalvovikCameraFlashMode.AUTO, RalvovikCameraFlashMode.OFF}) {
            flash.performClick();
            assertEquals(expected, flash.getTag());
            assertEquals(expected.ordinal(), PreferenceManager.getDefaultSharedPreferences(activity).getInt(KCameraFragment.FLASH_MODE, -1));
        }

        View swap = camera.getView().findViewById(R.id.swap_camera_image);
        // The flash view is hidden on the front camera and shown again after switching back.
        swap.performClick();
        assertTrue(camera.isFrontFacingCamera());
        assertEquals(View.INVISIBLE, flash.getVisibility());
        swap.performClick();
        assertFalse(camera.isFrontFacingCamera());
        assertEquals(View.VISIBLE, flash.getVisibility());

        TextView microphone = (TextView) camera.getView().findViewById(R.id.camera_audio_rec_mode_image);
        // The microphone starts off. One click shows the microphone glyph and turns on audio
        // recording in the user preferences.
        assertEquals("AUDIO_MODE_OFF", microphone.getTag());
        microphone.performClick();
        assertEquals(activity.getString(R.string.fa_microphone), microphone.getText().toString());
        assertTrue(RalvovikSDK.getUserPreferences().isAudioRecordingEnabled());

        // The restart builds a new camera fragment, which must read the saved audio mode back as
        // on.
        restartCapture(activity);
        assertEquals("AUDIO_MODE_ON", camera(activity).getView().findViewById(R.id.camera_audio_rec_mode_image).getTag());

        // Fetched again because the restart replaced the fragment held earlier.
        camera = camera(activity);
        SlidingTabLayout tabs = (SlidingTabLayout) camera.getView().findViewById(R.id.intent_panel_tabs);
        // The tab views sit in the layout's first child. Idling after each click lets the tab
        // change posted to the main looper take effect.
        LinearLayout strip = (LinearLayout) tabs.getChildAt(0);
        strip.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.isTabSelected(1));
        assertFalse(camera.isFrontFacingCamera());
        strip.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tabs.isTabSelected(0));
        assertTrue(camera.isFrontFacingCamera());
    }

}
