/*
 * Carries the display settings for intents: a colour, font styles, text colours for intents and
 * categories, and a transparency value. Each field keeps its default of null or 0.0 when its key
 * is absent from the deserialised data.
 */
package io.ralvovik.sdk.intentskit;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IntentStyle {

    @JsonProperty("color")
    String color = null;

    @JsonProperty("intent_font_style")
    String intentFontStyle = null;

    @JsonProperty("intent_category_font_style")
    String intentCategoryFontStyle = null;

    @JsonProperty("transparent")
    float transparency =  0.0f;

    @JsonProperty("intent_font_text_color")
    String intentLabelTextColor = null;

    @JsonProperty("intent_category_font_text_color")
    String intentCategoryTextColor = null;

  public String getIntentLabelTextColor() {
    return intentLabelTextColor;
  }

  public String getIntentCategoryTextColor() {
    return intentCategoryTextColor;
  }

  public String getColor() {
        return color;
    }

    public String getIntentFontStyle() {
        return intentFontStyle;
    }

    public String getIntentCategoryFontStyle() {
        return intentCategoryFontStyle;
    }

    public float getTransparency() {
            return transparency;
        }

    /**
     * Protected, so code outside this package and its subclasses cannot create one directly.
     */
    protected IntentStyle() {
    }
}
