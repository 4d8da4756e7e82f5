/*
 * Supplies the five intro pages and replays a page's animation on request. refreshFragment finds
 * the already-added fragment by the tag FragmentPagerAdapter gives it, built from the pager id and
 * the position, and calls animateScreen on it.
 */
package com.garrobex.privacydashboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Adapter for the pages of IntroActivity, one IntroScreenFragment each.
 */
public class IntroScreenPagerAdapter extends FragmentPagerAdapter {

    public IntroScreenPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        IntroScreenFragment fragment = IntroScreenFragment.newInstance(position);
        fragment.setRetainInstance(true);
        return fragment;
    }

    public void refreshFragment(int position, FragmentManager fragmentManager) {
        String tag = "android:switcher:" + R.id.intro_pager + ":" + position;
        IntroScreenFragment fragment = (IntroScreenFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment!=null){
            fragment.animateScreen(position);
        }
    }

    @Override
    public int getCount() {
        // Must equal the number of pages IntroScreenFragment handles, 0 through 4.
        return 5;
    }
}
