/*
 * Builds and maintains the tabbed intent panel: a pager with one page per category entry, and a
 * sliding tab strip styled from the theme's panel config. init wires the adapter, app-bar colour,
 * tab text colour and font, the initial tab, and a page listener. On each page change the listener
 * rotates every page by the shared static angle and moves the tab highlight. It also records the
 * index on the theme fragment and forwards the new page's preferred camera, through a pager tag,
 * to the category click listener. update refills an existing pager's adapter, and
 * setViewClickState toggles all panel interaction together.
 */
package io.ralvovik.sdk.krumbscapture.intent;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.ralvovik.sdk.RalvovikSDK;
import io.ralvovik.sdk.R;
import io.ralvovik.sdk.krumbscapture.fragment.IntentPanelFragment;
import io.ralvovik.sdk.krumbscapture.fragment.IntentThemeFragment;
import io.ralvovik.sdk.krumbscapture.layouts.SlidingTabLayout;
import io.ralvovik.sdk.krumbscapture.viewpager.RalvovikViewPager;
import io.ralvovik.sdk.utils.Utils;

public class IntentPanelController {

    /**
     * Static, so one angle is shared by every panel. It is written by setRotationAngle and read on
     * each page change.
     */
    private static int mRotationAngle = 0;

    public static void init(Fragment fragment, View rootView, final IntentPanelViewController intentPanelViewController, final String themeName) {
        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.intent_panel_viewpager);

        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        IntentAdapter intentAdapter = new IntentAdapter(fragmentManager);
        // -1.0f marks "no header transparency" and is overwritten from the config below.
        float intentPanelTransparency = -1.0f;
        int intentPanelColor = 0;
        int intentCategoryTextColor = 0;
        String intentCategoryFontStyle = null;
        IntentCategoryClickListener categoryClickListener = null;


        // Only an IntentThemeFragment supplies a click listener. Otherwise it stays null and the
        // page listener skips the camera forwarding.
        if(fragment instanceof IntentThemeFragment) {
            categoryClickListener = ((IntentThemeFragment) fragment).getCategoryClickListener();
        }

        final SlidingTabLayout tabLayout =  (SlidingTabLayout)  rootView.findViewById(R.id.intent_panel_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setTag(R.id.intent_theme_name, themeName);

        for(IntentPanelViewController.Entry entry:intentPanelViewController.entries()) {
            intentAdapter.addFragment(entry.intentPanelFragment, entry.title);
        }

        IntentPanelFragment.IntentPanelConfig intentPanelConfig = RalvovikSDK.intentsManager().intentPanelConfig(themeName);
        intentPanelColor = intentPanelConfig.getIntentPanelColor();
        intentPanelTransparency = intentPanelConfig.getIntentPanelHeaderTransparency();
        intentCategoryTextColor = intentPanelConfig.getIntentCategoryTextColor();
        intentCategoryFontStyle = intentPanelConfig.getIntentCategoryFontStyle();

        // The adapter is attached only after every entry's fragment has been added.
        viewPager.setAdapter(intentAdapter);

        // A panel colour of 0 leaves the app bar background untouched. Any transparency above
        // -1.0f, including 0.0f, is applied as alpha through Utils.addAlpha.
        if(intentPanelColor != 0) {

            int originalColor = intentPanelColor;
            if(intentPanelTransparency > -1.0f) {
                originalColor = Utils.addAlpha(originalColor, intentPanelTransparency);
            }
            AppBarLayout appBarLayout = (AppBarLayout) tabLayout.getParent();
            appBarLayout.setBackgroundColor(originalColor);
        }

        tabLayout.setViewPager(viewPager);
        // The untagged slot holds the panel colour as an Integer, separate from the keyed
        // theme-name tag set earlier.
        tabLayout.setTag(Integer.valueOf(intentPanelColor));

        // The font path from the config is loaded as an app asset.
        Typeface categoryFontstyle = Typeface.createFromAsset(tabLayout.getContext().getAssets(), intentCategoryFontStyle);
        for(IntentPanelViewController.Entry entry:intentPanelViewController.entries()) {
            tabLayout.setCustomTabView(R.layout.intent_tab_layout, R.id.intnet_panel_tab_textview);
            tabLayout.setTextColor(ColorStateList.valueOf(intentCategoryTextColor));
            tabLayout.setTag(R.id.intent_text_color, intentCategoryTextColor);
            tabLayout.setText(entry.title);
            tabLayout.setTypeface(categoryFontstyle);
        }

        tabLayout.setViewPager(viewPager);
        int tabSelected = 0;
        // A stored index of -1 means no tab has been chosen yet. The first init picks tab 0 and
        // records it, so a later init restores the tab the user last had.
        if(((IntentThemeFragment) fragment).currentSelectedTabIndex != -1) {
            tabSelected = ((IntentThemeFragment) fragment).currentSelectedTabIndex;
        } else {
            tabSelected = 0;
            ((IntentThemeFragment) fragment).currentSelectedTabIndex = 0;
        }
        tabLayout.selectTab(tabSelected);
        tabLayout.setHighlightViewState(tabSelected, intentCategoryTextColor, intentPanelColor, true);

        final IntentCategoryClickListener finalCategoryClickListener = categoryClickListener;
        final int finalIntentCategoryTextColor = intentCategoryTextColor;
        final int finalIntentPanelColor = intentPanelColor;
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {

                rotateIntentController(intentPanelViewController);
                // Every tab's highlight is cleared before only the new position is highlighted, so
                // exactly one tab shows as selected.
                tabLayout.clearHighlighted(finalIntentPanelColor, finalIntentCategoryTextColor, false);

                tabLayout.setHighlightViewState(position, finalIntentCategoryTextColor, finalIntentPanelColor, true);
                ((IntentThemeFragment)fragment).currentSelectedTabIndex = position;

                // Pass the selected category's preferred camera to the click listener via the pager's tag
                FragmentStatePagerAdapter fragmentStatePagerAdapter = (FragmentStatePagerAdapter)viewPager.getAdapter();
                // The page is looked up by the pager's current item rather than the callback's
                // position argument.
                IntentPanelFragment intentPanelFragment = (IntentPanelFragment) fragmentStatePagerAdapter.getItem(viewPager.getCurrentItem());
                viewPager.setTag(R.id.intent_preferred_camera, intentPanelFragment.getPreferredCamera());

                if(finalCategoryClickListener != null) {
                    // The pager itself is passed as the clicked view, because that listener reads
                    // the preferred camera from the tag set just above.
                    finalCategoryClickListener.onClick(viewPager);
                }

            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public static void setRotationAngle(int rotationAngle){
        mRotationAngle = rotationAngle;
    }

    /**
     * This enables or disables tab clicks, each tab, the current page's child views and swiping
     * together. The strip container itself is always disabled. The pager must be a RalvovikViewPager
     * with an IntentAdapter.
     */
    public static void setViewClickState(View rootView, boolean value){
        final RalvovikViewPager viewPager = (RalvovikViewPager) rootView.findViewById(R.id.intent_panel_viewpager);
        SlidingTabLayout tabLayout =  (SlidingTabLayout)  rootView.findViewById(R.id.intent_panel_tabs);
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));

        // Only the strip's child tabs follow the flag. The strip container stays disabled in both
        // states.
        tabStrip.setEnabled(false);
        tabLayout.setClickable(value);

        int index = viewPager.getCurrentItem();
        IntentAdapter intentAdapter = (IntentAdapter) viewPager.getAdapter();
        // Only the current page is touched. Its direct children are toggled, while other pages and
        // deeper descendants keep their state.
        Fragment fragment = intentAdapter.getItem(index);
        ViewGroup parentVp = null;

        // getView is null when the page's view has not been created, in which case no page
        // children are toggled.
        if(null != (parentVp = (ViewGroup)fragment.getView())){
            for(int i = 0; i<parentVp.getChildCount(); i++){
                parentVp.getChildAt(i).setEnabled(value);
            }
        }


        for(int i = 0; i<tabStrip.getChildCount(); i++){
            tabStrip.getChildAt(i).setEnabled(value);
        }

        viewPager.setPagingEnabled(value);

    }

    /**
     * Entries whose fragment failed to build hold null and are skipped.
     */
    private static void rotateIntentController(IntentPanelViewController intentPanelViewController) {

        for(IntentPanelViewController.Entry entry:intentPanelViewController.entries()) {
            if(entry.intentPanelFragment != null)
                entry.intentPanelFragment.rotateIntent(mRotationAngle);
        }

    }

    /**
     * Replaces the pager's pages with the controller's current entries, without restyling the tabs
     * or re-adding listeners. It returns early when there is no root view, no pager, or a child
     * fragment manager with no fragments.
     */
    public static void update(IntentThemeFragment fragment, View rootView, IntentPanelViewController intentPanelViewController, String themeName) {

        if(rootView == null) {
            return;
        }

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.intent_panel_viewpager);
        if(viewPager == null) {
            return;
        }
        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        if(fragmentManager == null || fragmentManager.getFragments() == null || fragmentManager.getFragments().size() <= 0) {
            return;
        }

        // An existing adapter is reused. One is created only if the pager has none.
        IntentAdapter intentAdapter = (IntentAdapter) viewPager.getAdapter();
        if(intentAdapter == null) {
            intentAdapter = new IntentAdapter(fragmentManager);
            viewPager.setAdapter(intentAdapter);
        }

        // Clearing first keeps entries from piling up as duplicates across repeated updates.
        intentAdapter.clearAdapter();

        for(IntentPanelViewController.Entry entry:intentPanelViewController.entries()) {
            intentAdapter.addFragment(entry.intentPanelFragment, entry.title);
        }

        // Tells the pager the page set changed so it rebuilds its pages.
        viewPager.getAdapter().notifyDataSetChanged();

    }
}
