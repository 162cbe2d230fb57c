package com.pelmeren.aimp.rc.base;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.util.Utils;

/**
 * Base of the app's support dialog fragments: keeps the application and finds listeners and
 * views for subclasses.
 */
public class BaseDialogFragment2 extends DialogFragment {

    protected AimpRc app;

    @Override
    public void onAttach(Context context) {
        // Set first, so subclasses' onAttach(Activity) can use it.
        app = (AimpRc) context.getApplicationContext();
        super.onAttach(context);
    }

    /**
     * Returns the first non-null target as the listener; the caller casts it to the listener type.
     */
    protected Object findListener(Object... targets) {
        return Utils.requireFirstNonNull(targets);
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    protected <T extends View> T findViewById(View parent, int id) {
        return Utils.findViewById(parent, id);
    }

    /**
     * Reports the screen to analytics under the given name.
     */
    protected void trackScreen(String name) {
        com.pelmeren.aimp.rc.misc.AnalyticsHelper.logEvent(name);
    }
}
