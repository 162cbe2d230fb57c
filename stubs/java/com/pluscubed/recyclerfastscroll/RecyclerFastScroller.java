/*
 * Stand-in for the fast scroller view of the pluscubed RecyclerFastScroll library, which is not
 * served here. It has only what the app calls: the view itself and attachRecyclerView. A thumb
 * follows the list's scroll position; dragging along the view scrolls the list to the same place.
 */
package com.pluscubed.recyclerfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class RecyclerFastScroller extends FrameLayout {

    private final View thumb;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            updateThumb();
        }
    };

    public RecyclerFastScroller(Context context) {
        this(context, null);
    }

    public RecyclerFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumb = new View(context);
        thumb.setBackgroundColor(Color.GRAY);
        int width = (int) (6 * getResources().getDisplayMetrics().density);
        addView(thumb, new LayoutParams(width, width * 8));
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        updateThumb();
    }

    private void updateThumb() {
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        float fraction = range > 0 ? (float) recyclerView.computeVerticalScrollOffset() / range : 0;
        thumb.setVisibility(range > 0 ? VISIBLE : INVISIBLE);
        thumb.setTranslationY(fraction * (getHeight() - thumb.getHeight()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null || getHeight() == 0) {
            return false;
        }
        float fraction = Math.max(0, Math.min(1, event.getY() / getHeight()));
        int last = recyclerView.getAdapter().getItemCount() - 1;
        recyclerView.scrollToPosition(Math.round(fraction * last));
        return true;
    }
}
