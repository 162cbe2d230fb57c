/*
 * One labelled equalizer band: a vertical, horizontally centred layout that inflates
 * eq_band_layout into itself, reads its title from a styled attribute, and puts that title on the
 * label once inflation finishes.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AppAttrs;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.util.Utils;

public class EqualizerItem extends LinearLayout {
    private String title;
    private EqualizerBar bar;
    private TextView label;

    public EqualizerItem(Context context) {
        this(context, null);
    }

    public EqualizerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.EqualizerItem);
        title = a.getString(0);
        a.recycle();

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater.from(getContext()).inflate(R.layout.eq_band_layout, this);
    }

    @Override
    protected void onFinishInflate() {
        // bar and label are looked up here rather than in the constructor, so they stay null until
        // this callback has run; the layout must contain both ids, since label is used without a
        // check.
        super.onFinishInflate();
        bar = (EqualizerBar) Utils.findViewById(this, R.id.equalizer_bar);
        label = (TextView) Utils.findViewById(this, R.id.equalizer_bar_text);
        label.setText(title);
    }
}
