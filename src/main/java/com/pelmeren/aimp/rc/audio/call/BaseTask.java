/*
 * Shared base for the call-time player tasks. It holds the context, the controller and whether the
 * app was active, and it is the result listener for the controller calls its subclasses make.
 */
package com.pelmeren.aimp.rc.audio.call;

import android.content.Context;

import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;

abstract class BaseTask<T> extends OnResultListener<T> implements CallTask {
    private static final String TAG = BaseTask.class.getSimpleName();
    private static final String ERROR_MSG = "AIMP is unreachable, playing state wasn't changed.";

    protected Controller mControl;
    protected boolean mAppActive;
    private Context mContext;

    public BaseTask(Context context, boolean isAppActive, Controller controller) {
        super(context, null);
        this.mContext = context;
        this.mAppActive = isAppActive;
        this.mControl = controller;
    }

    /**
     * A controller used while the app was inactive was made just for this call, so its executor is
     * closed and the reference dropped once a result arrives. The app's shared controller stays
     * open.
     */
    @Override public void onFinish(T state) {
        if (!mAppActive && mControl != null) {
            mControl.closeExecutor();
            mControl = null;
        }
    }

    @Override public void onException(Exception e) { }

    public Context getContext() {
        return mContext;
    }
}
