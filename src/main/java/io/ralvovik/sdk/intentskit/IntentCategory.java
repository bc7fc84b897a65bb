/*
 * Holds one intent category read from the realtime database: its intents, its camera and location
 * hints, and a display position. IntentTheme fills in the id and the intent map after
 * deserialising. Equality and hashing go by id alone, while ordering goes by the position index.
 */
package io.ralvovik.sdk.intentskit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.IgnoreExtraProperties;

import io.ralvovik.sdk.utils.Utils;

import java.util.List;

@IgnoreExtraProperties
public class IntentCategory implements Comparable<IntentCategory>{

  public static final String INTENT_HINT_FRONT_CAMERA = "front";
  public static final String INTENT_HINT_BACK_CAMERA = "back";
  private static final String INDEX = "index";
  static final String INTENTS = "intents";
  private static final String PREFERRED_LOCATION_CATEGORIES = "preferred_location_categories";
  private static final String PREFERRED_CAMERA = "preferred_camera";

  /**
   * The intents child is parsed separately by buildIntentMapFromFirebase, which builds the sorted
   * IntentMap.
   */
  @JsonProperty(INTENTS)
  IntentMap intentMap;

  @JsonProperty(PREFERRED_LOCATION_CATEGORIES)
  List<String> locationCategoryHints;

  @JsonProperty(PREFERRED_CAMERA)
  String cameraHint = "back";

  @JsonProperty(INDEX)
  Integer orderIndex;

  private String name;

  String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setIndex(int index) {
    orderIndex = index;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object)
        return true;

    if (!(object instanceof IntentCategory))
        return false;

    IntentCategory that = (IntentCategory) object;

    // Categories are equal when their ids match.
    return Utils.equals(this.id, that.id);
  }

  @Override
  public int hashCode() {
    return Utils.hash(id);
  }

  protected void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Unboxes orderIndex, so the index must have been loaded or set through setIndex before this is
   * called.
   */
  public int getIndex() {
      return orderIndex;
  }

  public IntentMap getIntents() {
      return this.intentMap;
  }

  public void buildIntentMapFromFirebase(DataSnapshot snap) {
    intentMap = IntentMap.fromFirebaseObject(snap);
  }

  public List<String> getLocationCategoryHints() {
      return this.locationCategoryHints;
  }

  public String getPreferred_camera() {
      return cameraHint;
  }

  public void setPreferred_camera(String preferred_camera) {
      this.cameraHint = preferred_camera;
  }

  /**
   * Orders by index, smallest first; equal indexes compare as 0 even when the ids differ. Both
   * indexes must be non-null for the unboxing to succeed.
   */
  @Override
  public int compareTo(IntentCategory another) {
    return ((this.orderIndex < another.orderIndex ) ? -1 :((this.orderIndex > another.orderIndex ) ? 1 : 0 ));
  }
}
