/*
 * Host activity that gives the SDK one full-screen container and hands control to it. onCreate
 * initializes the SDK, registers a user and an upload listener, then waits for the ready callback
 * before starting capture in the container. Capture results come back through captureCompleted,
 * and back presses go to the SDK first. Logging is the only handling of results.
 */
package io.ralvovik.sdk.example;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.RalvovikUser;
import io.ralvovik.sdk.data.model.Media;
import io.ralvovik.sdk.krumbscapture.KCaptureCompleteListener;
import io.ralvovik.sdk.krumbscapture.KMediaUploadListener;

import java.net.URL;
import java.util.Map;

/**
 * The host app: embeds the SDK as RalvovikSDK's Javadoc shows, in one container.
 */
public class ExampleActivity extends AppCompatActivity implements KCaptureCompleteListener {

    /** The backend stand-in's example app (stubs/data/apps.json). */
    public static final String APP_ID = "demo-app";
    /**
     * Passed with APP_ID to RalvovikSDK.initialize in onCreate.
     */
    public static final String CLIENT_KEY = "demo-client-key-7f3a9c";

    /**
     * Generated in onCreate and read later by the ready callback, so it must be set before that
     * callback can run.
     */
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the AppCompat base finds an AppCompat theme
        // when it creates the window.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // No layout resource gives the container an id, so one is generated for startCapture to
        // find the container.
        containerId = View.generateViewId();
        container.setId(containerId);
        setContentView(container);

        RalvovikSDK.initialize(getApplicationContext(), APP_ID, CLIENT_KEY);
        RalvovikSDK.registerUser(new RalvovikUser.RalvovikUserBuilder()
                .email("example@example.com").firstName("Example").lastName("Developer")
                .userName("dev_example").build());
        RalvovikSDK.setKMediaUploadListener(getApplication(), new KMediaUploadListener() {
            @Override
            public void onMediaUpload(String uniqueMediaID, MediaUploadStatus status, Media.MediaType mediaType, URL resourceURL) {
                Log.i("EXAMPLE", "upload " + uniqueMediaID + " " + status + " " + mediaType + " " + resourceURL);
            }
        });
        // Capture starts only from this callback, once the SDK reports it is ready, and not
        // directly after initialize.
        RalvovikSDK.setKCaptureReadyCallback(new RalvovikSDK.KCaptureReadyCallback() {
            @Override
            public void onKCaptureReady() {
                RalvovikSDK.startCapture(containerId, ExampleActivity.this, ExampleActivity.this);
            }
        });
    }

    @Override
    public void captureCompleted(CompletionState completionState, boolean isAudioCaptured, Map<String, Object> captureData) {
        Log.i("EXAMPLE", "capture " + completionState + " audio=" + isAudioCaptured + " " + captureData);
    }

    @Override
    public void onBackPressed() {
        // A true result means the SDK used the press. Only otherwise does the activity handle it
        // and finish as usual.
        if (!RalvovikSDK.onBackPress(this)) {
            super.onBackPressed();
        }
    }
}
