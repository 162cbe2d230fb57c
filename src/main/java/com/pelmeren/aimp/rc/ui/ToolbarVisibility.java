package com.pelmeren.aimp.rc.ui;

import android.view.View;

/**
 * Shows or hides a toolbar.
 */
public class ToolbarVisibility {
    private final View toolbar;

    public ToolbarVisibility(View toolbar) {
        this.toolbar = toolbar;
    }

    public void setVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }
}
