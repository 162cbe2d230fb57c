/*
 * Phases of a phone call that decide whether playback is lowered or restored.
 */
package com.pelmeren.aimp.rc.audio.call;

public enum CallState {
    CALL_FINISHED,
    CALL_IN_STARTED,
    CALL_OUT_STARTED
}
