/*
 * Applies bundled Roboto fonts to TextViews: a style code selects an asset file name, and the
 * Typeface built from that asset is kept in a static table keyed by file name, created from assets
 * only while it is missing from the table.
 */
package io.ralvovik.sdk.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Hashtable;

public class FontUtils {



    public static final int ROBOTO_REGULAR = 0;

    public static final int ROBOTO_CONDENSED_LIGHT = 1;

    public static final int ROBOTO_CONDENSED_REGULAR = 2;

    public static final int ROBOTO_MEDIUM = 3;


    private static final String FONT_ROBOTO_REGULAR = "Roboto-Regular.ttf";

    private static final String FONT_ROBOTO_CONDENSED_LIGHT = "RobotoCondensed-Light.ttf";

    private static final String FONT_ROBOTO_CONDENSED_REGULAR = "roboto-condensed.regular.ttf";

    private static final String FONT_ROBOTO_MEDIUM = "Roboto-Medium.ttf";





    private static final Hashtable<String, Typeface> typfaceCache = new Hashtable<String, Typeface>();


    /**
     * The caller's AssetManager must hold these files at the assets root, since the names carry no
     * folder.
     */
    public static void setCustomFontFor(AssetManager assetsManager, TextView textView, int fontStyleCode ) {
        textView.setTypeface(getFontType(assetsManager, FontUtils.getfontPath(fontStyleCode)));
    }

    /**
     * Codes outside 0 to 3 fall through the switch to the Roboto-Regular default, so code 7 gives
     * "Roboto-Regular.ttf".
     */
    private static String getfontPath(int fontCode) {
        String fontPath = FONT_ROBOTO_REGULAR;

        switch (fontCode) {

            case ROBOTO_REGULAR:
                fontPath = FONT_ROBOTO_REGULAR;
                break;

            case ROBOTO_CONDENSED_LIGHT:
                fontPath = FONT_ROBOTO_CONDENSED_LIGHT;
                break;

            case ROBOTO_CONDENSED_REGULAR:
                fontPath = FONT_ROBOTO_CONDENSED_REGULAR;
                break;

            case ROBOTO_MEDIUM:
                fontPath = FONT_ROBOTO_MEDIUM;
                break;

        }
        return fontPath;
    }
    private static Typeface getFontType(AssetManager assetsManager, String fontPath) {

        if (!typfaceCache.contains(fontPath)) {
            FontUtils.fetch(assetsManager, fontPath);
        }

        return typfaceCache.get(fontPath);
    }


    /**
     * Check and insert happen under the table's lock, so concurrent callers create one Typeface
     * per path; a failed load logs, caches nothing and returns null, so the next call retries.
     */
    private static Typeface fetch(AssetManager assetManager, String assetPath) {

        synchronized (typfaceCache) {
            if (!typfaceCache.containsKey(assetPath)) {

                try {
                    Typeface t = Typeface.createFromAsset(assetManager, assetPath);
                    typfaceCache.put(assetPath, t);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return typfaceCache.get(assetPath);
        }
    }

}
