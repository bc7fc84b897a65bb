/*
 * Runs the capture screen: a camera fragment whose base view gets a control overlay (switch
 * camera, flash cycle, audio toggle) and a paged panel of intent themes. A capture starts in
 * handlePhotoClick, which stores the chosen category, name and emoji, disables panel clicks and
 * calls takePicture. The bitmap returns through onPictureTaken, which reports an analytics event
 * from those stored fields, re-enables clicks, stamps the capture time and hands the bitmap and
 * audio mode to the shared preview. Lifecycle callbacks pair sensor connect/disconnect and update
 * start/stop, lock the activity to portrait, and hide the host action bar while the view is shown.
 * initControls needs the view to exist, since every control and the theme pager are looked up from
 * getView().
 */
package io.ralvovik.sdk.krumbscapture.fragment;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.analytics.AnalyticsManager;
import io.ralvovik.sdk.camera.CameraFragment;
import io.ralvovik.sdk.camera.RalvovikCameraCallback;
import io.ralvovik.sdk.camera.RalvovikCameraFlashMode;
import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.intentskit.IntentEmoji;
import io.ralvovik.sdk.intentskit.IntentPanelChangeDetected;
import io.ralvovik.sdk.intentskit.IntentTheme;
import io.ralvovik.sdk.intentskit.IntentsManager;
import io.ralvovik.sdk.krumbscapture.FontManager;
import io.ralvovik.sdk.krumbscapture.KCameraPreview;
import io.ralvovik.sdk.krumbscapture.KCaptureProgressListener;
import io.ralvovik.sdk.krumbscapture.audio.RalvovikAudioMode;
import io.ralvovik.sdk.krumbscapture.intent.IntentAdapter;
import io.ralvovik.sdk.krumbscapture.intent.IntentCategoryClickListener;
import io.ralvovik.sdk.krumbscapture.intent.IntentCategoryClickListenerProvider;
import io.ralvovik.sdk.krumbscapture.intent.IntentIconTouchListener;
import io.ralvovik.sdk.krumbscapture.intent.IntentPanelConfigurationProvider;
import io.ralvovik.sdk.krumbscapture.intent.IntentPanelController;
import io.ralvovik.sdk.krumbscapture.intent.IntentPanelViewController;
import io.ralvovik.sdk.krumbscapture.intent.IntentTouchListenerProvider;
import io.ralvovik.sdk.krumbscapture.settings.KUserPreferences;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.SharedPrefUtils;
import io.ralvovik.sdk.utils.Utils;

import java.util.Date;
import java.util.HashMap;

/**
 * Fragment to show camera preview, capture photo, show intent icon panel and flash, audio record setting
 */
public class KCameraFragment extends CameraFragment implements RalvovikCameraCallback, IntentTouchListenerProvider, IntentPanelConfigurationProvider, IntentCategoryClickListenerProvider, IntentPanelChangeDetected {

    /**
     * Preference key whose stored value is a RalvovikCameraFlashMode ordinal. Reordering that enum
     * changes what saved values mean.
     */
    public static final String FLASH_MODE = "flash_mode";
    public static final String IS_FRONT_CAMERA = "is_front_camera";
    /**
     * Bundle key under which isTourvisible is saved in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String IS_TOUR_VISIBLE = "is_tour_visible";
    private static final String FRONT ="Front";
    // Camera
    private TextView mSwitchCameraImageButton;
    private ImageView mFlashImageButton;
    /**
     * Starts at OFF for each new instance; switchCameraFlashMode cycles it, and
     * setCameraCurrentFlashMode applies it and stores its ordinal under FLASH_MODE.
     */
    private RalvovikCameraFlashMode mKCameraFlashMode = RalvovikCameraFlashMode.OFF;

    // Rotation & Orientation
    private enum kOrientationMode {
        kOrientationModePortrait,
        kOrientationModeLandscape
    }

    /**
     * Written only in onConfigurationChanged and read only by trackKCaptureEvent to fill the
     * "Orientation Mode" property.
     */
    private kOrientationMode orientationMode = kOrientationMode.kOrientationModePortrait;

    // Intent
    private IntentCategory currentIntentCategory = null;
    /**
     * These three are set together by handlePhotoClick before takePicture and read back by
     * trackKCaptureEvent when the picture callback arrives, so they describe the most recent
     * capture request.
     */
    private String currentIntentName = null;
    private IntentEmoji currentIntentEmoji = null;
    private boolean isTourvisible = false;

    private Activity mActivity = null;

    // Audio mode (Audio Recording)
    private TextView audioRecImageTextView = null;
    /**
     * This initial value is replaced in initControls by the value derived from the stored user
     * preferences.
     */
    private RalvovikAudioMode audioMode = RalvovikAudioMode.AUDIO_MODE_ON;

    private static final long ONE_SEC = 1000L;

    private IntentIconTouchListener emotActionListener = new IntentIconTouchListener(this);
    /**
     * Thirty seconds in milliseconds: 30 * 1000 = 30000.
     */
    public static final long MAX_REC_SEC = 30 * ONE_SEC;

    private KCameraPreview kCameraPreview = null;

    private IntentPanelFragment.IntentPanelConfig intentPanelConfig = null;

    private KCaptureProgressListener kCaptureProgressListener = null;
    /**
     * The listener is handed to the preview on every onPictureTaken, so setting it after a capture
     * takes effect on the next one.
     */
    public void setCaptureCompleteListener(KCaptureProgressListener progressListener){
        kCaptureProgressListener = progressListener;
    }

    private IntentCategoryClickListener intentCategoryClickListener = new IntentCategoryClickListener(this);

    private ViewPager intentThemeViewPager;
    private IntentAdapter intentThemePagerAdapter;

    @Override
    public IntentIconTouchListener getTouchListener() {
        return emotActionListener;
    }

    @Override
    public IntentCategoryClickListener getIntentClickListener(){
        return intentCategoryClickListener;
    }

    /**
     * Matches "back" and "front" case-insensitively to the Camera facing constants; any other
     * value, including null, changes nothing because equalsIgnoreCase(null) returns false.
     */
    public void switchCamera(String preferredCamera){
        if("back".equalsIgnoreCase(preferredCamera)) {
            switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        } else if("front".equalsIgnoreCase(preferredCamera)){
            switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }

    /**
     * Last angle applied by rotateUI; starting at -1 makes the first call apply its angle.
     */
    private int rememberedRotation=-1;

    @Override
    public void onPictureTaken(Bitmap bitmap) {

        // Track event here before preview.
        trackKCaptureEvent();

        // Re-enables the panel clicks that handlePhotoClick disabled when the capture began.
        IntentPanelController.setViewClickState(getView(), true);
        SensorController.getInstance().setCurrentCaptureTime(new Date(System.currentTimeMillis()));
        // The preview is obtained in initControls, so a picture arriving before that is tracked
        // but not shown.
        if (kCameraPreview != null){
            kCameraPreview.setCaptureCompleteListener(kCaptureProgressListener);
            kCameraPreview.showPreview(this, bitmap, audioMode);
        }
    }

    @Override
    public void dataReceived() {
        // Runs when IntentsManager reports a panel change, since onCreate registers this fragment
        // as its callback. First pass: each existing page whose title equals a current theme name
        // is reloaded. Then the adapter is cleared and refilled with one page per current theme,
        // in manager order. Example: pages A, B, C and themes A, B reload A and B, and the pager
        // ends with pages A and B.
        for (int i = 0; i < intentThemeViewPager.getAdapter().getCount(); i++) {
            for (IntentTheme intentTheme : IntentsManager.getInstance(getContext()).intentThemes()) {
                if(intentTheme.getTheme_name().equals(intentThemeViewPager.getAdapter().getPageTitle(i).toString())){
                    IntentThemeFragment intentThemeFragment = (IntentThemeFragment) ((FragmentStatePagerAdapter) intentThemeViewPager.getAdapter())
                            .getItem(i);
                    if(null!=intentThemeFragment) {
                        intentThemeFragment.reload(intentThemeViewPager.getAdapter().getPageTitle(i).toString());
                    }
                }
            }
        }

        ((IntentAdapter)intentThemeViewPager.getAdapter()).clearAdapter();
        for (IntentTheme intentTheme : IntentsManager.getInstance(getContext()).intentThemes()) {
            String themeName = intentTheme.getTheme_name();
            ((IntentAdapter)intentThemeViewPager.getAdapter()).addFragment(IntentThemeFragment.newInstance(themeName), themeName);
        }
        // Must follow the rebuild so the pager picks up the new page count and titles.
        intentThemeViewPager.getAdapter().notifyDataSetChanged();


    }

    /**
     * Static, so the flag is shared by every instance and survives fragment recreation; it is
     * changed only through setRecordingState.
     */
    private static boolean isRecordingOn = false;

    public static void setRecordingState(boolean isRecordingOn){
        KCameraFragment.isRecordingOn = isRecordingOn;
    }

    public static boolean isRecordingOn() {
        return isRecordingOn;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens once per fragment creation and is what lets dataReceived be called.
        IntentsManager.getInstance(getContext()).setIntentPanelChangeCallback(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sensor connection is paired with disconnectSensors in onStop.
        RalvovikSDK.connectSensors();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates start here and stop in onPause, so they run only while the fragment is resumed.
        RalvovikSDK.startSensorUpdates();
        // Re-applies the portrait lock each time the fragment resumes, since the host may have
        // changed it meanwhile.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPause() {
        // Updates are stopped before the base class pauses.
        RalvovikSDK.stopSensorUpdates();
        super.onPause();
    }

    @Override
    public void onStop() {
        RalvovikSDK.disconnectSensors();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The base class supplies the camera container; the overlay is inflated unattached and
        // then added as the last child so it draws above the preview. If the base returns null,
        // the overlay is dropped and null is returned.
        ViewGroup cameraView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
        View ralvovikCameraView = inflater.inflate(R.layout.ralvovik_camera_layout, container, false);
        if (cameraView != null){
            cameraView.addView(ralvovikCameraView);
        }
        return cameraView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getActivity() is non-null here because super.onAttach has just bound the activity.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Cached so getContext can return the activity without calling getActivity again.
        mActivity = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host action bar is hidden while the camera view is on screen and restored in
        // onDestroyView or when the fragment is hidden.
        toggleParentToolbarVisibility(false);
        initControls();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hidden fragment shows the bar again; a visible fragment hides it.
        if(hidden)
            toggleParentToolbarVisibility(true);
        else
            toggleParentToolbarVisibility(false);

        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroyView() {
        // Restores the bar before the view goes away so the host is not left without it.
        toggleParentToolbarVisibility(true);
        super.onDestroyView();
    }

    /**
     * Casts the host to AppCompatActivity; does nothing when the fragment is detached or the host
     * has no support action bar.
     */
    private void toggleParentToolbarVisibility(boolean makeVisible){
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if(appCompatActivity!=null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if(actionBar==null)
                return;
            if(!makeVisible){
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The tour flag is restored only when the key is present; otherwise it keeps its default
        // false.
        if(savedInstanceState!=null) {
            if (savedInstanceState.containsKey(IS_TOUR_VISIBLE)) {
                isTourvisible = savedInstanceState.getBoolean(IS_TOUR_VISIBLE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_TOUR_VISIBLE, isTourvisible);
    }

    // Analytics action tracking
    private void trackKCaptureEvent() {
        // Builds the capture properties from the fields stored by handlePhotoClick. The synonym
        // defaults to the intent name and is replaced by the emoji's first synonym when one
        // exists; selfie mode comes from the active camera and the orientation label from
        // orientationMode.
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance(getContext());
        HashMap<String, String> kCaptureProperties = new HashMap<>();
        kCaptureProperties.put("Image Captured", "Yes");
        kCaptureProperties.put("IntentCategory", currentIntentCategory.getName());
        kCaptureProperties.put("IntentName", currentIntentName);
        kCaptureProperties.put("IntentEmoji", currentIntentEmoji.getResource_name());
        String selectedSysnonym = currentIntentName;
        int selectedSysnonymIndex = 0;

        // Example: synonyms ["joy", "glee"] give "joy"; a null or empty list keeps
        // currentIntentName.
        if (currentIntentEmoji.getIntentSynonyms() != null && currentIntentEmoji.getIntentSynonyms().size() >= 1){
            selectedSysnonym = currentIntentEmoji.getIntentSynonyms().get(selectedSysnonymIndex);
        }

        kCaptureProperties.put("IntentSynonym", selectedSysnonym);
        kCaptureProperties.put("Is Selfie Mode", isFrontFacingCamera()? "Yes": "No");

        String orientation = "Portrait";
        if (orientationMode == kOrientationMode.kOrientationModeLandscape){
            orientation = "Landscape";
        }

        kCaptureProperties.put("Orientation Mode", orientation);
        analyticsManager.trackKCaptureEventOnIntentTapped(kCaptureProperties);
    }

    private void initControls() {

        // Each lookup is guarded, so a null view leaves the control fields null.
        View view = getView();
        // Switch Camera Button
        mSwitchCameraImageButton = (TextView) (view != null ? view.findViewById(R.id.swap_camera_image) : null);

        // Flash Mode Button
        mFlashImageButton = (ImageView) (view != null ? view.findViewById(R.id.camera_flash_mode_image) : null);
        // The tag is set to OFF here regardless of mKCameraFlashMode.
        if(mFlashImageButton != null)
            mFlashImageButton.setTag(RalvovikCameraFlashMode.OFF);

        // Audio recording mode change button
        audioRecImageTextView = (TextView) (view != null ? view.findViewById(R.id.camera_audio_rec_mode_image) : null);
        // Loads an icon font from the app assets and applies it to the audio and switch-camera
        // text views, so their string resources render as glyphs.
        Typeface iconFont = FontManager.getTypeface(getContext().getApplicationContext(), "fonts/fontawesome-webfont.ttf");

        FontManager.markAsIconContainer(audioRecImageTextView, iconFont);
        FontManager.markAsIconContainer(mSwitchCameraImageButton, iconFont);

        audioMode = getAudioMode();
        if(audioMode==null){
            audioMode = RalvovikAudioMode.AUDIO_MODE_OFF; // By Defalut Audio mode off
        }

        // ON maps to the microphone glyph and OFF to the slashed microphone.
        int audioModeId = -1;
        switch (audioMode){
            case AUDIO_MODE_ON: audioModeId = R.string.fa_microphone; break;
            case AUDIO_MODE_OFF: audioModeId = R.string.fa_microphone_slash; break;
        }

        audioRecImageTextView.setText(getResources().getString(audioModeId));
        // The tag holds the enum name as a String, the same form toggleAudioMode writes.
        audioRecImageTextView.setTag(audioMode.name());


        mSwitchCameraImageButton.setOnClickListener(mOnClickListener);
        mFlashImageButton.setOnClickListener(mOnClickListener);
        audioRecImageTextView.setOnClickListener(mOnClickListener);

        // Registers this fragment so the base class delivers the captured bitmap to
        // onPictureTaken.
        setCameraCallback(this);

        initIntentTheme();

        // The preview is a shared instance; initPreviewLayout binds it to this fragment and its
        // view.
        kCameraPreview = KCameraPreview.getInstance();
        kCameraPreview.initPreviewLayout(this, view);
    }

    /**
     * Maps the stored recording flag to a mode; with no preferences set, the mode is OFF.
     */
    private RalvovikAudioMode getAudioMode() {
        KUserPreferences kUserPreferences = RalvovikSDK.getUserPreferences();
        if(kUserPreferences==null)
            return RalvovikAudioMode.AUDIO_MODE_OFF;
        return kUserPreferences.isAudioRecordingEnabled()?
                RalvovikAudioMode.AUDIO_MODE_ON:RalvovikAudioMode.AUDIO_MODE_OFF;
    }

    /**
     * Pages are built with the child fragment manager, one per theme in manager order, each titled
     * with its theme name; dataReceived later matches page titles against theme names.
     */
    private void initIntentTheme() {
        if(getView()!=null) {
            intentThemeViewPager = (ViewPager) getView().findViewById(R.id.intent_theme_viewpager);
        }
        intentThemePagerAdapter = new IntentAdapter(getChildFragmentManager());
        for (IntentTheme intentTheme : IntentsManager.getInstance(getContext()).intentThemes()) {
            String themeName = intentTheme.getTheme_name();
            intentThemePagerAdapter.addFragment(IntentThemeFragment.newInstance(themeName), themeName);
        }
        intentThemeViewPager.setAdapter(intentThemePagerAdapter);
        intentThemeViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page selection shows the theme name and then activates hints; both helpers
                // look up the fragment at the current item.
                displayThemeName(intentThemeViewPager);
                activateLocationHintCategory(intentThemeViewPager);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Activates the location category hint and the preferred camera hint on the current page,
     * passing this fragment in for the camera hint.
     */
    private void activateLocationHintCategory(ViewPager intentThemeViewPager) {
        IntentThemeFragment intentThemeFragment = (IntentThemeFragment) ((FragmentStatePagerAdapter) intentThemeViewPager.getAdapter())
                .getItem(intentThemeViewPager.getCurrentItem());
        intentThemeFragment.activateLocationCategoryHint();
        intentThemeFragment.activatePreferredCameraHint(this);
    }

    private void displayThemeName(ViewPager intentThemeViewPager) {
        IntentThemeFragment intentThemeFragment = (IntentThemeFragment) ((FragmentStatePagerAdapter) intentThemeViewPager.getAdapter())
                .getItem(intentThemeViewPager.getCurrentItem());
        intentThemeFragment.displayThemeName();
    }

    /**
     * INVISIBLE rather than GONE keeps the button's layout space, so neighbouring controls do not
     * shift.
     */
    private void setFlashModeVisibility(boolean value) {
        if (mFlashImageButton != null) {
            if (value) {
                mFlashImageButton.setVisibility(View.VISIBLE);
            } else {
                mFlashImageButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // hasFlash is checked after switchCamera, so the flash button's visibility follows the
            // camera now active.
            if (id == R.id.swap_camera_image) {
                switchCamera();
                if (!hasFlash()) {
                    setFlashModeVisibility(false);
                } else {
                    setFlashModeVisibility(true);
                }
            } else if (id == R.id.camera_flash_mode_image) {
                switchCameraFlashMode();
            } else if (id == R.id.camera_audio_rec_mode_image) {
                toggleAudioMode();
            }
        }
    };

    /**
     * Panel clicks stay disabled until onPictureTaken re-enables them. The intent fields are
     * stored before takePicture because trackKCaptureEvent reads them in the picture callback.
     */
    public void handlePhotoClick(IntentCategory currentIntentCategory, String currentIntentName, IntentEmoji currentIntentEmoji) {
        IntentPanelController.setViewClickState(getView(), false);

        Utils.setNonNewUserState(getContext().getApplicationContext(), true);

        this.currentIntentCategory = currentIntentCategory;
        this.currentIntentName = currentIntentName;
        this.currentIntentEmoji = currentIntentEmoji;

        takePicture();
    }



    @Override
    protected void rotateUI(int angle) {
        // Counter-rotates the controls so they stay upright: angle 90 gives 270, angle 0 gives
        // 360. Work is skipped when the angle has not changed; otherwise the three buttons and
        // every panel entry on the current theme page are rotated.
        int rotationAngle = 360 - angle;
        if(rememberedRotation!=rotationAngle) {
            rememberedRotation = rotationAngle;
            mSwitchCameraImageButton.setRotation(rotationAngle);
            mFlashImageButton.setRotation(rotationAngle);
            audioRecImageTextView.setRotation(rotationAngle);

            if (intentThemePagerAdapter != null && intentThemeViewPager != null) {
                IntentThemeFragment intentThemeFragment = (IntentThemeFragment) intentThemePagerAdapter
                        .getItem(intentThemeViewPager.getCurrentItem());
                if (intentThemeFragment != null) {
                    IntentPanelViewController intentPanelViewController = intentThemeFragment
                            .intentPanelViewController();
                    if (intentPanelViewController != null)

                        for (IntentPanelViewController.Entry entry : intentPanelViewController.entries()) {
                            entry.intentPanelFragment.rotateIntent(rotationAngle);
                        }
                }
            }
        }
    }

    private void setCameraCurrentFlashMode() {
        // Store it for use when initializing camera
        if (mFlashImageButton == null)
            return;
        // Each case applies the mode to the camera, shows its icon and stores it as the button
        // tag.
        switch (mKCameraFlashMode) {
            case OFF:
                setFlashMode(RalvovikCameraFlashMode.OFF);
                mFlashImageButton.setImageResource(R.drawable.flash_off_untapped);
                mFlashImageButton.setTag(RalvovikCameraFlashMode.OFF);
                break;
            case ON:
                setFlashMode(RalvovikCameraFlashMode.ON);
                mFlashImageButton.setImageResource(R.drawable.flash_on_untapped);
                mFlashImageButton.setTag(RalvovikCameraFlashMode.ON);
                break;
            case AUTO:
                setFlashMode(RalvovikCameraFlashMode.AUTO);
                mFlashImageButton.setImageResource(R.drawable.flash_auto_untapped);
                mFlashImageButton.setTag(RalvovikCameraFlashMode.AUTO);
                break;
        }

        // The saved value is the enum ordinal, so its meaning depends on the order of
        // RalvovikCameraFlashMode constants.
        SharedPrefUtils.setIntInPreference(getContext().getApplicationContext(),
                FLASH_MODE,
                mKCameraFlashMode.ordinal());
    }

    private void switchCameraFlashMode() {
        // Cycles OFF to ON to AUTO and back to OFF; any other value goes to AUTO.
        switch (mKCameraFlashMode) {
            case OFF:
                mKCameraFlashMode = RalvovikCameraFlashMode.ON;
                break;
            case ON:
                mKCameraFlashMode = RalvovikCameraFlashMode.AUTO;
                break;
            case AUTO:
                mKCameraFlashMode = RalvovikCameraFlashMode.OFF;
                break;
            default:
                mKCameraFlashMode = RalvovikCameraFlashMode.AUTO;
                break;
        }
        setCameraCurrentFlashMode();
    }


    /**
     * Flips the mode and updates glyph and tag to match, then stores preferences built from the
     * new flag, which getAudioMode reads on the next initControls.
     */
    private void toggleAudioMode() {
        boolean isAudioEnabled = false;
        switch (audioMode){
            case AUDIO_MODE_ON: {
                audioMode = RalvovikAudioMode.AUDIO_MODE_OFF;
                audioRecImageTextView.setText(getResources().getString(R.string.fa_microphone_slash));
                audioRecImageTextView.setTag(RalvovikAudioMode.AUDIO_MODE_OFF.name());
                isAudioEnabled = false;
            }break;

            case AUDIO_MODE_OFF: {
                audioMode = RalvovikAudioMode.AUDIO_MODE_ON;
                audioRecImageTextView.setText(getResources().getString(R.string.fa_microphone));
                audioRecImageTextView.setTag(RalvovikAudioMode.AUDIO_MODE_ON.name());
                isAudioEnabled = true;
            }break;
        }
        KUserPreferences kUserPreferences = new KUserPreferences.KUserPreferencesBuilder()
                .audioRecordingEnabled(isAudioEnabled).build();
        RalvovikSDK.setUserPreferences(kUserPreferences);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Orientations other than landscape and portrait leave the stored mode unchanged.
            orientationMode = kOrientationMode.kOrientationModeLandscape;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationMode = kOrientationMode.kOrientationModePortrait;
        }
    }

    @Override
    public Activity getContext() {
        // Lazily caches the activity and returns it typed as Activity, narrowing the base return
        // type.
        if (mActivity == null) {
            mActivity = getActivity();
        }
        return mActivity;
    }

    @Override
    public IntentPanelFragment.IntentPanelConfig getIntentPanelConfig() {
        return intentPanelConfig;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the portrait lock taken in onAttach, onCreateView and onResume.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public boolean onBackPressed() {
        // Returns true only when the preview consumed the back press; false, including before
        // initControls ran, lets the caller handle it.
        if (kCameraPreview != null && kCameraPreview.onBackPress()){
            return true;
        }
        return false;
    }
}
