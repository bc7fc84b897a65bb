// Device stand-in (a Robolectric shadow) for android.media.MediaRecorder: stopping writes the sample voice of stubs/data to the output file; the MediaPlayer learns the note's length from that file.
package io.ralvovik.sdk.stub;

import android.media.MediaRecorder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.Util;

/**
 * Keeps the device's call order for the recorder and, on stop, fills the output file with a fixed
 * sample, then registers its playing length for the media player shadow.
 */
@Implements(MediaRecorder.class)
public class SampleRecorderShadow extends ShadowMediaRecorder {

    public static final String SAMPLE_VOICE = "stubs/data/sample_voice.amr";

    /** As on a device, the source is set only on a new or reset recorder. */
    @Implementation
    @Override
    protected void setAudioSource(int audioSource) {
        if (getState() > STATE_INITIALIZED) {
            throw new IllegalStateException("setAudioSource called in state " + getState());
        }
        super.setAudioSource(audioSource);
    }

    /** As on a device, prepare opens the output file and throws its IOException where it cannot. */
    @Implementation
    @Override
    protected void prepare() {
        try {
            new RandomAccessFile(getOutputPath(), "rw").close();
        } catch (IOException e) {
            throw Util.sneakyThrow(e);
        }
        super.prepare();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            Path output = Paths.get(getOutputPath());
            // A real MediaRecorder writes the audio it captured, but here every recording is the
            // same sample file.
            Files.copy(Paths.get(SAMPLE_VOICE), output, StandardCopyOption.REPLACE_EXISTING);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), amrInfo(Files.size(output)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A descriptor names no path here: its length is read through the descriptor from the file it is open on.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String source = fd + "@" + offset;
            try {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), amrInfo(new FileInputStream(fd).getChannel().size() - offset));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return source;
        });
    }

    /** AMR-NB file: a 6-byte "#!AMR\n" header, then 32-byte mode-7 frames of 20 ms. */
    private static ShadowMediaPlayer.MediaInfo amrInfo(long bytes) {
        return new ShadowMediaPlayer.MediaInfo((int) ((bytes - 6) / 32 * 20), 0);
    }
}
