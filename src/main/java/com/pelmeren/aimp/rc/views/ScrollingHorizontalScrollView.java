/*
 * HorizontalScrollView that forwards scroll offsets to a ScrollListener and takes a touch from its
 * children only when that same event already reached its own onTouchEvent. onTouchEvent records
 * each event's time and onInterceptTouchEvent compares against it.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ScrollingHorizontalScrollView extends HorizontalScrollView {
    public interface ScrollListener {
        void onScrollChanged2(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * Time of the last event passed to onTouchEvent; zero until the first one.
     */
    private long lastEventTime;

    private ScrollListener scrollListener;

    public ScrollingHorizontalScrollView(Context context) {
        this(context, null);
    }

    public ScrollingHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollChangeListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged2(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only intercept events that this view has already received in onTouchEvent.
        boolean newEvent = ev.getEventTime() != lastEventTime;

        // Matching is by timestamp alone, so a different event carrying the same time counts as
        // already seen.
        return newEvent ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        lastEventTime = ev.getEventTime();

        return super.onTouchEvent(ev);
    }
}
