// Device stand-in (a Robolectric shadow): a back and a front camera; a picture is the sample photo of stubs/data.
package io.ralvovik.sdk.stub;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class SampleCameraShadow extends ShadowCamera {

    public static final String SAMPLE_PHOTO = "stubs/data/sample_photo.jpg";

    @RealObject
    private Camera camera;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        cameraInfo.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        cameraInfo.orientation = cameraId == 0 ? 90 : 270;
    }

    /** As on a device, the callbacks come later, through the looper of the calling thread. */
    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        new Handler(Looper.myLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    try {
                        jpeg.onPictureTaken(Files.readAllBytes(Paths.get(SAMPLE_PHOTO)), camera);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }
}
