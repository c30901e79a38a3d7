package com.vellario.android.gper.global.view;

import androidx.fragment.app.Fragment;

import com.vellario.android.gper.global.R;

/**
 * Page 5 of the five-page guide that MapActivity shows once over the map (ScreenPagerAdapter).
 * MapActivity hides the guide as soon as this page is selected.
 */
public class FifthPageFragment extends Fragment {

    public FifthPageFragment() {
        super(R.layout.fragment_guide_page_5);
    }
}
