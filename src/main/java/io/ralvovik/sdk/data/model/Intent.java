/*
 * Mutable record of an intent expression's id, name, display name, context name, emoji code and a
 * Long id. It is exposed both as public fields and through getter and setter pairs that read and
 * write those same fields directly.
 */
package io.ralvovik.sdk.data.model;

public class Intent {
    /**
     * Primitive, so it reads 0 when never set, unlike id, which stays null.
     */
    public int intentExpressionId;
    public String intentExpressionName;
    public String intentExpressionDisplayName;
    public String contextName;
    public String emojiCode;
    public Long id;

    public int getIntentExpressionId() {
        return intentExpressionId;
    }

    public void setIntentExpressionId(int intentExpressionId) {
        this.intentExpressionId = intentExpressionId;
    }

    public String getIntentExpressionName() {
        return intentExpressionName;
    }

    public void setIntentExpressionName(String intentExpressionName) {
        this.intentExpressionName = intentExpressionName;
    }

    public String getIntentExpressionDisplayName() {
        return intentExpressionDisplayName;
    }

    public void setIntentExpressionDisplayName(String intentExpressionDisplayName) {
        this.intentExpressionDisplayName = intentExpressionDisplayName;
    }

    public String getContextName() {
        return contextName;
    }

    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getEmojiCode() {
        return emojiCode;
    }

    public void setEmojiCode(String emojiCode) {
        this.emojiCode = emojiCode;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
