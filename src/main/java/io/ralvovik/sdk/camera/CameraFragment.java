/*
 * Runs a Camera1 preview on a SurfaceView and takes still photos for subclasses. The camera is
 * opened in onResume and released in onPause. The preview starts only once both the camera and the
 * surface exist, whichever comes last. An orientation listener keeps the device angle rounded to
 * quarter turns and uses it to drive rotateUI and the rotation of each photo. The chosen facing
 * survives recreation through the saved state, while the flash mode is read from default shared
 * preferences each time the camera opens.
 */
package io.ralvovik.sdk.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Camera1 preview fragment. Subclasses add their controls onto the root returned by onCreateView
 * and receive photos through RalvovikCameraCallback.
 */
public abstract class CameraFragment extends Fragment implements SurfaceHolder.Callback {

    private static final String TAG = "CameraFragment";
    private static final String IS_FRONT_CAMERA = "is_front_camera";
    private static final String FLASH_MODE = "flash_mode";

    /**
     * Null while the fragment is not resumed or when opening failed. Every public camera method
     * then does nothing or returns false.
     */
    private Camera camera = null;
    /**
     * Filled by openCamera for the open camera. Its orientation is the sensor angle used for both
     * display and photo rotation.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean isFrontCamera = false;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Tracks the surface between surfaceCreated and surfaceDestroyed, because the camera can be
     * open without a surface to draw on.
     */
    private boolean isSurfaceReady = false;
    /**
     * Must be set before takePicture delivers a photo, since it is called without a null check.
     */
    private RalvovikCameraCallback cameraCallback = null;
    private OrientationEventListener orientationEventListener = null;
    /**
     * Device orientation rounded to 0, 90, 180 or 270.
     */
    private int deviceOrientation = 0;

    public void setCameraCallback(RalvovikCameraCallback cameraCallback) {
        this.cameraCallback = cameraCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the last facing is restored. The flash mode is not part of the saved
        // state.
        if (savedInstanceState != null) {
            isFrontCamera = savedInstanceState.getBoolean(IS_FRONT_CAMERA);
        }
        orientationEventListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Reported when the device lies flat; the last angle is kept.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn: 50 gives (95 / 90) * 90 = 90, and 330 gives
                // 375 / 90 * 90 = 360, which wraps to 0.
                deviceOrientation = ((orientation + 45) / 90 * 90) % 360;
                rotateUI(deviceOrientation);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        root.setBackgroundColor(Color.BLACK);
        SurfaceView surfaceView = new SurfaceView(getActivity());
        surfaceHolder = surfaceView.getHolder();
        // The fragment listens to its own surface so startPreview can run as soon as the surface
        // exists.
        surfaceHolder.addCallback(this);
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening here and releasing in onPause frees the camera while the fragment is not in
        // front.
        openCamera();
        orientationEventListener.enable();
    }

    @Override
    public void onPause() {
        orientationEventListener.disable();
        // Released before super.onPause. From here camera is null, and switchCamera only records
        // the choice until the next onResume.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_FRONT_CAMERA, isFrontCamera);
    }

    /**
     * Called with the device orientation (0, 90, 180 or 270) whenever the sensor reports one.
     */
    protected void rotateUI(int angle) {
    }

    public boolean isFrontFacingCamera() {
        return isFrontCamera;
    }

    public void switchCamera() {
        // Asks for the opposite facing. The overload does nothing when the device lacks that
        // camera.
        switchCamera(isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Keeps the current camera when the device has none with the requested facing. Before
     * onResume only the choice is stored.
     */
    public void switchCamera(int cameraFacing) {
        boolean front = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Nothing changes when the facing is already the current one or the device has no camera
        // with that facing.
        if (front == isFrontCamera || findCameraId(cameraFacing) == -1) {
            return;
        }
        isFrontCamera = front;
        // A different camera can only be used by closing the current one and opening the new one.
        if (camera != null) {
            releaseCamera();
            openCamera();
        }
    }

    public boolean hasFlash() {
        if (camera == null) {
            return false;
        }
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        // Torch also counts as flash, though setFlashMode never selects torch.
        return flashModes != null && (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)
                || flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
    }

    /**
     * Modes the active camera does not support are ignored.
     */
    public void setFlashMode(RalvovikCameraFlashMode flashMode) {
        if (camera == null) {
            return;
        }
        String mode;
        switch (flashMode) {
            case ON: mode = Camera.Parameters.FLASH_MODE_ON; break;
            case AUTO: mode = Camera.Parameters.FLASH_MODE_AUTO; break;
            // OFF, and any value not listed above, maps to off.
            default: mode = Camera.Parameters.FLASH_MODE_OFF; break;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        // Support is checked first, since Camera.setParameters throws on a mode the camera
        // rejects.
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /**
     * The JPEG is decoded and turned upright for the camera and the device orientation at the
     * time of the shot, then handed to the callback on the main thread, where the camera
     * delivers it.
     */
    public void takePicture() {
        if (camera == null) {
            return;
        }
        // Fixed when the shot is requested, from the sensor angle and the device angle. A back
        // camera at 90 held upright (0) gives 90. A front camera at 270 turned to 90 gives (270 -
        // 90 + 360) % 360 = 180.
        final int rotation = isFrontCamera
                ? (cameraInfo.orientation - deviceOrientation + 360) % 360
                : (cameraInfo.orientation + deviceOrientation) % 360;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera pictureCamera) {
                // The preview stops after a shot; it is restarted for the next one.
                startPreview();
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // A non-zero rotation creates a second, rotated and filtered bitmap in place of
                // the decoded one.
                if (rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                cameraCallback.onPictureTaken(bitmap);
            }
        });
    }

    /**
     * Returns the first camera index whose facing matches, or -1 when none does. Callers treat -1
     * as no camera.
     */
    private static int findCameraId(int cameraFacing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Leaves camera null when the device has no camera with the wanted facing or it cannot be
     * opened.
     */
    private void openCamera() {
        int cameraId = findCameraId(isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        if (cameraId == -1) {
            return;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera " + cameraId + " could not be opened", e);
            return;
        }
        Camera.getCameraInfo(cameraId, cameraInfo);
        // Display rotation constants 0 to 3 are quarter turns, so multiplying by 90 gives degrees.
        int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
        // Matches the preview to the screen. A back camera at 90 on a display turned 90 gives (90
        // - 90 + 360) % 360 = 0. A front camera at 270 on an unturned display gives (360 - 270) %
        // 360 = 90.
        camera.setDisplayOrientation(isFrontCamera
                ? (360 - (cameraInfo.orientation + degrees) % 360) % 360
                : (cameraInfo.orientation - degrees + 360) % 360);
        // The stored value is an ordinal of RalvovikCameraFlashMode and must lie within its range.
        // 0, the default when nothing is stored, is OFF.
        int flashMode = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(FLASH_MODE, 0);
        setFlashMode(RalvovikCameraFlashMode.values()[flashMode]);
        // Starts at once only if the surface already exists; otherwise surfaceCreated starts it.
        startPreview();
    }

    private void startPreview() {
        // Runs from openCamera, from surfaceCreated and after each shot. Whichever call finds both
        // the camera and the surface ready starts the preview.
        if (camera == null || !isSurfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Preview could not be started", e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Stopping before release and then clearing the field leaves the other methods with
            // nothing to act on.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open without a surface, and the preview resumes on the next
        // surfaceCreated.
        isSurfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
