/*
 * Each setup shows a preview of a 4x4 bitmap with audio mode on in a plain activity, and the tests
 * expect a voice note to be recording from then on. idle(ms) from PhotoPreviewTest moves the clock
 * forward. Results are read from KCameraFragment, SharedPrefUtils and the note file.
 * KCameraPreview, SensorController and RalvovikAudioManager are shared through getInstance(), so a
 * recording left running could carry over into the next test.
 */
package io.ralvovik.sdk.krumbscapture;

import static io.ralvovik.sdk.krumbscapture.PhotoPreviewTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.ralvovik.sdk.R;
import io.ralvovik.sdk.intentskit.IntentEmoji;
import io.ralvovik.sdk.krumbscapture.audio.RalvovikAudioManager;
import io.ralvovik.sdk.krumbscapture.audio.RalvovikAudioMode;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.SharedPrefUtils;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The voice note's rules on the preview: the 30 s stop, delete and back press removing the note and its path. */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {

    private Activity activity;
    private View root;

    @Before
    public void recordingPreview() throws Exception {
        // Recording needs mounted external storage; the recorder test unmounts it to force a
        // failure.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Frame callbacks then run only as the clock advances, so idle(ms) decides when the
        // preview's frames happen.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = activity.getLayoutInflater().inflate(R.layout.ralvovik_camera_layout, null);
        activity.setContentView(root);
        IntentEmoji happy = new ObjectMapper().readValue("{\"name\": \"Happy\", \"synonyms\": [\"Feeling happy\"]}", IntentEmoji.class);
        SensorController.getInstance().setIntents(null, happy, "Happy");
        KCameraPreview.getInstance().initPreviewLayout(null, root);
        // The tests rely on AUDIO_MODE_ON here to have a note recording right away, with no button
        // press.
        KCameraPreview.getInstance().showPreview(null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), RalvovikAudioMode.AUDIO_MODE_ON);
    }

    @Test
    public void recordingStopsByItselfAfter30Seconds() {
        // At 29.9 s, just under the 30 s limit, recording is still on; 200 ms more brings it to
        // 30.1 s, past the limit.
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
        // Stopping leaves the note as a regular file, and the preferences keep its path.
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
        // Back is consumed (true) while recording, and it throws the note away, where the stop
        // button keeps it.
        assertTrue(KCameraPreview.getInstance().onBackPress());
        assertFalse(KCameraFragment.isRecordingOn());
        assertFalse(new File(note).exists());
        assertNull(SharedPrefUtils.getRecentAudioPath(activity));
    }

    @Test
    public void stoppedOrFailedPlaybackGivesBackTheAlarmVolume() throws Exception {
        idle(100);
        root.findViewById(R.id.audio_rec_stop_button).performClick();
        String note = SharedPrefUtils.getRecentAudioPath(activity);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The alarm-stream volume is read before playback; it must be the same after a stopped
        // play and after a failed one.
        int volume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        RalvovikAudioManager player = RalvovikAudioManager.getInstance();
        player.playAudio(activity, note, null);
        // The note is played twice in a row before one stop, and the volume must still match the
        // value read before.
        player.playAudio(activity, note, null);
        player.stopAndReleasePlayer();
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Robolectric's MediaPlayer shadow throws this IOException when the note is set as a data
        // source, so playAudio fails and passes it on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(note), new IOException("bad file"));
        assertThrows(IOException.class, () -> player.playAudio(activity, note, null));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void failedRecordingGivesNoPathAndFreesTheRecorder() throws Exception {
        RalvovikAudioManager recorder = RalvovikAudioManager.getInstance();
        // With storage unmounted, starting a recording gives null instead of a path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(recorder.startRecordingAndStoring(activity));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A plain file where the audio folder should be: the recorder cannot open its output.
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "audio");
        // The result is not checked, since the folder may not exist yet; createNewFile then
        // returns true only if nothing is left at that path.
        folder.delete();
        assertTrue(folder.createNewFile());
        assertNull(recorder.startRecordingAndStoring(activity));
        assertTrue(folder.delete());
        // Succeeds only if the two failed starts left the recorder free; stopping it afterwards
        // frees the shared instance for later tests.
        assertNotNull(recorder.startRecordingAndStoring(activity));
        recorder.stopRecording();
    }
}
