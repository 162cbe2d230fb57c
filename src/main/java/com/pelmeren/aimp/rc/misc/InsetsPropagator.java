package com.pelmeren.aimp.rc.misc;

import android.support.v4.view.OnApplyWindowInsetsListener;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class passes the insets on to all children.  It also supplies an optional param
 * to determine whether a copy of the insets is first applied to the view itself.
 */
public class InsetsPropagator implements OnApplyWindowInsetsListener {
    /**
     * When true, the view itself also receives a copy of the insets before its children.
     */
    private boolean propagateInsets;

    public InsetsPropagator() {
        this(false);
    }

    public InsetsPropagator(boolean propagateInsets) {
        this.propagateInsets = propagateInsets;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        if (propagateInsets) {
            ViewCompat.onApplyWindowInsets(view, new WindowInsetsCompat(insets));
        }
        // Each child is passed the value returned for the previous child, and the last result is
        // returned; a non-group view gets the insets back unchanged.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                insets = ViewCompat.dispatchApplyWindowInsets(viewGroup.getChildAt(i), insets);
            }
        }
        return insets;
    }
}
