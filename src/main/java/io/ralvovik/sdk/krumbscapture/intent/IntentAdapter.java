/*
 * Feeds a FragmentStatePagerAdapter from two parallel lists, so the fragment and the title at
 * index i together form page i. Callers empty both lists with clearAdapter, refill them with
 * addFragment and then call notifyDataSetChanged. SlidingTabLayout reads getPageTitle when it
 * builds its tabs.
 */
package io.ralvovik.sdk.krumbscapture.intent;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list of titled fragments. Pages are rebuilt with clearAdapter, addFragment
 * and notifyDataSetChanged.
 */
public class IntentAdapter extends FragmentStatePagerAdapter {

    /**
     * fragments and titles always grow and shrink together, so getItem and getPageTitle accept the
     * same index range, 0 to getCount()-1.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public IntentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    public void clearAdapter() {
        fragments.clear();
        titles.clear();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Every page is recreated on notifyDataSetChanged, so rebuilt lists show up.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
