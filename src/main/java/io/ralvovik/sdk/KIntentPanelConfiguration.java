/*
 * Holds the colors, fonts, typeface styles and text sizes for the intent panel bar and its emoji
 * labels, starting from fixed defaults. Callers fill a KIntentPanelConfigurationBuilder, and
 * build() hands it to newInstance, which lays only the fields the builder set over a fresh default
 * instance. Values are read back through getIntentPanelBarColor and the two style getters, which
 * wrap the current fields in new style objects. The style classes have private constructors, so
 * outside code gets them only from those getters, may change them with their setters, and can pass
 * them back into a builder.
 */
package io.ralvovik.sdk;

import android.graphics.Color;
import android.graphics.Typeface;

import io.ralvovik.sdk.utils.Utils;

public class KIntentPanelConfiguration {

    /**
     * Font families are given as .ttf file names and text sizes as strings with an sp suffix; this
     * class stores and returns them without parsing.
     */
    private String emojiFontFamily = "RobotoCondensed-Italic.ttf";
    private int emojiFontTypefaceStyle = Typeface.ITALIC;
    private int emojiTextColor = Color.WHITE;
    private String emojiTextSize = "12sp";

    /**
     * Color.parseColor runs once per instance, and colors are kept as packed ARGB ints, so the
     * color getters return ints rather than hex strings.
     */
    private int intentPanelBarColor = Color.parseColor("#059c7b");
    private String intentPanelBarFontFamily = "Roboto-Medium.ttf";
    private int intentPanelBarFontTypefaceStyle = Typeface.NORMAL;
    private int intentPanelBarTextColor = Color.WHITE;
    private String intentPanelBarTextSize = "16sp";

    /**
     * Copies only the builder fields that were set. A null string or color, or a -1 typeface style,
     * means "unset", so a builder with nothing set yields exactly the defaults above.
     */
    private static KIntentPanelConfiguration newInstance(KIntentPanelConfigurationBuilder builder) {
        KIntentPanelConfiguration kIntentPanelConfiguration = new KIntentPanelConfiguration();
        // For example, intentEmojiTextStyle(null, -1, "14sp", "#ffffff") keeps the default emoji
        // font family and style but takes the new size and color.
        if (builder.emojiFontFamily != null) {
            kIntentPanelConfiguration.emojiFontFamily = builder.emojiFontFamily;
        }
        if (builder.emojiFontTypefaceStyle != -1) {
            kIntentPanelConfiguration.emojiFontTypefaceStyle = builder.emojiFontTypefaceStyle;
        }
        if (builder.emojiTextColor != null) {
            kIntentPanelConfiguration.emojiTextColor = builder.emojiTextColor;
        }
        if (builder.emojiTextSize != null) {
            kIntentPanelConfiguration.emojiTextSize = builder.emojiTextSize;
        }
        if (builder.intentPanelBarColor != null) {
            kIntentPanelConfiguration.intentPanelBarColor = builder.intentPanelBarColor;
        }
        if (builder.intentPanelBarFontFamily != null) {
            kIntentPanelConfiguration.intentPanelBarFontFamily = builder.intentPanelBarFontFamily;
        }
        if (builder.intentPanelBarFontTypefaceStyle != -1) {
            kIntentPanelConfiguration.intentPanelBarFontTypefaceStyle = builder.intentPanelBarFontTypefaceStyle;
        }
        if (builder.intentPanelBarTextColor != null) {
            kIntentPanelConfiguration.intentPanelBarTextColor = builder.intentPanelBarTextColor;
        }
        if (builder.intentPanelBarTextSize != null) {
            kIntentPanelConfiguration.intentPanelBarTextSize = builder.intentPanelBarTextSize;
        }

        return kIntentPanelConfiguration;
    }


    /**
     * These start values must stay the sentinels that newInstance checks: null for strings and
     * colors (any int is a valid color), -1 for typeface styles.
     */
    public static class KIntentPanelConfigurationBuilder {

        private String emojiFontFamily = null;
        private int emojiFontTypefaceStyle = -1;
        private Integer emojiTextColor = null;
        private String emojiTextSize = null;

        private Integer intentPanelBarColor = null;
        private String intentPanelBarFontFamily = null;
        private int intentPanelBarFontTypefaceStyle = -1;
        private Integer intentPanelBarTextColor = null;
        private String intentPanelBarTextSize = null;

        public KIntentPanelConfigurationBuilder() {}

        /**
         * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
         * hex value fails at this call rather than at build().
         */
        public KIntentPanelConfigurationBuilder intentPanelBarColor(String themeColorHex) {

            this.intentPanelBarColor = Color.parseColor(themeColorHex);
            return KIntentPanelConfigurationBuilder.this;
        }

        /**
         * Builds an opaque RGB color and passes it with alpha to Utils.addAlpha; either overload
         * overwrites whatever bar color an earlier call set.
         */
        public KIntentPanelConfigurationBuilder intentPanelBarColor(int alpha, int red, int green, int blue) {

            this.intentPanelBarColor = Utils.addAlpha(Color.rgb(red, green, blue), alpha);
            return KIntentPanelConfigurationBuilder.this;
        }

        /**
         * Sets all four bar text fields at once; null for a string or -1 for the style leaves that
         * field at its default, while the color is always set because it is parsed here.
         */
        public KIntentPanelConfigurationBuilder intentPanelTextStyle(String fontFamily, int typeFaceStyle, String textSize, String textColorHex) {

            this.intentPanelBarFontFamily = fontFamily;
            this.intentPanelBarFontTypefaceStyle = typeFaceStyle;
            this.intentPanelBarTextSize = textSize;
            this.intentPanelBarTextColor = Color.parseColor(textColorHex);
            return KIntentPanelConfigurationBuilder.this;
        }

        /**
         * Copies from a style object, such as one taken from getIntentPanelCategoryTextStyle and
         * changed through its setters. Its int color is autoboxed and never null, so it always
         * replaces the default color.
         */
        public KIntentPanelConfigurationBuilder intentPanelTextStyle(IntentPanelCategoryTextStyle intentPanelCategoryTextStyle) {

            this.intentPanelBarFontFamily = intentPanelCategoryTextStyle.getFontFamily();
            this.intentPanelBarFontTypefaceStyle = intentPanelCategoryTextStyle.getFontTypefaceStyle();
            this.intentPanelBarTextSize = intentPanelCategoryTextStyle.getTextSize();
            this.intentPanelBarTextColor = intentPanelCategoryTextStyle.getTextColor();
            return KIntentPanelConfigurationBuilder.this;
        }

        /**
         * Mirrors intentPanelTextStyle for the emoji fields; every overload overwrites rather than
         * merges, so the last call wins.
         */
        public KIntentPanelConfigurationBuilder intentEmojiTextStyle(String fontFamily, int typeFaceStyle, String textSize, String textColorHex) {

            this.emojiFontFamily = fontFamily;
            this.emojiFontTypefaceStyle = typeFaceStyle;
            this.emojiTextSize = textSize;
            this.emojiTextColor = Color.parseColor(textColorHex);
            return KIntentPanelConfigurationBuilder.this;
        }

        public KIntentPanelConfigurationBuilder intentEmojiTextStyle(IntentPanelEmojiTextStyle intentPanelEmojiTextStyle) {

            this.emojiFontFamily = intentPanelEmojiTextStyle.getFontFamily();
            this.emojiFontTypefaceStyle = intentPanelEmojiTextStyle.getFontTypefaceStyle();
            this.emojiTextSize = intentPanelEmojiTextStyle.getTextSize();
            this.emojiTextColor = intentPanelEmojiTextStyle.getTextColor();
            return KIntentPanelConfigurationBuilder.this;
        }

        /**
         * May be called repeatedly; each call makes a new configuration from the builder's current
         * fields.
         */
        public KIntentPanelConfiguration build() {

            return newInstance(KIntentPanelConfigurationBuilder.this);
        }
    }


    /**
     * Its constructor is private, so only classes nested in KIntentPanelConfiguration can create
     * or extend it.
     */
    public static abstract class IntentPanelTextStyle {

        private String fontFamily;
        private int fontTypefaceStyle;
        private int textColor;
        private String textSize;

        private IntentPanelTextStyle(String fontFamily, int fontTypefaceStyle, int textColor, String textSize) {

            this.fontFamily = fontFamily;
            this.fontTypefaceStyle = fontTypefaceStyle;
            this.textColor = textColor;
            this.textSize = textSize;
        }

        public int getFontTypefaceStyle() {

            return fontTypefaceStyle;
        }

        public int getTextColor() {

            return textColor;
        }

        public String getFontFamily() {

            return fontFamily;
        }

        public String getTextSize() {

            return textSize;
        }

        public void setFontFamily(String fontFamily) {

            this.fontFamily = fontFamily;
        }

        public void setFontTypefaceStyle(int fontTypefaceStyle) {

            this.fontTypefaceStyle = fontTypefaceStyle;
        }

        public void setTextColor(int textColor) {

            this.textColor = textColor;
        }

        /**
         * Stores the parsed int; if parseColor throws, the assignment never runs and the old color
         * stays.
         */
        public void setTextColor(String textColor) {

            this.textColor = Color.parseColor(textColor);
        }

        public void setTextSize(String textSize) {

            this.textSize = textSize;
        }
    }

    public static class IntentPanelCategoryTextStyle extends IntentPanelTextStyle {

        private IntentPanelCategoryTextStyle(String fontFamily, int fontTypefaceStyle, int textColor, String textSize) {

            super(fontFamily, fontTypefaceStyle, textColor, textSize);
        }
    }

    public static class IntentPanelEmojiTextStyle extends IntentPanelTextStyle {

        private IntentPanelEmojiTextStyle(String fontFamily, int fontTypefaceStyle, int textColor, String textSize) {

            super(fontFamily, fontTypefaceStyle, textColor, textSize);
        }
    }

    public int getIntentPanelBarColor() {

        return intentPanelBarColor;
    }

    /**
     * Returns a new object on each call; changing it through its setters leaves this configuration
     * unchanged, and passing it to a builder yields a new configuration.
     */
    public IntentPanelCategoryTextStyle getIntentPanelCategoryTextStyle() {

        return new IntentPanelCategoryTextStyle(intentPanelBarFontFamily, intentPanelBarFontTypefaceStyle, intentPanelBarTextColor, intentPanelBarTextSize);
    }

    /**
     * Same as getIntentPanelCategoryTextStyle, but filled from the emoji fields.
     */
    public IntentPanelEmojiTextStyle getIntentPanelEmojiTextStyle() {

        return new IntentPanelEmojiTextStyle(emojiFontFamily, emojiFontTypefaceStyle, emojiTextColor, emojiTextSize);
    }
}
