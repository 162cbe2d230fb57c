/*
 * Static network helpers: host name lookup through InetAddress, and a TCP reachability probe that
 * opens a socket and closes it again.
 */
package com.pelmeren.aimp.rc.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetUtils {
    public static String resolveHostName(String host) throws UnknownHostException {
        return InetAddress.getByName(host).getHostName();
    }

    /**
     * Returns true only if connecting within timeout milliseconds succeeds. A refusal, timeout or
     * any other exception gives false, and the socket is closed either way.
     */
    public static boolean isReachable(String ip, int port, int timeout) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), timeout);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) { }
        }
    }
}
