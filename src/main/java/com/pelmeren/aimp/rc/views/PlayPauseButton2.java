/*
 * Image button that shows one of two subclass-supplied drawables, one while playing and the other
 * while not. On Lollipop and later it restarts the new drawable's animation on every switch. Below
 * Lollipop the images are instead wrapped and tinted with R.color.ai_primary. The constructors
 * load and place the images; toggle and setPlaying change the flag and hand over to updateImage.
 */
package com.pelmeren.aimp.rc.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelmeren.aimp.rc.R;

public abstract class PlayPauseButton2 extends TintableImageButton {
    private Drawable offImage;
    private Drawable onImage;
    /**
     * Starts false, so a new button shows onImage; playing true shows offImage.
     */
    private boolean playing;

    public PlayPauseButton2(Context context) {
        super(context);

        loadImages(context);
    }

    public PlayPauseButton2(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadImages(context);
    }

    public void toggle() {
        playing = !playing;

        updateImage();
    }

    public void setPlaying(boolean isPlaying) {
        // Toggles only when the state or its image differs, so a refresh does not replay the
        // animation.
        if (playing != isPlaying || getDrawable() != (isPlaying ? offImage : onImage)) {
            // Set to the opposite so the following toggle lands on isPlaying and redraws, e.g.
            // setPlaying(true) stores false, then toggle makes it true and shows offImage.
            playing = !isPlaying;
            toggle();
        }
    }

    protected abstract int getOffDrawable();

    protected abstract int getOnDrawable();


    /**
     * Protected so a subclass can force the tinted compat path; the same check gates the animation
     * in updateImage.
     */
    protected boolean supportsVectorDrawables() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Runs inside both constructors, before subclass fields are set, so the overridden getters
     * must not depend on subclass state.
     */
    @SuppressLint("NewApi")
    private void loadImages(Context context) {
        if (supportsVectorDrawables()) {
            offImage = context.getDrawable(getOffDrawable());
            onImage = context.getDrawable(getOnDrawable());
        } else {

            offImage = ContextCompat.getDrawable(getContext(), getOffDrawable());
            onImage = ContextCompat.getDrawable(getContext(), getOnDrawable());

            offImage = DrawableCompat.wrap(offImage);
            onImage = DrawableCompat.wrap(onImage);

            int color = ContextCompat.getColor(getContext(), R.color.ai_primary);

            DrawableCompat.setTint(offImage, color);
            DrawableCompat.setTint(onImage, color);
        }

        setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        if (supportsVectorDrawables()) {
            setImageDrawable(!playing ? onImage : offImage);
        } else {
            setImageDrawable(playing ? offImage : onImage);
        }
    }

    private void updateImage() {
        setImageDrawable(playing ? offImage : onImage);

        if (supportsVectorDrawables()) {
            Drawable drawable = getDrawable();

            if (drawable instanceof Animatable) {
                Animatable animatable = (Animatable) drawable;

                // Stopping first makes start replay the animation from its beginning even if it
                // was still running.
                if (animatable.isRunning()) {
                    animatable.stop();
                }

                animatable.start();
            }
        }
    }
}
