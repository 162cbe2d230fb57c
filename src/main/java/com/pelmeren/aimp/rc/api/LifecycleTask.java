/*
 * Carries a background operation's outcome back to the main thread. The worker stores a result or
 * an exception and calls complete(). When there is no exception, complete() runs onResultReady on
 * the worker's thread. A dispatcher then delivers on the main thread: showError or onSuccess,
 * followed by onResult. The optional Toggleable, held weakly, is switched on at construction and
 * off in onResult. With a LifecycleOwner, delivery goes through LiveData; otherwise it goes
 * through a main-looper Handler.
 */
package com.pelmeren.aimp.rc.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.callbacks.Toggleable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

public class LifecycleTask<T> {
    private static final String TAG = "i";
    private LifecycleTask<T>.Dispatcher dispatcher;
    /**
     * Application context, used for strings and toasts, so the task holds no Activity.
     */
    private Context context;
    /**
     * Weak, so a pending task does not keep the progress listener reachable.
     */
    private WeakReference<Toggleable> listenerRef;
    private boolean cancelled;

    private boolean suppressMessage;
    private StackTraceElement[] creationStackTrace;
    private String messagePrefix = "";
    private Exception exception;
    private T result;

    public LifecycleTask(android.arch.lifecycle.LifecycleOwner owner, Context context,
                         Toggleable listener) {
        super();

        creationStackTrace = Thread.currentThread().getStackTrace();

        if (context != null) this.context = context.getApplicationContext();

        if (listener != null) listenerRef = new WeakReference<>(listener);

        // Checks the original context, not the application one, so an Activity that is a
        // LifecycleOwner gates delivery by its own lifecycle.
        if ((owner == null) && (context instanceof android.arch.lifecycle.LifecycleOwner)) {
            owner = (android.arch.lifecycle.LifecycleOwner) context;
        }
        dispatcher = (owner != null)? new LifecycleDispatcher(owner) : new HandlerDispatcher();
        notifyLoadingState(true);
    }

    public LifecycleTask(Context context, Toggleable listener) {
        this(null, context, listener);
    }

    private void notifyLoadingState(boolean on) {
        Toggleable listener = (listenerRef != null) ? listenerRef.get() : null;
        if (listener != null) {
            listener.onToggle(on);
        }
    }

    private boolean hasContext() {
        return context != null;
    }

    public void setMessagePrefix(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }

    protected void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setException(Exception e) {
        this.exception = e;
    }

    public void setResult(T result) {
        this.result = result;
    }

    /**
     * Switches the loading indicator off; an override that skips super leaves it on.
     */
    public void onResult(T result) {
        notifyLoadingState(false);
    }

    /**
     * Uses the cause when there is one. Example: IllegalStateException("boom") with no cause and
     * no parsable server message shows "boom [IllegalStateException]", with messagePrefix in
     * front. suppressMessage silences only this fallback, not the connection, auth or rejection
     * messages.
     */
    public void showError(Exception e) {
        if (!canShowError()) return;
        Throwable ex = e.getCause() != null ? e.getCause() : e;

        String message = null;
        if (ex instanceof IOException) {
            message = context.getString(R.string.no_connection_toast);
        } else if (ex instanceof AuthenticationException) {
            message = context.getString(R.string.scanner_auth_failed);
        } else if (ex instanceof RejectedExecutionException) {
            message = context.getString(R.string.exception_task_rejected);
        } else if ((ex instanceof JSONException) && (ex.getMessage() != null) &&
                   ex.getMessage().contains("cannot be converted")) {
            message = ""; // empty message: no toast is shown
        } else if (!suppressMessage) {
            // Parses the outer exception's message, while the fallback describes the cause.
            message = AimpRemoteController.parseErrorMessage(e.getMessage());
            message = message != null? message : describeThrowable(ex);
        }

        if (!org.apache.http.util.TextUtils.isEmpty(message)) {
            message = messagePrefix + message;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    private String describeThrowable(Throwable ex) {
        return String.format("%s [%s]", ex.getMessage(), ex.getClass().getSimpleName());
    }

    private boolean canShowError() {
        return hasContext() && !cancelled;
    }

    public void onStart() {

    }

    public void setSuppressMessage(boolean suppressMessage) {
        this.suppressMessage = suppressMessage;
    }

    public void onResultReady(T result) { }

    private void deliverResult() {
        if (exception != null) {
            showError(exception);
        } else {
            onSuccess(result);
        }
        onResult(result);
    }

    /**
     * Call after the result or exception is set. onResultReady runs at once on the calling thread;
     * everything else waits for the dispatcher.
     */
    public final void complete() {
        if (exception == null) this.onResultReady(result);
        dispatcher.dispatch();
    }

    public void onSuccess(T result) {

    }

    private abstract class Dispatcher {
        abstract void dispatch();
    }

    private class HandlerDispatcher extends LifecycleTask<T>.Dispatcher {
        /**
         * Main looper, whatever thread built the task.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        void dispatch() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliverResult();
                }
            });
        }
    }

    /**
     * Delivers through LiveData. postValue works from any thread, and the observer runs only while
     * the owner is at least started, so a paused screen gets the result on return. The observer
     * removes itself after the first delivery, and a destroyed owner never receives it.
     */
    private class LifecycleDispatcher extends LifecycleTask<T>.Dispatcher
        implements android.arch.lifecycle.Observer<Void> {
        private android.arch.lifecycle.MutableLiveData<Void> liveData = new android.arch.lifecycle.MutableLiveData<>();

        public LifecycleDispatcher(android.arch.lifecycle.LifecycleOwner owner) {
            liveData.observe(owner, this);
        }

        @Override
        void dispatch() {
            liveData.postValue((Void) null);
        }

        @Override
        public void onChanged(Void aVoid) {
            deliverResult();
            liveData.removeObserver(this);
        }
    }
}
