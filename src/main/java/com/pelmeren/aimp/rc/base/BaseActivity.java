package com.pelmeren.aimp.rc.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.api.Informer;
import com.pelmeren.aimp.rc.receivers.LocalReceiver;

/**
 * Base activity of the app's screens: keeps the application, reports the informer's stop
 * broadcast to onInformerStatus and lets the action bar's home button close the screen.
 */
public class BaseActivity extends AppCompatActivity {

    protected AimpRc rc;

    private LocalReceiver informerReceiver = new LocalReceiver("com.pelmeren.aimp.rc.events.INFORMER_STOPPED") {
        @Override
        public void onReceive(Context context, Intent intent) {
            onInformerStatus((Informer.InformerStatus) intent.getSerializableExtra("reason"), intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rc = (AimpRc) getApplication();
        informerReceiver.register(this);
    }

    @Override
    protected void onDestroy() {
        informerReceiver.unregister(this);
        super.onDestroy();
    }

    private boolean paused;

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    /**
     * True between onPause and the next onResume.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Called when the informer stops, with the reason it sent.
     */
    protected void onInformerStatus(Informer.InformerStatus status, Intent intent) {
    }

    /**
     * False when the application is not ready to show this screen, e.g. after the process was
     * restarted without the launcher.
     */
    protected boolean isAppReady(AimpRc app) {
        return app.isReady();
    }

    /**
     * Reports the screen to analytics under the given name.
     */
    protected void trackScreen(String name) {
        com.pelmeren.aimp.rc.misc.AnalyticsHelper.logEvent(name);
    }

    private com.pelmeren.aimp.rc.util.PendingTaskQueue actionQueue;

    /**
     * Runs its tasks while the activity is started, or as soon as it is started again.
     */
    public com.pelmeren.aimp.rc.util.PendingTaskQueue getActionQueue() {
        if (actionQueue == null) {
            actionQueue = new com.pelmeren.aimp.rc.util.PendingTaskQueue(this);
        }
        return actionQueue;
    }

    public void setHomeUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
