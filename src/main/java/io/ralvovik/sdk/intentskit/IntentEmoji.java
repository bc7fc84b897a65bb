/*
 * Model for one intent emoji that Jackson fills from JSON with snake_case keys and that can also
 * be mapped by Firebase, which skips unknown keys. Identity rests only on the id: equals and
 * hashCode both use just that field. Sorting follows indexInCategory, which is read from the
 * "expression_id" key. getIntentSynonyms fills in a default synonym from the name when the list is
 * missing or empty.
 */
package io.ralvovik.sdk.intentskit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.database.IgnoreExtraProperties;

import io.ralvovik.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@IgnoreExtraProperties
public class IntentEmoji implements Comparable<IntentEmoji> {
    private static final String SYNONYMS = "synonyms";
    private static final String UNICODE = "unicode";
    private static final String RESOURCE_NAME = "resource_name";
    private static final String RESOURCE_URI = "resource_uri";
    public static final String NAME = "name";

    private String id;

    @JsonProperty(SYNONYMS)
    List<String> synonyms;
    @JsonProperty(UNICODE)
    String unicode;
    @JsonProperty(RESOURCE_NAME)
    String resourceName;
    @JsonProperty(RESOURCE_URI)
    String resourceUri;
    @JsonProperty(value = "expression_id")
    Integer indexInCategory;

    /*Straight from API*/
    @JsonProperty(value = NAME)
    String name;
    @JsonIgnore
    IntentCategory category;

    String created_at;

    public IntentEmoji() {
    }

    public Integer getIndex_in_category() {
        return indexInCategory;
    }

    public void setIndex_in_category(Integer index_in_category) {
        this.indexInCategory = index_in_category;
    }

    public String getResource_uri() {
        return resourceUri;
    }

    public void setResource_uri(String resource_uri) {
        this.resourceUri = resource_uri;
    }

    public String getResource_name() {
        return resourceName;
    }

    public void setResource_name(String resource_name) {
        this.resourceName = resource_name;
    }

    public void setUnicode(String unicode) {
        this.unicode = unicode;
    }

    public List<String> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(List<String> synonyms) {
        this.synonyms = synonyms;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Only the id is compared, so two emojis with the same id are equal even if their unicode,
     * name or synonyms differ.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof IntentEmoji)) return false;

        IntentEmoji that = (IntentEmoji) object;

        return Utils.equals(this.id, that.id);
    }

    @Override
    public int hashCode() {
        return Utils.hash(id);
    }

    void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Integer getIndexInCategory() {
        return indexInCategory;
    }

    public IntentCategory getCategory() {
        return category;
    }

    @JsonIgnore
    public List<String> getIntentSynonyms() {
        if (synonyms == null) synonyms = new ArrayList<>();
        if (synonyms.size() == 0) synonyms.add(name);
        return synonyms;
    }

    public String getUnicode() {
        return unicode;
    }

    /**
     * Both indexes are unboxed, so a null indexInCategory on either side throws
     * NullPointerException. For example, 2 against 5 returns -1, 5 against 2 returns 1, and equal
     * indexes return 0.
     */
    @Override
    public int compareTo(IntentEmoji that) {
        return this.indexInCategory < that.indexInCategory ? -1 :
                (this.indexInCategory > that.indexInCategory ? 1 : 0);
    }

}
