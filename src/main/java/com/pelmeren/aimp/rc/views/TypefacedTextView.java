package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelmeren.aimp.rc.util.Utils;

/**
 * A TextView whose typeface comes from its layout attributes, like TypefacedToggleButton.
 */
public class TypefacedTextView extends TextView {

    public TypefacedTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        Utils.applyTypeface(this, context, attrs);
    }
}
