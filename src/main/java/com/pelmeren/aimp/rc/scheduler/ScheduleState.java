package com.pelmeren.aimp.rc.scheduler;

import java.util.HashSet;
import java.util.Set;

/**
 * Timer settings: a delay, the chosen actions, and a pending set that starts empty and is never
 * replaced.
 */
public class ScheduleState {
    protected int delay;
    protected Set<TimerAction> actions;
    private Set<TimerAction> pendingActions = new HashSet<>();
    protected boolean enabled;

    public int getDelay() {
        return delay;
    }

    /**
     * Returns null when the action set is null or holds none of the listed actions.
     */
    public TimerAction getPreferredAction() {
        if (actions == null) {
            return null;
        }
        // Checked in priority order: machine actions come before pausing playback, and closing
        // the player comes last
        for (TimerAction action : new TimerAction[]{TimerAction.MACHINE_HIBERNATE, TimerAction.MACHINE_SHUTDOWN, TimerAction.MACHINE_SLEEP, TimerAction.PAUSE_PLAYBACK, TimerAction.PLAYER_SHUTDOWN}) {
            if (actions.contains(action)) {
                return action;
            }
        }
        return null;
    }

    public void setActions(Set<TimerAction> actions) {
        this.actions = actions;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public Set<TimerAction> getPendingActions() {
        return pendingActions;
    }

    /**
     * An enabled flag with a null or empty action set still counts as disabled.
     */
    public boolean isEnabled() {
        return enabled && actions != null && actions.size() > 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
