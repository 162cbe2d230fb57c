/*
 * Gives callers the server's IP, port and URL.
 */
package com.pelmeren.aimp.rc.interfaces;

public interface ServerData {
    public String getServerIp();
    public int getServerPort();
    public String getServerUrl();
}
