/*
 * Supplies the host and port that reachability checks connect to.
 */
package com.pelmeren.aimp.rc.api;

public interface ConnectionInfo {
    String getHost();

    int getPort();
}
