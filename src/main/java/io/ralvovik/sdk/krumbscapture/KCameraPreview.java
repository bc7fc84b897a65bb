/*
 * Drives the screen shown after a capture, as one shared instance. initPreviewLayout must run
 * first with the root view: it finds the widgets, attaches a single click listener and sets up the
 * edit menu and audio controller. showPreview swaps the camera frame for the preview and keeps the
 * bitmap in the image view's tag and in SensorController. The click listener then saves, retakes
 * or discards: save writes the image and audio paths to SensorController in a background task
 * before calling DataManager.uploadSituation. closePreview switches back to the camera and resets
 * audio playback.
 */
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
    private AudioController audioController;
    /**
     * Save and discard call this listener without a null check, apart from inside notifyDiscarded,
     * so it must be set before those buttons are pressed.
     */
    private KCaptureProgressListener kCaptureProgressListener;
    private TextView saveButton;
    private TextView discardButton;
    private TextView discardLabel;
    private TextView msgMenuHandler;
    private RelativeLayout msgMenuHandlerRow;
    private RelativeLayout msgMenucontainer;


    private View rootView;
    /**
     * Shows an edited value in the matching row of the preview. An empty value or the literal
     * "None" shows that option's placeholder string instead. For example, SYNONYM_OPTION with
     * "None" sets the smart message text to R.string.no_message.
     */
    private OnEditListener onEditListener = new OnEditListener() {
        @Override
        public void onEditIndex(int pos) {
        }

        @Override
        public void onEditDone(EditMenu.OptionType optionType, String modifiedValue) {
            Log.d(TAG, modifiedValue);

            RelativeLayout valueLayout = null;
            TextView valueTextView = null;
            int titleId = -1;

            switch (optionType) {
                case LOCATION_OPTION:
                    valueLayout = (RelativeLayout) KCameraPreview.this.
                            rootView.findViewById(R.id.location_row_parent);
                    valueTextView = (TextView) KCameraPreview.this.
                            rootView.findViewById(R.id.location_value_text);
                    titleId = R.string.no_location;
                    break;
                case SYNONYM_OPTION:
                    valueLayout = (RelativeLayout) KCameraPreview.this.
                            rootView.findViewById(R.id.smrt_msg_row_parent);
                    valueTextView = (TextView) KCameraPreview.this.
                            rootView.findViewById(R.id.smrt_msg_value_text);
                    titleId = R.string.no_message;
                    break;
                case EVENT_OPTION:
                    valueLayout = (RelativeLayout) KCameraPreview.this.
                            rootView.findViewById(R.id.event_row_parent);
                    valueTextView = (TextView) KCameraPreview.this.
                            rootView.findViewById(R.id.event_value_text);
                    titleId = R.string.no_event;
                    break;
            }

            // Only the three handled option types set valueLayout; any other type leaves it null
            // and changes nothing. The text view is looked up together with the layout, so both
            // come from the same row.
            if (valueLayout != null) {
                if (TextUtils.isEmpty(modifiedValue) || modifiedValue.equals("None")) {
                    valueTextView.setText(
                            rootView.getContext().getText(titleId));
                } else {
                    valueTextView.setText(modifiedValue);
                }

            }
        }
    };
    /**
     * Field initializers run in the order they are written, so onEditListener must stay above this
     * line; if it were moved below, EditMenu would receive null.
     */
    private EditMenu editMenu = new EditMenu(onEditListener);


    private KCameraPreview() {
    }

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization creates INSTANCE exactly once, even when several threads call at the same
     * time.
     */
    private static class SingletonHolder {
        private static final KCameraPreview INSTANCE = new KCameraPreview();
    }

    public static KCameraPreview getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setCaptureCompleteListener(
            KCaptureProgressListener kCaptureCompleteListener) {
        this.kCaptureProgressListener = kCaptureCompleteListener;
    }

    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            int i = v.getId();
            if (i == R.id.save) {
                // Recording stops before closePreview runs, and closePreview then releases the
                // player through resetAll. The bitmap is not recycled on this path, so the
                // background task can still read it from the image view's tag.
                audioController.stopRecAndReset(v.getContext());
                closePreview();

                kCaptureProgressListener.onCaptureSaveInitiated();

                // The view v is captured so that its context can be used off the main thread. The
                // image path is stored in SensorController first, then the synonyms are updated
                // and the recent audio path stored, all before uploadSituation is called. If
                // saveImage returns null, the assertion throws and the upload is skipped.
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // Save image
                        StorageUtils storageUtils = new StorageUtils(v.getContext());
                        String imagePath = storageUtils.saveImage(getRecentImageBitmap());
                        Assert.assertNotNull(imagePath);
                        SensorController.getInstance().setCurrentImagePath(imagePath);

                        editMenu.updateSynonyms();
                        String path = SharedPrefUtils.getRecentAudioPath(v.getContext());
                        SensorController.getInstance().setCurrentAudioPath(path);

                        DataManager.uploadSituation(v.getContext(), kCaptureProgressListener);
                        return null;
                    }
                });

            } else if (i == R.id.retake || i == R.id.retake_label) {
                // Retake drops the bitmap and the recorded audio and returns to the camera without
                // telling the listener anything.
                audioController.stopRecAndReset(v.getContext());
                cleanFetchedData(v.getContext());
                closePreview();
            } else if (i == R.id.discard || i == R.id.discard_label) {
                // Discard does the same cleanup as retake, then reports CAPTURE_CANCELLED through
                // onCaptureCompleted, and finally calls onCaptureDiscarded.
                audioController.stopRecAndReset(v.getContext());
                cleanFetchedData(v.getContext());
                closePreview();
                notifyDiscarded(v);
                kCaptureProgressListener.onCaptureDiscarded();

            } else if (i == R.id.menu_handle_row) {
                switchMenuVisibility();
            }
        }
    };

    /**
     * Toggles the menu container and rotates the handle icon over 100 ms: to 180 degrees when it
     * is at 0, and back to 0 from any other angle. initPreviewLayout calls this once, so a
     * container that starts visible in the layout ends up collapsed.
     */
    private void switchMenuVisibility() {
        boolean menuExpanded =
                (msgMenucontainer.getVisibility() == View.VISIBLE);

        /*If menu is expanded, collapse it and vice-versa*/
        int visibility = menuExpanded ? View.GONE : View.VISIBLE;

        float diff = msgMenuHandler.getRotation();

        int dir = 0;
        if (diff == 0) {
            dir = 180;
        }

        msgMenuHandler.animate().setDuration(100).rotation(dir).start();

        msgMenucontainer.setVisibility(visibility);
    }

    private void notifyDiscarded(View view) {
        if (kCaptureProgressListener != null) {
            kCaptureProgressListener.onCaptureCompleted(
                    KCaptureCompleteListener.CompletionState.CAPTURE_CANCELLED,
                    audioController.isAudioCaptured(), null);
        }
    }

    /**
     * Returns true only when the preview was open, which lets onBackPress tell the caller whether
     * the back press was used.
     */
    private boolean closePreview() {
        if (previewLayout.getVisibility() == View.VISIBLE) {
            setPreviewMode(false);
            return true;
        }
        return false;
    }

    /**
     * The tag is set in showPreview. It is null before the first preview.
     */
    private Bitmap getRecentImageBitmap() {
        return backgroundimageView != null ? (Bitmap) backgroundimageView.getTag() : null;
    }

    /**
     * All widget fields used by the listeners and by showPreview are assigned here, so this must
     * run before either of them. The save, retake, discard and menu-handle widgets get the Font
     * Awesome typeface, and the text labels get Roboto Condensed.
     */
    public void initPreviewLayout(Fragment kCameraFrgment, View rootView) {
        this.rootView = rootView;
        Typeface iconFont = FontManager.getTypeface(rootView.getContext(),
                "fonts/fontawesome-webfont.ttf");
        previewLayout = (RelativeLayout) rootView.findViewById(R.id
                .kcamera_preview_layout_parent);
        cameraLayout = (RelativeLayout) rootView.findViewById(R.id.camera_frame);
        backgroundimageView = (ImageView) rootView.findViewById(R.id.preview_imgview);

        saveButton = (TextView) rootView.findViewById(R.id.save);
        msgMenuHandler = (TextView) rootView.findViewById(R.id.menu_handle);
        msgMenuHandlerRow = (RelativeLayout) rootView.findViewById(R.id.menu_handle_row);
        msgMenucontainer = (RelativeLayout) rootView.findViewById(R.id.menu_container);
        FontManager.markAsIconContainer(saveButton, iconFont);
        FontManager.markAsIconContainer(msgMenuHandler, iconFont);


        TextView retakeButton = (TextView) rootView.findViewById(R.id.retake);
        FontManager.markAsIconContainer(retakeButton, iconFont);

        discardButton = (TextView) rootView.findViewById(R.id.discard);
        FontManager.markAsIconContainer(discardButton, iconFont);

        saveButton.setOnClickListener(previewClickListener);
        retakeButton.setOnClickListener(previewClickListener);
        discardButton.setOnClickListener(previewClickListener);

        TextView retakeLabel = (TextView) rootView.findViewById(R.id.retake_label);
        FontUtils.setCustomFontFor(rootView.getContext().getAssets(), retakeLabel,
                FontUtils.ROBOTO_CONDENSED_REGULAR);

        retakeLabel.setOnClickListener(previewClickListener);
        discardLabel = (TextView) rootView.findViewById(R.id.discard_label);
        FontUtils.setCustomFontFor(rootView.getContext().getAssets(), discardLabel,
                FontUtils.ROBOTO_CONDENSED_REGULAR);

        editMenu.init(rootView);

        discardLabel.setOnClickListener(previewClickListener);
        msgMenuHandlerRow.setOnClickListener(previewClickListener);

        audioController = AudioController.getInstance();
        audioController.initAll(rootView);

        switchMenuVisibility();
    }

    /**
     * Passing true shows the preview, hides the camera and refreshes the smart message. Passing
     * false does the reverse and stops audio through resetAll.
     */
    private void setPreviewMode(boolean mode) {
        Utils.setVisibilityOf(previewLayout, mode);
        Utils.setVisibilityOf(cameraLayout, !mode);
        if (!mode) {
            resetAll();
        } else {
            editMenu.updateSmartMessage();
        }
    }

    /**
     * Recycling frees the bitmap's pixel memory, but the tag and SensorController keep the
     * reference until the next showPreview replaces them. The audio start and end times are
     * cleared so that the next capture begins without them.
     */
    private void cleanFetchedData(Context context) {
        Bitmap bitmap = getRecentImageBitmap();
        if (bitmap != null) {
            bitmap.recycle();
            System.gc();
        }
//        delete audio when user cancel
        audioController.deleteAudioRecorded(context);

//        refresh values when go back to camera
        SensorController.getInstance().setCurrentAudioStartTime(null);
        SensorController.getInstance().setCurrentAudioEndTime(null);
    }

    /**
     * The preview is made visible first. The bitmap is then stored in three places: the view shows
     * it, the tag lets save and cleanup reach it, and SensorController holds it for later use.
     */
    public void showPreview(Fragment kCameraFrgment, Bitmap imageBitmap,
                            RalvovikAudioMode mode) {
        setPreviewMode(true);
        backgroundimageView.setImageBitmap(imageBitmap);
        backgroundimageView.setTag(imageBitmap);
        SensorController.getInstance().setCurrentBitmap(imageBitmap);

        audioController.showAudioRecScreen(kCameraFrgment, mode);

        // While audio is on or recording, the discard controls are hidden. In the other modes
        // their current visibility is left unchanged rather than set back to visible.
        if (mode == RalvovikAudioMode.AUDIO_MODE_ON ||
                mode == RalvovikAudioMode.AUDIO_MODE_RECORDING) {
            setDiscardVisibility(false);
        }
    }

    public void setDiscardVisibility(boolean visible) {
        Utils.setVisibilityOf(discardButton, visible);
        Utils.setVisibilityOf(discardLabel, visible);
    }

    /**
     * An IOException from stopping the player is only printed, so the audio controller is still
     * reset.
     */
    private void resetAll() {
        try {
            RalvovikAudioManager.getInstance().stopAndReleasePlayer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        audioController.resetAll();
    }

    /**
     * The edit menu gets the first chance to handle the back press; true means it was consumed.
     */
    public boolean onBackPress() {

        if (editMenu != null && editMenu.onBackPress()) {
            return true;
        }

        // Back from the preview is a retake: the recording stops and the note is dropped.
        if (previewLayout.getVisibility() == View.VISIBLE) {
            audioController.stopRecAndReset(rootView.getContext());
            cleanFetchedData(rootView.getContext());
        }
        // Returns true when the preview was open and has now closed. Otherwise it returns false,
        // and the caller handles the back press itself.
        return closePreview();
    }


}
