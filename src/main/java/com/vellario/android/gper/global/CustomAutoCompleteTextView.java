/*
 * Makes an auto-complete field show suggestions without any typing. enoughToFilter accepts every
 * text length, including empty. Gaining or losing focus runs filtering with empty text, and each
 * touch opens the drop-down. Exceptions thrown in these paths are logged instead of being passed
 * on.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //enough to filter 설정
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    //onFocusChanged 설정
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        try {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
            // On gaining focus with filters set, filtering with empty text runs here and again
            // just below. On losing focus, it runs only below.
            if (focused && getFilters() != null) {
                AppUtil.setLog("this");
                performFiltering("", 0);
            }
            performFiltering("", 0);
        } catch (Exception e) {
            AppUtil.setLog("onFocusChanged Exception : " + e.getMessage());
        }
    }

    //onTouchEvent 설정
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {

            // The drop-down is opened before normal touch handling, for every touch event that
            // reaches the view.
            showDropDown();
            return super.onTouchEvent(event);
        } catch (Exception e) {
            AppUtil.setLog("onTouchEvent Exception : " + e.getMessage());
        }
        // When an exception is caught, false is returned, so the event is reported as not
        // consumed.
        return false;
    }
}
