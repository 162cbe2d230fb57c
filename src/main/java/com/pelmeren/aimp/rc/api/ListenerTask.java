package com.pelmeren.aimp.rc.api;

import android.app.Activity;

import com.pelmeren.aimp.rc.callbacks.Toggleable;

/**
 * A LifecycleTask delivered through the given activity; the owner, when there is one, shows the
 * loading state while the task runs.
 */
public class ListenerTask<T> extends LifecycleTask<T> {

    public ListenerTask(Activity activity, Toggleable owner) {
        super(activity, owner);
    }
}
