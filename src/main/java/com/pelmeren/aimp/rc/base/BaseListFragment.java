package com.pelmeren.aimp.rc.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.util.Utils;

/**
 * Base of the app's support list fragments: keeps the application, the player's data client and
 * state, and finds listeners and views for subclasses.
 */
public class BaseListFragment extends ListFragment {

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

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    private PlayerEventReceiver eventReceiver;

    /**
     * A subclass that implements one of PlayerEventReceiver's listeners gets its events while
     * its view exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getEmptyText() != null) {
            setEmptyText(getEmptyText());
        }
        if (this instanceof PlayerEventReceiver.EventListener) {
            eventReceiver = new PlayerEventReceiver((PlayerEventReceiver.EventListener) this);
            eventReceiver.register(context);
        }
    }

    @Override
    public void onDestroyView() {
        if (eventReceiver != null) {
            eventReceiver.unregister(context);
            eventReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * Text shown while the list is empty; null keeps the list's own.
     */
    public String getEmptyText() {
        return null;
    }

    protected ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Reports the screen to analytics under the given name.
     */
    protected void trackScreen(String name) {
        com.pelmeren.aimp.rc.misc.AnalyticsHelper.logEvent(name);
    }

    /**
     * The screen's title, for a subclass that names its screen.
     */
    public String getTitle() {
        return null;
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
}
