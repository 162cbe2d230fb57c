/*
 * Computes a view's position relative to an anchor view, or to the root view when no anchor is
 * given. It does this by adding up getLeft and getTop values while walking up the parent chain.
 * getOffsetBetween subtracts the source offset from the target offset.
 */
package com.pelmeren.aimp.rc;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewParent;

public class ViewOffsetCalculator {

    private View anchor;

    public ViewOffsetCalculator(View anchor) {
        this.anchor = anchor;
    }

    private View getRootOrAnchor(View view) {
        return anchor != null ? anchor : view.getRootView();
    }

    /**
     * Recursion stops at the child of the anchor or root. A non-View parent becomes null and adds
     * 0. For example, left 10 inside a parent at left 30 whose parent is the anchor gives 40.
     */
    public int getOffsetLeft(View view) {
        if (view == null) return 0;
        if (view.getParent() == getRootOrAnchor(view)) {
            return view.getLeft();
        }
        return view.getLeft() + getOffsetLeft(asView(view.getParent()));
    }

    private View asView(ViewParent viewParent) {
        if (viewParent instanceof View) {
            return (View) viewParent;
        }
        return null;
    }

    public int getOffsetTop(View view) {
        if (view == null) return 0;
        if (view.getParent() == getRootOrAnchor(view)) {
            return view.getTop();
        }
        return view.getTop() + getOffsetTop(asView(view.getParent()));
    }

    public PointF getOffsetPoint(View view) {
        return new PointF(getOffsetLeft(view), getOffsetTop(view));
    }

    /**
     * Source at (40,20) and target at (100,50) give (60,30).
     */
    public PointF getOffsetBetween(View source, View target) {
        PointF srcOffset = getOffsetPoint(source);
        PointF trgOffset = getOffsetPoint(target);
        float offsetX = trgOffset.x - srcOffset.x;
        float offsetY = trgOffset.y - srcOffset.y;
        return new PointF(offsetX, offsetY);
    }
}
