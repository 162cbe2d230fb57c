/*
 * Base for help panels whose views come from a layout resource and are moved into a container that
 * the subclass builds around an anchor view. attach inflates the layout, moves its children into
 * that container, binds help_close and, in a posted step, marks the panel shown. Closing removes
 * those children and reports true to the BoolListener. expand and collapse act only while shown,
 * and changes end in refresh, which reaches onHelpChanged only when helpView is set.
 */
package com.pelmeren.aimp.rc.panel;

import android.animation.LayoutTransition;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.util.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePanel {

    @NonNull
    private final LayoutInflater inflater;

    protected final int layoutRes;

    protected ViewGroup container;

    protected View helpView;

    protected List<View> views;

    private LayoutTransition savedTransition;

    /**
     * Starts from the activity-wide panel state; attach updates it again when given a panel.
     */
    private boolean expanded = GeneralActivity.panelState == SlidingUpPanelLayout.PanelState.EXPANDED;

    private boolean shown;

    private BoolListener callback;

    /**
     * initViews runs from this constructor, after inflater is set but before any subclass field
     * initializers or constructor body have run.
     */
    protected BasePanel(int layoutRes, @NonNull BoolListener callback, @NonNull BaseActivity activity) {
        this.layoutRes = layoutRes;
        this.callback = callback;
        this.inflater = LayoutInflater.from(activity);
        initViews();
    }

    protected abstract void initViews();

    protected void onCloseClicked(View v) {
        removeViews();
        callback.onChanged(true);
        shown = false;
        notifyHelpChanged();
    }

    protected void markShown() {
        shown = true;
        refresh();
    }

    public void expand() {
        if (isShown()) {
            expanded = true;
            refresh();
        }
    }

    public void collapse() {
        if (isShown()) {
            expanded = false;
            refresh();
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Changes only the flag: unlike expand and collapse, it ignores shown and does not refresh.
     */
    public void setExpanded(boolean isExpanded) {
        this.expanded = isExpanded;
    }

    public ViewGroup attach(@NonNull View anchorView, boolean animate, @Nullable SlidingUpPanelLayout panel) {
        if (panel != null) {
            expanded = panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
        }
        container = createContainer(anchorView);
        views = inflateViews();
        for (View v : views) {
            container.addView(v);
        }
        if (animate) {
            showViews();
        }
        onAttached();
        bindCloseButton();
        // markShown is posted rather than called here, so shown becomes true and the first refresh
        // runs after attach has returned.
        container.post(new Runnable() {
            @Override
            public void run() {
                markShown();
            }
        });
        return container;
    }

    @NonNull
    protected abstract ViewGroup createContainer(@NonNull View container);

    protected void onAttached() {
        // to be overriden
    };

    public boolean isShown() {
        return shown;
    }

    protected final void notifyHelpChanged() {
        if (helpView != null) {
            onHelpChanged();
        }
    }

    protected void onHelpChanged() {
        // can be overriden
    }

    private void removeViews() {
        suspendTransitions();
        if (helpView != null) {
            helpView.setVisibility(View.GONE);
        }
        // Relies on the panel's children still being adjacent and in insertion order. For example,
        // with two earlier children and three panel views, the first is at index 2 and indexes 2
        // to 4 are removed.
        int tagIndex = container.indexOfChild(views.get(0));
        container.removeViews(tagIndex, views.size());
        views.clear();
        resumeTransitions();
    }

    /**
     * Pair with resumeTransitions, which restores the saved LayoutTransition, so that the removal
     * is not animated.
     */
    protected void suspendTransitions() {
        savedTransition = container.getLayoutTransition();
        container.setLayoutTransition(null);
    }

    protected void resumeTransitions() {
        container.setLayoutTransition(savedTransition);
        savedTransition = null;
    }

    private void showViews() {
        if (helpView != null) {
            helpView.setVisibility(View.VISIBLE);
        }
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    private List<View> inflateViews() {
        // Children are detached from the inflated root so attach can add them to the container,
        // because a view that still has a parent cannot be added to another.
        ViewGroup root = (ViewGroup) inflater.inflate(layoutRes, null);

        List<View> views = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            views.add(root.getChildAt(i));
        }
        root.removeAllViews();
        return views;
    }

    protected void refresh() {
        notifyHelpChanged();
    }

    protected void bindCloseButton() {
        View close = Utils.findViewById(container, R.id.help_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked(v);
            }
        });
    }

    @Nullable
    protected View findFirstView(View container, @IdRes int ... ids) {
        for (@IdRes int id : ids) {
            View v = Utils.findViewById(container, id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

}
