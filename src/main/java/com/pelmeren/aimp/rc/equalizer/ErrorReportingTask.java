package com.pelmeren.aimp.rc.equalizer;

import android.content.Context;
import android.os.AsyncTask;

import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.callbacks.Toggleable;

/**
 * Runs collectValues on a worker thread while the owner shows itself busy. A failure gives a null
 * result to onPostExecute and is shown the way LifecycleTask shows request errors.
 */
public abstract class ErrorReportingTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final Toggleable owner;
    private final Context context;
    private Exception error;

    public ErrorReportingTask(Toggleable owner, Context context) {
        this.owner = owner;
        this.context = context.getApplicationContext();
    }

    protected abstract Result collectValues(Params... params);

    @Override
    protected void onPreExecute() {
        owner.onToggle(true);
    }

    @Override
    protected Result doInBackground(Params... params) {
        try {
            return collectValues(params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        owner.onToggle(false);
        if (error != null) {
            new LifecycleTask<Result>(context, null).showError(error);
        }
    }
}
