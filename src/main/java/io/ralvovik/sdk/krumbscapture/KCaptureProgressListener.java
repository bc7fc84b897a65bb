/*
 * This is the callback that DataManager reports a capture's outcome and captureData to, built with
 * KCaptureCompleteListener keys.
 */
package io.ralvovik.sdk.krumbscapture;

import java.util.Map;

public interface KCaptureProgressListener {

    public void onCaptureSaveInitiated();

    public void onCaptureDiscarded();

    public void onCaptureCompleted(KCaptureCompleteListener.CompletionState completionState, boolean isAudioCaptured,
                                   Map<String, Object> captureData);
}
