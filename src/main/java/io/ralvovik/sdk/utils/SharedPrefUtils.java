/*
 * Reads and writes values in the app's default SharedPreferences; writes use commit, which saves
 * synchronously and reports success.
 */
package io.ralvovik.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefUtils {
    public static boolean setIntInPreference(Context context, String Key, int val) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt(Key, val) .commit();
    }

    public static String getRecentAudioPath(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no path has been stored yet.
        return sp.getString(Constants.SharedPrefKey.PREF_LAST_AUDIO_PATH, null);
    }

    public static void setRecentAudioPath(Context context, String filePath) {
        // A null context makes the write a silent no-op, and the commit result is dropped.
        if (context == null) {
            return;
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(Constants.SharedPrefKey.PREF_LAST_AUDIO_PATH, filePath).commit();
    }
}
