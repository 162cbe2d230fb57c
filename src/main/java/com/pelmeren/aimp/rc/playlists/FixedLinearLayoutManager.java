/*
 * A LinearLayoutManager whose three constructors pass straight through to the superclass. Its one
 * change is that it reports no support for predictive item animations, so a RecyclerView using it
 * does not run predictive animations.
 */
package com.pelmeren.aimp.rc.playlists;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class FixedLinearLayoutManager extends LinearLayoutManager {

    public FixedLinearLayoutManager(Context context) {
        super(context);
    }

    public FixedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public FixedLinearLayoutManager(Context context, AttributeSet attrs, int defStyle, int defStyleResId) {
        super(context, attrs, defStyle, defStyleResId);
    }

    /**
     * Reports false unconditionally, whatever the LinearLayoutManager default would be.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
