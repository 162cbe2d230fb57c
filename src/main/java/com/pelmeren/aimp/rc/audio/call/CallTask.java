package com.pelmeren.aimp.rc.audio.call;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.aimp.PanelState;

/**
 * Steps run in order: onInitialization with the fetched panel state, then onCallEvent.
 */
interface CallTask {
    /**
     * Called after current panel state information is received.
     * Executed tasks are specified by BaseTask implementing classes.
     */
    void onCallEvent();
    /**
     * Called after current panel state information is received.
     * Required task components are extracted from transmitted state, including call state.
     * @param aimpRc application instance
     * @param state current aimp player state
     * @param callState incoming or outgoing call, call finished.
     */
    void onInitialization(AimpRc aimpRc, PanelState state, CallState callState);
}
