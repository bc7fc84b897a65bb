package io.ralvovik.sdk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import bolts.Task;

import de.greenrobot.event.EventBus;

import io.ralvovik.sdk.api.RealtimeDatabase;
import io.ralvovik.sdk.data.model.Media;
import io.ralvovik.sdk.intentskit.IntentsManager;
import io.ralvovik.sdk.krumbscapture.KCaptureCompleteListener;
import io.ralvovik.sdk.krumbscapture.KCaptureProgressListener;
import io.ralvovik.sdk.krumbscapture.KMediaUploadListener;
import io.ralvovik.sdk.krumbscapture.fragment.IntentPanelFragment;
import io.ralvovik.sdk.krumbscapture.fragment.KCameraFragment;
import io.ralvovik.sdk.krumbscapture.location.PlaceType;
import io.ralvovik.sdk.krumbscapture.settings.KUserPreferences;
import io.ralvovik.sdk.sensors.RemoteApiClient;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.IdGenerator;
import io.ralvovik.sdk.utils.PermissionUtils;
import io.ralvovik.sdk.utils.RemoteUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;

/**
 * This class provides access to all the main functionalities of the Ralvovik SDK
 */

public class RalvovikSDK {

    /**
     * All state is static and is set by initialize. Until then, most methods below throw or do
     * nothing useful.
     */
    private static String applicationId;
    private static String clientKey;
    private static RalvovikUser registeredUser;
    private static Context context;
    private static boolean isCustomPlaceEnabled = false;
    private static RemoteApiClient remoteApiClient;
    private static SensorController sensorController;
    private static IntentsManager intentsManager;
    private static KUserPreferences userPreferences = null;
    private static KCaptureReadyCallback kCaptureReadyCallback = null;

    /**
     * Not instantiable. The throw also blocks construction through reflection.
     */
    private RalvovikSDK() {
        throw new AssertionError();
    }

    /**
     * This method is used to check if RalvovikSDK is initialized with correct applicationId and clientKey
     *
     * @return true if sdk is initialized, else false
     */

    public static boolean isSDKInitialized(){

        // Both keys must be non-null and non-empty.
        if(!isValidKey(applicationId()) ||!isValidKey(clientKey())){
            Log.i("RALVOVIK-INITILIZE", "AppId or Client kay is not valid");
            return false;
        }
        return true;
    }

    private static boolean isValidKey(final String key){
        if(key == null || key.equals("")){
            return false;
        }
        return true;
    }

    /**
     * This method is used to check if a custom place is available or not.
     * @return true is custom place is available, else false.
     *
     */

    public static boolean isCustomPlaceEnabled() {
        return isCustomPlaceEnabled;
    }

    /**
     *
     * @return this method returns the application ID
     */
    public static String applicationId() {

        return applicationId;
    }

    /**
     * This method returns the client key
     *
     * @return client key
     */

    public static String clientKey() {

        return clientKey;
    }

    /**
     * This method is used to initialize the Ralvovik SDK. When the keys are valid, this starts syncing the Ralvovik intents configuration with the Ralvovik remote backend in the background.
     * Supply the required params with the appropriate keys obtained from the Ralvovik remote API.
     *
     * @param context       the Android context
     * @param applicationId your Ralvovik generated APP ID
     * @param clientKey     your Ralvovik generated API Key
     */
    public static void initialize(Context context, String applicationId, String clientKey) {

        // The keys and context are stored before isSDKInitialized runs, because that check reads
        // them. With null or empty keys the local setup still happens, but the remote sync, the
        // custom place query and the place type map are skipped.
        RalvovikSDK.applicationId = applicationId;
        RalvovikSDK.clientKey = clientKey;
        RalvovikSDK.context = context;
        RealtimeDatabase.getInstance().init(context, applicationId, clientKey);
        intentsManager = IntentsManager.getInstance(RalvovikSDK.context);
        sensorController = SensorController.getInstance();
        registerSensors(RalvovikSDK.context);
        PermissionUtils.initialize(context);
        IdGenerator.getInstance().init(applicationId, clientKey);

        if(isSDKInitialized()) {
            customPlaceEnabled();
            intentsManager.syncToRemoteDB();
            PlaceType.buildPlaceTypeMapFrom(context.getAssets());
        }
    }


    /**
     * Sets the callback and fires it at once if the intents are already initialized.
     *
     * @param callback set the callback which is called when the KCapture Viewer is ready.
     */

    public static void setKCaptureReadyCallback(KCaptureReadyCallback callback){

        // A null callback is stored too, which clears any earlier one. If intents are not yet
        // initialized, the callback is only stored here.
        kCaptureReadyCallback = callback;
        if (IntentsManager.getInstance(context).IsIntentsInitialized() && kCaptureReadyCallback != null){
            kCaptureReadyCallback.onKCaptureReady();
        }

    }

    /**
     *
     * @return returns the callback registered for KCaptureView
     */

    public static KCaptureReadyCallback getKCaptureReadyCallback(){
        return kCaptureReadyCallback;
    }

    /**
     * Callback fired when the KCapture viewer is ready.
     */
    public interface KCaptureReadyCallback{
        public void onKCaptureReady();
    }

    /**
     * Use this method to register the current user. Sample usage:
     * <code>
     * RalvovikUser ralvovikUser = new RalvovikUser.RalvovikUserBuilder()
     * .email("example@example.com")
     * .firstName("Example")
     * .lastName("Developer")
     * .userName("dev_example")
     * .phoneNumber("9999999999")
     * .build();
     * RalvovikSDK.registerUser(ralvovikUser);
     * </code>
     *
     * @param ralvovikUser the user object
     */

    public static void registerUser(RalvovikUser ralvovikUser) {

        RalvovikSDK.registeredUser = ralvovikUser;
    }

    /**
     * Runs off the main thread. The flag only goes from false to true: any non-null response
     * counts as enabled. An exception ends up in the task, which is not kept, so the flag stays
     * false.
     */
    private static void customPlaceEnabled() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws IOException, JSONException {

                String queryURL = "https://api.sdk-vendor.example/v2/places";
                String result = RemoteUtils.queryRalvovikApi(queryURL, applicationId, clientKey);
                if (result != null) {
                    isCustomPlaceEnabled = true;
                }
                return null;
            }
        });
    }

    /**
     * This method is used to attach a broadcast listener that reports media uploads started by the application
     *
     * @param application the Application object of app
     * @param kMediaUploadListener the upload listener to receive the upload information related data
     */
    public static void setKMediaUploadListener(Application application, KMediaUploadListener kMediaUploadListener) {

        // Each call registers another set of lifecycle callbacks with its own receiver. Earlier
        // registrations are not removed.
        KBroadcastReceiver kBroadcastReceiver = new KBroadcastReceiver(kMediaUploadListener);
        application.registerActivityLifecycleCallbacks(new KCaptureLifeCycleCallbacks(kBroadcastReceiver));
    }

    private static class KBroadcastReceiver extends BroadcastReceiver {

        private final KMediaUploadListener kMediaUploadListener;

        KBroadcastReceiver(KMediaUploadListener kMediaUploadListener) {

            this.kMediaUploadListener = kMediaUploadListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any argument passed to onMediaUpload may be null. Missing extras stay null, and a
            // malformed URL is logged and passed on as null.
            KMediaUploadListener.MediaUploadStatus mediaUploadStatus = null;
            Media.MediaType mediaType = null;
            URL resourceURL = null;
            // The status and type extras must hold exact enum constant names. Any other value
            // makes valueOf throw IllegalArgumentException.
            if (intent.getStringExtra("RALVOVIK_MEDIA_UPLOAD_STATUS") != null) {
                mediaUploadStatus = KMediaUploadListener.MediaUploadStatus.valueOf(intent.getStringExtra("RALVOVIK_MEDIA_UPLOAD_STATUS"));
            }
            if (intent.getStringExtra("RALVOVIK_MEDIA_TYPE") != null) {
                mediaType = Media.MediaType.valueOf(intent.getStringExtra("RALVOVIK_MEDIA_TYPE"));
            }
            if (intent.getStringExtra("RALVOVIK_MEDIA_URL") != null) {
                try {
                    resourceURL = new URL(intent.getStringExtra("RALVOVIK_MEDIA_URL"));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            String uniqueMediaID = intent.getStringExtra("RALVOVIK_MEDIA_ID");
            kMediaUploadListener.onMediaUpload(uniqueMediaID, mediaUploadStatus, mediaType, resourceURL);
        }
    }

    /**
     * Only the first call creates the client, so it keeps the context from the first initialize.
     */
    private static void registerSensors(Context context) {

        if (remoteApiClient == null) {
            remoteApiClient = new RemoteApiClient(context);
        }
    }

    /**
     * Connects Ralvovik Sensors to the corresponding sensor backend services and registers the sensor controller with the event bus.
     */

    public static void connectSensors() {

        // initialize must have run first.
        if (remoteApiClient == null) {
            throw new RuntimeException("Sensors not Instantiated");
        }

        remoteApiClient.connect();

        // This guard stops repeated connects from registering the controller with EventBus twice.
        if (!EventBus.getDefault().isRegistered(sensorController)) {
            EventBus.getDefault().register(sensorController);
        }
    }

    /**
     * This method is used to ask Ralvovik Sensors to start updating data.
     */
    public static void startSensorUpdates() {

        // Requires initialize to have run first.
        remoteApiClient.startUpdates();
    }

    /**
     * This method is used to ask Ralvovik Sensors to stop updating data. Recommended to be called in the onStop() method of the activity where {@link RalvovikSDK#startSensorUpdates()} is called.
     */
    public static void stopSensorUpdates() {

        // Requires initialize to have run first.
        remoteApiClient.stopUpdates();
    }

    /**
     * Disconnects Ralvovik Sensors and unregisters the sensor controller from the event bus.
     */
    public static void disconnectSensors() {

        if (remoteApiClient == null) {
            throw new RuntimeException("Sensors not Instantiated");
        }

        remoteApiClient.disconnect();
        // Unregisters without checking, so this pairs with an earlier connectSensors.
        EventBus.getDefault().unregister(sensorController);
    }

    /**
     * Method to get the registered user, or an anonymous user object if no user is registered
     *
     * @return the registered or anonymous user object
     */

    public static RalvovikUser getRegisteredUser() {

        // Built once and cached, and a later registerUser replaces it. The anonymous id is kept in
        // preferences, so it stays the same across launches. This uses the context set by
        // initialize.
        if (registeredUser == null) {
            registeredUser = new RalvovikUser
                    .RalvovikUserBuilder()
                    .buildAnonymous(context);
        }
        return registeredUser;
    }

    /**
     * Method to access the KIntents subsystem of RalvovikSDK
     *
     * @return the KIntents engine that does intent theme listing and lookup
     */
    public static IntentsManager intentsManager() {

        // Throws AssertionError, which is an Error, so catch (Exception) blocks will not catch it.
        if (isInstantiated() && intentsManager != null) {
            return intentsManager;
        } else {
            throw new AssertionError("Intents Not Correctly Registered");
        }
    }

    /**
     * A RALVOVIK Viewer launch method that instantiates a RALVOVIK viewer with default settings in a proper FragmentContainer. Example:
     * <code>
     * RalvovikSDK.startCapture(R.id.container, (FragmentActivity) getActivity(), this);
     * </code>
     *
     * @param containerId the resource ID of the container where the Ralvovik Viewer will be placed (such as FrameLayout). The container's content is replaced by the Ralvovik Viewer fragment during capture, so ensure your container is dedicated exclusively to Ralvovik Viewer
     *
     * @param fragmentActivity the FragmentActivity of the fragment, which must match the activity the fragment is embedded in
     * @param captureCompleteListener object which implements the capture complete listener
     */
    public static void startCapture(final int containerId, final FragmentActivity fragmentActivity, final KCaptureCompleteListener captureCompleteListener) {

        // The checks run in this order: SDK instantiated, ready callback set, intents initialized.
        // The last one only logs and returns, without calling captureCompleteListener.
        if (!isInstantiated()) {
            throw new AssertionError("SDK Not Instantiated");
        }

        if (kCaptureReadyCallback == null) {
            throw new AssertionError("KCaptureReadyCallback Not Set. Use RalvovikSDK.setKCaptureReadyCallback()");
        }

        if (!IntentsManager.getInstance(context).IsIntentsInitialized()) {
            Log.e("RALVOVIK", "Ralvovik Intents Not Yet Initialized");
            return;
        }

        PermissionUtils.PermissionCompleteListener permissionCompleteListener = new PermissionUtils.PermissionCompleteListener() {
            @Override
            public void permissionCompleted(boolean isEssentialPermissionAvailable) {

                // Without the essential permissions, the capture ends as CAPTURE_CANCELLED with no
                // video and no krumb map.
                if (!isEssentialPermissionAvailable) {
                    captureCompleteListener.captureCompleted(KCaptureCompleteListener.CompletionState.CAPTURE_CANCELLED, false, null);
                    return;
                }

                // A new fragment is made for each capture. The listener below closes over this
                // instance, so it removes the right one.
                final KCameraFragment kCameraFragment = new KCameraFragment();

                KCaptureProgressListener captureProgressListener = new KCaptureProgressListener() {
                    @Override
                    public void onCaptureSaveInitiated() {

                        hideAndRemove();
                    }

                    @Override
                    public void onCaptureDiscarded() {

                        hideAndRemove();
                    }

                    private void hideAndRemove(){
                        // The view is hidden first because commit only schedules the removal.
                        // getView is null once the view is gone.
                        if (kCameraFragment.getView() != null) {
                            kCameraFragment.getView().setVisibility(View.INVISIBLE);
                        }
                        RalvovikCamera.getInstance().remove(fragmentActivity, kCameraFragment);
                    }

                    @Override
                    public void onCaptureCompleted(KCaptureCompleteListener.CompletionState completionState, boolean isVideo, Map<String, Object> krumbMap) {

                        captureCompleteListener.captureCompleted(completionState, isVideo, krumbMap);
                    }
                };
                RalvovikCamera.getInstance().launch(containerId, captureProgressListener, fragmentActivity, kCameraFragment);
            }
        };
        PermissionUtils.checkCapturePermissions(fragmentActivity, permissionCompleteListener);
    }

    /**
     * Method to acquire default styling options for the intent panel. Example:
     * <code>
     * KIntentPanelConfiguration configuration = RalvovikSDK.getIntentPanelViewConfigurationDefaults();
     * </code>
     *
     * @return The default styling of the intent panel
     */
    public static KIntentPanelConfiguration getIntentPanelViewConfigurationDefaults() {

        return new KIntentPanelConfiguration.KIntentPanelConfigurationBuilder()
                .build();
    }


    /**
     * Get the default theme. Use for themeName parameter in the {@link RalvovikSDK#setIntentPanelConfiguration} method.
     *
     * @return the default theme
     */
    public static String defaultThemeName() {
        // The default theme is named after the applicationId. new String throws
        // NullPointerException if initialize has not set it.
        return new String(applicationId);
    }


    /**
     * Set the intent panel configuration for the given intent theme. Does nothing if the theme is unknown.
     *
     * @param themeName           The intent theme to apply the configuration to.
     * @param iPanelViewConfiguration The intent panel view configuration to use which will be applied to the intent panel.
     */
    public static void setIntentPanelConfiguration(String themeName, KIntentPanelConfiguration iPanelViewConfiguration ) {

        // An unknown theme is ignored. An uninitialized SDK or a missing theme list throws
        // AssertionError instead.
        if (isInstantiated() && intentsManager != null && intentsManager.intentThemes() != null) {
            if(intentsManager.intentTheme(themeName) == null){
                return ;
            }

            IntentPanelFragment.IntentPanelConfig intentPanelConfig = intentsManager.intentTheme(themeName).intentPanelConfig();

            // Only the font families, text colors and bar color are copied into the theme.
            // Typeface style and text size are not read here.
            intentPanelConfig.setIntentCategoryFontStyle(iPanelViewConfiguration.getIntentPanelCategoryTextStyle().getFontFamily());
            intentPanelConfig.setIntentCategoryTextColor(iPanelViewConfiguration.getIntentPanelCategoryTextStyle().getTextColor());
            intentPanelConfig.setIntentPanelColor(iPanelViewConfiguration.getIntentPanelBarColor());

            intentPanelConfig.setIntentLabelFontStyle(iPanelViewConfiguration.getIntentPanelEmojiTextStyle().getFontFamily());
            intentPanelConfig.setIntentLabelFontTextColor(iPanelViewConfiguration.getIntentPanelEmojiTextStyle().getTextColor());

        } else {
            throw new AssertionError("Intents Not Correctly Registered");
        }
    }


    /**
     * A weaker check than isSDKInitialized: non-null values are enough, and empty keys pass.
     */
    private static boolean isInstantiated() {
        return !(applicationId == null || context == null || clientKey == null);
    }

    public static void setUserPreferences(KUserPreferences userPreferencValue) {

        userPreferences = userPreferencValue;
    }

    public static KUserPreferences getUserPreferences(){
        return userPreferences;
    }

    /**
     * Returns true when a camera fragment took the back press. The host activity should then skip
     * its own handling.
     */
    public static boolean onBackPress(FragmentActivity fragmentActivity) {
        return RalvovikCamera.getInstance().onBackPress(fragmentActivity);
    }

}
