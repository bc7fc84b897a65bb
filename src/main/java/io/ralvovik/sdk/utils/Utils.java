/*
 * Stateless helpers for colour alpha, null-safe equality and hashing, view visibility, hiding the
 * soft keyboard and storing the first-photo preference.
 */
package io.ralvovik.sdk.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

public class Utils {

    /**
     * Preference key, in the default SharedPreferences, set once the user has taken a first photo.
     */
    private static final String IS_NON_NEW_USER = "is_non_new_user";

    /**
     * Replaces the alpha of the color with alpha, 0 to 255.
     */
    public static int addAlpha(int color, int alpha) {
        // The mask keeps the RGB bits and only the low 8 bits of alpha: color 0xFF112233 with
        // alpha 128 gives 0x80112233.
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * Replaces the alpha of the color with a fraction of full opacity, e.g. 0.5f gives alpha 128.
     */
    public static int addAlpha(int color, float alphaFraction) {
        // 0.5f × 255 = 127.5, which rounds to 128.
        return addAlpha(color, Math.round(alphaFraction * 255));
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; a null and a non-null value never are.
        return (a == b) || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        // Hashes the values in the same way as Arrays.hashCode, so the order of the arguments
        // changes the result.
        return Arrays.hashCode(values);
    }

    /**
     * true shows the view, false removes it from the layout (GONE).
     */
    public static void setVisibilityOf(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setNonNewUserState(Context context, boolean nonNewUser) {
        // apply writes to disk in the background, but readers of the same preferences see the new
        // value at once.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(IS_NON_NEW_USER, nonNewUser).apply();
    }
}
