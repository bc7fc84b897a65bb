/*
 * Gives the rest of the package one shared object for string reads and writes; each call reopens
 * the preferences file with the Context it is passed, so no Context is kept between calls.
 */
package io.ralvovik.sdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import io.ralvovik.sdk.RalvovikSDK;

/**
 * Thin wrapper over SharedPreferences. Every key lives in one private preferences file named by
 * RalvovikSDK.applicationId().
 */
class LocalStorage {
    private static LocalStorage localStorage = null;

    private LocalStorage() {}

    static LocalStorage getInstance() {
        if (localStorage == null) {
            localStorage = new LocalStorage();
        }
        return localStorage;
    }

    String getValue(Context context, String key) {
        SharedPreferences values = context.getSharedPreferences(RalvovikSDK.applicationId(), Context.MODE_PRIVATE);
        return values.getString(key, null);
    }

    void setValue(Context context, String key, String value) {
        SharedPreferences values = context.getSharedPreferences(RalvovikSDK.applicationId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = values.edit();
        editor.putString(key, value);
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getValue right after sees the new value; passing a null value removes the key.
        editor.apply();
    }
}
