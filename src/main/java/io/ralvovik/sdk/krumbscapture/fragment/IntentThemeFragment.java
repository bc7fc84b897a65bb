/*
 * Shows one theme's intent categories as tabbed, swipeable panels, built from the SDK's intents
 * manager. onCreateView reads the theme name from the arguments and takes the category click
 * listener from an enclosing provider. It then builds the panel controller, hands it to
 * IntentPanelController.init, flashes the theme name and jumps to a panel that matches the current
 * place. onResume refills the pager adapter from the controller's entries, and reload rebuilds the
 * controller for another theme. Touch listeners and, as a fallback, panel config come from
 * enclosing fragments that implement the provider interfaces; if none is found, an AssertionError
 * is thrown.
 */
package io.ralvovik.sdk.krumbscapture.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.intentskit.IntentCategory;
import io.ralvovik.sdk.intentskit.IntentsManager;
import io.ralvovik.sdk.krumbscapture.intent.IntentAdapter;
import io.ralvovik.sdk.krumbscapture.intent.IntentCategoryClickListener;
import io.ralvovik.sdk.krumbscapture.intent.IntentCategoryClickListenerProvider;
import io.ralvovik.sdk.krumbscapture.intent.IntentIconTouchListener;
import io.ralvovik.sdk.krumbscapture.intent.IntentPanelConfigurationProvider;
import io.ralvovik.sdk.krumbscapture.intent.IntentPanelController;
import io.ralvovik.sdk.krumbscapture.intent.IntentPanelViewController;
import io.ralvovik.sdk.krumbscapture.intent.IntentTouchListenerProvider;
import io.ralvovik.sdk.krumbscapture.layouts.SlidingTabLayout;
import io.ralvovik.sdk.krumbscapture.location.PlaceType;
import io.ralvovik.sdk.krumbscapture.viewpager.RalvovikViewPager;
import io.ralvovik.sdk.sensors.SensorController;
import io.ralvovik.sdk.utils.BitmapUtils;
import io.ralvovik.sdk.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that holds the intent panels (categories) of one theme
 * for the user to select from. Selects the panel whose
 * 'intent_location_category_hint' argument matches the current place type.
 *
 * Also switches the camera to the one named in the selected panel's
 * 'intent_preferred_camera' argument.
 */
public class IntentThemeFragment extends Fragment implements IntentTouchListenerProvider, IntentPanelConfigurationProvider {

  /**
   * Argument key: newInstance stores the theme name under it, and onCreateView and reload read or
   * overwrite it.
   */
  public static final String THEME_NAME = "theme_name";
  private String themeName = "";
  /**
   * A single animation object is reused; initAnimation reapplies its timing each time
   * displayThemeName runs.
   */
  private AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f) ;
  private View rootView = null;
  /**
   * Set to the pager's current page only when displayThemeName gets past its checks (view present,
   * at least two themes); otherwise it stays -1.
   */
  public int currentSelectedTabIndex = -1;


  private IntentCategoryClickListener categoryClickListener = null;

  /**
   * Null until onCreateView builds it, and replaced whenever reload runs; onResume,
   * isPreferredLocation and activatePreferredCameraHint iterate its entries.
   */
  private IntentPanelViewController intentPanelViewController = null;

  public IntentCategoryClickListener getCategoryClickListener() {
    return categoryClickListener;
  }

  public IntentPanelViewController intentPanelViewController() {
    return intentPanelViewController;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                           Bundle savedInstanceState) {
     rootView = inflater
        .inflate(R.layout.intent_theme_slider, container, false);
    Bundle args = getArguments();
    themeName = args.getString(THEME_NAME);
    IntentCategoryClickListenerProvider intentCategoryClickListenerProvider = FragmentUtils.getParent(this, IntentCategoryClickListenerProvider.class);
    if (intentCategoryClickListenerProvider == null) { throw new AssertionError("Parent Fragment should implement TouchListenerProvider");  }
    categoryClickListener = intentCategoryClickListenerProvider.getIntentClickListener();
    // The controller must exist before init and before the two calls below, because
    // activateLocationCategoryHint walks its entries and moves the pager inside rootView.
    intentPanelViewController = createIntentPanelFromResources(getContext(), themeName);
    IntentPanelController.init(this, rootView, intentPanelViewController, themeName);
    displayThemeName();
    activateLocationCategoryHint();
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.intent_panel_viewpager);
    if (viewPager != null) {
      FragmentManager fragmentManager = getChildFragmentManager();
      // Repopulation is skipped while the child fragment manager holds no fragments yet.
      if (fragmentManager != null && fragmentManager.getFragments() != null && fragmentManager.getFragments().size() > 0)
      {
        // The adapter is assumed to be an IntentAdapter or null; if it is null, one is created on
        // the child fragment manager.
        IntentAdapter intentAdapter = (IntentAdapter) viewPager.getAdapter();
        if (null == intentAdapter)
        {
          intentAdapter = new IntentAdapter(fragmentManager);
          viewPager.setAdapter(intentAdapter);
        }
        // Clearing first keeps pages from being added twice on repeated resumes; the order of the
        // entries becomes the page order.
        intentAdapter.clearAdapter();
        for (IntentPanelViewController.Entry entry : intentPanelViewController.entries()) {
          intentAdapter.addFragment(entry.intentPanelFragment, entry.title);
        }
        viewPager.getAdapter().notifyDataSetChanged();
      }
    }

  }


  private void initAnimation() {
    // The label fades for 1200 ms after a 100 ms delay; fillAfter keeps it at alpha 0 once the
    // fade ends.
    fadeOut.setDuration(1200);
    fadeOut.setFillAfter(true);
    fadeOut.setStartOffset(100);
  }

  /**
   * Use this instead of the constructor, because onCreateView calls getString on getArguments()
   * and would fail without a Bundle.
   */
  public static IntentThemeFragment newInstance(String themeName) {
    IntentThemeFragment intentThemeFragment = new IntentThemeFragment();
    Bundle args = new Bundle();
    args.putString(THEME_NAME, themeName);
    intentThemeFragment.setArguments(args);
    return intentThemeFragment;
  }

  /**
   * Categories are added in the order the intents manager returns them for the theme; the theme's
   * panel config and name are then set before building with the context.
   */
  private static IntentPanelViewController createIntentPanelFromResources(Context context, String themeName) {
    IntentsManager intentsManager = RalvovikSDK.intentsManager();
    IntentPanelViewController.IntentPanelViewControllerBuilder intentPanelViewControllerBuilder =
            new IntentPanelViewController.IntentPanelViewControllerBuilder();
      for (IntentCategory intentCategory : intentsManager
              .intentCategories(themeName)) {
        intentPanelViewControllerBuilder = intentPanelViewControllerBuilder.intentCategory(intentCategory);

      }
    IntentPanelFragment.IntentPanelConfig intentPanelConfig = intentsManager.intentPanelConfig(themeName);

    return intentPanelViewControllerBuilder.intentFragmentConfig(intentPanelConfig).themeName(themeName).build(context);
  }

  @Override
  public IntentPanelFragment.IntentPanelConfig getIntentPanelConfig() {
    // The theme's own panel config wins; the parent provider is asked only when the theme has
    // none.
    if (IntentsManager.getInstance(getContext()).intentTheme(themeName).intentPanelConfig() != null) {
      return IntentsManager.getInstance(getContext()).intentTheme(themeName).intentPanelConfig();
    }

    IntentPanelConfigurationProvider intentFragmentConfigurationProvider =  FragmentUtils.getParent(this, IntentPanelConfigurationProvider.class);
    if (intentFragmentConfigurationProvider == null) { throw new AssertionError("Parent Fragment should implement IntentFragmentConfigurationProvider");  }
    return intentFragmentConfigurationProvider.getIntentPanelConfig();
  }

  @Override
  public IntentIconTouchListener getTouchListener() {
    // Pure delegation: the listener always comes from the nearest enclosing provider.
    IntentTouchListenerProvider intentTouchListenerProvider =  FragmentUtils.getParent(this, IntentTouchListenerProvider.class);
    if (intentTouchListenerProvider == null) { throw new AssertionError("Parent Fragment should implement TouchListenerProvider");  }
    return intentTouchListenerProvider.getTouchListener();
  }

  public void displayThemeName()
  {
    // rootView is null before onCreateView, so a call made that early does nothing.
    if(rootView == null) return ;

    // With fewer than two themes there is nothing to tell apart, so the label is not shown.
    if (RalvovikSDK.intentsManager().intentThemes().size() < 2)  {
      return ;
    }

    final ViewPager viewPager  = (ViewPager) rootView.findViewById(R.id.intent_panel_viewpager);
    currentSelectedTabIndex =  viewPager.getCurrentItem();


    IntentPanelFragment.IntentPanelConfig intentPanelConfig = RalvovikSDK.intentsManager().intentPanelConfig(themeName);
    // The label is the text1 view inside the inflated layout, coloured from the theme's panel
    // config.
    final TextView textView = (TextView) rootView.findViewById(android.R.id.text1);
    textView.setBackground(BitmapUtils.getRoundedRectangleShape(getContext(), intentPanelConfig.getIntentPanelColor(), true));
    textView.setText(themeName);
    textView.setTag(themeName);
    textView.setTextColor(intentPanelConfig.getIntentCategoryTextColor());
    textView.setVisibility(View.VISIBLE);
    initAnimation();
    textView.startAnimation(fadeOut);
    // The listener is attached right after the animation starts; at the end it sets the label to
    // GONE so that it no longer takes layout space.
    fadeOut.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        textView.setVisibility(View.GONE);

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  /**
   * Place types come from the sensor controller's current place likelihood. They are tried in list
   * order, and the loop stops at the first one that selects a panel; with types [A, B], B is tried
   * only if A matches no panel.
   */
  public void activateLocationCategoryHint() {
    if(rootView == null) return ;
    List<Integer> placeTypes = null;
    if (SensorController.getInstance().placeLikelihood() != null && SensorController.getInstance().placeLikelihood().getPlace() != null) {
      placeTypes = SensorController.getInstance().placeLikelihood().getPlace().getPlaceTypes();
    }

    if (placeTypes == null || placeTypes.size() == 0) {
      return;
    }

    for (Integer placeType : placeTypes) {
      if (isPreferredLocation(placeType)) {
        break;
      }
    }
  }

  private boolean isPreferredLocation(Integer placeType) {
    // Types without a known name can't match any hint and are skipped.
    String placeTypeName = PlaceType.getTypeName(placeType);
    if (placeTypeName == null) {
      return false;
    }

    final RalvovikViewPager ralvovikViewPager  = rootView != null ? (RalvovikViewPager) rootView.findViewById(R.id.intent_panel_viewpager) : null;
    // The first panel in entry order whose hint list holds the lowercased type name is selected.
    // Because only the type name is lowercased, hints must be written in lowercase to match.
    for (int position = 0; position < intentPanelViewController.entries().size(); position++) {
      IntentPanelFragment fragment = intentPanelViewController.entries().get(position).intentPanelFragment;
      ArrayList<String> locationCategoryHints = null;
      Bundle arguments = fragment.getArguments();
      // Every panel fragment is expected to have arguments; only the hint key is optional.
      if (arguments.containsKey("intent_location_category_hint") ) {
        locationCategoryHints = fragment.getArguments().getStringArrayList("intent_location_category_hint");
      }
      if (locationCategoryHints == null || locationCategoryHints.size() == 0) {
        continue;
      }

      if (locationCategoryHints.contains(placeTypeName.toLowerCase())) {
        ralvovikViewPager.setCurrentItem(position);
        return true;
      }
    }
    return false;
  }

  /**
   * Only the currently selected tab counts: its panel's preferred camera is passed to
   * switchCamera, and the value is null when that argument is absent. The method returns false if
   * the tab layout is missing or no tab reports as selected.
   */
  public boolean activatePreferredCameraHint(KCameraFragment kCameraFragment) {
    final SlidingTabLayout slidingTabLayout =  rootView!= null ? (SlidingTabLayout) rootView.findViewById(R.id.intent_panel_tabs) : null;
    for (int position = 0; position < intentPanelViewController.entries().size(); position++) {
      IntentPanelFragment fragment = intentPanelViewController.entries().get(position).intentPanelFragment;
      String preferredCamera = null;
      Bundle arguments = fragment.getArguments();
      if (arguments.containsKey("intent_preferred_camera")) {
        preferredCamera = fragment.getArguments().getString("intent_preferred_camera");
      }
      // Example: with tab 1 selected and no camera hint on it, switchCamera(null) is called and
      // true is returned.
      if (slidingTabLayout!= null && slidingTabLayout.isTabSelected(position)) {
        kCameraFragment.switchCamera(preferredCamera);
        return true;
      }
    }
    return false;
  }

  public void reload(String theme) {
    // The new name is kept, also in the arguments for a recreated view, so getIntentPanelConfig
    // and displayThemeName match the rebuilt panels.
    themeName = theme;
    getArguments().putString(THEME_NAME, theme);
    // A fresh controller replaces the old one, so onResume and the hint methods see the new
    // theme's entries.
    intentPanelViewController = createIntentPanelFromResources(getContext(), theme);
    // update is used with the rootView that onCreateView inflated; rootView is null if reload runs
    // before that.
    IntentPanelController.update(this, rootView, intentPanelViewController, theme);

  }
}
