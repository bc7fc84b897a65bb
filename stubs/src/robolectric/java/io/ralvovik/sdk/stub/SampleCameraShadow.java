// Device stand-in (a Robolectric shadow): a back camera with a flash and a front one without; a picture is the sample photo of stubs/data.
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
import org.robolectric.shadow.api.Shadow;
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

    /** The back camera has a flash, the front one none. */
    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadowParameters = Shadow.extract(parameters);
        if (cameraId == 0) {
            shadowParameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO);
        } else {
            shadowParameters.setSupportedFlashModes();
        }
        camera.setParameters(parameters);
        return camera;
    }

    /** As on a device, the callbacks come later, through the looper of the calling thread. */
    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        // The raw callback is never called, whereas Android calls it, with null data when no raw
        // buffer fits, and Android allows a picture only while the preview runs.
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
