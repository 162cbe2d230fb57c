package com.pelmeren.aimp.rc.misc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelmeren.aimp.rc.util.Toasts;

/**
 * A link movement method that safely handles the case where no activity can handle a link.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    /**
     * Shared by all callers; only the context from the first getInstance call is used.
     */
    private static LinkMovementMethod instance;
    private Context appContext;

    private SafeLinkMovementMethod(Context context) {
        this.appContext = context;
    }

    /**
     * Returns an instance of SafeLinkMovementMethod
     * @param context any context; its application context is kept
     * @return The instance
     */
    public static MovementMethod getInstance(Context context) {
        if (instance == null) {
            instance = new SafeLinkMovementMethod(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Toasts.showNoActivityToast(e, appContext);
            return true;
        }
    }
}
