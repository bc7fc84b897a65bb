/*
 * Wraps MediaRecorder and MediaPlayer in one shared instance that records microphone clips to 3GP
 * files and plays them back. Recording goes through startRecordingAndStoring, which builds a
 * time-named path, and ends with stopRecording or stopAndDeleteRecording. Playback goes through
 * initMediaPlayer, which first releases any earlier player, raises the alarm stream to maximum,
 * solos the music stream and requests audio focus. The completion listener or stopAndReleasePlayer
 * undoes those changes. The isMediaPlayerReleased flag is the shared state that pause, resume,
 * seek and the 100 ms progress poll check before touching the player.
 */
package io.ralvovik.sdk.krumbscapture.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SeekBar;

import io.ralvovik.sdk.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RalvovikAudioManager {

	public static final String RALVOVIK_AUDIO_TYPE = ".3gp";

	private static final String TAG = RalvovikAudioManager.class.getSimpleName();

	/**
	 * Null while idle. Each stop and each failed start releases it and sets it back to null.
	 */
	private MediaRecorder mRecorder = null;

	private MediaPlayer mMediaPlayer = null;

	/**
	 * Path of the latest recording. It is kept after stopping so that stopAndDeleteRecording, or a
	 * failed stop, can remove the file.
	 */
	private String mAudioPath = null;

	private AudioManager mAudioManager = null;

	/**
	 * Alarm volume captured before playback raises it, written back on completion, on early
	 * release and when prepare fails.
	 */
	private int mInitialVolume;

	public static enum AudioPlayerSate {
		START, PLAYING, STOP, PAUSED;
	}
	
	/**
	 * Returns -1 when no player has been created.
	 */
	private int getCurrentPosition(){
		if(mMediaPlayer!=null){
			return mMediaPlayer.getCurrentPosition();
		}
		else{
			return -1;
		}
	}

	public boolean isMediaReleased() {
		return isMediaPlayerReleased;
	}

	/**
	 * The position is in milliseconds, the same units the controller's seek bar uses.
	 */
	public void seekTo(int progress) {
		if (mMediaPlayer != null && !isMediaReleased()) {
			mMediaPlayer.seekTo(progress);
		}
	}

	public static enum ResultCode {
		SUCCESS, ERROR;
	}

	public interface OnAudioPlaybackListener {
		public void onProgressUpdate(long currentPosition, long totalPosition);
		public void onCompletion(RalvovikAudioManager.ResultCode resultCode, long audioLength);
		public void onStart(long audioLength);
	}

	/**
	 * True before the first playback and after every release. Pause, resume, seek and the progress
	 * poll do nothing while it is true.
	 */
	private boolean isMediaPlayerReleased = true;

	private static class SingletonHolder {
		private static final RalvovikAudioManager INSTANCE = new RalvovikAudioManager();
	}

	private RalvovikAudioManager() {

	}

	public static RalvovikAudioManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Created along with the singleton, so it posts to the looper of the thread that first called
	 * getInstance. The progress poll reposts through it.
	 */
	final Handler handler = new Handler();

	/**
	 * Requires mounted external storage and a parent directory that exists or can be created.
	 * Otherwise it throws before touching the recorder.
	 */
	private void startRecording(String path) throws IOException {

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED))  {
			throw new IOException("SD Card is not mounted.  It is " + state + ".");
		}

		File directory = new File(path).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}
		mAudioPath = path;
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}
		// MediaRecorder needs the source set before the output format, and the format before the
		// encoder and output file.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(path);

		// A recorder that failed to prepare or start is released, so the next start builds a
		// fresh one.
		try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			throw e;
		}
	}

	/**
	 * Does nothing when no recorder exists. MediaRecorder.stop throws a RuntimeException when no
	 * valid audio was captured, for example when stopped right after starting, and in that case
	 * the file is deleted.
	 */
	public void stopRecording() throws IOException {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException stopException) {
				Log.e("RALVOVIK-CRASH", "RuntimeException while stopping MediaRecorder: " + stopException.getMessage());
				if(mAudioPath != null) {
					File file = new File(mAudioPath);
					file.delete();
				}
			}
			// Reset and release run whether or not stop threw, so the recorder is always freed.
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Returns false when there is no live player, and the controller then keeps its state and
	 * icons unchanged.
	 */
	public boolean pausePlayer() {
		if (mMediaPlayer != null && !isMediaReleased()) {
			mMediaPlayer.pause();
			return true;
		}
		return false;
	}

	public void resumePlayer() {
		if (mMediaPlayer != null && !isMediaReleased()) {
			mMediaPlayer.seekTo(mMediaPlayer.getCurrentPosition());
			mMediaPlayer.start();
		}
	}

	/**
	 * Starts only when audio focus is granted. If focus is refused, the player stays prepared but
	 * unstarted, with the released flag false.
	 */
	public void playAudio(Context context, String imageAudioTagPath,
			final OnAudioPlaybackListener audioPlayCompleteListener)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		int result = initMediaPlayer(context, imageAudioTagPath, audioPlayCompleteListener);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mMediaPlayer.start();
		}
	}

	/**
	 * Sets the seek bar's max to the clip duration in milliseconds, so bar progress and seekTo use
	 * the same units.
	 */
	public void playAudioWithProgress(final Context context, final String audioTagPath,final OnAudioPlaybackListener audioPlaybackListener,final SeekBar seekBar)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		int result = initMediaPlayer(context,audioTagPath, audioPlaybackListener);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

			int crntProgress = 0;
			if(seekBar!=null){
				// The tag must hold an Integer; a missing tag fails when it is unboxed.
				crntProgress = (Integer)seekBar.getTag();
			}

			mMediaPlayer.seekTo(crntProgress);
			mMediaPlayer.start();
			if(seekBar!=null){
				seekBar.setMax(mMediaPlayer.getDuration());
			}
			if(audioPlaybackListener != null){
				audioPlaybackListener.onStart(mMediaPlayer.getDuration());
			}
			if(seekBar!=null){
				// The seek bar must belong to an Activity, because its context is cast to one.
				Activity activity = (Activity) seekBar.getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (!isMediaReleased()) {

							long totalDuration = mMediaPlayer.getDuration();
							long currentDuration = mMediaPlayer.getCurrentPosition();

							if(audioPlaybackListener != null){
								audioPlaybackListener.onProgressUpdate(currentDuration,totalDuration);
							}

							seekBar.setProgress((int) currentDuration);

							// keep polling the position while playback is active
							if (!isMediaReleased()) {
								// The next pass is posted through the shared handler. After
								// release, the check stops the loop, and stopAndReleasePlayer also
								// removes pending passes.
								handler.postDelayed(this, 100);
							}
						}
					}
				});

			}

		}
	}

	/**
	 * Returns the audio focus result. Callers start playback only on AUDIOFOCUS_REQUEST_GRANTED.
	 */
	private int initMediaPlayer(Context context, String audioPath,
								final OnAudioPlaybackListener audioPlayCompleteListener)
			throws IOException {
		// A clip still playing is stopped and its player released first.
		stopAndReleasePlayer();
		// fails early if the file cannot be opened
		FileInputStream fileInputStream = new FileInputStream(audioPath);
		fileInputStream.close();
		mMediaPlayer = new MediaPlayer();
		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager = audioManager;
		// The alarm volume is saved so the completion listener or stopAndReleasePlayer can restore
		// it. It is raised to maximum only for the duration of playback.
		mInitialVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_ALARM);
		final int maxVol = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(audioPath);
			mMediaPlayer.prepare();
		} catch (IOException | RuntimeException e) {
			// A file that cannot be played releases the new player and restores the volume.
			mMediaPlayer.release();
			audioManager.setStreamVolume(AudioManager.STREAM_ALARM, mInitialVolume, 0);
			throw e;
		}
		audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
		// The flag is cleared only after prepare succeeds. If prepare throws, the player has been
		// released and the flag stays true.
		isMediaPlayerReleased = false;
		mMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// The duration is read after stop and before reset, since a reset player
						// no longer reports it.
						mp.stop();
						long audioLength = mp.getDuration();
						mp.reset();
						mp.release();
						isMediaPlayerReleased = true;
						audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
						audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
								mInitialVolume, 0);
						audioManager.abandonAudioFocus(null);
						if (audioPlayCompleteListener != null) {
							audioPlayCompleteListener.onCompletion(
									ResultCode.SUCCESS, audioLength);
						}
					}
				});
		return audioManager.requestAudioFocus(null,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Does nothing when no player was created or it is already released. Otherwise it frees the
	 * player and stops the progress poll.
	 */
	public void stopAndReleasePlayer() throws IOException {
		if (mMediaPlayer != null && !isMediaPlayerReleased) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			isMediaPlayerReleased = true;
			// Restores what playback changed, as the completion listener does.
			mAudioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mInitialVolume, 0);
			mAudioManager.abandonAudioFocus(null);
			if(handler!=null){
				handler.removeCallbacksAndMessages(null);
			}
		}
	}

	/**
	 * Frees the player first, then the recorder. An exception from either is passed on to the
	 * caller.
	 */
	public void releaseAllComponent() throws IOException {
		stopAndReleasePlayer();
		stopRecording();
	}

	/**
	 * Deletes the latest recorded file even if recording had already stopped. Returns false when
	 * no path was ever set or the delete fails.
	 */
	public boolean stopAndDeleteRecording(){
		boolean result = false;
		try {
			stopRecording();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(mAudioPath != null){
			File file = new File(mAudioPath);
			result = file.delete();
		}

		return result;
	}

	/**
	 * Errors are swallowed here, and the caller gets only the null return.
	 */
	public String startRecordingAndStoring(Context context) {
		// Example result: <external music dir>/audio/<millis>.3gp.
		// Returns null when recording could not start.
		String audioPath = getPathForAudioTag(context,String.valueOf(System.currentTimeMillis()));
		try {
			startRecording(audioPath);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		return audioPath;
	}

	/**
	 * Returns null for an empty name. For the name 12345 the result is the app's external music
	 * directory plus /audio/12345.3gp.
	 */
	private String getPathForAudioTag(Context context, String audioTagName) {

		if(TextUtils.isEmpty(audioTagName)){
			return null;
		}
		String fileName = File.separator+audioTagName;
		fileName = fileName + RALVOVIK_AUDIO_TYPE;

		String folderPath = null;

		File folderAllPaths = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);

		if(folderAllPaths == null){
            // Used when getExternalFilesDir returns null, which happens when external storage is
            // unavailable.
            folderPath = Constants.APP_AUDIO_STORAGE_PATH;
        }
		else {
			folderPath = folderAllPaths.getAbsolutePath() + "/audio";
		}

		File folder = new File(folderPath);
		if(!folder.exists()){
			// The result of mkdirs is ignored. startRecording checks the parent directory again
			// and throws if it is missing.
			folder.mkdirs();
		}

		folderPath = folderPath + fileName;
		return folderPath;
	}
}
