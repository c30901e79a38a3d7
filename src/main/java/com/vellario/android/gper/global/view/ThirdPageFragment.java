package com.vellario.android.gper.global.view;

import androidx.fragment.app.Fragment;

import com.vellario.android.gper.global.R;

/**
 * Page 3 of the five-page guide that MapActivity shows once over the map (ScreenPagerAdapter).
 */
public class ThirdPageFragment extends Fragment {

    public ThirdPageFragment() {
        super(R.layout.fragment_guide_page_3);
    }
}
