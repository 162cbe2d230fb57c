/*
 * Rating view that draws maxRating images in a row, picking full, half or empty for each from a
 * float rating, and lets the user pick a whole-number rating by touch. Touch x goes through
 * ratingAt to updateRating, which stores the value, optionally notifies the RatingListener and
 * schedules a redraw. onDraw turns the stored value back into images.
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

public class RatingBar extends View {
    public interface RatingListener {
        void onRatingChanged(float rating, boolean fromUser);
    }

    private Rect bounds;
    private Drawable fullDrawable;
    private Drawable emptyDrawable;
    private Drawable halfDrawable;
    private float rating;
    private int maxRating;
    private int spacing;
    private boolean indicator;
    private float scale;

    private RatingListener ratingListener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are read by index: 0 empty, 1 full, 2 half drawables, 3 indicator, 4 spacing,
        // 5 maxRating (default 5), 6 scale (default 1), 7 rating (default 1). emptyDrawable must
        // be set, since measuring, hit-testing and drawing all size items from it.
        final TypedArray a = context.obtainStyledAttributes(attrs, AppAttrs.Styleables.RatingBar, defStyle, 0);

        fullDrawable = a.getDrawable(1);
        halfDrawable = a.getDrawable(2);
        emptyDrawable = a.getDrawable(0);

        maxRating = a.getInt(5, 5);
        rating = a.getFloat(7, 1);
        spacing = a.getInt(4, 0);
        scale = a.getFloat(6, 1);
        indicator = a.getBoolean(3, false);

        a.recycle();

        bounds = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Spacing is scaled with the items, e.g. item width 24, maxRating 5, spacing 4, scale 1
        // gives 24*5 + 4*3 = 132 px.
        int desiredWidth = (int) (((emptyDrawable.getIntrinsicWidth() * maxRating) +
                (spacing * (maxRating - 1))) * scale);
        int desiredHeight = (int) (emptyDrawable.getIntrinsicHeight() * scale);

        int measuredWidth = resolveSize(desiredWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(desiredHeight, heightMeasureSpec);


        setMeasuredDimension(measuredWidth, measuredHeight);


    }

    private int ratingAt(float x) {
        // One item plus its gap is one step; with step (24 + 4) * 1 = 28, x = 60 gives 1 + 2 = 3.
        // Only the top is capped at maxRating, and touch ratings are always whole numbers.
        return Math.min(maxRating, 1 + (int) (x / ((emptyDrawable.getIntrinsicWidth() + spacing) * scale)));
    }

    public void setRatingListener(RatingListener ratingListener) {
        this.ratingListener = ratingListener;
    }

    /**
     * postInvalidate lets this run off the UI thread; the listener hears about the change only
     * when notifyListener is set.
     */
    private void updateRating(float newRating, boolean fromUser, boolean notifyListener) {
        rating = newRating;

        if (ratingListener != null && notifyListener) {
            ratingListener.onRatingChanged(newRating, fromUser);
        }

        postInvalidate();
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        updateRating(rating, false, true);
    }

    public int getMaxRating() {
        return maxRating;
    }

    public void setMaxRating(int maxRating) {
        this.maxRating = maxRating;
        postInvalidate();
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves an indicator bar's touches to its parent.
        if (indicator) {
            return false;
        }

        // Down and move events update the shown rating, but the listener is told, with fromUser
        // true, only on ACTION_UP.
        updateRating(ratingAt(event.getX()), true, event.getAction() == MotionEvent.ACTION_UP);

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable drawable = null;

        float dw = emptyDrawable.getIntrinsicWidth() * scale;
        float dh = emptyDrawable.getIntrinsicHeight() * scale;

        float itemWidth = dw;
        float itemHeight = dh;

        // Rebuilt every pass, vertically centered and starting at x 0.
        bounds.set(0, (int) ((getHeight() / 2f) - (itemHeight / 2f)), (int) itemWidth,
                (int) ((getHeight() / 2f) + (itemHeight / 2f)));

        for (int k = 0; k < maxRating; k++) {
            if (k < rating) {
                drawable = fullDrawable;
            } else {
                drawable = emptyDrawable;
            }

            // Any fraction draws as half: rating 2.2 or 2.5 with maxRating 5 draws full, full,
            // half, empty, empty.
            if (k < rating) {
                if (rating - k < 1) {
                    drawable = halfDrawable;
                }
            }

            drawable.setBounds(bounds);
            drawable.draw(canvas);

            bounds.offset((int) (itemWidth + spacing * scale), 0);
        }
    }

}
