/*
 * Base for monitors that switch on or off with a shared preference and with the connection state.
 * Subclasses supply the preference key, the availability and enabled checks, and the onEnabled,
 * onDisabled and setActive hooks, and this class decides when to call them. bind runs the disable
 * path and then registers for changes on the default shared preferences. unbind runs the enable
 * path and then unregisters. refresh passes whether the host reports CONNECTED into setActive.
 */
package com.pelmeren.aimp.rc.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.callbacks.ControllerHost;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver;

/**
 * Monitors state and manages an enabled/disabled preference.
 */
public abstract class PreferenceBoundMonitor implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected Context context;
    protected ControllerHost connectionManager;
    protected AimpRemoteController client;
    protected PlaybackState2 settings;

    /**
     * Takes the playlist store and the data client from AppContext, so AppContext must be ready
     * before a subclass is built this way.
     */
    protected PreferenceBoundMonitor(Context context, ControllerHost connectionManager) {
        this.context = context;
        this.connectionManager = connectionManager;
        settings = AppContext.getPlaylistStore();
        client = AppContext.getDataClient();
    }

    protected PreferenceBoundMonitor() {
    }

    /**
     * Sets the monitor's active state.
     * @param active whether the connection is established
     */
    protected abstract void setActive(boolean active);

    /**
     * Determines whether the monitor is available to be used.
     * @return whether this monitor is available
     */
    public abstract boolean isAvailable();

    /**
     * Determines whether the monitor is enabled.
     * @return whether current monitor is enabled
     */
    public abstract boolean isEnabled();

    protected abstract void onEnabled();

    protected abstract void onDisabled();

    protected abstract String getPreferenceKey();

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals(getPreferenceKey())) {
            // Acts only when availability and the enabled state differ. For example, available but
            // disabled leads to onDisabled through deactivateIfNeeded, while enabled but
            // unavailable leads to onEnabled.
            if (isAvailable() != isEnabled()) {
                if (isEnabled()) {
                    activateIfEnabled();
                } else {
                    deactivateIfNeeded();
                }
            }
        }
    }

    public void refresh() {
        if (isEnabled()) {
            // A disabled monitor is left untouched, and an enabled one goes active only when the
            // connection state is exactly CONNECTED.
            setActive(connectionManager.getReceiverCallback() == ConnectionStateReceiver.ConnectionState.CONNECTED);
        }
    }

    public void unbind() {
        activateIfEnabled();
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
    }

    public void bind() {
        deactivateIfNeeded();
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    private void activateIfEnabled() {
        if (isEnabled()) {
            onEnabled();
        }
    }

    private void deactivateIfNeeded() {
        if (isAvailable() && !isEnabled()) {
            onDisabled();
        }
    }
}
