/*
 * Immutable record of one chosen intent emoji, its category, and the synonym and synonym index
 * used to pick it. Jackson serializes it only through the nested IntentInstanceSerializer. That
 * serializer flattens emoji and category fields into one JSON object with snake_case keys and
 * skips optional fields that are null or empty.
 */
package io.ralvovik.sdk.data.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.intentskit.IntentEmoji;

import java.io.IOException;

@JsonSerialize(using = IntentInstance.IntentInstanceSerializer.class)
public class IntentInstance {

    private final String usedSynonym;

    private final Integer usedSynonymIndex;

    private final IntentEmoji intent;

    private final IntentCategory intentCategory;

    public IntentInstance(String usedSynonym, Integer usedSynonymIndex, IntentEmoji intent, IntentCategory category) {
        this.usedSynonym = usedSynonym;
        this.intent = intent;
        this.usedSynonymIndex = usedSynonymIndex;
        this.intentCategory = category;
    }

    public static class IntentInstanceSerializer extends JsonSerializer<IntentInstance> {

        @Override
        public void serialize(IntentInstance intentInstance, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // When intent is null nothing is written at all, not even an empty object.
            if (intentInstance.intent != null) {
                jgen.writeStartObject();
                jgen.writeStringField("intent_name", intentInstance.intent.getName());
                jgen.writeNumberField("intent_index_in_category", intentInstance.intent.getIndexInCategory());
                // Both category keys are written together or not at all, depending on whether a
                // category was given.
                if (intentInstance.intentCategory != null) {
                    jgen.writeStringField("intent_category_name", intentInstance.intentCategory.getName());
                    jgen.writeStringField("intent_category_id", intentInstance.intentCategory.getId());
                }
                jgen.writeStringField("intent_emoji_id", intentInstance.intent.getId());
                jgen.writeStringField("intent_emoji_resource_name", intentInstance.intent.getResource_name());
                // Unicode and resource URI are written only when non-null and non-empty, so an
                // empty unicode string leaves the intent_emoji_unicode key out.
                if (intentInstance.intent.getUnicode() != null && !intentInstance.intent.getUnicode().isEmpty()) {
                    jgen.writeStringField("intent_emoji_unicode", intentInstance.intent.getUnicode());
                }
                if (intentInstance.intent.getResource_uri() != null && !intentInstance.intent.getResource_uri().isEmpty()) {
                    jgen.writeStringField("intent_emoji_resource_uri", intentInstance.intent.getResource_uri());
                }
                if (intentInstance.usedSynonym != null) {
                    jgen.writeStringField("intent_used_synonym", intentInstance.usedSynonym);
                }
                // The index is written unconditionally, unlike the synonym just above.
                jgen.writeNumberField("intent_used_synonym_index", intentInstance.usedSynonymIndex);
                jgen.writeEndObject();
            }
        }
    }
}
