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
        IntroScreenFragment frag =  IntroScreenFragment.newInstance(position);
        frag.setRetainInstance(true);
        return frag;
    }

    public void refreshFragment(int pos, FragmentManager fragmentManager) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<viewId>:<position>". A page
        // that has not been created yet yields null and is skipped.
        String fragment = "android:switcher:" + R.id.intro_pager + ":"+pos;
        IntroScreenFragment fr = (IntroScreenFragment) fragmentManager.findFragmentByTag(fragment);
        if (fr!=null){
            fr.animateScreen(pos);
        }
    }

    @Override
    public int getCount() {
        // Must stay 5 to match screens 0-4 and the 4 - index RTL mirroring.
        return 5;
    }
}
