/*
 * Builds one tab view per adapter page inside a horizontal scroll view, sends tab clicks to the
 * pager and copies the pager's current page onto the tabs' selected state. The tab layout, colour,
 * fallback text and typeface setters take effect only on the next setViewPager, which rebuilds
 * every tab. The pager's page events pass through an internal listener, which first updates the
 * selection and then forwards each event to the listener set with setOnPageChangeListener. The
 * highlight methods recolour tabs separately from selection.
 */
package io.ralvovik.sdk.krumbscapture.layouts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one per page of a ViewPager, kept in step with the pager. Child 0 is the
 * LinearLayout holding the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Child i of the strip is the tab for page i; click handling and the selection and highlight
     * methods all rely on this order.
     */
    private final LinearLayout tabStrip;
    private boolean distributeEvenly = false;
    private int tabViewLayoutId = 0;
    private int tabViewTextViewId = 0;
    private ColorStateList textColor = null;
    private String text = null;
    private Typeface typeface = null;
    private ViewPager viewPager = null;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener = null;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to the full width, so the weights used with
        // distributeEvenly have room to share.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Tabs built by the next setViewPager inflate this layout and show the title in its text view.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setTextColor(ColorStateList textColor) {
        this.textColor = textColor;
    }

    /**
     * Shown on tabs whose page has no title.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Page changes of the pager set with setViewPager are passed on to this listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPagerPageChangeListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter with the tab view, colour, text and typeface set
     * so far.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        // The listener is removed before it is added, so calling setViewPager again on the same
        // pager leaves one registration, not two that would each forward every event.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            // A layout id of 0 means no custom tab view was set, so a centred plain TextView is
            // built instead.
            if (tabViewLayoutId != 0) {
                // Inflated without attaching, so addView below can give the tab its own layout
                // params.
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            } else {
                TextView defaultTab = new TextView(getContext());
                defaultTab.setGravity(Gravity.CENTER);
                tabView = defaultTab;
            }
            TextView tabTitleView = getTabTextView(tabView);
            CharSequence title = adapter.getPageTitle(i);
            // Pages with a null title show the text from setText, which is itself null if it was
            // never set.
            tabTitleView.setText(title != null ? title : text);
            if (textColor != null) {
                tabTitleView.setTextColor(textColor);
            }
            if (typeface != null) {
                tabTitleView.setTypeface(typeface);
            }
            tabView.setOnClickListener(tabClickListener);
            // With distributeEvenly, width 0 and weight 1 split the strip equally, for example 3
            // tabs in 900 px get 300 px each. Otherwise each tab wraps its content.
            tabStrip.addView(tabView, distributeEvenly
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The page already showing is marked here, because no page-selected event arrives for it.
        markSelected(viewPager.getCurrentItem());
    }

    public void selectTab(int position) {
        viewPager.setCurrentItem(position);
        // Selection is also marked directly, so the tabs change at once without waiting for the
        // pager's event.
        markSelected(position);
    }

    public boolean isTabSelected(int position) {
        // position must be within 0 to tab count - 1; outside that range getChildAt returns null.
        return tabStrip.getChildAt(position).isSelected();
    }

    /**
     * A highlighted tab swaps the colours: panel colour text on a text colour background.
     */
    public void setHighlightViewState(int position, int textColor, int panelColor, boolean highlighted) {
        View tabView = tabStrip.getChildAt(position);
        // For example, highlighted with white text on a blue panel gives a white tab background
        // with blue text; un-highlighted gives a transparent background with white text.
        tabView.setBackgroundColor(highlighted ? textColor : Color.TRANSPARENT);
        getTabTextView(tabView).setTextColor(highlighted ? panelColor : textColor);
    }

    /**
     * The argument order differs from setHighlightViewState (panelColor comes first here), and the
     * loop passes each value into its matching slot.
     */
    public void clearHighlighted(int panelColor, int textColor, boolean highlighted) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            setHighlightViewState(i, textColor, panelColor, highlighted);
        }
    }

    private TextView getTabTextView(View tabView) {
        // The tabs must have been built with the same custom-layout setting. Otherwise the cast or
        // the id lookup does not match the tab views.
        return tabViewLayoutId != 0 ? (TextView) tabView.findViewById(tabViewTextViewId) : (TextView) tabView;
    }

    private void markSelected(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // At most one tab is selected; a position outside the range leaves every tab
            // unselected.
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked tab's index in the strip is its page number, so clicking the third tab
            // shows page 2.
            viewPager.setCurrentItem(tabStrip.indexOfChild(v));
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selection is updated before forwarding, so the outer listener already sees the new
            // selected tab.
            markSelected(position);
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPagerPageChangeListener != null) {
                viewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };
}
