package io.ralvovik.sdk.krumbscapture;

import static io.ralvovik.sdk.krumbscapture.PhotoPreviewTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.ralvovik.sdk.R;
import io.ralvovik.sdk.intentskit.IntentEmoji;
import io.ralvovik.sdk.krumbscapture.audio.RalvovikAudioMode;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.SharedPrefUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

/** The voice note's rules on the preview: the 30 s stop, delete and back press removing the note and its path. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    private Activity activity;
    private View root;

    @Before
    public void recordingPreview() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = activity.getLayoutInflater().inflate(R.layout.ralvovik_camera_layout, null);
        activity.setContentView(root);
        IntentEmoji happy = new ObjectMapper().readValue("{\"name\": \"Happy\", \"synonyms\": [\"Feeling happy\"]}", IntentEmoji.class);
        SensorController.getInstance().setIntents(null, happy, "Happy");
        KCameraPreview.getInstance().initPreviewLayout(null, root);
        KCameraPreview.getInstance().showPreview(null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), RalvovikAudioMode.AUDIO_MODE_ON);
    }

    @Test
    public void recordingStopsByItselfAfter30Seconds() {
        idle(29900);
        assertTrue(KCameraFragment.isRecordingOn());
        assertTrue(root.findViewById(R.id.audio_recording_layout).isShown());
        idle(200);
        assertFalse(KCameraFragment.isRecordingOn());
        assertTrue(root.findViewById(R.id.save).isShown());
        assertTrue(root.findViewById(R.id.discard).isShown());
        assertEquals("00:02", ((TextView) root.findViewById(R.id.audio_total_duration)).getText().toString());
        assertNotNull(SensorController.getInstance().currentAudioEndTime());
    }

    @Test
    public void deleteRemovesTheNoteAndClearsItsPath() {
        idle(100);
        root.findViewById(R.id.audio_rec_stop_button).performClick();
        String note = SharedPrefUtils.getRecentAudioPath(activity);
        assertTrue(new File(note).isFile());
        root.findViewById(R.id.audio_delete_btn).performClick();
        assertFalse(new File(note).exists());
        assertNull(SharedPrefUtils.getRecentAudioPath(activity));
        assertFalse(root.findViewById(R.id.audio_playbck_container).isShown());
    }

    @Test
    public void backPressWhileRecordingStopsAndDropsTheNote() {
        idle(100);
        String note = SharedPrefUtils.getRecentAudioPath(activity);
        assertTrue(KCameraPreview.getInstance().onBackPress());
        assertFalse(KCameraFragment.isRecordingOn());
        assertFalse(new File(note).exists());
        assertNull(SharedPrefUtils.getRecentAudioPath(activity));
    }
}
