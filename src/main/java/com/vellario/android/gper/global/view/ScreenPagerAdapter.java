/*
 * Supplies a fixed set of five page fragments to a pager. They are created once in the constructor
 * and returned by position.
 */
package com.vellario.android.gper.global.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ScreenPagerAdapter extends FragmentPagerAdapter {
    Fragment[] fragments = new Fragment[5];

    /**
     * The single-argument FragmentPagerAdapter constructor is deprecated in AndroidX, which is why
     * the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
	public ScreenPagerAdapter(FragmentManager fm) {
        super(fm);
        
        fragments[0] = new FirstPageFragment();
        fragments[1] = new SecondPageFragment();
        fragments[2] = new ThirdPageFragment();
        fragments[3] = new FourthPageFragment();
        fragments[4] = new FifthPageFragment();
    }
 
    @Override
    public int getCount() {
        return fragments.length;
    }
 
    @Override
    public Fragment getItem(int position) {
        // Returns the same instance on every call. A position outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        return fragments[position];
    }
}
