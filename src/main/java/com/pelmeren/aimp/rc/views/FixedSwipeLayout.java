/*
 * SwipeLayout variant that ignores layout passes when its bounds have not changed, so the children
 * keep the positions from the last pass that ran.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.util.AttributeSet;

import com.daimajia.swipe.SwipeLayout;

public class FixedSwipeLayout extends SwipeLayout {
    public FixedSwipeLayout(Context context) {
        super(context);
    }

    public FixedSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedSwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Lays out children only when the bounds actually changed.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            super.onLayout(changed, left, top, right, bottom);
        }
    }
}
