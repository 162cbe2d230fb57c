/*
 * Vertical slider whose progress runs from 0 at the bottom to 100 at the top, drawn as a track
 * drawable with a thumb drawable on it. onSizeChanged builds trackRect and places the thumb. Touch
 * events turn the finger's height on the track into progress, and setProgress moves the thumb from
 * code; both notify the listener, flagged as coming from the user or not. trackRect is null until
 * the first size change, and setProgress skips moving the thumb before then.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelmeren.aimp.rc.AppAttrs;

public class EqualizerBar extends View {
    private OnBarChangeListener barListener;
    private Drawable thumbDrawable;
    private Drawable trackDrawable;
    private Rect trackRect;
    private int progress = 50;
    private boolean thumbOnly = true;

    public EqualizerBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both drawables are used elsewhere without null checks, so both styled attributes must be
        // set.
        TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.EqualizerBar);
        trackDrawable = a.getDrawable(1);
        thumbDrawable = a.getDrawable(0);
        a.recycle();
    }

    public EqualizerBar(Context context) {
        this(context, null);
    }

    public EqualizerBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private Rect computeThumbRect() {
        int height = getThumbHeight();
        int kek = height / 2;
        // The thumb centre sits progress percent of the track height above the track bottom.
        // Example: track top 20, height 200 and progress 50 give 120, and a 40 px thumb then spans
        // 100 to 140 across the full padded width.
        int top = trackRect.top + trackRect.height() - (int) (progress / 100f * ((float) trackRect.height()));
        return new Rect(getPaddingLeft(), top - kek, getWidth() - getPaddingRight(), top + kek);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (thumbOnly) {
                // Only start dragging when the touch lands near the thumb.
                Rect thumbRect = new Rect(thumbDrawable.getBounds());
                // Grows the hit area by 70% of the thumb size on every side, so a 40 by 40 thumb
                // accepts touches within a 96 by 96 box. Returning false on a miss means the rest
                // of that gesture is not delivered to this view.
                thumbRect.inset(-(int) (0.7 * thumbRect.width()), -(int) (0.7 * thumbRect.height()));
                if (!thumbRect.contains((int) event.getX(), (int) event.getY())) {
                    setPressed(false);
                    invalidate();
                    return false;
                }
            }
        }
        float trackHeight = (float) trackRect.height();
        float y = trackRect.bottom - event.getY();
        // Height above the track bottom as a percentage. Example: bottom 220, height 200 and a
        // touch at y 70 give 75. Positions past either end give values outside 0 to 100, which are
        // ignored rather than clamped.
        float posy = y / trackHeight * 100f;
        int curr = (int) posy;
        if (progress != curr && curr >= 0 && curr <= 100) {
            progress = curr;
            if (barListener != null) {
                barListener.onProgressChanged(this, progress, true);
            }
            thumbDrawable.setBounds(computeThumbRect());
            invalidate();
        }
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(true);
            invalidate();
        }
        if (isReleaseAction(action)) {
            setPressed(false);
            invalidate();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is fixed to the thumb width plus horizontal padding, whatever the parent offers;
        // height follows the spec.
        int width = getThumbWidth() + getPaddingLeft() + getPaddingRight();
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int getThumbWidth() {
        return thumbDrawable.getIntrinsicWidth();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        int thumbHeight = getThumbHeight();
        int kek = thumbHeight / 2;
        int halfBar = trackDrawable.getIntrinsicWidth() / 2;
        // The track is centred in the padded width and inset by half a thumb height at top and
        // bottom, so the thumb stays inside the padding at 0 and 100. Example: width 60, padding
        // 10 on each side and an 8 px track give centre 30, left 26 and right 34.
        int preWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int barWidth = preWidth / 2 + getPaddingLeft();
        int top = getPaddingTop() + kek;
        int bottom = getHeight() - kek - getPaddingBottom();
        int left = barWidth - halfBar;
        int right = halfBar + barWidth;
        trackRect = new Rect(left, top, right, bottom);
        thumbDrawable.setBounds(computeThumbRect());
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        thumbDrawable.setState(getDrawableState());
        trackDrawable.setState(getDrawableState());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        trackDrawable.setBounds(trackRect);
        trackDrawable.draw(canvas);
        thumbDrawable.draw(canvas);
    }

    public void setProgress(int progress) {
        // No range check is done here, and the listener is told fromUser false.
        this.progress = progress;
        if (barListener != null) {
            barListener.onProgressChanged(this, this.progress, false);
        }
        if (trackRect != null) {
            thumbDrawable.setBounds(computeThumbRect());
            invalidate();
        }
    }

    private int getThumbHeight() {
        return thumbDrawable.getIntrinsicHeight();
    }

    public int getProgress() {
        return progress;
    }

    public void setOnBarChangeListener(OnBarChangeListener listener) {
        this.barListener = listener;
    }

    public void setThumbOnly(boolean thumbOnly) {
        this.thumbOnly = thumbOnly;
    }

    private boolean isReleaseAction(int action) {
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }

    public interface OnBarChangeListener {
        void onProgressChanged(EqualizerBar bar, int progress, boolean fromUser);
    }
}
