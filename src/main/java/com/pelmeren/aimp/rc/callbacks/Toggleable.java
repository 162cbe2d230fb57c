/*
 * Receives the new boolean state each time something is toggled.
 */
package com.pelmeren.aimp.rc.callbacks;

public interface Toggleable {

    void onToggle(boolean state);

}
