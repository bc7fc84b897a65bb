/*
 * Loads the intent themes from the realtime database and answers lookups of themes, categories and
 * intent maps by name. syncToRemoteDB registers a listener on the intent_panels node, and every
 * data change rebuilds the whole theme map. After each rebuild it requests the application domain;
 * on that result it marks the manager initialised and notifies the panel callback and the SDK's
 * capture-ready callback. Until the first change arrives the theme map is empty, so lookups return
 * null.
 */
package io.ralvovik.sdk.intentskit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.api.RealtimeDatabase;
import io.ralvovik.sdk.krumbscapture.fragment.IntentPanelFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class IntentsManager {

  protected static IntentsManager singleton = null;
  /**
   * Replaced wholesale on each reload by a TreeMap keyed by theme name.
   */
  private Map<String,IntentTheme> intentThemes;
  private Context context;
  private IntentPanelChangeDetected dataCallback = null;
  private  boolean isIntentsInitialized = false;

  private static final String INTENT_CATEGORIES = "intent_categories";

  /**
   * Created on the first call; later calls ignore their context and return the same instance.
   */
  public static IntentsManager getInstance(Context context){
      if (singleton == null) {
          singleton = new IntentsManager(context);
      }
      return singleton;
  }

  public Context getContext() {
    return context;
  }

  private IntentsManager(Context context) {
      intentThemes = new HashMap<String, IntentTheme>();
      this.context = context;
    }

    /**
     * Returns null when the theme, its category map or the named category is missing; otherwise it
     * returns that category's IntentMap.
     */
    public IntentMap intentMapForCategory(String themeName, String intentCategoryName){
      if (intentTheme(themeName) == null || intentTheme(themeName).intentCategories == null)
        return null;

      if (!intentTheme(themeName).intentCategories.containsKey(intentCategoryName))
      return null;

      return intentTheme(themeName).intentCategories.get(intentCategoryName).getIntents();

    }

  public IntentPanelFragment.IntentPanelConfig intentPanelConfig(String themeName){
    return intentTheme(themeName) == null ? null : intentTheme(themeName).intentPanelConfig();

  }

    public IntentCategory intentCategory(String themeName, String intentCategoryName){
      if (intentThemes.get(themeName) == null || intentThemes.get(themeName).intentCategories == null)
        return null;
      return intentThemes.get(themeName).intentCategories.get(intentCategoryName);

      }

  /**
   * Returns the categories in name order because the theme's map is a TreeMap; an empty map gives
   * null rather than an empty list.
   */
  public List<IntentCategory> intentCategories(String themeName){
    if (intentThemes.get(themeName) == null)
      return null;

    SortedMap<String, IntentCategory> intentCategories =  intentThemes.get(themeName).intentCategories;
    if (intentCategories == null || intentCategories.size() == 0 )
      return null;

    List<IntentCategory> intentCategoryList = new ArrayList<IntentCategory>();
    for(IntentCategory intentCategory : intentCategories.values()){
      intentCategoryList.add(intentCategory);
    }

      return intentCategoryList;
  }

  /**
   * Sorted by the index assigned at load time, which follows the order of the children in the
   * snapshot.
   */
  public List<IntentTheme> intentThemes(){
    List<IntentTheme> intentThemeList = new ArrayList<IntentTheme>(intentThemes.values());
    Collections.sort(intentThemeList);
    return intentThemeList;
  }

  public IntentTheme intentTheme(String intentTheme) {
    return intentThemes.get(intentTheme);
  }

  /**
   * Uses the same tie rule as IntentMap: returning 1 for equal values keeps every entry in the
   * TreeSet.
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
   * Unlike intentCategories, this orders names by each category's index, not by name, so every
   * category needs an index for the comparison. For example, index 2 for "food" and index 1 for
   * "sport" give ["sport", "food"].
   */
  public List<String> getIntentCategoryNames(String themeName) {

    if (intentTheme(themeName) == null || intentTheme(themeName).intentCategories == null)
      return null;

    SortedSet<Map.Entry<String,IntentCategory>> sortedSet = entriesSortedByValues(intentTheme(themeName).intentCategories);

    Iterator<Map.Entry<String,IntentCategory>> entryIterator = sortedSet.iterator();
    List<String> stringList = new ArrayList<String>(sortedSet.size());

    while (entryIterator.hasNext()) {
      Map.Entry<String,IntentCategory> entry = entryIterator.next();
      stringList.add(entry.getKey());
    }
    return stringList;
  }

  /**
   * The listener stays registered, so each later change on the node reloads the themes again. Each
   * call registers a new listener.
   */
  public void syncToRemoteDB(){

    final ValueEventListener valueEventListener = createRemoteUpdateListener();
    try{

      RealtimeDatabase.getInstance().getDBRef(new RealtimeDatabase.DatabaseCallback() {
        @Override
        public void dataBaseReady(DatabaseReference dbRef) {
          DatabaseReference databaseReference = dbRef.child("intent_panels");
          if (databaseReference != null){
            databaseReference.addValueEventListener(valueEventListener);
          }
        }
      });

      }catch (DatabaseException dbe){
          Log.i("RALVOVIK-SERVER", "firebase exception: "+ dbe.getMessage());
      }
    }

  public boolean IsIntentsInitialized() {
    return isIntentsInitialized;
  }

  /**
   * Themes are loaded before the callbacks run. The flag turns true once the application
   * domain result arrives, before the callbacks, so they can start a capture.
   */
  private ValueEventListener createRemoteUpdateListener(){
    return new ValueEventListener() {
          @Override
          public void onDataChange(DataSnapshot dataSnapshot) {
            loadIntentThemesFromFirebaseObject(dataSnapshot);
            RealtimeDatabase.getInstance().getApplicationDomain(new ResultCallback() {
                  @Override
                  public void onResult(@NonNull Result result) {
                    isIntentsInitialized = true;
                    if (dataCallback != null) {
                      dataCallback.dataReceived();
                    }
                    if (RalvovikSDK.getKCaptureReadyCallback() != null){
                      RalvovikSDK.getKCaptureReadyCallback().onKCaptureReady();
                    }
                  }
              });
          }

          @Override
          public void onCancelled(DatabaseError databaseError) {
            Log.i("Firebase onCancelled", "Failed to read value.", databaseError.toException());
          }
        };
  }

    /**
     * Clears the current map first, so a null snapshot leaves no themes. The index is the map size
     * plus one before insertion, so children A, B, C get 1, 2, 3. A repeated name replaces the
     * earlier theme without growing the map, so A, A, B leaves the surviving A and B both at 2.
     */
    private void loadIntentThemesFromFirebaseObject(DataSnapshot dataSnapshot) {
        intentThemes.clear();

        SortedMap<String,IntentTheme> intentThemesSortedMap = new TreeMap<String, IntentTheme>();

        if (null != dataSnapshot){

          for(DataSnapshot firebaseData : dataSnapshot.getChildren()){
            IntentTheme theme = firebaseData.getValue(IntentTheme.class);
            theme.orderIndex = intentThemesSortedMap.size() + 1;
            // Each reload gives every theme a fresh panel config.
            theme.intentPanelConfig = IntentPanelFragment.IntentPanelConfig.newInstance();
            theme.loadIntentCategoriesFromFirebaseObject(firebaseData.child(INTENT_CATEGORIES));
            intentThemesSortedMap.put(theme.name, theme);
          }
          intentThemes = intentThemesSortedMap;

        }


    }

  /**
   * Only one callback is held, so setting another replaces it, and setting null stops the
   * notifications.
   */
  public void setIntentPanelChangeCallback(IntentPanelChangeDetected dataCallback) {
    this.dataCallback = dataCallback;
  }
}
