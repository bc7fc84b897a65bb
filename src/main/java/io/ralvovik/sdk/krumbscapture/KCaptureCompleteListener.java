/*
 * Defines the capture outcome values and the keys used in the captureData map and in the local
 * broadcast action for media upload events. Receivers of a capture result need both the enum and
 * these keys.
 */
package io.ralvovik.sdk.krumbscapture;

import java.util.Map;

public interface KCaptureCompleteListener {

    public enum CompletionState {
        CAPTURE_SUCCESS, CAPTURE_CANCELLED, SDK_NOT_INITIALIZED
    }

    public static final String CAPTURE_MEDIA_JSON_URL = "RALVOVIK_MEDIA_JSON_URL";
    public static final String CAPTURE_MEDIA_IMAGE_PATH = "RALVOVIK_KCAPTURE_IMAGE_PATH";
    public static final String CAPTURE_MEDIA_AUDIO_PATH = "RALVOVIK_KCAPTURE_AUDIO_PATH";
    /**
     * This is the action of the local broadcasts that DataManager's UploadListener sends for each
     * upload state.
     */
    public static final String CAPTURE_MEDIA_UPLOAD_ACTION = "io.ralvovik.sdk.KCapture.MediaUpload";
    public static final String CAPTURE_EVENT = "RALVOVIK_KCAPTURE_EVENT";

    void captureCompleted(CompletionState completionState, boolean isAudioCaptured,
                          Map<String, Object> captureData);

}
