/*
 * Single-method boolean listener; BasePanel passes true when the panel is closed.
 */
package com.pelmeren.aimp.rc.panel;

public interface BoolListener {
    void onChanged(boolean b);
}
