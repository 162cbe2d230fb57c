package com.pelmeren.aimp.rc.interfaces;

/**
 * Interface used for indicating work activities
 */
public interface Indicatable {
    /* mark activity as refreshing */
    void setRefreshing(boolean refreshing);
}
