/*
 * Carries the result or exception of a background request back to the main thread and reports
 * failures to the user. The constructor records the creating thread's stack and keeps the
 * application context plus weak references to an Activity and an Indicatable, then switches the
 * indicator on. The worker stores a value with setResult or setException and then calls finish.
 * finish runs onPreResult on the caller's thread when there is no exception, then posts
 * onException or onResult, followed by onFinish, to the main looper. onFinish switches the
 * indicator off, so overrides need to call it.
 */
package com.pelmeren.aimp.rc.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.interfaces.Indicatable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONObject;

public class OnResultListener<T> {
    private String mExceptionPrefix = "";
    private Exception mException;
    private Context mContext;
    private T mResult;
    private Handler mHandler;
    /**
     * Weak references let the Activity and the indicator be collected while a request is pending;
     * one that has been collected is simply skipped.
     */
    private WeakReference<Activity> mWeakActivity;
    private WeakReference<Indicatable> mWeakIndicatable;
    private boolean mSuppressToasts;
    private StackTraceElement[] mStackTrace;
    
    private static final String TAG = OnResultListener.class.getSimpleName();

    public OnResultListener(Context context, Indicatable indicatable) {
        this(null, context, indicatable);
    }

    public OnResultListener(Activity activity, Indicatable indicatable) {
        this(activity, activity, indicatable);
    }

    private OnResultListener(Activity activity, Context context, Indicatable indicatable) {
        // Captured so getStackTrace shows where the request was created rather than where it
        // failed.
        mStackTrace = Thread.currentThread().getStackTrace();
        // Only the application context is kept, so this listener holds no Activity strongly.
        if (context != null) mContext = context.getApplicationContext();
        if (activity != null) mWeakActivity = new WeakReference<Activity>(activity);
        if (indicatable != null) mWeakIndicatable = new WeakReference<Indicatable>(indicatable);

        mHandler = new Handler(Looper.getMainLooper());

        indicate(true);
    }

    private void indicate(boolean indicate) {
        Indicatable indicatable = mWeakIndicatable != null ? mWeakIndicatable.get() : null;
        if (indicatable != null) indicatable.setRefreshing(indicate);
    }
    
    private boolean hasActivity() {
        return mWeakActivity != null && mWeakActivity.get() != null;
    }
    
    private boolean hasContext() {
        return mContext != null;
    }

    public void onPrepare() {}
    public void onPreResult(T result) {}

    public void setExceptionPrefix(String exceptionPrefix) {
        mExceptionPrefix = exceptionPrefix;
    }

    protected void setSuppressToasts(boolean suppressExceptions) {
        mSuppressToasts = suppressExceptions;
    }

    public void setException(Exception e) {
        mException = e;
    }
    
    public void setResult(T result) {
        mResult = result;
    }

    public Exception getException() {
        return mException;
    }
    
    public String getStackTrace() {
        StringBuilder stringBuilder = new StringBuilder();
        for (StackTraceElement call : mStackTrace) {
        	stringBuilder.append(call.toString()).append("\n");
        }
    	return stringBuilder.toString();
    }

    public void onResult(T result) {}

    public void onFinish(T result) {
        indicate(false);
    }

    public void onException(Exception e) {
        // The cause is used when present, so a wrapped IOException is still treated as a
        // connection failure.
        Throwable trueEx = (e.getCause() != null) ? e.getCause() : e;
        if (trueEx instanceof IOException) {
            if (isUndoAvailable()) notifyUser(mContext.getString(R.string.no_connection_undobar), trueEx);
            else if (isToastAvailable()) notifyUser(mContext.getString(R.string.aimp_no_connection), trueEx);
        } else {
            String message;
            try {
                // The outer exception's message is parsed as JSON with a message field. If that
                // fails, including for a null message, the text becomes the cause's message and
                // class, such as "bad state (IllegalStateException)".
                JSONObject json = new JSONObject(e.getMessage());
                message = json.getString("message");
            } catch(Exception ex) {
                message = String.format("%s (%s)", trueEx.getMessage(), trueEx.getClass().getSimpleName());
            }
            notifyUser(mExceptionPrefix + message, trueEx);
        }
    }

    private void notifyUser(String message, Throwable e) {
        // Nothing is shown without a context or while toasts are suppressed. IO and authentication
        // errors get fixed texts and ignore the message argument.
        if (isToastAvailable()) {
            boolean isIOException = e instanceof IOException;
            boolean isAuthException = e instanceof AuthenticationException;

            if (isIOException) {
                Toast.makeText(mContext, mContext.getString(R.string.aimp_no_connection), Toast.LENGTH_LONG).show();
            } else if (isAuthException) {
                Toast.makeText(mContext, mContext.getString(R.string.scanner_auth_failed), Toast.LENGTH_LONG).show();
            } else {
                // This checks the stored mException, not the argument. A message containing
                // "cannot be converted" goes to Crashlytics instead of a toast, but is still
                // logged.
                if (!isConvertExceptionWorkaround(mException)) {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                }
                Log.e(TAG, "Error message: " + message);
            }
        }
    }

    private boolean isConvertExceptionWorkaround(Exception e) {
        boolean result = false;
        if (e.getMessage() != null && e.getMessage().contains("cannot be converted")) {
            result = true;
            String stackTrace = Arrays.toString(e.getStackTrace());
            Crashlytics.log("Convert issue stack trace:" + stackTrace);
            Crashlytics.logException(e);
        }
        return result;
    }
    
    private boolean isUndoAvailable() {
        return hasActivity();
    }
    
    private boolean isToastAvailable() {
        return hasContext() && !mSuppressToasts;
    }

    public final void finish() {
        Runnable onExit = new Runnable() {
            @Override
            public void run() {
                if (mException != null) onException(mException);
                else onResult(mResult);

                onFinish(mResult);
            }
        };
        
        // onPreResult runs on the caller's thread before anything is posted, and it is skipped
        // when an exception was set.
        if (mException == null) {
            onPreResult(mResult);
        }
        mHandler.post(onExit);
    }
}
