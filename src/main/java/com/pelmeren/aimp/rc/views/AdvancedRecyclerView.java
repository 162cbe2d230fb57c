/*
 * RecyclerView that switches between showing itself and companion progress, failure and empty
 * placeholder views. bindViews finds the placeholders inside a given layout. Every state change
 * (an adapter swap, data events from the observed adapter, the failure flag, forced progress, a
 * new empty view) leads into updateVisibility, which marks exactly one of the four as visible.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.util.Utils;

public class AdvancedRecyclerView extends RecyclerView {
    /**
     * Only events that can change the item count are handled; range changes and moves leave
     * visibility as it is.
     */
    private final AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateVisibility();
        }
    };
    private View progressView;
    private View failedView;
    private View emptyView;
    private boolean failed;
    private boolean forceProgressbar = false;

    public AdvancedRecyclerView(Context context) {
        super(context);
    }

    public AdvancedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Precedence is failure first, then no adapter (progress), then items (content), then forced
     * progress, and only then the empty view. Example: an attached adapter with 0 items and
     * forceProgressbar true shows the progress view.
     */
    void updateVisibility() {
        if (failed) {
            setViewsVisibility(false, true, false, false);
        } else {
            if (getAdapter() == null) {
                setViewsVisibility(false, false, false, true);
            } else {
                if (hasItems()) {
                    setViewsVisibility(true, false, false, false);
                } else {
                    if (forceProgressbar) {
                        setViewsVisibility(false, false, false, true);
                    } else {
                        setViewsVisibility(false, false, true, false);
                    }
                }
            }
        }
    }

    protected boolean hasItems() {
        return getAdapter().getItemCount() > 0;
    }

    private void setViewsVisibility(boolean content, boolean failed, boolean empty, boolean progress) {
        setVisible(this, content);
        setVisible(failedView, failed);
        setVisible(emptyView, empty);
        setVisible(progressView, progress);
    }

    private void setVisible(View v, boolean visible) {
        // Placeholders that were not found are skipped, so the failure view may be absent.
        if (v != null) {
            v.setVisibility(Utils.toVisibility(visible));
        }
    }

    public void setForceProgressbar(boolean forceProgressbar) {
        this.forceProgressbar = forceProgressbar;
        updateVisibility();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter prevAdapter = getAdapter();
        // The observer moves to the new adapter, so events from the old one no longer toggle the
        // views.
        if (prevAdapter != null) {
            prevAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        updateVisibility();
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
        updateVisibility();
    }

    public void bindViews(View contentView) {
        progressView = Utils.findViewById(contentView, android.R.id.progress);
        failedView = Utils.findViewById(contentView, R.id.failed);
        setEmptyView(Utils.findViewById(contentView, android.R.id.empty));
        checkPlaceholders();
    }

    private void checkPlaceholders() {
        // The failure view is optional, but progress and empty are required; this check runs after
        // setEmptyView has already updated visibility.
        if (progressView == null || emptyView == null) {
            throw new IllegalStateException("No 'placeholder' views found");
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateVisibility();
    }
}
