/*
 * Flow layout that wraps its children into lines by the same rule in both passes. onMeasure finds
 * how wide and tall the lines come out. onLayout repeats the wrapping against the final width,
 * shifted by the left padding. Both passes cast each child's params to the nested LayoutParams,
 * which checkLayoutParams and generateLayoutParams give to every child added through addView.
 */
package com.veldatro.android.lexisnexis.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children left to right and starts a new line when the next child no longer fits.
 * Each child's LayoutParams give the space to its right and below it, in pixels.
 */
public class PredicateLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public final int horizontalSpacing;
        public final int verticalSpacing;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {

            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public PredicateLayout(Context context) {

        super(context);
    }

    public PredicateLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Each child may be at most as wide as the inner width; with no width limit, children
        // measure freely and all stay on one line.
        int childWidthSpec = unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) : MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            child.measure(childWidthSpec, childHeightSpec);
            int childWidth = child.getMeasuredWidth();
            // A child never wraps at the start of a line, so a child wider than the layout still
            // gets a line of its own. x already includes the previous child's horizontal spacing.
            if (!unbounded && x > 0 && x + childWidth > width) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            // Example: with an inner width of 300 and children 100 wide with spacing 10, the third
            // child would end at 320 and wraps. usedWidth is then 210, without trailing spacing.
            usedWidth = Math.max(usedWidth, x + childWidth);
            x += childWidth + lp.horizontalSpacing;
            // Line height includes the vertical spacing, so the measured height also ends with the
            // last line's spacing.
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.verticalSpacing);
        }
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // This right limit, compared with x starting at the left padding, gives the same inner
        // width that onMeasure wraps against.
        int width = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            if (x > getPaddingLeft() && x + childWidth > width) {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + child.getMeasuredHeight());
            x += childWidth + lp.horizontalSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + lp.verticalSpacing);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {

        return p instanceof LayoutParams;
    }

    /**
     * Children added without this layout's own LayoutParams get no spacing.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {

        return new LayoutParams(0, 0);
    }
}
