package com.pelmeren.aimp.rc.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.util.Utils;

/**
 * Base of the app's support fragments: keeps the application, the player's data client and
 * state, and finds listeners and views for subclasses.
 */
public class BaseFragment extends Fragment {

    protected AimpRc app;
    protected Context context;
    protected AimpRemoteController client;
    protected PlaybackState2 playerState;

    @Override
    public void onAttach(Context context) {
        // Set first, so subclasses' onAttach can use them.
        this.context = context;
        app = (AimpRc) context.getApplicationContext();
        client = AppContext.getDataClient();
        playerState = AppContext.getPlaylistStore();
        super.onAttach(context);
    }

    /**
     * Returns the first non-null target as the listener; the caller casts it to the listener type.
     */
    protected Object findListener(Object... targets) {
        return Utils.requireFirstNonNull(targets);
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

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * The screen's title, for a subclass that names its screen.
     */
    public String getTitle() {
        return null;
    }

    protected android.support.v7.app.ActionBar getSupportActionBar() {
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }

    private com.pelmeren.aimp.rc.sync.PlayerEventReceiver playerEvents;

    /**
     * A fragment that implements player event listeners gets the player's events from its
     * creation to its destruction.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this instanceof com.pelmeren.aimp.rc.sync.PlayerEventReceiver.EventListener) {
            playerEvents = new com.pelmeren.aimp.rc.sync.PlayerEventReceiver(
                    (com.pelmeren.aimp.rc.sync.PlayerEventReceiver.EventListener) this);
            playerEvents.register(context);
        }
    }

    @Override
    public void onDestroy() {
        if (playerEvents != null) {
            playerEvents.unregister(context);
        }
        super.onDestroy();
    }

    /**
     * The progress shown while a task runs: the fragment's own if it shows one, else its
     * activity's, else none.
     */
    protected com.pelmeren.aimp.rc.callbacks.Toggleable getProgressView() {
        if (this instanceof com.pelmeren.aimp.rc.callbacks.Toggleable) {
            return (com.pelmeren.aimp.rc.callbacks.Toggleable) this;
        }
        return getActivity() instanceof com.pelmeren.aimp.rc.callbacks.Toggleable
                ? (com.pelmeren.aimp.rc.callbacks.Toggleable) getActivity() : null;
    }

    /**
     * The subtitle the host shows for this fragment; null for none.
     */
    public String getSubtitle() {
        return null;
    }

    private com.pelmeren.aimp.rc.util.PendingTaskQueue pendingTasks;

    /**
     * Runs the task at once while the fragment is started, else as soon as it is started again.
     */
    protected void runWhenReady(Runnable task) {
        if (pendingTasks == null) {
            pendingTasks = new com.pelmeren.aimp.rc.util.PendingTaskQueue(this);
        }
        pendingTasks.runWhenReady(task);
    }
}
