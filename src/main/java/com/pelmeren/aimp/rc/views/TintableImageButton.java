/*
 * Image button that redraws itself each time its drawable state changes, such as on press or
 * focus.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

public class TintableImageButton extends AppCompatImageButton {
    public TintableImageButton(final Context context) {
        this(context, null);
    }

    public TintableImageButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws with the drawable's new state right after the state update.
        invalidate();
    }
}
