/*
 * A circular dial for picking a duration, where one full turn of the hand is one hour at 10
 * seconds per degree. onTouchEvent turns the finger's angle into seconds within the hour. It
 * counts clockwise and counter-clockwise crossings of the top to keep whole hours, and it clamps
 * at zero. setSeconds goes the other way, and the countdown Runnable calls it once per second.
 * onSizeChanged computes the centre and radii that drawing and touch handling need, so both rely
 * on it having run. onDraw pulls the current angle and pulse alpha from running animators.
 */
package com.pelmeren.aimp.rc.scheduler;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.pelmeren.aimp.rc.AppAttrs;
import com.pelmeren.aimp.rc.util.AnimatorAdapter;
import com.pelmeren.aimp.rc.util.Fonts;

public class TimePickerView extends View {
    private static final String TAG = "TimePickerView";

    private int primaryColor;
    private int secondaryColor;
    private int dialRadius;
    private int innerOffset;
    /**
     * Length in pixels of the minor ticks, set in onSizeChanged; major ticks are markerScale times
     * this.
     */
    private float markerLength;
    private int majorMarkerLength;

    private Paint dialPaint;
    private Paint handPaint;
    private Paint minorTickPaint;
    private Paint majorTickPaint;
    private TextPaint textPaint;
    /**
     * Null until onSizeChanged runs; onDraw and angleOf both read it.
     */
    private PointF center;
    private float markerRatio;
    private ValueAnimator moveAnimator;
    private ValueAnimator pulseAnimator;
    private int centerRadius;
    private Paint centerPaint;
    private TextPaint secondaryTextPaint;
    private int handLength;
    private int textMargin;
    private Paint pulsePaint;
    private float markerScale;

    /**
     * Incremented on each ACTION_DOWN, so onTouchEvent can tell a new gesture from a move within
     * one.
     */
    private int touchCounter;
    /**
     * Set when the hand is dragged back past the top with no hours left; while set, getSeconds
     * reports 0 and the hand is drawn at the top.
     */
    private boolean zeroed;
    /**
     * Holds zeroed as it was when the current gesture began, so that gesture's first clockwise
     * crossing clears it instead of adding an hour.
     */
    private boolean wasZeroed;

    /**
     * Hand angle in atan2 screen degrees: 0 points right, 90 down, -90 up.
     */
    private int angle;
    private int hours;
    private int seconds; // seconds within the current hour
    private boolean countdownEnabled; // self-decrement

    private TimeChangeListener listener;

    public interface TimeChangeListener {
        /**
         * Called when user changes time via gestures
         */
        void onTimeChanged(int seconds);

        /**
         * Called if self-decrement enabled. Called every second
         */
        void onTick(int seconds);
    }

    /**
     * Example starting from 2 s: the first run sets 1 and ticks 1, the next sets 0 and ticks 0,
     * and the third sees -1 and stops. The task reposts itself before calling onTick.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            int newSeconds = getSeconds() - 1;
            if (newSeconds >= 0) {
                setSeconds(newSeconds, false);
                postDelayed(this, 1000);

                if (listener != null)
                    listener.onTick(newSeconds);
            } else {
                // Clearing the flag directly lets a later setCountdownEnabled(true) pass its
                // same-value check and post again.
                removeCallbacks(this);
                countdownEnabled = false;
            }

        }
    };

    public TimePickerView(Context context) {
        super(context);
        applyAttributes(null, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs, 0);
    }

    public TimePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the countdown so the task is not reposted after the view leaves the window.
        setCountdownEnabled(false);

        if (moveAnimator != null && moveAnimator.isRunning()) {
            moveAnimator.cancel();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        this.angle = angleOf(event);
        int oldSeconds = seconds;
        int oldTouchCounter = touchCounter;

        // Only ACTION_DOWN changes the counter, so the equality check below separates moves from a
        // new gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchCounter++;
            wasZeroed = zeroed;
        }

        // Example: a finger at 3 o'clock gives angle 0, which normalizes to 90 and yields 900 s,
        // the 15th minute.
        seconds = Angle.fromAngle(angle).getSeconds2();
        boolean oldZeroed = zeroed;

        // finger is moving
        if (oldTouchCounter == touchCounter) {
            /* while moving in circle */
            // move from 4th quadrant to first
            if (oldSeconds > 3000 && seconds < 600) {
                // Dragging forward out of a zero clamp brings the time back without adding an
                // hour.
                if (zeroed) {
                    zeroed = false;
                } else if (wasZeroed) { // from zeroed at previous session
                    wasZeroed = false;
                } else {
                    // A clockwise crossing of the top, from past 50 minutes into under 10, adds an
                    // hour and flashes the pulse. A jump between two events that skips both
                    // windows is not counted.
                    hours++;
                    startPulse();
                }
            } else if (oldSeconds < 600 && seconds > 3000) {
                // move from first quadrant to 4th
                if (hours > 0) {
                    // A counter-clockwise crossing of the top takes an hour off.
                    hours--;
                } else if (hours == 0) {
                    // With no hours left, a backward crossing clamps the time to zero instead of
                    // going negative.
                    zeroed = true;
                }
            }

            if (zeroed) {
                // Only the drawn angle snaps to the top (-90 from fromSeconds(0)); seconds keeps
                // tracking the finger.
                angle = Angle.fromSeconds(0).getAngle();
            }
        } else {
            // A new touch clears the clamp, so the touched position becomes the time.
            zeroed = false;
        }

        // The listener is told unless the view was clamped both before and after this event, so
        // dragging while clamped does not repeat reports of 0.
        if (!zeroed || !oldZeroed) {
            if (listener != null)
                listener.onTimeChanged(getSeconds());
        }

        // Cancelling keeps onDraw from replacing the touched angle with an animated one.
        if (moveAnimator != null && moveAnimator.isRunning()) {
            moveAnimator.cancel();
        }

        invalidate();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int xPad = getPaddingLeft() + getPaddingRight();
        int yPad = getPaddingTop() + getPaddingBottom();
        // The dial fits a square of the smaller side. Example: 400×300 with no padding gives a
        // half-side of 150, a minor tick of 7.5 px at ratio 0.05, and a major tick of 15 px at
        // scale 2.
        int maxSize = Math.min(w, h);

        final int width = (maxSize - xPad);
        final int height = (maxSize - yPad);
        float contentMinLength = Math.min(width, height) / 2;
        markerLength = markerRatio * contentMinLength;

        float contentRadius = contentMinLength;
        majorMarkerLength = (int) (markerLength * markerScale);
        // The offset, the major ticks, the text margin and the widest edge label are taken off the
        // radius, because all of them are drawn outside the dial circle.
        contentRadius -= innerOffset + majorMarkerLength + textMargin + getMaxEdgeTextSize();

        center = new PointF();
        // Adding (w - maxSize) / 2 centres the square inside a view that is not square.
        center.x = getPaddingLeft() + (width / 2) + (w - maxSize) / 2;
        center.y = getPaddingTop() + (height / 2) + (h - maxSize) / 2;
        dialRadius = (int) (contentRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The pulse circle is drawn first, so it sits behind the dial, at the alpha the pulse
        // animator currently holds.
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            final Integer alpha = (Integer) pulseAnimator.getAnimatedValue();
            pulsePaint.setAlpha(alpha);
            canvas.drawCircle(center.x, center.y, dialRadius, pulsePaint);
        }

        // dial
        drawDial(canvas);
        drawMajorTicks(canvas);
        drawMinorTicks(canvas);
        drawLabels(canvas);

        if (moveAnimator != null && moveAnimator.isRunning()) {
            // While the move animator runs, the hand is drawn at its current value.
            this.angle = (Integer) moveAnimator.getAnimatedValue();
        }

        // hand
        drawHand(canvas);
        drawCenter(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);
        // Both dimensions take the smaller offered size, so the view is square.
        setMeasuredDimension(size, size);
    }

    /**
     * Convert the polar coordinates to Cartesian coordinates
     *
     * @param radius The radius of the polar coordinates
     * @param angle  The angle of the polar coordinates
     * @param origin The origin of where to position the cartesianCoords
     * @return PointF The cartesianCoords
     */
    public static PointF polarToCartesian(float radius, float angle, PointF origin) {
        // converting from degrees to radians
        final double radians = Math.toRadians(angle);
        final float x = origin.x + (float) (radius * Math.cos(radians));
        // Screen y grows downward, so positive angles turn clockwise.
        final float y = origin.y + (float) (radius * Math.sin(radians));
        return new PointF(x, y);
    }

    /**
     * Set the time in seconds
     *
     * @param seconds time in seconds
     * @param fancy   animate changes
     */
    public void setSeconds(int seconds, boolean fancy) {
        if (moveAnimator != null && moveAnimator.isRunning()) {
            moveAnimator.cancel();
        }

        this.zeroed = false;
        // Example: 5430 gives 1830 s within the hour and 1 hour; fromSeconds(1830) gives 93°, just
        // past 6 o'clock.
        this.seconds = seconds % 3600;
        this.hours = seconds / 60 / 60;
        int degrees = Angle.fromSeconds(this.seconds).getAngle();
        if (fancy)
            animateTo(degrees);
        else {
            this.angle = degrees;
        }
        invalidate();
    }

    /**
     * Indicates whether countdown (self-decrement) of time is enabled
     *
     * @return <code>true</code> when enabled
     */
    public boolean isCountdownEnabled() {
        return countdownEnabled;
    }

    /**
     * Enables or disables time countdown of this view
     * When decrementing time listener {@link TimeChangeListener} is notified via {@link TimeChangeListener#onTick(int)}
     *
     * @param countdownEnabled <code>true</code> to enable, <code>false</code> to disable
     */
    public void setCountdownEnabled(boolean countdownEnabled) {
        // Repeating the current value does nothing, so the task is never posted twice.
        if (countdownEnabled == this.countdownEnabled)
            return;

        this.countdownEnabled = countdownEnabled;

        // post runs the first decrement on the next pass of the UI loop, not after a second.
        if (countdownEnabled)
            post(countdownTask);
        else removeCallbacks(countdownTask);
    }

    /**
     * Returns minutes previously set
     *
     * @return minutes
     */
    public int getMinutes() {
        // Goes through getSeconds, so a clamped view reports 0.
        return getSeconds() / 60;
    }

    /**
     * Returns whole hours of the time previously set
     *
     * @return hours
     */
    public int getHours() {
        return getSeconds() / 60 / 60;
    }

    /**
     * Returns time previously set in seconds
     *
     * @return time in seconds
     */
    public int getSeconds() {
        // Returns 0 while clamped, whatever the finger position left in seconds.
        return !zeroed ? seconds + (hours * 60 * 60) : 0;
    }

    /**
     * Sets the listener
     *
     * @param listener listener notified about time changes
     */
    public void setOnTimeChangedListener(TimeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Converts between atan2 screen angles and seconds within the hour, at 10 seconds per degree.
     */
    private static class Angle {
        private int rawAngle;
        private int normalizedAngle;

        private Angle(int angle) {
            this.rawAngle = angle;
            this.normalizedAngle = normalize(angle);
        }

        public int getAngle() {
            return rawAngle;
        }

        public int getSeconds2() {
            // The normalized angle runs from 0 to 359 clockwise from the top, so this gives 0 to
            // 3590 seconds.
            return normalizedAngle * 10;
        }

        /**
         * Creates this object from angle
         *
         * @param angle angle in degrees
         * @return instance
         */
        public static Angle fromAngle(int angle) {
            return new Angle(angle);
        }

        /**
         * Creates this object from time. The seconds are subsumed in minutes
         *
         * @param seconds time in seconds
         * @return instance
         */
        public static Angle fromSeconds(int seconds) {
            // Values outside 0 to 3599 match no branch and map to 0°, which points right.
            int deg = 0;

            // second and third quadrants
            if (seconds >= 900 && seconds < 3600 - 900)
                deg = (seconds / 10) - 90;

            // first quadrant
            if (seconds >= 0 && seconds < 900)
                deg = (seconds / 10) - 90;

            // fourth quadrant
            if (seconds >= 3600 - 900 && seconds < 3600)
                deg = (seconds / 10) - 450;

            return new Angle(deg);
        }

        /**
         * Normalizes given angle
         *
         * @return normalized angle
         */
        private int normalize(int angle) {
            // A negative angle becomes 360 plus it, and adding 90 then puts the top at 0.
            // Examples: -90 gives 270 and then 0; 90 gives 180.
            if (angle < 0) {
                angle = 180 - Math.abs(angle) + 180;
            }

            angle = (angle + 90) % 360;
            return angle;
        }
    }

    /**
     * Calculates the end points of a tick
     *
     * @param origin   The absolute point about which the ticks are drawn
     * @param degrees  How far around the circle (in degrees) should the ticks be positioned
     * @param radius   The radius of the dial
     * @param offset   The distance between the dial and the tick
     * @param distance The length of the tick
     * @return PointF[]
     */
    private static PointF[] tickPoints(PointF origin, int degrees, int radius, int offset, int distance) {
        PointF[] points = new PointF[2];
        // A tick starts offset pixels outside the dial and runs outward for distance pixels.
        points[0] = polarToCartesian(radius + offset, degrees, origin);
        points[1] = polarToCartesian(radius + offset + distance, degrees, origin);
        return points;
    }

    private void applyAttributes(AttributeSet attrs, int defStyle) {
        // Colours, sizes and the font come from styled attributes, with defaults for any that are
        // unset.
        TypedArray ta = getContext().obtainStyledAttributes(attrs, AppAttrs.Styleables.TimePickerView);

        primaryColor = ta.getColor(9, Color.WHITE);
        secondaryColor = ta.getColor(10, Color.GRAY);
        markerRatio = ta.getFloat(8, 0.05f);
        markerScale = ta.getFloat(3, 2);

        dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        dialPaint.setColor(primaryColor);
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setStrokeWidth(ta.getDimension(5, dipToPx(3)));

        // Each copied Paint inherits flags and stroke width from its source, so only the differing
        // properties are set.
        handPaint = new Paint(dialPaint);
        handPaint.setColor(secondaryColor);

        centerPaint = new Paint(handPaint);
        centerPaint.setStyle(Paint.Style.FILL);

        majorTickPaint = new Paint(dialPaint);
        majorTickPaint.setStrokeWidth(ta.getDimension(2, dipToPx(2.5f)));
        majorTickPaint.setColor(secondaryColor);

        minorTickPaint = new Paint(dialPaint);
        minorTickPaint.setStrokeWidth(ta.getDimension(7, dipToPx(2)));

        pulsePaint = new Paint();
        pulsePaint.setColor(dialPaint.getColor());

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setTextSize(ta.getDimension(6, spToPx(10)));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(secondaryColor);
        textPaint.setFakeBoldText(true);

        secondaryTextPaint = new TextPaint(textPaint);
        secondaryTextPaint.setAlpha(178);
        secondaryTextPaint.setTextSize(ta.getDimension(4, spToPx(10)));

        // A font id of -1 means no custom typeface, and loading is skipped in the layout editor.
        if (!isInEditMode()) {
            final int fontId = ta.getInt(13, -1);
            if (fontId != -1) {
                final Typeface typeface =
                        Fonts.loadTypeface(Fonts.getFontFileName(fontId), getContext().getApplicationContext());
                textPaint.setTypeface(typeface);
                secondaryTextPaint.setTypeface(typeface);
            }
        }

        innerOffset = (int) ta.getDimension(11, dipToPx(7));
        centerRadius = (int) ta.getDimension(1, dipToPx(5));
        handLength = (int) ta.getDimension(0, dipToPx(12));
        textMargin = (int) ta.getDimension(12, dipToPx(3));

        ta.recycle();
        // The angle is still 0 here, so a new view starts at 900 s (15 minutes) with no hours.
        seconds = Angle.fromAngle(angle).getSeconds2();
    }

    /**
     * Gives the largest space a label needs at the top, bottom or sides, which onSizeChanged
     * reserves outside the ticks.
     */
    private float getMaxEdgeTextSize() {
        float edge = 0.0f;
        for (int i = 0; i < 4; i++) {
            String label = String.valueOf(i * 15);
            float width;
            // top and bottom labels take their height, side labels their width
            if (i % 2 == 0) {
                // Even i is the labels 0 and 30, which sit at the top and bottom.
                width = textPaint.getFontMetrics().bottom;
            } else {
                width = textPaint.measureText(label);
            }
            if (width > edge)
                edge = width;
        }
        return edge;
    }

    private int dipToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private int spToPx(int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    private void drawHand(Canvas canvas) {
        // The hand stops handLength short of the dial circle.
        final PointF handKnobPoint = polarToCartesian(dialRadius - handLength, angle, center);
        canvas.drawLine(center.x, center.y, handKnobPoint.x, handKnobPoint.y, handPaint);
    }

    private void drawCenter(Canvas canvas) {
        canvas.drawCircle(center.x, center.y, centerRadius, centerPaint);
    }

    private void drawDial(Canvas canvas) {
        canvas.drawCircle(center.x, center.y, dialRadius, dialPaint);
        drawBrand(canvas);
    }

    private void drawMajorTicks(Canvas canvas) {
        // Twelve major ticks, one every 30°, which is five minutes.
        for (int i = 0; i < 360; i += 30) {
            PointF[] pts = tickPoints(center, i, dialRadius, innerOffset, majorMarkerLength);
            canvas.drawLine(pts[0].x, pts[0].y, pts[1].x, pts[1].y, majorTickPaint);
        }
    }

    private void drawMinorTicks(Canvas canvas) {
        // A minor tick every 6° (one minute), skipping the major positions, gives 48 ticks.
        for (int i = 0; i < 360; i += 6) {
            if (i % 30 != 0) {
                PointF[] pts = tickPoints(center, i, dialRadius, innerOffset, (int) markerLength);
                canvas.drawLine(pts[0].x, pts[0].y, pts[1].x, pts[1].y, minorTickPaint);
            }
        }
    }

    private void drawLabels(Canvas canvas) {
        int j = 0;
        for (int i = 0; i < 360; i += 30) {
            if (j > 60)
                break;

            // Subtracting 90 puts label 0 at the top. Example: i = 90 gives k = 0, so "15" goes on
            // the right.
            int k = (i - 90) % 360;
            String label = String.valueOf((j++) * 5);
            int yOffset = (int) textPaint.getFontMetrics().bottom;
            int labelWidth = (int) textPaint.measureText(label);
            final PointF textPoint = polarToCartesian(
                    dialRadius + majorMarkerLength + innerOffset + textMargin + labelWidth / 2, k, center);
            canvas.drawText(label, textPoint.x, textPoint.y + yOffset, textPaint);
        }
    }

    private void drawBrand(Canvas canvas) {
        double yOffset = 0.35;
        // The brand label is drawn 35% of the radius below the top of the dial.
        canvas.drawText("AIMP", center.x, (float) (center.y - dialRadius + dialRadius * yOffset), secondaryTextPaint);
    }

    private void animateTo(int degrees) {
        // Runs from the current angle to the target over 900 ms with ease-in and ease-out. Each
        // frame stores the angle and invalidates the view.
        moveAnimator = ValueAnimator.ofInt(angle, degrees);
        moveAnimator.setDuration(900);
        moveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TimePickerView.this.angle = (Integer) animation.getAnimatedValue();
                TimePickerView.this.postInvalidate();
            }
        });
        moveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        moveAnimator.addListener(new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending or cancelling clears the field, so the isRunning checks elsewhere skip
                // it.
                moveAnimator = null;
            }
        });
        moveAnimator.start();
    }

    private int angleOf(MotionEvent event) {
        int degrees;
        final float x = event.getX();
        final float y = event.getY();
        // The angle is measured around the dial centre, so center must already be set.
        double radians = Math.atan2(y - center.y, x - center.x);
        degrees = (int) Math.toDegrees(radians);
        return degrees;
    }

    private void startPulse() {
        // The pulse fades from alpha 125 to 0 over one second. Each frame only invalidates, and
        // onDraw reads the alpha.
        pulseAnimator = ValueAnimator.ofInt(125, 0);
        pulseAnimator.setDuration(1000);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TimePickerView.this.postInvalidate();
            }
        });
        pulseAnimator.start();
    }
}
