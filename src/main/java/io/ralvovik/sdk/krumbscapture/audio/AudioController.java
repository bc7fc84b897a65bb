/*
 * Drives the audio-tag part of the capture screen. It records a clip from the microphone through
 * RalvovikAudioManager and shows a circular progress ring while recording, then switches to a
 * playback panel with play, pause, delete and a seek bar. initAll must run first, because it binds
 * the view fields and creates the AudioHandler. showAudioRecScreen then starts recording, and the
 * handler's START_REC, SHOW_REC_PROGRESS and STOP_REC messages drive it until the stop button or
 * the timed STOP_REC calls stopRecAndReset. The latest clip's path is kept in SharedPrefUtils and
 * shared by recording, playback and deletion, while audioState and the seek bar's tag decide
 * whether a play tap starts fresh or resumes.
 */
package io.ralvovik.sdk.krumbscapture.audio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import io.ralvovik.sdk.R;
import io.ralvovik.sdk.krumbscapture.FontManager;
import io.ralvovik.sdk.krumbscapture.KCameraPreview;
import io.ralvovik.sdk.krumbscapture.audio.RalvovikAudioManager.AudioPlayerSate;
import io.ralvovik.sdk.krumbscapture.audio.RalvovikAudioManager.OnAudioPlaybackListener;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.FileUtils;
import io.ralvovik.sdk.utils.FontUtils;
import io.ralvovik.sdk.utils.ParameterVerifier;
import io.ralvovik.sdk.utils.SharedPrefUtils;
import io.ralvovik.sdk.utils.TimeUtils;
import io.ralvovik.sdk.utils.Utils;

import java.io.IOException;
import java.util.Date;

/**
 * One shared instance comes from getInstance, and its view fields point at whatever view the last
 * initAll call received.
 */
public class AudioController {

    private CircularProgressBar audioCircularProgressBar;

    private TextView audioPlayBtn;

    private TextView audioPauseBtn;

    private SeekBar audioSeekBar;

    private TextView audioCurrentDuration,audioTotalDuration;

    private RelativeLayout audioPlaybckParentLayout;

    private AudioHandler audioHandler = null;

    /**
     * Value handed to the progress ring on each SHOW_REC_PROGRESS tick. It grows by 4 per tick and
     * is zeroed by resetAll and stopRecAndReset.
     */
    private float audioRecordTimeInSec = 1.0f;

    private RelativeLayout audioRecLayout;

    private TextView saveButton;

    public boolean isAudioCaptured() {
        return audioCaptured;
    }

    /**
     * Set by setAudioComponentState and cleared by deleteAudioRecorded. It reads true before
     * either has run.
     */
    private boolean audioCaptured = true;

    /**
     * Null after resetAll and START after setplaybackMode(true). A play tap acts only when this is
     * START, STOP or PAUSED.
     */
    private AudioPlayerSate audioState;

    /**
     * Passed to playAudioWithProgress. onCompletion runs once the player has finished and been
     * released, and it sets the seek bar's tag back to 0, so the next play starts from the
     * beginning with the play icon showing again.
     */
    OnAudioPlaybackListener onAudioPlaybackListener =new OnAudioPlaybackListener() {
        @Override
        public void onCompletion(RalvovikAudioManager.ResultCode resultCode, long audioLength) {
            audioState = AudioPlayerSate.STOP;
            resetAudioPlybckSeekbar(audioLength);
            resetPlaybckTimer(audioLength);
            Utils.setVisibilityOf(audioPlayBtn,true);
            Utils.setVisibilityOf(audioPauseBtn,false);
        }

        @Override
        public void onProgressUpdate(long currentPosition, long totalPosition) {
            // Called by the manager's progress poll roughly every 100 ms while playback runs.
            setCurrentDuration(currentPosition);
            setTotalFuration(totalPosition);
        }

        @Override
        public void onStart(long audioLength) {
            resetPlaybckTimer(audioLength);
        }
    };

    /**
     * Dropping every pending handler message ends both the once-a-second progress ticks and any
     * timed STOP_REC. The progress bar's context is cast to Activity, so the views must come from
     * an Activity.
     */
    public void resetAll(){
        audioHandler.removeCallbacksAndMessages(null);
        Activity activity = (Activity) audioCircularProgressBar.getContext();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                audioCircularProgressBar.setProgressWithAnimation(0.0f);
            }
        });

        audioRecordTimeInSec =0;
        audioCurrentDuration.setText("");
        audioTotalDuration.setText("");
        audioState =null;
        audioSeekBar.setProgress(0);
        Utils.setVisibilityOf(audioPlayBtn,true);
        Utils.setVisibilityOf(audioPauseBtn,false);

    }

    /**
     * Always hides the playback panel first. With AUDIO_MODE_ON it shows the recording layout and
     * queues START_REC. In any other mode it resets the UI and clears the saved clip path, so play
     * and delete find nothing.
     */
    public void showAudioRecScreen(Fragment kCameraFragment, RalvovikAudioMode audioMode){
        String PLAY_BUTTON = "Play";
        audioPlayBtn.setTag(PLAY_BUTTON);
        setplaybackMode(false,null);
        if (audioMode  == RalvovikAudioMode.AUDIO_MODE_ON) {
            setAudioComponentState(true);
            startRecording(audioMode);
        } else {
            setAudioComponentState(false);
            SharedPrefUtils.setRecentAudioPath(kCameraFragment.getContext(), null);
        }
    }

    private void setCurrentDuration(long currentPosition){
        audioCurrentDuration.setText(TimeUtils.durationToMinuteSecondTimer(currentPosition));
    }

    private void setTotalFuration(long totalPosition){
        audioTotalDuration.setText(TimeUtils.durationToMinuteSecondTimer(totalPosition));
    }

    /**
     * The tag is the position playAudioWithProgress seeks to before starting, so writing 0 makes
     * the next play start at the beginning.
     */
    private void resetAudioPlybckSeekbar(long audioLength){
        audioSeekBar.setProgress((int)audioLength);
        audioSeekBar.setProgress(0);
        audioSeekBar.setTag(0);
    }

    private AudioController() {

    }

    /**
     * The instance is built the first time getInstance touches this holder, through ordinary class
     * initialisation.
     */
    private static class SingletonHolder{
        private static final AudioController INSTANCE = new AudioController();
    }

    public static AudioController getInstance(){
        return SingletonHolder.INSTANCE;
    }

    private View.OnClickListener audioClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.audio_play_btn) {

                String audioPath = SharedPrefUtils.getRecentAudioPath(v.getContext());

                // The icons flip before anything is checked. With an empty path, or with
                // audioState null or PLAYING, the icons stay flipped and no playback call is made.
                togglePlayButton();

                if (TextUtils.isEmpty(audioPath)) {
                    return;
                }
                try {
                    // START or STOP means no live player exists, so a new one is built and started
                    // at the seek bar's tagged position.
                    if (audioState == AudioPlayerSate.START || audioState == AudioPlayerSate.STOP) {
                        RalvovikAudioManager.getInstance().playAudioWithProgress(v.getContext(),
                                audioPath, onAudioPlaybackListener , audioSeekBar);
                        audioState = AudioPlayerSate.PLAYING;
                    } else if (audioState == AudioPlayerSate.PAUSED ) {
                        RalvovikAudioManager.getInstance().resumePlayer();
                        audioState = AudioPlayerSate.PLAYING;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing plays, so the icons go back to the play state.
                    togglePlayButton();
                }
            } else if (id == R.id.audio_pause_btn) {
                // State and icons change only when pausePlayer reports that a live player was
                // actually paused.
                if(RalvovikAudioManager.getInstance().pausePlayer()){
                    audioState = AudioPlayerSate.PAUSED;
                    togglePlayButton();
                }
            } else if (id == R.id.audio_rec_stop_button ||
                    id == R.id.audio_rec_progress_layout) {
                // Tapping the stop button or the progress ring ends recording the same way the
                // timed STOP_REC does.
                KCameraPreview.getInstance().setDiscardVisibility(true);
                stopRecAndReset(v.getContext());
            } else if (id == R.id.audio_delete_btn) {
                // The panel is hidden here because deleteAudioRecorded only removes the file and
                // the saved path.
                setplaybackMode(false,null);
                deleteAudioRecorded(v.getContext());
            }
        }
    };

    /**
     * Must run before any other public method, since those use the fields bound here. The
     * AudioHandler is created on the calling thread, so its messages run on that thread's looper.
     */
    public void initAll(View view){

        ParameterVerifier.verifyNotNull(view, "View cannot be null");

        Typeface iconFont = FontManager.getTypeface(view.getContext().getApplicationContext(), "fonts/fontawesome-webfont.ttf");

        audioCircularProgressBar = (CircularProgressBar) view.findViewById(R.id.audio_circular_progressbar);
        audioPlaybckParentLayout = (RelativeLayout) view.findViewById(R.id.audio_playbck_container);
        audioCurrentDuration =(TextView)view.findViewById(R.id.audio_current_duration);
        audioHandler = new AudioHandler(view.getContext());
        audioTotalDuration = (TextView)view.findViewById(R.id.audio_total_duration);
        audioRecLayout =(RelativeLayout)view.findViewById(R.id.audio_recording_layout);
        saveButton=(TextView) view.findViewById(R.id.save);

        FontManager.markAsIconContainer(audioPlayBtn,iconFont);

        audioSeekBar = (SeekBar) view.findViewById(R.id.audio_progress_bar);
        // The tag is set to 0 before any playback because playAudioWithProgress unboxes it as an
        // Integer start position.
        audioSeekBar.setTag(0);
        handleSeekListener(audioSeekBar);

        audioPlayBtn = (TextView)view.findViewById(R.id.audio_play_btn);
        TextView recLabel = (TextView)view.findViewById(R.id.audio_rec_label);
        FontUtils.setCustomFontFor(view.getContext().getAssets(),recLabel,FontUtils.ROBOTO_REGULAR);
        FontManager.markAsIconContainer(audioPlayBtn,iconFont);
        audioPlayBtn.setOnClickListener(audioClickListener);
        audioPauseBtn = (TextView)view.findViewById(R.id.audio_pause_btn);
        FontManager.markAsIconContainer(audioPauseBtn,iconFont);
        audioPauseBtn.setOnClickListener(audioClickListener);

        TextView deleteImageView = (TextView) view.findViewById(R.id.audio_delete_btn);
        FontManager.markAsIconContainer(deleteImageView,iconFont);
        deleteImageView.setOnClickListener(audioClickListener);

        ImageButton audioRecStopButton = (ImageButton) view.findViewById(R.id.audio_rec_stop_button);
        audioRecStopButton.setOnClickListener(audioClickListener);
        view.findViewById(R.id.audio_rec_progress_layout).setOnClickListener(audioClickListener);
    }

    /**
     * Message loop that starts a recording, schedules the timed stop and ticks the progress ring.
     * It runs on the looper of the thread that called initAll.
     */
    private class AudioHandler extends Handler {
        private final Context context;

        public static final int START_REC = 0;
        public static final int STOP_REC = 1;
        private static final int SHOW_REC_PROGRESS = 2;
        private static final long ONE_SEC = 1000;

        public AudioHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_REC:
                    verifyAndStartRec(context);
                    // recording stops on its own after 30 seconds
                    sendMessageDelayed(obtainMessage(STOP_REC,0,0), KCameraFragment.MAX_REC_SEC);
                    // The first progress tick is sent with no delay, so the ring is updated as
                    // soon as recording starts.
                    sendMessageDelayed(obtainMessage(SHOW_REC_PROGRESS,0,0),0L );
                    break;
                case STOP_REC:
                    KCameraPreview.getInstance().setDiscardVisibility(true);
                    stopRecAndReset(context);
                    break;
                case SHOW_REC_PROGRESS :
                    updateProgress();
                    // Reposts itself each second until removeCallbacksAndMessages runs in
                    // stopRecAndReset, resetAll or startRecording.
                    sendMessageDelayed(obtainMessage(SHOW_REC_PROGRESS,0,0),  ONE_SEC);
                    break;
            }
        }
    }

    /**
     * Skipped while recording is already on, so a repeated START_REC does not open a second
     * recorder. When starting fails, the path is null, yet it is still saved and the recording
     * flag is still set.
     */
    private static void verifyAndStartRec(Context context) {
        if (!KCameraFragment.isRecordingOn()) {
            String audioPath = RalvovikAudioManager.getInstance().startRecordingAndStoring(context);
            SensorController.getInstance().setCurrentAudioStartTime(new Date(System.currentTimeMillis()));
            SharedPrefUtils.setRecentAudioPath(context,audioPath);
            KCameraFragment.setRecordingState(true);
        }
    }

    /**
     * Ends recording and switches to playback. An IOException from stopRecording skips everything
     * after it, leaving the handler messages and recording flag as they were.
     */
    public void stopRecAndReset(Context context) {

        try {
            RalvovikAudioManager.getInstance().stopRecording();
            if (audioHandler != null) {
                // Clearing the queue drops any pending STOP_REC, so a manual stop is not followed
                // by a second, timed one.
                audioHandler.removeCallbacksAndMessages(null);
            }
            audioRecordTimeInSec =0;
            KCameraFragment.setRecordingState(false);
            setAudioComponentState(false);
            if(View.VISIBLE == saveButton.getVisibility()){
                SensorController.getInstance().setCurrentAudioEndTime(new Date(System.currentTimeMillis()));
            }
            // Must come after setAudioComponentState(false), whose resetAll nulls audioState. This
            // call then sets START, so the play button works.
            setplaybackMode(true,SharedPrefUtils.getRecentAudioPath(context));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the current value to the ring, then adds 4. Starting from 0 after a reset, the ticks
     * at 0 s, 1 s and 2 s pass 0, 4 and 8.
     */
    private void updateProgress() {
        final int INC_VAL = 4;
        if (audioCircularProgressBar != null) {
            audioCircularProgressBar.setProgressWithAnimation(audioRecordTimeInSec);
            audioRecordTimeInSec = audioRecordTimeInSec + INC_VAL;
        }
    }

    /**
     * Acts only when no recording is on, the mode is on and initAll has created the handler. Old
     * messages are cleared first so a stale STOP_REC cannot cut the new recording short.
     */
    private void startRecording(RalvovikAudioMode mode) {
        if (!KCameraFragment.isRecordingOn() &&
                mode == RalvovikAudioMode.AUDIO_MODE_ON && audioHandler!=null) {
            audioHandler.removeCallbacksAndMessages(null);
            audioHandler.sendMessageDelayed(audioHandler.obtainMessage(AudioHandler.START_REC,0,0), 0);
        }
    }

    /**
     * Showing the panel fills the total time from the clip file's length, the current time from 0,
     * and sets audioState to START. Hiding it leaves those fields alone.
     */
    private void setplaybackMode(boolean value,String audioPath){
        int visibility  = value?View.VISIBLE:View.GONE;
        audioPlaybckParentLayout.setVisibility(visibility);
        if(value){
            audioCurrentDuration.setText(TimeUtils.durationToMinuteSecondTimer(0));
            audioTotalDuration.setText(TimeUtils.durationToMinuteSecondTimer(FileUtils.getAudioFileLength(audioPath)));
            audioState = AudioPlayerSate.START;
        }
    }

    /**
     * Passing false resets the whole UI before the recording layout is hidden and the save button
     * shown. Passing true only swaps those two views.
     */
    private void setAudioComponentState(boolean value){
        if(!value){
            resetAll();
        }
        Utils.setVisibilityOf(audioRecLayout,value);
        Utils.setVisibilityOf(saveButton,!value);
        audioCaptured = value;
    }

    private void resetPlaybckTimer(long audioLength){
        audioCurrentDuration.setText(TimeUtils.durationToMinuteSecondTimer(0));
        audioTotalDuration.setText(TimeUtils.durationToMinuteSecondTimer(audioLength));
    }

    /**
     * Removes the clip file and the saved path but leaves the panel visible. The click listener
     * hides it before calling this.
     */
    public void deleteAudioRecorded(Context context) {
        FileUtils.deleteFile(SharedPrefUtils.getRecentAudioPath(context));
        SharedPrefUtils.setRecentAudioPath(context,null);
        audioCaptured = false;
    }

    /**
     * Only user drags move the player. The dragged position is stored in the tag, so a later fresh
     * start begins there, with units in milliseconds because playAudioWithProgress sets the bar's
     * max to the clip duration.
     */
    private void handleSeekListener(final SeekBar audioSeekBar){
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    RalvovikAudioManager.getInstance().seekTo(progress);
                    audioSeekBar.setTag(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Shows whichever of the play and pause icons is currently hidden and hides the other, judged
     * by the play icon's visibility.
     */
    private void togglePlayButton(){
        if(audioPlayBtn.getVisibility()==View.VISIBLE){
            Utils.setVisibilityOf(audioPlayBtn,false);
            Utils.setVisibilityOf(audioPauseBtn,true);
        }
        else{
            Utils.setVisibilityOf(audioPlayBtn,true);
            Utils.setVisibilityOf(audioPauseBtn,false);
        }
    }
}
