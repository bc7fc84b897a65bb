package io.ralvovik.sdk.krumbscapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Task;

import io.ralvovik.sdk.R;
import io.ralvovik.sdk.krumbscapture.audio.AudioController;
import io.ralvovik.sdk.krumbscapture.audio.RalvovikAudioManager;
import io.ralvovik.sdk.krumbscapture.audio.RalvovikAudioMode;
import io.ralvovik.sdk.krumbscapture.editor.EditMenu;
import io.ralvovik.sdk.krumbscapture.editor.OnEditListener;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.FontUtils;
import io.ralvovik.sdk.utils.SharedPrefUtils;
import io.ralvovik.sdk.utils.StorageUtils;
import io.ralvovik.sdk.utils.Utils;

import java.io.IOException;
import java.util.concurrent.Callable;

import junit.framework.Assert;

public class KCameraPreview {

    private static final String TAG = KCameraPreview.class.getSimpleName();
    private RelativeLayout previewLayout;
    private RelativeLayout cameraLayout;
    private ImageView backgroundimageView;
    private TextView saveButton;
    private TextView msgMenuHandler;
    private RelativeLayout msgMenucontainer;
    private TextView discardButton;
    private TextView discardLabel;
    private RelativeLayout msgMenuHandlerRow;
    private AudioController audioController;
    private KCaptureProgressListener kCaptureProgressListener;
    private View rootView;


    /*
     * This will create a singleton instance of class
     * Synchronized will be taken care by JVM itself
     */
    private static class SingletonHolder {
        private static final KCameraPreview INSTANCE = new KCameraPreview();
    }

    private KCameraPreview() {

    }

    public static KCameraPreview getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setCaptureCompleteListener(KCaptureProgressListener kCaptureCompleteListener) {
        this.kCaptureProgressListener = kCaptureCompleteListener;
    }


    private View.OnClickListener previewClickListener = new View.OnClickListener() {

        public void onClick(final View v) {

            int viewId = v.getId();

            if (viewId == R.id.save) {
                audioController.stopRecAndReset(v.getContext());
                closePreview();
                kCaptureProgressListener.onCaptureSaveInitiated();

                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {

                        StorageUtils mStorageUtil = new StorageUtils(v.getContext());
                        String imagePath = mStorageUtil.saveImage(getRecentImageBitmap());

                        Assert.assertNotNull(imagePath);
                        SensorController.getInstance().setCurrentImagePath(imagePath);

                        String audioPath = SharedPrefUtils.getRecentAudioPath(v.getContext());

                        SensorController.getInstance().setCurrentAudioPath(audioPath);
                        DataManager.uploadSituation(v.getContext(), kCaptureProgressListener);
                        return null;
                    }
                });
            } else if (viewId == R.id.retake || viewId == R.id.retake_label) {
                audioController.stopRecAndReset(v.getContext());
                cleanFetchedData(v.getContext());
                closePreview();
            } else if (viewId == R.id.discard || viewId == R.id.discard_label) {
                audioController.stopRecAndReset(v.getContext());
                cleanFetchedData(v.getContext());
                closePreview();
                notifyDiscarded(v);
                kCaptureProgressListener.onCaptureDiscarded();
            } else if (viewId == R.id.menu_handle_row) {
                switchMenuVisibility();
            }

        }
    };

    private void switchMenuVisibility() {


        boolean visibleState = false;
        visibleState = (msgMenucontainer.getVisibility() == 0) ? true : false;
        int visibleValue = (visibleState) ? 8 : 0;
        int degree = 0;

        if (msgMenuHandler.getRotation() == 0) {
            degree = 180;
        } else {
            degree = 0;
        }
        msgMenuHandler.animate()
                .setDuration(100)
                .rotation(degree)
                .start();

        msgMenucontainer.setVisibility(visibleValue);
    }


    private void notifyDiscarded(View v) {
        if (kCaptureProgressListener != null) {
            kCaptureProgressListener.onCaptureCompleted(KCaptureCompleteListener.CompletionState.CAPTURE_CANCELLED,
                    audioController.isAudioCaptured(),
                    null);
        }
    }

    private boolean closePreview() {

        if (previewLayout.getVisibility() == View.VISIBLE) {
            setPreviewMode(false);
            return true;
        }
        return false;
    }


    private Bitmap getRecentImageBitmap() {
        if (backgroundimageView != null)
            return (Bitmap) backgroundimageView.getTag();
        return null;
    }


    public void initPreviewLayout(Fragment fragment, View view) {

        rootView = view;
        final Typeface font = FontManager.getTypeface(view.getContext(), "fonts/fontawesome-webfont.ttf");
        /* Preview Layout */
        previewLayout = (RelativeLayout) view.findViewById(R.id.kcamera_preview_layout_parent);
        cameraLayout = (RelativeLayout) view.findViewById(R.id.camera_frame);
        backgroundimageView = (ImageView) view.findViewById(R.id.preview_imgview);

        saveButton = (TextView) view.findViewById(R.id.save);
        msgMenuHandler = (TextView) view.findViewById(R.id.menu_handle);
        msgMenuHandlerRow = (RelativeLayout) view.findViewById(R.id.menu_handle_row);
        msgMenucontainer = (RelativeLayout) view.findViewById(R.id.menu_container);

        FontManager.markAsIconContainer(saveButton, font);
        FontManager.markAsIconContainer(msgMenuHandler, font);

        TextView retakeButton = (TextView) view.findViewById(R.id.retake);
        FontManager.markAsIconContainer(retakeButton, font);

        discardButton = (TextView) view.findViewById(R.id.discard);
        FontManager.markAsIconContainer(discardButton, font);

        saveButton.setOnClickListener(previewClickListener);
        retakeButton.setOnClickListener(previewClickListener);
        discardButton.setOnClickListener(previewClickListener);

        TextView retakeLabel = (TextView) view.findViewById(R.id.retake_label);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), retakeLabel, 2);
        retakeLabel.setOnClickListener(previewClickListener);

        discardLabel = (TextView) view.findViewById(R.id.discard_label);
        FontUtils.setCustomFontFor(view.getContext().getAssets(), discardLabel, 2);

        editMenu.init(view);
        discardLabel.setOnClickListener(previewClickListener);

        msgMenuHandlerRow.setOnClickListener(previewClickListener);

        audioController = AudioController.getInstance();
        audioController.initAll(view);

        switchMenuVisibility();

    }

    private void setPreviewMode(boolean value) {

        Utils.setVisibilityOf(previewLayout, value);
        Utils.setVisibilityOf(cameraLayout, !value);

        if (!value) {
            resetAll();
        } else {
            editMenu.updateSmartMessage();
        }
    }

    private void cleanFetchedData(Context context) {
        Bitmap b = getRecentImageBitmap();
        if (b != null) {
            b.recycle();
            System.gc();
        }

        audioController.deleteAudioRecorded(context);
        SensorController.getInstance().setCurrentAudioStartTime(null);
        SensorController.getInstance().setCurrentAudioEndTime(null);
    }

    public void showPreview(Fragment kCameraFrgment, Bitmap imageBitmap, RalvovikAudioMode ralvovikAudioMode) {
        setPreviewMode(true);
        backgroundimageView.setImageBitmap(imageBitmap);
        backgroundimageView.setTag(imageBitmap);

        SensorController.getInstance().setCurrentBitmap(imageBitmap);

        audioController.showAudioRecScreen(kCameraFrgment, ralvovikAudioMode);
        if (ralvovikAudioMode == RalvovikAudioMode.AUDIO_MODE_ON ||
                ralvovikAudioMode == RalvovikAudioMode.AUDIO_MODE_RECORDING) {
            setDiscardVisibility(false);
        }
    }

    public void setDiscardVisibility(boolean val) {
        Utils.setVisibilityOf(discardButton, val);
        Utils.setVisibilityOf(discardLabel, val);
    }

    private void resetAll() {
        try {
            RalvovikAudioManager.getInstance().stopAndReleasePlayer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        audioController.resetAll();
    }

    private OnEditListener onEditListener = new OnEditListener() {

        @Override

        public void onEditDone(EditMenu.OptionType titleName, String modifiedText) {

            Log.d(TAG, modifiedText);
            RelativeLayout container = null;
            TextView textContainer = null;


            /* PlaceHolder Id */
            int viewTitleId = -1;

            switch (titleName) {
                case SYNONYM_OPTION:
                    container = (RelativeLayout) rootView.findViewById(R.id.smrt_msg_row_parent);
                    textContainer = (TextView) rootView.findViewById(R.id.smrt_msg_value_text);
                    viewTitleId = R.string.no_message;
                    break;
                case LOCATION_OPTION:
                    container = (RelativeLayout) rootView.findViewById(R.id.location_row_parent);
                    textContainer = (TextView) rootView.findViewById(R.id.location_value_text);
                    viewTitleId = R.string.no_location;
                    break;
                case EVENT_OPTION:
                    container = (RelativeLayout) rootView.findViewById(R.id.event_row_parent);
                    textContainer = (TextView) rootView.findViewById(R.id.event_value_text);
                    viewTitleId = R.string.no_event;
                    break;
                default:
                    break;
            }

            if (container != null) {
                if (!TextUtils.isEmpty(modifiedText) && !modifiedText.equals("None")) {
                    textContainer.setText(modifiedText);
                } else {
                    textContainer.setText(rootView.getContext().getText(viewTitleId));
                }
            }
        }

        @Override
        public void onEditIndex(int index) {

        }
    };

    private EditMenu editMenu = new EditMenu(onEditListener);

    public boolean onBackPress() {
        if (editMenu != null && editMenu.onBackPress())
            return true;
        else
            return closePreview();
    }
}
