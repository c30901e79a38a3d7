package com.vellario.android.gper.global;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right at their own size and starts a new line when the next child
 * would pass the right edge. LocationSaveSetting fills it with one label per day.
 */
public class FlowLayout extends ViewGroup {

    /**
     * A child keeps its wrap-content size; the two spacings are the gap left after it on its line
     * and below its line.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int horizontalSpacing;
        public int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }

        // Without a width limit everything stays on one line.
        int lineLimit = Integer.MAX_VALUE;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            lineLimit = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        }

        int[] size = placeChildren(lineLimit, false);
        setMeasuredDimension(resolveSize(size[0] + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeChildren(r - l - getPaddingLeft() - getPaddingRight(), true);
    }

    /**
     * Walks the children in order, wrapping at lineLimit, and lays them out when layout is true.
     * A child wider than the limit gets a line of its own. Returns the width and height used,
     * without the spacing after the last child and the last line.
     */
    private int[] placeChildren(int lineLimit, boolean layout) {
        int x = 0, y = 0;
        int lineHeight = 0, lineSpacing = 0;
        int usedWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            if (x > 0 && x + width > lineLimit) {
                x = 0;
                y += lineHeight + lineSpacing;
                lineHeight = 0;
                lineSpacing = 0;
            }

            if (layout) {
                int left = getPaddingLeft() + x;
                int top = getPaddingTop() + y;
                child.layout(left, top, left + width, top + height);
            }

            usedWidth = Math.max(usedWidth, x + width);
            x += width + lp.horizontalSpacing;
            lineHeight = Math.max(lineHeight, height);
            lineSpacing = Math.max(lineSpacing, lp.verticalSpacing);
        }

        return new int[] { usedWidth, y + lineHeight };
    }
}
