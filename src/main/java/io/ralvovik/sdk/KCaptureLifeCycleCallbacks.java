/*
 * Ties one broadcast receiver for media upload actions to the lifecycle of the app's activities.
 * Once registered with the Application, it registers the receiver with LocalBroadcastManager on
 * every activity resume and removes it on every pause. Upload broadcasts therefore reach the
 * receiver only while an activity is in the foreground.
 */
package io.ralvovik.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import io.ralvovik.sdk.krumbscapture.KCaptureCompleteListener;

/**
 * Keeps the media upload receiver registered while an activity of the app is in the foreground.
 */
public class KCaptureLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Supplied by the creator and shared by all activities. The same instance is registered and
     * unregistered each time.
     */
    private final BroadcastReceiver receiver;

    public KCaptureLifeCycleCallbacks(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // When one activity replaces another, the old one pauses before the new one resumes, so
        // each registration follows the previous removal.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
                new IntentFilter(KCaptureCompleteListener.CAPTURE_MEDIA_UPLOAD_ACTION));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
