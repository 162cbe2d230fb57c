/*
 * Maps each action the remote timer can perform to the string resource that titles it, for display
 * in a notification. It also converts between the constants and text: toString gives the
 * lower-case constant name, and fromName parses a name back into a constant.
 */
package com.pelmeren.aimp.rc.scheduler;

import android.content.Context;

import com.pelmeren.aimp.rc.R;

public enum TimerAction {
    MACHINE_SHUTDOWN(R.string.timer_shutdown_title),
    MACHINE_SLEEP(R.string.timer_sleep_title),
    MACHINE_HIBERNATE(R.string.timer_hibernate_title),
    PAUSE_PLAYBACK(R.string.timer_stop_playback_title),
    PLAYER_SHUTDOWN(R.string.timer_player_shutdown_title);

    private int titleResId;

    TimerAction(int titleResId) {
        this.titleResId = titleResId;
    }

    public String getTitle(Context context) {
        return titleResId != 0 ? context.getString(titleResId) : null;
    }

    public String toString() {
        return super.toString().toLowerCase();
    }

    public static TimerAction fromName(String name) {
        // A name upper-cased under a Turkish locale holds "İ" where "I" belongs, so it is replaced
        // before valueOf. An unknown name still throws IllegalArgumentException.
        return valueOf(name.replaceAll("İ", "I"));
    }
}
