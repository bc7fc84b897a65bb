package io.ralvovik.sdk.intentskit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.database.IgnoreExtraProperties;

import io.ralvovik.sdk.utils.Utils;

import java.util.List;

/**
 * Emoji for one intent. Its name is its key in IntentMap, and expression_id gives its place within
 * the category.
 */
@IgnoreExtraProperties
public class IntentEmoji implements Comparable<IntentEmoji>{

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

  @JsonProperty("expression_id")
  Integer indexInCategory;

  @JsonProperty(NAME)
  String name;

  @JsonIgnore
  IntentCategory category;

  String created_at;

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
   * Equality and hash use the id only, which fromFirebaseObject sets from the node key.
   */
  @Override
  public boolean equals(Object object) {
    if (this == object)
        return true;

    if (!(object instanceof IntentEmoji))
        return false;

    IntentEmoji that = (IntentEmoji) object;

    // Emojis are equal when their ids match.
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

  /**
   * On an empty list this adds the name to the stored list itself, so this and every later call
   * return that one-element list. It is kept out of JSON so it is not treated as a property.
   */
  @JsonIgnore
  public List<String> getIntentSynonyms() {
    if (synonyms.size() == 0) {
      synonyms.add(this.name);
    }
    return synonyms;
  }

  public String getUnicode() {
        return unicode;
  }

  /**
   * Orders by expression_id, and both values must be non-null because they are unboxed. Equal
   * values compare as 0.
   */
  @Override
  public int compareTo(IntentEmoji that) {
    return ((this.indexInCategory < that.indexInCategory ) ? -1 :((this.indexInCategory > that.indexInCategory ) ? 1 : 0 ));
  }
}
