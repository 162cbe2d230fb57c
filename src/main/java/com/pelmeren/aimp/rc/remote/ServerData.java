/*
 * Describes where a server is reached: its URL, IP and port.
 */
package com.pelmeren.aimp.rc.remote;

public interface ServerData {
	public String getServerUrl();

	public String getServerIp();

	public int getServerPort();
}
