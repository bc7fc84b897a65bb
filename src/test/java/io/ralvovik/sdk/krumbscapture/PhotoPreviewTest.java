/*
 * Runs one capture from the example host through the whole preview flow. A simulated location is
 * posted, and the test waits until the capture event names the place. It then pauses the
 * Choreographer, so frame work only advances with the clock that idle moves. Tapping an emoji view
 * with raw touch events takes the photo. The preview must show the photo, place, date and first
 * synonym, and record a voice note whose playback, pause, seek and end are checked at set clock
 * times. Retake must delete the note and clear its times, and a second emoji with the microphone
 * off must not record.
 */
package io.ralvovik.sdk.krumbscapture;

import static io.ralvovik.sdk.krumbscapture.CaptureScreenTest.camera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import io.ralvovik.sdk.Backend;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.data.CurrentCaptureEvent;
import io.ralvovik.sdk.example.ExampleActivity;
import io.ralvovik.sdk.example.ExampleLauncher;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.SharedPrefUtils;
import io.ralvovik.sdk.utils.TimeUtils;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/** Photo and preview from the example host: an emoji takes the photo; the preview's rows, voice note and retake. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewTest {

    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void emojiTakesThePhotoAndThePreviewRecordsPlaysAndRetakes() throws Exception {
        ExampleActivity activity = ExampleLauncher.launch(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.3769);
        here.setLongitude(8.5417);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The place name arrives after the location update, so runUntil keeps the host running
        // until the capture event has it.
        assertTrue(ExampleLauncher.runUntil(() -> "Riverside Cafe".equals(CurrentCaptureEvent.getInstance().getCurrentLocationName())));
        ShadowChoreographer.setPaused(true);
        View screen = camera(activity).getView();
        // Turns the microphone mode on, so the photo below starts a note.
        screen.findViewById(R.id.camera_audio_rec_mode_image).performClick();
        // The emoji is tapped with touch events rather than performClick, because the photo is
        // taken by its touch listener.
        tap(find(screen, "Happy"));
        idle(100);

        SensorController sensors = SensorController.getInstance();
        assertEquals("Mood", sensors.intentCategory().getName());
        assertEquals("grinning", sensors.intentEmoji().getResource_name());
        assertEquals("Happy", sensors.intentName());
        assertNotNull(sensors.currentCaptureTime());
        assertTrue(ShadowLog.getLogsForTag("RALVOVIK-ANALYTICS").stream().anyMatch(item -> item.msg.contains("IntentName=Happy")));
        assertTrue(screen.findViewById(R.id.kcamera_preview_layout_parent).isShown());
        assertSame(sensors.currentBitmap(), ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.preview_imgview)).getDrawable()).getBitmap());
        assertEquals("Riverside Cafe", text(screen, R.id.location_value_text));
        assertEquals(TimeUtils.getCurrentDateinString(), text(screen, R.id.event_value_text));
        assertEquals("Feeling happy", text(screen, R.id.smrt_msg_value_text));

        // While recording, the recording layout shows and discard stays hidden until the note is
        // stopped.
        assertTrue(screen.findViewById(R.id.audio_recording_layout).isShown());
        assertFalse(screen.findViewById(R.id.discard).isShown());
        idle(3000);
        screen.findViewById(R.id.audio_rec_stop_button).performClick();
        String note = SharedPrefUtils.getRecentAudioPath(activity);
        assertTrue(new File(note).isFile());
        assertTrue(screen.findViewById(R.id.discard).isShown());
        assertTrue(screen.findViewById(R.id.audio_playbck_container).isShown());
        assertEquals("00:02", text(screen, R.id.audio_total_duration));

        screen.findViewById(R.id.audio_play_btn).performClick();
        idle(1500);
        // After 1.5 s of playback the current time reads 00:01.
        assertEquals("00:01", text(screen, R.id.audio_current_duration));
        screen.findViewById(R.id.audio_pause_btn).performClick();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.audio_progress_bar);
        // Calls the seek bar's listener directly with progress 100 marked as from the user, while
        // paused. The playback after it reads 00:01 at 1.5 s. 0.5 s later the play button is back
        // and the time is 00:00, so the note has reached its end.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        idle(100);
        screen.findViewById(R.id.audio_play_btn).performClick();
        idle(1500);
        assertEquals("00:01", text(screen, R.id.audio_current_duration));
        idle(500);
        assertTrue(screen.findViewById(R.id.audio_play_btn).isShown());
        assertEquals("00:00", text(screen, R.id.audio_current_duration));

        // Retake returns to the camera frame. It must delete the note file, clear the stored path
        // and null both audio times.
        screen.findViewById(R.id.retake).performClick();
        assertTrue(screen.findViewById(R.id.camera_frame).isShown());
        assertFalse(screen.findViewById(R.id.kcamera_preview_layout_parent).isShown());
        assertFalse(new File(note).exists());
        assertNull(SharedPrefUtils.getRecentAudioPath(activity));
        assertNull(sensors.currentAudioStartTime());
        assertNull(sensors.currentAudioEndTime());

        // The toggle is still on from before, so this click turns it off. The second emoji then
        // shows its own synonym without a recording layout or stored path.
        screen.findViewById(R.id.camera_audio_rec_mode_image).performClick();
        tap(find(screen, "Love"));
        idle(100);
        assertEquals("Loving it", text(screen, R.id.smrt_msg_value_text));
        assertFalse(screen.findViewById(R.id.audio_recording_layout).isShown());
        assertNull(SharedPrefUtils.getRecentAudioPath(activity));
    }

    /**
     * Advances the main looper in 10 ms slices so timers and posted work run in step with the
     * clock. For example, idle(1500) makes 150 slices; a value that is not a multiple of 10 rounds
     * up, so idle(5) still makes one 10 ms slice.
     */
    static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first shown view whose tag under ralvovik_intent_name equals the
     * name. The recursion only descends into ViewGroups, and the search returns null when nothing
     * matches.
     */
    private static View find(View view, String intentName) {
        if (intentName.equals(view.getTag(R.id.ralvovik_intent_name)) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), intentName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Sends a down and an up event with the same time at point (1,1) in the view and no move
     * between, so its listener sees a short tap.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
