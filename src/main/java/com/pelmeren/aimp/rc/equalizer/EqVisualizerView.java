/*
 * Draws equalizer band values as a polyline, under a horizontal range selector with bracket
 * markers. Band values use a 0–100 scale with 50 at the vertical center. They are kept in an
 * 18-entry list that setBandValue changes. onSizeChanged computes the geometry once from the size,
 * padding, insets and itemsCount, so setItemsCount needs to be called before layout. The
 * selector's width is the visibleCount/totalCount share of the bounds, taken from setSliderRange.
 * Its left edge moves by touch or by setSliderPos, and each move is reported to the listener as a
 * fraction of the bounds width, with a flag that marks user moves.
 */
package com.pelmeren.aimp.rc.equalizer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.pelmeren.aimp.rc.AppAttrs;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EqVisualizerView extends View {
    /**
     * While totalCount is 0, the ratio in getSliderWidth is 0/0 = NaN, which casts to a selector
     * width of 0.
     */
    private int totalCount = 0;
    private int visibleCount = 0;
    private int itemsCount = 0;
    private OnSliderChangeListener listener;
    private Paint linePaint;
    private Paint backgroundPaint;
    private Paint markerPaint;
    private List<Integer> bandValues;
    private boolean showPoints;
    private float pointRadius;
    private Paint pointPaint;
    private List<PointF> points;
    /**
     * unitHeight is the pixel height of one value step. centerY is the y position of value 50.
     */
    private float unitHeight;
    private float centerY;
    /**
     * The selector's background is drawn only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL.
     */
    private boolean touching;
    private Rect sliderRect;
    private float sliderX;
    private float bandSpacing;
    private Rect bounds;
    private int topInset;
    private int bottomInset;
    private float markerWidth;

    public EqVisualizerView(Context context) {
        super(context);
        loadAttributes(null, 0);
    }

    public EqVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public EqVisualizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int boundsHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int boundsWidth = getWidth() - getPaddingRight() - getPaddingLeft();
        bounds = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + boundsWidth,
                getPaddingTop() + boundsHeight);

        // Insets are taken out of the padded height. For example, a padded height of 220 with
        // insets of 10 and 10 leaves 200, so unitHeight is 2.
        boundsHeight = bounds.height() - topInset - bottomInset;

        unitHeight = boundsHeight / 100f;
        centerY = bounds.top + topInset + boundsHeight / 2;

        // Leaves one stroke width plus a 5dp offset on each side, so the end points aren't
        // clipped. The bands are spread evenly across what remains.
        float bandsWidth = boundsWidth - linePaint.getStrokeWidth() * 2 - getTrackHorizontalOffset() * 2;
        // itemsCount is read only here, so a later setItemsCount call doesn't change the spacing
        // until the size changes again.
        bandSpacing = bandsWidth / (itemsCount - 1);

        // The copy of bounds gives the selector its top and bottom. updateSliderRect changes only
        // its left and right.
        sliderRect = new Rect(bounds);
        updateSliderRect();
    }

    private float bandToX(int bandNum) {
        return getBandsLeft() + bandSpacing * bandNum;
    }

    private float getBandsLeft() {
        return bounds.left + linePaint.getStrokeWidth() + getTrackHorizontalOffset();
    }

    private int getTrackHorizontalOffset() {
        return Utils.dpToPx(getResources(), 5);
    }

    private float valueToY(int val) {
        // For example, with unitHeight 2, value 75 is 50 px above centerY, and value 0 is 100 px
        // below it.
        return centerY - (val - 50) * unitHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        // The points are rebuilt on every draw, so the drawn dots always match the current band
        // values.
        points.clear();
        // The path starts at the first band. The loop's first lineTo goes to that same point.
        path.moveTo(getBandsLeft(), valueToY(bandValues.get(0)));
        for (int i = 0; i < bandValues.size(); i++) {
            int val = bandValues.get(i);
            float x = bandToX(i);
            float y = valueToY(val);
            points.add(new PointF(x, y));
            path.lineTo(x, y);
        }

        canvas.drawPath(path, linePaint);

        if (showPoints) {
            for (PointF pointF : points) {
                canvas.drawCircle(pointF.x, pointF.y, pointRadius, pointPaint);
            }
        }
        // The overlay is drawn after the curve, so it sits on top.
        drawOverlay(canvas);
    }

    /**
     * Keeps the selector inside the bounds. For example, with bounds 0..300 and a width of 100, x
     * = 250 becomes 200. If the selector is wider than the bounds, the right-edge check runs last,
     * so x ends up left of bounds.left.
     */
    private float clampSliderX(float x) {
        final int sliderWidth = getSliderWidth();
        if (x < bounds.left) {
            x = bounds.left;
        }
        if (x + sliderWidth > bounds.right) {
            x = bounds.right - sliderWidth;
        }
        return x;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int sliderWidth = getSliderWidth();
        // Centers the selector under the finger, then clamps it.
        sliderX = clampSliderX(event.getX() - sliderWidth / 2f);

        if (listener != null) {
            // Reports the left edge as a fraction of the bounds width, as setSliderPos reads it,
            // with fromUser true, on every touch event.
            notifyListener((sliderX - bounds.left) / (float) bounds.width(), true);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
        }
        invalidate();
        // Returning true consumes the event, so later move and up events keep arriving here.
        return true;
    }

    public void setBandValue(int index, int value) {
        Log.w("Visualizer", "setBandValue: " + index + " = " + value);
        // The index must be between 0 and 17. set replaces an entry and never grows the list.
        bandValues.set(index, value);
        invalidate();
    }

    /**
     * Only the counts are stored here. The selector width is recomputed from them at the next
     * draw.
     */
    public void setSliderRange(int totalCount, int visibleCount) {
        this.totalCount = totalCount;
        this.visibleCount = visibleCount;
        invalidate();
    }

    public void setSliderPos(float pos) {
        // Depends on bounds, which is set in the first onSizeChanged. The listener gets pos as
        // passed in, not the clamped position.
        sliderX = bounds.left + bounds.width() * pos;
        sliderX = clampSliderX(sliderX);
        notifyListener(pos, false);

        invalidate();
    }

    public void setListener(OnSliderChangeListener listener) {
        this.listener = listener;
    }

    private void loadAttributes(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleables.EqVisualizerView);

        // The attributes are read by styleable index.
        showPoints = a.getBoolean(2, false);
        pointRadius = a.getDimension(4, Utils.dpToPx(getResources(), 2));
        int pointColor = a.getColor(3, Color.BLUE);
        float strokeWidth = a.getDimension(1, Utils.dpToPx(getResources(), 1));
        int strokeColor = a.getColor(0, Color.YELLOW);
        int backgroundColor = a.getColor(6, Color.WHITE);
        int markerColor = a.getColor(5, Color.GREEN);
        markerWidth = a.getDimension(7, Utils.dpToPx(getResources(), 2));

        // Insets are whole pixels that shrink the plotting height at the top and bottom.
        bottomInset = a.getDimensionPixelSize(9, 0);
        topInset = a.getDimensionPixelSize(8, 0);

        a.recycle();

        // Bands settings
        bandValues = new ArrayList<>();
        // Starts with 18 bands at 0, which plots at the bottom of the inner area.
        for (int i = 0; i < 18; i++) {
            bandValues.add(0);
        }

        if (isInEditMode()) {
            // isInEditMode is true only inside layout editor previews, so sample values show the
            // curve there.
            bandValues = Arrays.asList(100, 100, 0, 0, 10, 100, 20, 30, 10, 20, 60, 60, 40, 50, 70, 30, 40, 50);
        }

        // Set up the curve paint
        linePaint = new Paint();
        linePaint.setColor(strokeColor);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        // The copy keeps the line's stroke width, dither and anti-aliasing, and changes only the
        // color and fill style.
        pointPaint = new Paint(linePaint);
        pointPaint.setColor(pointColor);
        pointPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);

        points = new ArrayList<>();

        markerPaint = new Paint();
        markerPaint.setColor(markerColor);
        markerPaint.setStrokeWidth(markerWidth);
    }

    /**
     * Recalculates the selector's edges from sliderX and the current counts before drawing, so any
     * change made since the last draw is shown.
     */
    private void drawOverlay(Canvas canvas) {
        updateSliderRect();

        if (touching) {
            canvas.drawRect(sliderRect, backgroundPaint);
        }

        // Sign 1 draws the bracket on the left edge, and sign -1 draws it on the right edge.
        drawMarker(canvas, 1);
        drawMarker(canvas, -1);
    }

    private void drawMarker(Canvas canvas, int sign) {
        final float triangleSize = Utils.dpToPx(getResources(), 8);
        final float sliderX = sign > 0 ? sliderRect.left : sliderRect.right;

        final float boldLineDx = markerWidth * sign;
        // The vertical bar sits one marker width inside the chosen edge.
        final float centralLineX = sliderX + boldLineDx;
        canvas.drawLine(centralLineX, sliderRect.top,
                centralLineX, sliderRect.bottom, markerPaint);

        // The top and bottom ticks start half a marker width inside the edge and end 8dp past the
        // vertical bar, toward the middle. For example, with a left edge of 100 and a marker width
        // of 4, the bar is at 104 and the ticks run from 102 to 104 + 8dp.
        float linesOffset = centralLineX - boldLineDx * 0.5f;
        float triangleDx = centralLineX + triangleSize * sign;
        canvas.drawLine(linesOffset, sliderRect.top, triangleDx,
                sliderRect.top, markerPaint);

        canvas.drawLine(linesOffset, sliderRect.bottom, triangleDx,
                sliderRect.bottom, markerPaint);
    }

    private void notifyListener(float pos, boolean fromUser) {
        if (listener != null) {
            listener.onSliderChanged(pos, fromUser);
        }
    }

    private int getSliderWidth() {
        // For example, 6 visible of 18 total with a bounds width of 300 gives a width of 100.
        final float ratio = (float) visibleCount / totalCount;
        return (int) (bounds.width() * ratio);
    }

    /**
     * Only the left and right edges change. The top and bottom stay as copied from bounds.
     */
    private void updateSliderRect() {
        final float sliderWidth = getSliderWidth();

        final float left = sliderX;
        final float right = left + sliderWidth;
        if (sliderRect == null) {
            sliderRect = new Rect();
        }
        sliderRect.left = (int) left;
        sliderRect.right = (int) right;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public interface OnSliderChangeListener {
        void onSliderChanged(float pos, boolean fromUser);
    }

}
