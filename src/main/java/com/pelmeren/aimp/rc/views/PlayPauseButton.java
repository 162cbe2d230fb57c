/*
 * Supplies the drawables for the PlayPauseButton2 base: animated pause and play transition
 * drawables when supportsVectorDrawables is true, and static big play and pause icons otherwise.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.util.AttributeSet;

import com.pelmeren.aimp.rc.R;

public class PlayPauseButton extends PlayPauseButton2 {
    public PlayPauseButton(Context context) {
        super(context);
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected int getOnDrawable() {
        // The on state maps to the pause-to-play transition or, without vector support, to the
        // play icon.
        if (supportsVectorDrawables()) {
            return R.drawable.ai_drawable_pause_to_play;
        } else {
            return R.drawable.ic_media_big_play;
        }
    }

    @Override
    protected int getOffDrawable() {
        if (supportsVectorDrawables()) {
            return R.drawable.ai_drawable_play_to_pause;
        } else {
            return R.drawable.ic_media_big_pause;
        }
    }
}
