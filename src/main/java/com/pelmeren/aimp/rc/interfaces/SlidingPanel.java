/*
 * Callbacks for a sliding panel reaching its collapsed or expanded state.
 */
package com.pelmeren.aimp.rc.interfaces;

public interface SlidingPanel {
    void onCollapsed();

    void onExpanded();
}
