/*
 * Keeps the intents of one category keyed by intent name, plus a copy of the entries sorted by the
 * emojis' own ordering. fromFirebaseObject and getInstance both fill the map first and then build
 * the sorted set from it. The public getters read that set, so a map made with the default
 * constructor returns null from them.
 */
package io.ralvovik.sdk.intentskit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.firebase.database.DataSnapshot;

import io.ralvovik.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class IntentMap {


  @JsonIgnore
  private Map<String, IntentEmoji> intents;

  @JsonIgnore
  private SortedSet<Map.Entry<String, IntentEmoji>> sortedIntentEmojis;

  /**
   * Filled only by fromFirebaseObject, and only with emojis whose resourceUri is non-empty; it
   * stays null when there are none.
   */
  @JsonIgnore
  List<IntentEmoji> customEmojis;

  @Override
  public boolean equals(Object object) {
    if (this == object)
        return true;

    if (!(object instanceof IntentMap))
        return false;

    IntentMap that = (IntentMap) object;

    // Maps are equal when their sorted intent names and emojis match.
    return Arrays.deepEquals(getEmojiIntentNames(), that.getEmojiIntentNames())
      && Utils.equals(getIntentEmojis(), that.getIntentEmojis());
  }

  @Override
  public int hashCode() {
    return Utils.hash(Arrays.deepHashCode(getEmojiIntentNames()), getIntentEmojis());
  }

  @JsonIgnore
  public IntentEmoji intentEmojiForIntent(String intentName) {

        return (this.intents == null) ? null : this.intents.get(intentName);
    }

  @JsonIgnore
  public List<IntentEmoji> getIntentEmojis() {
    if (sortedIntentEmojis == null)
      return null;

    List<IntentEmoji> emojiList =  new ArrayList<IntentEmoji>();
    for (Map.Entry<String, IntentEmoji> entry : sortedIntentEmojis) {
      emojiList.add(entry.getValue());
    }

    return emojiList;

  }

  /**
   * The comparator returns 1 instead of 0 for equal values. The TreeSet therefore keeps every
   * entry whose emojis compare equal instead of dropping all but one, and such ties keep the order
   * in which addAll met them.
   */
  private static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K,V>> entriesSortedByValues(Map<K,V> map) {
    SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<Map.Entry<K,V>>(
      new Comparator<Map.Entry<K,V>>() {
        @Override public int compare(Map.Entry<K,V> e1, Map.Entry<K,V> e2) {
            int res = e1.getValue().compareTo(e2.getValue());
            return res != 0 ? res : 1;
        }
      }
    );
    sortedEntries.addAll(map.entrySet());
    return sortedEntries;
  }

  /**
   * Returns keys in the same order as getIntentEmojis returns values, so index i of both arrays
   * refers to the same intent.
   */
  public String[] getEmojiIntentNames() {
    if (this.sortedIntentEmojis == null)
      return null;

    int i = 0;
    Iterator<Map.Entry<String,IntentEmoji>> entryIterator = this.sortedIntentEmojis.iterator();
    String[] resourceIds = new String[this.sortedIntentEmojis.size()];

    while (entryIterator.hasNext()) {
      Map.Entry<String,IntentEmoji> entry = entryIterator.next();
      resourceIds[i++] = entry.getKey();
    }
    return resourceIds;
  }

  /**
   * Each child becomes an IntentEmoji whose id is the child key, and the map is keyed by the
   * emoji's name. When two children share a name, only the later one stays in intents and the
   * sorted set, while customEmojis keeps both.
   */
  public static IntentMap fromFirebaseObject(DataSnapshot snapshot){
    IntentMap self = new IntentMap();
    self.intents = new HashMap<String, IntentEmoji>();
    for (DataSnapshot snap : snapshot.getChildren()) {
      IntentEmoji intentEmoji = snap.getValue(IntentEmoji.class);
      intentEmoji.setId(snap.getKey());
      if(intentEmoji.resourceUri != null && intentEmoji.resourceUri.length() > 0) {
        if(self.customEmojis == null) {
          self.customEmojis = new ArrayList<IntentEmoji>();
        }
        self.customEmojis.add(intentEmoji);
      }
      self.intents.put(intentEmoji.getName(), intentEmoji);
    }

    self.sortedIntentEmojis = entriesSortedByValues(self.intents);
    return self;

  }

  static IntentMap getInstance(List<IntentEmoji> intentEmojiList) {
    IntentMap intentMap = new IntentMap();
    intentMap.intents = new HashMap<String, IntentEmoji>();
    for (IntentEmoji intentEmoji: intentEmojiList) {
      intentMap.intents.put(intentEmoji.getName(), intentEmoji);
    }
    intentMap.sortedIntentEmojis = entriesSortedByValues(intentMap.intents);
    return intentMap;
  }
}
