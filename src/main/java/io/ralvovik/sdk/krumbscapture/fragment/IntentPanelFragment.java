/*
 * Shows a row of emoji images with text labels, one of them highlighted as the current selection,
 * inside a parent that supplies the panel style and a touch listener. A builder gathers names,
 * category, theme, camera and location hints and writes them into the fragment's arguments. Image
 * URLs arrive later through an asynchronous domain lookup and go into those same arguments.
 * onCreate copies the arguments into fields, and onCreateView takes the style and touch listener
 * from the parent. onResume looks the category up again through the SDK's intents manager and
 * rebuilds the row. The selected index is kept in both the arguments and the saved state, so it
 * outlives a rebuilt view.
 */
package io.ralvovik.sdk.krumbscapture.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.squareup.picasso.Picasso;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.api.RealtimeDatabase;
import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.intentskit.IntentEmoji;
import io.ralvovik.sdk.intentskit.IntentMap;
import io.ralvovik.sdk.intentskit.IntentsManager;
import io.ralvovik.sdk.krumbscapture.intent.IntentPanelConfigurationProvider;
import io.ralvovik.sdk.krumbscapture.intent.IntentTouchListenerProvider;
import io.ralvovik.sdk.utils.FragmentUtils;
import io.ralvovik.sdk.utils.RemoteUtils;
import io.ralvovik.sdk.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IntentPanelFragment extends Fragment {
  /**
   * SELECTED_INTENT_IMG_INDEX is the key for both the arguments bundle and the saved instance
   * state.
   */
  private static final String INTENT_IMG_URLS = "intent_img_urls";
  private static final String INTENT_NAMES = "intent_names";
  private static final String INTENT_CATEGORY_NAME = "intent_category_name";
  private static final String INTENT_THEME_NAME = "intent_theme_name";
  private static final String SELECTED_INTENT_IMG_INDEX = "selected_intent_img_index";
  private static final int TOP_MARGIN_INTENT_EMOJI_DP = 10;
  /**
   * These public keys are written into the arguments by newInstance, alongside the private ones.
   */
  public static final String INTENT_PREFERRED_CAMERA = "intent_preferred_camera";
  public static final String INTENT_LOCATION_CATEGORY_HINT = "intent_location_category_hint";

  /**
   * One URL per emoji, in the same order as intentNames. While it is null, updateUI draws nothing.
   */
  private String[] intentImgUrls;

  private String[] intentNames;

  private String intentCategoryName;

  private String intentThemeName;

  /**
   * Index into both intentNames and the children of linearLayout. The touch handler uses it to
   * find the entry whose highlight must be removed.
   */
  private int selectedIntentImgIndex = 0;

  /**
   * The parent's listener. Every touch on an entry is passed to it after the selection has been
   * updated.
   */
  private View.OnTouchListener touchListener;

  /**
   * Read from the arguments in onCreate, then replaced by the category's camera on each resume
   * where the category is found.
   */
  private String preferredCamera = null;

  public String getPreferredCamera() {
    return preferredCamera;
  }

  /**
   * The config is set on a field, not in the arguments, so a fragment recreated through the empty
   * constructor has no config. onCreateView then takes the config from the parent.
   */
  private static IntentPanelFragment newInstance(IntentPanelFragmentBuilder intentPanelFragmentBuilder) {
    IntentPanelFragment fragment = new IntentPanelFragment();
    fragment.intentPanelConfig = intentPanelFragmentBuilder.intentPanelConfig;
    Bundle args = new Bundle();
    // A domain callback that runs after build() stores its URLs in these arguments too.
    intentPanelFragmentBuilder.args = args;
    // The URL array may still be null here if the domain callback has not run yet, and null is
    // stored as is.
    args.putStringArray(INTENT_IMG_URLS, intentPanelFragmentBuilder.intentEmojiUrls);
    args.putStringArray(INTENT_NAMES, intentPanelFragmentBuilder.intentNames);
    args.putString(INTENT_CATEGORY_NAME, intentPanelFragmentBuilder.intentCategoryName);
    // The default selection comes from the name array, which is set at once, so it does not depend
    // on whether the domain callback has run yet.
    args.putInt(SELECTED_INTENT_IMG_INDEX, getDefaultIntentSelectedIndex(intentPanelFragmentBuilder));
    args.putString(INTENT_THEME_NAME, intentPanelFragmentBuilder.themeName);
    args.putString(INTENT_PREFERRED_CAMERA, intentPanelFragmentBuilder.preferredCamera);
    // Location hints are kept only in the arguments; no field here holds them.
    args.putStringArrayList(INTENT_LOCATION_CATEGORY_HINT, intentPanelFragmentBuilder.locationCategoryHints);

    fragment.setArguments(args);
    return fragment;
  }

  private static int getDefaultIntentSelectedIndex(IntentPanelFragmentBuilder intentPanelFragmentBuilder) {
    int index = 0;
    if (intentPanelFragmentBuilder.intentNames != null) {
      // Picks the middle entry as the default selection, e.g. 5 entries gives floor(2.5) = 2 and 4
      // entries gives 2. Names and URLs have one entry per emoji. With no name array the index
      // stays 0.
      index = (int) Math.floor(intentPanelFragmentBuilder.intentNames.length / 2.0);
    }
    return index;
  }

  public IntentPanelFragment() {
    // Required empty public constructor
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, every field keeps its declared default: null arrays, index 0, null
    // camera.
    if (getArguments() != null) {
      intentImgUrls = getArguments().getStringArray(INTENT_IMG_URLS);
      intentNames = getArguments().getStringArray(INTENT_NAMES);
      selectedIntentImgIndex = getArguments().getInt(SELECTED_INTENT_IMG_INDEX);
      intentCategoryName = getArguments().getString(INTENT_CATEGORY_NAME);
      intentThemeName = getArguments().getString(INTENT_THEME_NAME);
      preferredCamera = getArguments().getString(INTENT_PREFERRED_CAMERA);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // onCreateView reads this value back, so a restored fragment starts on the entry that was
    // selected when it was saved.
    savedInstanceState.putInt(SELECTED_INTENT_IMG_INDEX, selectedIntentImgIndex);

  }


  /**
   * Kept so updateUI can inflate entries later, including when it runs from the domain callback
   * after onCreateView has returned.
   */
  private LayoutInflater layoutInflater;
  /**
   * Root of the row. Each child is one entry, added in URL order, so a child's position equals its
   * emoji index.
   */
  private LinearLayout linearLayout;
  /**
   * Stays null when the config names no label font.
   */
  private Typeface labelFontstyle = null;

  private IntentPanelConfig intentPanelConfig ;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Both parent lookups go through FragmentUtils.getParent. A missing provider is treated as a
    // programming error, not a recoverable state.
    IntentPanelConfigurationProvider intentPanelConfigurationProvider = FragmentUtils.getParent(this, IntentPanelConfigurationProvider.class);

    // The enclosing component must provide a configuration, so this fragment fails as soon as it
    // creates its view without one. It is used when the builder was given none.
    if (intentPanelConfigurationProvider == null) {
      throw new AssertionError("Parent Fragment should implement IntentFragmentConfigurationProvider");
    }

    if (intentPanelConfig == null) {
      intentPanelConfig = intentPanelConfigurationProvider.getIntentPanelConfig();
    }

    IntentTouchListenerProvider intentTouchListenerProvider = FragmentUtils.getParent(this, IntentTouchListenerProvider.class);

    if (intentTouchListenerProvider == null) {
      throw new AssertionError("Parent Fragment should implement TouchListenerProvider");
    }
    touchListener = intentTouchListenerProvider.getTouchListener();
    linearLayout = new LinearLayout(getContext());
    linearLayout.setId(R.id.intnet_panel_composite_parent);
    LinearLayout.LayoutParams intentHolderLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    intentHolderLayoutParams.gravity = Gravity.CENTER;
    linearLayout.setLayoutParams(intentHolderLayoutParams);
    linearLayout.setGravity(Gravity.CENTER);
    linearLayout.setVisibility(View.VISIBLE);
    // A panel color of 0 leaves the background unset. A body transparency above -1 is applied with
    // Utils.addAlpha, so the default 0.45 changes the default #059c7b before it is used, and -1 or
    // lower keeps the color as given.
    if (intentPanelConfig.getIntentPanelColor() != 0) {
      int originalColor = intentPanelConfig.getIntentPanelColor();
      if (intentPanelConfig.getIntentPanelBodyTransparency() > -1) {
        originalColor = Utils.addAlpha(originalColor, intentPanelConfig.getIntentPanelBodyTransparency());
      }
      linearLayout.setBackgroundColor(originalColor);
    }
    // A saved index replaces the one from the arguments, though onResume may read the arguments
    // again afterwards.
    if (savedInstanceState != null) {
      selectedIntentImgIndex = savedInstanceState.getInt(SELECTED_INTENT_IMG_INDEX);
    }
    // Width 0 with weight 1 splits the row equally, e.g. four entries each get a quarter. One
    // params object is shared by every entry.
    intentEmojiAndLabelLayoutContainerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    intentEmojiAndLabelLayoutContainerParams.gravity = Gravity.TOP;
    // Converts 10 dp to pixels; at a display density of 2.0 that is 20 px.
    intentEmojiAndLabelLayoutContainerParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOP_MARGIN_INTENT_EMOJI_DP, getResources().getDisplayMetrics());
    if (intentPanelConfig.getIntentLabelFontStyle() != null) {
      // The font path is resolved against the app's assets, so a path that isn't there makes
      // createFromAsset throw.
      labelFontstyle = Typeface.createFromAsset(getActivity().getAssets(), intentPanelConfig.getIntentLabelFontStyle());
    }
    this.layoutInflater = inflater;
    return linearLayout;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The names and camera are refreshed before updateUI runs. The URL array changes only when the
    // domain callback runs, which redraws the panel, so a late answer still shows.
    fetchUpdatedData(intentThemeName, intentCategoryName);
    updateUI();
  }

  /**
   * Returns without changing anything if the SDK has no intents manager or the theme and category
   * resolve to nothing. Names and camera are replaced synchronously, while URLs are replaced only
   * inside the callback.
   */
  private void fetchUpdatedData(final String intentThemeName, final String intentCategoryName) {
    IntentsManager intentsManager = RalvovikSDK.intentsManager();
    if (null != intentsManager) {
      final IntentCategory category = intentsManager.intentCategory(intentThemeName, intentCategoryName);
      if (category != null && category.getIntents() != null) {
        this.intentNames = category.getIntents().getEmojiIntentNames();
        RealtimeDatabase.getInstance().getApplicationDomain(new ResultCallback() {
          @Override
          public void onResult(@NonNull Result result) {
            // The status message of the result serves as the domain name, which is passed to
            // RemoteUtils for each emoji's URL.
            String domainName = result.getStatus().getStatusMessage();
            // Keeps the array last drawn so a callback with identical URLs does not rebuild the
            // row.
            String[] drawnUrls = intentImgUrls;
            intentImgUrls = getEmojiImageUrls(category.getIntents().getIntentEmojis(), domainName);
            // The answer may come after onResume drew the panel, so new URLs are drawn while the
            // view exists. A cached domain answers at once, before onResume draws.
            if (getView() != null && !Arrays.equals(drawnUrls, intentImgUrls)) {
              updateUI();
            }
          }
        });
        // When the category is found, every resume takes the selection from the arguments, which
        // hold the default until an entry is picked, and the picked entry after that.
        this.selectedIntentImgIndex = getArguments().getInt(SELECTED_INTENT_IMG_INDEX);
        // On resume, the category's camera replaces the one given to the builder.
        preferredCamera = category.getPreferred_camera();
      }

    }
  }

  /**
   * Created in onCreateView, so updateUI depends on that having run first.
   */
  private LinearLayout.LayoutParams intentEmojiAndLabelLayoutContainerParams = null;

  /**
   * Draws one entry per URL and reads intentNames by the same position, so the names array needs
   * at least as many entries as the URL array.
   */
  private void updateUI() {

    if (intentImgUrls == null) return;
    // Rebuild the panel from scratch so repeated resumes don't stack duplicate entries
    linearLayout.removeAllViews();
    int index = 0;
    for (String url : intentImgUrls) {
      // attachToRoot is false so the shared params can be set before the entry is added explicitly
      // below.
      RelativeLayout intentEmojiAndLabelContainer = (RelativeLayout) layoutInflater.inflate(R.layout.intent_holder, linearLayout, false);

      ImageView imageView = ((ImageView) intentEmojiAndLabelContainer.findViewById(R.id.emoji_icon_view));
      // Picasso loads the image asynchronously, so the entry appears before its image does.
      Picasso.with(getContext()).load(url).into(imageView);

      TextView labelView = (TextView) intentEmojiAndLabelContainer.findViewById(R.id.intent_label);

      labelView.setText(intentNames[index]);
      labelView.setEllipsize(TextUtils.TruncateAt.END);
      labelView.setSingleLine(true);
      labelView.setSelected(true);
      // The label's tag, and the container's tags set below, give the parent's touch listener the
      // name, category and theme of the touched entry.
      labelView.setTag(intentNames[index]);
      labelView.setTextColor(intentPanelConfig.getIntentLabelTextColor());
      labelView.setTypeface(labelFontstyle);

      // An index outside the URL range highlights no entry.
      if (index == selectedIntentImgIndex) {
        highlightSelectedIntent(intentEmojiAndLabelContainer);
      }

      final int currentIndex = index;
      intentEmojiAndLabelContainer.setTag(R.id.ralvovik_intent_category_name, intentCategoryName);
      intentEmojiAndLabelContainer.setTag(R.id.ralvovik_intent_theme_name, intentThemeName);
      intentEmojiAndLabelContainer.setTag(R.id.ralvovik_intent_name, intentNames[index]);
      intentEmojiAndLabelContainer.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // Only the first event on a different entry (usually the down) changes the selection;
          // later events of the same gesture find the indexes equal. The previous entry is found
          // by child position, which matches because the row was rebuilt in order.
          if (currentIndex != selectedIntentImgIndex) {
            RelativeLayout previousSelView = (RelativeLayout) linearLayout.getChildAt(selectedIntentImgIndex);
            removeHighlight(previousSelView);
            highlightSelectedIntent(intentEmojiAndLabelContainer);
            selectedIntentImgIndex = currentIndex;
            // Written back to the arguments because fetchUpdatedData reloads the index from there
            // on every resume where the category is found.
            getArguments().putInt(SELECTED_INTENT_IMG_INDEX, currentIndex);
          }
          touchListener.onTouch(v, event);
          // Returning true consumes every event on the entry, whatever the parent's listener
          // returned.
          return true;
        }
      });
      intentEmojiAndLabelContainer.setLayoutParams(intentEmojiAndLabelLayoutContainerParams);
      linearLayout.addView(intentEmojiAndLabelContainer);
      index++;
    }
  }

  /**
   * removeHighlight uses INVISIBLE rather than GONE, so toggling the selection never shifts an
   * entry's layout.
   */
  private void highlightSelectedIntent(ViewGroup view) {
    view.findViewById(R.id.emoji_bckgrnd_fill).setVisibility(View.VISIBLE);
    view.findViewById(R.id.emoji_border).setVisibility(View.VISIBLE);
    view.findViewById(R.id.camera_tag_layout).setVisibility(View.VISIBLE);
  }

  private void removeHighlight(ViewGroup view) {
    view.findViewById(R.id.emoji_bckgrnd_fill).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.emoji_border).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.camera_tag_layout).setVisibility(View.INVISIBLE);
  }

  /**
   * Builds one URL per emoji in list order, so an empty list gives an empty array and an empty
   * row.
   */
  private static String[] getEmojiImageUrls(List<IntentEmoji> intentEmojiList, String domainName) {
    String[] urls = new String[intentEmojiList.size()];
    int i = 0;
    for (IntentEmoji intentEmoji : intentEmojiList) {
      urls[i++] = RemoteUtils.getIntentImageURIString(intentEmoji.getUnicode(), intentEmoji.getResource_uri(), domainName);
    }
    return urls;
  }

  /**
   * Rotates the first child of each entry, not the entry itself, so the row's layout stays in
   * place. Each child of the root is assumed to be a ViewGroup.
   */
  public void rotateIntent(float rotationAngle) {
    ViewGroup viewGroup = (ViewGroup) getView();
    if (viewGroup != null && viewGroup.getChildCount() > 0) {
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        ViewGroup childViewGroup = (ViewGroup) viewGroup.getChildAt(i);
        childViewGroup.getChildAt(0).setRotation(rotationAngle);
      }
    }
  }


  /**
   * args stays null until build() runs. So a domain callback that fires before build leaves its
   * URLs in intentEmojiUrls for newInstance to copy, while one that fires later writes them
   * straight into the arguments.
   */
  public static class IntentPanelFragmentBuilder {
    private String[] intentEmojiUrls;
    private String[] intentNames;
    private String intentCategoryName;
    private String themeName;
    private IntentPanelConfig intentPanelConfig;
    private ArrayList<String> locationCategoryHints = null;
    private String preferredCamera = null;
    /**
     * Set by newInstance to the fragment's arguments bundle, linking the builder to the fragment
     * it built.
     */
    private Bundle args = null;

    /**
     * Names are stored at once, but URLs are stored only when the domain callback runs, also in
     * the arguments of a fragment already built.
     */
    public IntentPanelFragmentBuilder intentEmojis(final IntentMap intentMap) throws java.lang.NoSuchFieldException, IllegalAccessException {
      RealtimeDatabase.getInstance().getApplicationDomain(new ResultCallback() {
        @Override
        public void onResult(@NonNull Result result) {
          String domainName = result.getStatus().getStatusMessage();
          intentEmojiUrls = getEmojiImageUrls(intentMap.getIntentEmojis(), domainName);
          if (args != null) {
            args.putStringArray(INTENT_IMG_URLS, intentEmojiUrls);
          }
        }
      }) ;

      // Names are set before this method returns, unlike the URLs, which are only set inside the
      // callback.
      this.intentNames = intentMap.getEmojiIntentNames();
      return this;
    }

    public IntentPanelFragmentBuilder intentCategoryName(String intentCategory) {
      this.intentCategoryName = intentCategory;
      return this;
    }

    public IntentPanelFragmentBuilder intentFragmentConfig(IntentPanelConfig intentPanelConfig) {
      this.intentPanelConfig = intentPanelConfig;
      return this;
    }

    public IntentPanelFragmentBuilder themeName(String themeName) {
      this.themeName = themeName;
      return this;
    }

    public IntentPanelFragmentBuilder preferredLocationCategory(ArrayList<String> locationCategoryHints) {
      this.locationCategoryHints = locationCategoryHints;
      return this;
    }

    /**
     * Everything set on the builder up to this call is copied into the new fragment's arguments;
     * only later URL callbacks reach it afterwards.
     */
    public IntentPanelFragment build() {
      return IntentPanelFragment.newInstance(this);
    }

    public IntentPanelFragmentBuilder preferredCamera(String preferredCamera) {
      this.preferredCamera = preferredCamera;
      return this;
    }
  }


  /**
   * Style values read by the panel. Each field starts from the matching default constant, and a
   * setter can override the colors and fonts.
   */
  public static class IntentPanelConfig {
    public static final String DEFAULT_INTENT_LABEL_FONT_STYLE = "RobotoCondensed-Italic.ttf";
    public static final String DEFAULT_INTENT_COLOR = "#059c7b";
    public static final float DEFAULT_INTENT_PANEL_HEADER_TRANSPARENCY = 0.8f;
    public static final float DEFAULT_INTENT_PANEL_BODY_TRANSPARENCY = 0.45f;
    public static final String DEFAULT_INTENT_CATEGORY_FONT_STYLE = "Roboto-Medium.ttf";
    public static final String DEFAULT_INTENT_LABEL_TEXT_COLOR = "#ffffff";
    public static final String DEFAULT_INTENT_CATEGORY_TEXT_COLOR = "#ffffff";

    /**
     * Six-digit hex strings parse to fully opaque colors, so the panel starts opaque until body
     * transparency is applied.
     */
    private int intentPanelColor = Color.parseColor(DEFAULT_INTENT_COLOR);
    private String intentLabelFontStyle = DEFAULT_INTENT_LABEL_FONT_STYLE;
    private String intentCategoryFontStyle = DEFAULT_INTENT_CATEGORY_FONT_STYLE;
    private float intentPanelHeaderTransparency = DEFAULT_INTENT_PANEL_HEADER_TRANSPARENCY;
    private float intentPanelBodyTransparency = DEFAULT_INTENT_PANEL_BODY_TRANSPARENCY;
    private int intentLabelFontTextColor = Color.parseColor(DEFAULT_INTENT_LABEL_TEXT_COLOR);
    private int intentCategoryTextColor = Color.parseColor(DEFAULT_INTENT_CATEGORY_TEXT_COLOR);

    public void setIntentPanelColor(int intentPanelColor) {
      this.intentPanelColor = intentPanelColor;
    }

    public void setIntentLabelFontStyle(String intentLabelFontStyle) {
      this.intentLabelFontStyle = intentLabelFontStyle;
    }

    public void setIntentCategoryFontStyle(String intentCategoryFontStyle) {
      this.intentCategoryFontStyle = intentCategoryFontStyle;
    }

    public int getIntentPanelColor() {
      return intentPanelColor;
    }

    public String getIntentLabelFontStyle() {
      return intentLabelFontStyle;
    }

    public String getIntentCategoryFontStyle() {
      return intentCategoryFontStyle;
    }

    public float getIntentPanelHeaderTransparency() {
      return intentPanelHeaderTransparency;
    }

    public float getIntentPanelBodyTransparency() {
      return intentPanelBodyTransparency;
    }

    public int getIntentLabelTextColor() {
      return intentLabelFontTextColor;
    }

    public int getIntentCategoryTextColor() {
      return intentCategoryTextColor;
    }

    public void setIntentLabelFontTextColor(int intentLabelFontTextColor) {
      this.intentLabelFontTextColor = intentLabelFontTextColor;
    }

    public void setIntentCategoryTextColor(int intentCategoryTextColor) {
      this.intentCategoryTextColor = intentCategoryTextColor;
    }

    /**
     * The constructor is private, so instances come only from this factory and always start with
     * the defaults.
     */
    public static IntentPanelConfig newInstance() {
      return new IntentPanelConfig();
    }

    private IntentPanelConfig() {
    }
  }
}
