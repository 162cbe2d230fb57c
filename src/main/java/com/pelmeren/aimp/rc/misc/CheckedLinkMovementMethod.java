/*
 * Lets link taps in a TextView survive an ActivityNotFoundException, the exception thrown when no
 * activity can open the link, by passing it to Common.onActivityNotFound instead of letting it
 * propagate; one lazily created instance is shared by all callers.
 */
package com.pelmeren.aimp.rc.misc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.pelmeren.aimp.rc.common.Common;

/**
 * Handles web browser absence on device.
 */
public class CheckedLinkMovementMethod extends LinkMovementMethod {

    private static LinkMovementMethod sInstance;
    private Context mAppContext;

    private CheckedLinkMovementMethod(Context appContext) {
        super();
        mAppContext = appContext;
    }

    public static MovementMethod getInstance(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so the shared instance holds no Activity; on
            // later calls the context argument is ignored.
            sInstance = new CheckedLinkMovementMethod(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean handled;
        try {
            handled = super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Common.onActivityNotFound(e, mAppContext);
            // The failed tap is reported as handled, so the touch event is consumed and goes no
            // further.
            handled = true;
        }
        return handled;
    }
}
