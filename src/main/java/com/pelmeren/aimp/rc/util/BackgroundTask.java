/*
 * Runs a subclass's runInBackground on an AsyncTask worker thread, taking no input and returning
 * null.
 */
package com.pelmeren.aimp.rc.util;

import android.os.AsyncTask;

public abstract class BackgroundTask<Progress> extends AsyncTask<Void, Progress, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        runInBackground();
        return null;
    }

    protected abstract void runInBackground();
}
