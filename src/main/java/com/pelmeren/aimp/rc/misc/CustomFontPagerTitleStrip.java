/*
 * Pager title strip that, after each layout pass, sets the RobotoCondensed-Bold typeface on every
 * TextView child.
 */
package com.pelmeren.aimp.rc.misc;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerTitleStrip;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelmeren.aimp.rc.util.Fonts;

/**
 * Applies a custom font to every TextView child of the strip.
 */
public class CustomFontPagerTitleStrip extends PagerTitleStrip {
    public CustomFontPagerTitleStrip(Context context) {
        super(context);
    }

    public CustomFontPagerTitleStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs the base layout first, then restyles the children it has placed. The typeface is
        // requested from Fonts again on every layout pass.
        super.onLayout(changed, l, t, r, b);
        Typeface font = Fonts.loadTypeface("RobotoCondensed-Bold.ttf", getContext());

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView) {
                ((TextView) getChildAt(i)).setTypeface(font);
            }
        }
    }
}
