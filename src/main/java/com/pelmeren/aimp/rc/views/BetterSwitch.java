/*
 * Switch that reports whether each checked change came from the user. The touching flag is raised
 * around touch handling and performClick. A single internal listener, installed in every
 * constructor, forwards each change with that flag, so changes caused directly by a tap report
 * true and calls such as setChecked from code report false.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

public class BetterSwitch extends SwitchCompat {
    private OnSwitchCheckedChangeListener listener;
    private boolean touching;
    private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (listener != null) {
                listener.onSwitchChecked(BetterSwitch.this, isChecked, touching);
            }
        }
    };

    public BetterSwitch(Context context) {
        super(context);
        installListener();
    }

    public BetterSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        installListener();
    }

    public BetterSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        installListener();
    }

    public void setOnSwitchCheckedChangeListener(OnSwitchCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is true only while the superclass handles the event, so any checked change it
        // triggers sees fromUser true.
        touching = true;
        boolean result = super.onTouchEvent(event);
        touching = false;
        return result;
    }

    @Override
    public boolean performClick() {
        touching = true;
        boolean result = super.performClick();
        touching = false;
        return result;
    }

    @Override
    @Deprecated
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Replacing the internal listener would stop the fromUser reports, so this method always
        // throws.
        throw new RuntimeException("Do not use this method, use setOnSwitchCheckedChangeListener() instead.");
    }

    private void installListener() {
        // Calls the superclass method directly, which bypasses the throwing override above.
        super.setOnCheckedChangeListener(checkedListener);
    }

    public interface OnSwitchCheckedChangeListener {
        void onSwitchChecked(BetterSwitch bswitch, boolean checked, boolean fromUser);
    }
}
