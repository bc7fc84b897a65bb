/*
 * Keeps one analytics object per application context and writes every tracked event to the Android
 * log under a single tag.
 */
package io.ralvovik.sdk.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

/**
 * Analytics facade, one per application context. Events are written to the log.
 */
public class AnalyticsManager {

    private static final String TAG = "RALVOVIK-ANALYTICS";
    private static AnalyticsManager instance = null;

    private final Context context;

    private AnalyticsManager(Context context) {
        this.context = context;
    }

    public static synchronized AnalyticsManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new instance replaces the old one when the call comes with a different application
        // context. Contexts are compared by identity, and the stored context serves only this
        // check.
        if (instance == null || instance.context != appContext) {
            instance = new AnalyticsManager(appContext);
        }
        return instance;
    }

    public void trackKCaptureEventOnIntentTapped(Map<String, String> properties) {
        // The properties are logged through the map's toString.
        Log.i(TAG, "K-CAPTURE " + properties);
    }

    public void track(String eventName, JSONObject properties) {
        Log.i(TAG, eventName + " " + properties);
    }
}
