/*
 * Callback for the upload state of each captured media, giving its unique id, its type and the
 * resulting URL.
 */
package io.ralvovik.sdk.krumbscapture;

import io.ralvovik.sdk.data.model.Media;

import java.net.URL;

/**
 * Reports the upload state of each captured media. Any argument may be null.
 */
public interface KMediaUploadListener {

    /**
     * Sent as toString() and read back with valueOf(), so toString() must stay the constant name.
     */
    enum MediaUploadStatus {
        UPLOAD_SUCCESS,
        UPLOAD_PROGRESS,
        UPLOAD_FAILED
    }

    void onMediaUpload(String uniqueMediaID, MediaUploadStatus status, Media.MediaType mediaType, URL resourceURL);
}
