/*
 * Lets a lifecycle task run on an executor as a Callable: call() returns execute()'s result, with
 * no progress listener.
 */
package com.pelmeren.aimp.rc.api;

import android.content.Context;

import java.util.concurrent.Callable;

public abstract class CallableTask<T> extends LifecycleTask<T>
    implements Callable<T> {
    public CallableTask(Context context) {
        super(context, null);
    }

    public abstract T execute();

    public final T call() {
        return execute();
    }
}
