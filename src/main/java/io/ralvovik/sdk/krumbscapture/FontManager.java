/*
 * Caches typefaces loaded from asset paths, and sets a typeface on one TextView or on every
 * TextView in a view tree.
 */
package io.ralvovik.sdk.krumbscapture;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads icon fonts from the assets once per path and applies them to icon views.
 */
public class FontManager {

    /**
     * Keyed by asset path and shared by all callers. Entries are never removed, so each font is
     * read from the assets only once.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>();

    public static Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = typefaceCache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            typefaceCache.put(assetPath, typeface);
        }
        return typeface;
    }

    /**
     * Sets the typeface on a TextView, or on every TextView below a ViewGroup. A null view is
     * ignored.
     */
    public static void markAsIconContainer(View v, Typeface typeface) {
        // Recurses through nested groups. Any TextView subclass, such as a Button, gets the
        // typeface; other leaf views are skipped.
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                markAsIconContainer(viewGroup.getChildAt(i), typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}
