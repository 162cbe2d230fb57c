/*
 * Implements PreferenceBoundMonitor as a monitor that reports itself unavailable and disabled and
 * does nothing on any call. Its bind, unbind and refresh are empty overrides, so the context and
 * connectionManager left null by the no-arg base constructor are never reached.
 */
package com.pelmeren.aimp.rc.media;

import android.content.SharedPreferences;

/**
 * Monitor that does nothing.
 */
public class NoOpMonitor extends PreferenceBoundMonitor {

    @Override
    protected void setActive(boolean active) {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    protected void onEnabled() {
    }

    @Override
    protected void onDisabled() {
    }

    @Override
    protected String getPreferenceKey() {
        return "";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void unbind() {
    }

    @Override
    public void bind() {
    }
}
