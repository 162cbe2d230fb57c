/*
 * ToggleButton whose typeface is applied from its XML attributes by Utils.applyTypeface; it can
 * only be built with an AttributeSet.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.pelmeren.aimp.rc.util.Utils;

public class TypefacedToggleButton extends ToggleButton {

    public TypefacedToggleButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        Utils.applyTypeface(this, context, attrs);
    }
}
