/*
 * Serves fragments and their tab titles to a pager from two parallel lists, matched index for
 * index.
 */
package com.rallenix.edu.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments with their tab titles. Every page is reported as changed, so after
 * removeFragments() and new addFragment() calls, notifyDataSetChanged() rebuilds all pages.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager fragmentManager) {
        // Only the visible page is resumed; the other pages are kept at most started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * Clears both lists together so they stay the same length; the pager sees the change only
     * after notifyDataSetChanged.
     */
    public void removeFragments() {
        fragments.clear();
        titles.clear();
    }

    @NonNull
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

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE marks every page as gone, so each notifyDataSetChanged destroys and
        // recreates the pages instead of keeping old fragments at their positions.
        return POSITION_NONE;
    }
}
