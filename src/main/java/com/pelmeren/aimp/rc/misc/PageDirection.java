package com.pelmeren.aimp.rc.misc;

/**
 * Represents the type of navigation that was requested.
 */
public enum PageDirection {
    /**
     * The two directions a navigation request can take.
     */
    Prev, Next;
}
