/*
 * Callback through which a camera fragment hands over each photo, already rotated upright.
 */
package io.ralvovik.sdk.camera;

import android.graphics.Bitmap;

/**
 * Receives the photo taken by a CameraFragment, on the main thread.
 */
public interface RalvovikCameraCallback {
    void onPictureTaken(Bitmap bitmap);
}
