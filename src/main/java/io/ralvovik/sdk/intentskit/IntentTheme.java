/*
 * Represents one theme with a name, a position index and its intent categories. After
 * deserialising it, IntentsManager sets the index and panel config and then calls
 * loadIntentCategoriesFromFirebaseObject, which builds the category map that lookups use.
 */
package io.ralvovik.sdk.intentskit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.IgnoreExtraProperties;

import io.ralvovik.sdk.krumbscapture.fragment.IntentPanelFragment;

import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

@IgnoreExtraProperties
public class IntentTheme implements Comparable<IntentTheme>{

  @JsonProperty("index")
  Integer orderIndex;

  @JsonProperty("theme_name")
  String name;

  /**
   * Set through its setter; the lookups in IntentsManager read intentCategories instead.
   */
  private HashMap<String, IntentCategory> intent_categories;

  public void setIntent_categories(HashMap<String, IntentCategory> intent_categories) {
    this.intent_categories = intent_categories;
  }

  public HashMap<String, IntentCategory> getIntent_categories() {
    return intent_categories;
  }

  /**
   * Keyed by category name, so iteration follows name order.
   */
  SortedMap<String, IntentCategory> intentCategories;

  IntentPanelFragment.IntentPanelConfig intentPanelConfig;
  
  /**
   * Orders themes by index in the same way IntentCategory does; both indexes must be non-null.
   */
  @Override
  public int compareTo(IntentTheme another) {
      return ((this.orderIndex < another.orderIndex ) ? -1 :((this.orderIndex > another.orderIndex ) ? 1 : 0 ));

    }

  protected void setTheme_name(String theme_name) {
    this.name = theme_name;
  }

      public String getTheme_name() {
        return name;
    }

  public IntentPanelFragment.IntentPanelConfig intentPanelConfig() { return intentPanelConfig; }
  /**
   * Empties any earlier map first, so a null snapshot leaves it empty, or null if no map existed.
   * Each child becomes a category with its key as id and its intents child parsed into an
   * IntentMap. When a name repeats, the last category wins.
   */
  public void loadIntentCategoriesFromFirebaseObject(DataSnapshot firebaseData) {
    if (intentCategories != null) {
      intentCategories.clear();
    }
    SortedMap<String, IntentCategory> intentCategorySortedMap = new TreeMap<String, IntentCategory>();

    if (null != firebaseData) {

      for (DataSnapshot child : firebaseData.getChildren()) {
        IntentCategory category = child.getValue(IntentCategory.class);
        category.setId(child.getKey());
        DataSnapshot intentDataSnapshot = child.child(IntentCategory.INTENTS);
        category.buildIntentMapFromFirebase(intentDataSnapshot);
        intentCategorySortedMap.put(category.getName(), category);

      }
      intentCategories = intentCategorySortedMap;

    }


  }}
