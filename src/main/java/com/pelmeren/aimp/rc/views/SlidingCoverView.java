/*
 * Carousel of three inflated items that the user drags sideways to swipe to a neighbor. The views
 * list holds them in left, center, right order, and onSizeChanged puts the side items one width
 * off each side. A ViewDragHelper moves the captured item while onViewPositionChanged keeps the
 * other two attached to the center. A fast release settles it off screen and reports the rotated
 * order to the SlideListener, otherwise it snaps back. The list itself rotates only on the next
 * capture, and computeScroll drives each settle.
 */
package com.pelmeren.aimp.rc.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelmeren.aimp.rc.AppAttrs;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.misc.CrashReporter;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.LinkedList;
import java.util.List;

public class SlidingCoverView extends RelativeLayout {

    public static final String TAG = "SlidingCoverView";

    public enum SlideDirection {
        Left,
        Right
    }

    public interface SlideListener {
        void onSlidedLeft(View leftView, View centerView, View rightView);

        void onSlidedRight(View leftView, View centerView, View rightView);

        void onDragStarted();

        void onDragEnded();
    }

    /**
     * Minimum release speed, in pixels per second as ViewDragHelper reports it, that completes a
     * slide.
     */
    private final static int DRAG_THRESHOLD = 400;

    private ViewDragHelper dragHelper;
    private LinkedList<View> views = new LinkedList<>();
    /**
     * Cleared after the first size change, so the side items are placed off screen once.
     */
    private boolean initialLayout = true;
    private SlideListener slideListener;
    private int itemLayoutRes;
    /**
     * True while a smoothSlideViewTo settle runs; computeScroll steps it until this turns false.
     */
    private boolean scrolling;
    private float edgeInset;
    /**
     * Holds the x of the latest event, not only the gesture's first; tryCaptureView tests it.
     */
    private float touchStartX;

    public SlidingCoverView(Context context) {
        super(context);
        init(null, 0);
    }

    public SlidingCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SlidingCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Capture decisions read touchStartX, which is recorded here and in onTouchEvent.
        touchStartX = ev.getX();
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float oldX = touchStartX;

        touchStartX = event.getX();

        // ViewDragHelper can throw IllegalArgumentException here; it is recorded, the previous x
        // restored and the event still consumed.
        try {
            dragHelper.processTouchEvent(event);
        } catch (IllegalArgumentException e) {
            CrashReporter.recordException(e);
            touchStartX = oldX;
        }


        // Always true, so the rest of the gesture keeps arriving even when no item is captured.
        return true;
    }

    @Override
    public void computeScroll() {
        if (scrolling) {
            // continueSettling returns false once the item reaches its target, ending the frame
            // loop.
            scrolling = dragHelper.continueSettling(true);
            if (scrolling) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    public void setOnSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * Works on a copy, leaving views unchanged; [L, C, R] becomes [R, L, C] for Right and [C, R,
     * L] for Left.
     */
    private LinkedList<View> rotateList(LinkedList<View> list, SlideDirection direction) {
        LinkedList<View> result = new LinkedList<>(list);


        if (direction == SlideDirection.Right) {
            View tail = result.pollLast();
            result.addFirst(tail);
        } else {
            View head = result.pollFirst();
            result.addLast(head);
        }

        return result;
    }

    private void moveToLeft(SlideDirection direction) {
        List<View> rotatedList = rotateList(views, direction);

        if (slideListener != null) {
            slideListener.onSlidedLeft(rotatedList.get(0), rotatedList.get(1), rotatedList.get(2));
        }
    }

    private void moveToRight(SlideDirection direction) {
        List<View> rotatedList = rotateList(views, direction);

        if (slideListener != null) {
            slideListener.onSlidedRight(rotatedList.get(0), rotatedList.get(1), rotatedList.get(2));
        }
    }

    public View getRightView() {
        return views.getLast();
    }

    public View getLeftView() {
        return views.getFirst();
    }

    public View getCenterView() {
        return views.get(1);
    }

    private View createItem() {
        // The layout editor gets a fixed preview layout instead of the attribute's layout.
        int layoutRes = isInEditMode() ? R.layout.sliding_cover_item_preview : itemLayoutRes;
        // Inflated against this view, so the item keeps its root's match_parent size in every state.
        return Utils.inflateViewInGroup(getContext(), layoutRes, this);
    }

    private void init(AttributeSet attrs, int defStyle) {
        dragHelper = ViewDragHelper.create(this, 1.0f, new SlidingCallback());

        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                AppAttrs.Styleables.SlidingCoverView, defStyle, 0);

        // Index 1 holds the item layout and index 0 the edge inset in pixels.
        itemLayoutRes = typedArray.getResourceId(1, 0);
        edgeInset = typedArray.getDimension(0, 0);

        typedArray.recycle();

        View left = createItem();
        View center = createItem();
        View right = createItem();

        addView(left);
        addView(right);
        // Center is added last, so it draws above the side items.
        addView(center);

        views.add(left);
        views.add(center);
        views.add(right);

        // Shifts a re-laid-out view by its previous left position.
        View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A view laid back at 0 returns to its old place, e.g. a right item at 1080 ends
                // at 0 + 1080.
                v.offsetLeftAndRight(oldLeft);
            }
        };

        for (View view : views) {
            view.addOnLayoutChangeListener(layoutListener);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (initialLayout) {
            // With width 1080 the left item spans -1080 to 0 and the right 1080 to 2160; the
            // center keeps 0.
            setViewLeft(getLeftView(), -getWidth());
            setViewLeft(getRightView(), getWidth());

            initialLayout = false;
        }


    }

    private void cycleViews(SlideDirection direction) {

        if (direction == SlideDirection.Right) {
            View tail = views.pollLast();
            views.addFirst(tail);
        } else {
            View head = views.pollFirst();
            views.addLast(head);
        }
    }

    /**
     * Width is read before setLeft changes it, so the view moves without resizing.
     */
    private void setViewLeft(View view, int newLeft) {
        int width = view.getWidth();
        view.setLeft(newLeft);
        view.setRight(newLeft + width);
    }

    private class SlidingCallback extends ViewDragHelper.Callback {
        /**
         * Last state seen, so onDragEnded fires only on the step out of STATE_DRAGGING.
         */
        private int dragState = ViewDragHelper.STATE_IDLE;
        private boolean dragging;
        private int capturedLeft;
        private int dragDirection;

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);

            if (dragging && dragState == ViewDragHelper.STATE_DRAGGING && state != ViewDragHelper.STATE_DRAGGING
                    && slideListener != null) {
                slideListener.onDragEnded();

                dragging = false;
            }

            dragState = state;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // onDragStarted fires once, on the first move during STATE_DRAGGING; settle frames do
            // not trigger it.
            if (!dragging && dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING
                    && slideListener != null) {
                slideListener.onDragStarted();

                dragging = true;
            }

            // Runs on settle frames too, so the neighbors follow the center through the animation.
            if (dx != 0) {
                dragDirection = dx;
                SlidingCoverView.this.setViewLeft(getLeftView(), (int) (getCenterView().getX() - getLeftView().getWidth()));
                SlidingCoverView.this.setViewLeft(getRightView(), getCenterView().getLeft() + getCenterView().getWidth());
            }
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            capturedLeft = capturedChild.getLeft();
            moveCenterTo(capturedChild);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int distance = releasedChild.getLeft() - capturedLeft;

            // A drag that ends moving against its net direction snaps back even when fast.
            boolean sameDirection = Math.signum(dragDirection) == Math.signum(distance);

            // E.g. drag right 200 px, last step +5, release at 900 px/s: the item settles at
            // getWidth() and the listener gets [R, L, C].
            if (Math.abs(xvel) > DRAG_THRESHOLD && sameDirection) {
                if (distance > 0) {
                    scrolling = dragHelper.smoothSlideViewTo(releasedChild, getWidth(), releasedChild.getTop());
                    moveToRight(SlideDirection.Right);
                } else {
                    scrolling = dragHelper.smoothSlideViewTo(releasedChild, -releasedChild.getWidth(), releasedChild.getTop());
                    moveToLeft(SlideDirection.Left);
                }
            } else {
                // Too slow or reversed, so the item settles back to left 0.
                scrolling = dragHelper.smoothSlideViewTo(releasedChild, 0, releasedChild.getTop());
            }

            ViewCompat.postInvalidateOnAnimation(SlidingCoverView.this);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return left;
        }

        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            // E.g. getX 0, width 1080, edgeInset 48: touch x is checked against 48 and 1080 by
            // Utils.isInRangeExclusive; the offered child itself is not examined.
            float left = SlidingCoverView.this.getX() + edgeInset;
            float right = left + SlidingCoverView.this.getWidth() - edgeInset;

            return Utils.isInRangeExclusive((int) touchStartX, (int) left, (int) right);
        }

        /**
         * After a right slide the old left is captured and one Right turn gives [R, L, C]; after a
         * left slide the old right needs two, giving [C, R, L], matching what the listener was
         * told.
         */
        private void moveCenterTo(View item) {
            while (SlidingCoverView.this.getCenterView() != item) {
                SlidingCoverView.this.cycleViews(SlideDirection.Right);
            }
        }
    }
}
