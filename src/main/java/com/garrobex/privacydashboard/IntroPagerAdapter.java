/*
 * Supplies one IntroFragment per page, for the number of pages IntroFragment reports, and can
 * replay the animation of a page that already exists.
 */
package com.garrobex.privacydashboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Adapter for the pages of WhatsNewActivity, one IntroFragment each.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter {

    public IntroPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        IntroFragment fragment = IntroFragment.newInstance(position);
        // The fragment instance is retained across configuration changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void refreshFragmentAt(int position, FragmentManager fm) {
        IntroFragment fragment = (IntroFragment)
                fm.findFragmentByTag("android:switcher:" + R.id.whats_new_pager + ":" + position);
        if (fragment != null) {
            fragment.startScreenAnimation(position);
        }
    }
    @Override
    public int getCount() {
        return IntroFragment.getPageCount();
    }
}
