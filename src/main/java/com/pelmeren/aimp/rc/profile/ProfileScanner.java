package com.pelmeren.aimp.rc.profile;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Finds hosts by sending one empty UDP broadcast on port 3332 and reading the replies on the same
 * port; for the network scan, then also the source's candidates.
 */
public class ProfileScanner extends ProfileScanner2 {

    private static final String logTag = "a";

    /**
     * The port the servers answer the broadcast on, and the port a replying server is given.
     * Tests point them at a stand-in on this machine.
     */
    public static int discoveryPort = 3332;
    public static int serverPort = 3333;

    private Context context;
    private boolean scanSource;

    public ProfileScanner(Context context) {
        this.context = context;
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * Set for the network scan: once the replies end, the source's candidates are checked too.
     */
    public void setScanSource(boolean scanSource) {
        this.scanSource = scanSource;
    }

	@Override
	protected void startScanTask() {
		// The thread pool executor runs this task alongside other AsyncTasks instead of queuing it
		// behind them.
		scanTask = new BroadcastScanTask();
		scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class BroadcastScanTask extends ScanTask{

        private boolean started = false;
        private boolean repliesEnded = false;
        private DatagramSocket socket;

        @Override
        protected ProfileCheck nextCheck() {
            // The network scan goes on with the source's candidates once the replies ended.
            if (repliesEnded) {
                return scanSource ? super.nextCheck() : null;
            }
            try {
                // The broadcast is sent only on the first call. Later calls only wait for more
                // replies.
                if (!started) {
                    started = true;
                    sendBroadcast(3332);
                }
                // A receive timeout throws an InterruptedIOException, which is caught here and
                // ends the scan with null.
                try {
                    ConnectionProfile scanProfile;
                    boolean contains;
                    // Replies from endpoints already in the results are skipped, so each call
                    // returns a new host or null.
                    do {
                        scanProfile = receiveResponse(4000);
                        contains = containsProfile(scanProfile.getIp(), scanProfile.getPort());
                    } while (contains);
                    return new ProfileCheck(scanProfile, false);
                } catch (InterruptedIOException ignored) {
                }

            } catch (IOException ex) {
                /* could not receive broadcast response*/
            }
            // Null means no further hosts. This covers a timeout, a socket closed by cancelTask,
            // or any other I/O error.
            if (socket != null) {
                socket.close();
            }
            repliesEnded = true;
            return nextCheck();
        }

        @Override
        public void cancelTask(boolean softly) {
            if (socket != null) {
                // Closing the socket unblocks a pending receive, which then fails with an
                // IOException.
                socket.close();
            }
            super.cancelTask(softly);
        }

        // broadcast packet to discover hosts
        private void sendBroadcast(int port) throws IOException {
            // Binds the same port the receiver uses. It stays open, so receiveResponse reads the
            // replies on it; nextCheck closes it once the replies end.
            socket = new DatagramSocket(port);
            socket.setBroadcast(true);
            InetAddress broadcastAddress = buildChecks();
            if (broadcastAddress == null) {
                throw new IOException("Unable to get DHCP info");
            }
            // The payload is empty. Only the sender address of each reply is used.
            DatagramPacket sendPacket = new DatagramPacket(new byte[0], 0, broadcastAddress, discoveryPort);
            socket.send(sendPacket);
        }

        // listen for broadcast answer
        private ConnectionProfile receiveResponse(int timeout) throws IOException {
            // The socket sendBroadcast opened is kept for all replies, so none are lost between
            // receives. The field lets cancelTask close it.
            socket.setSoTimeout(timeout);
            byte[] receivedData = new byte[1024];
            DatagramPacket receivedPacket = new DatagramPacket(receivedData , receivedData.length);
            socket.receive(receivedPacket);
            String address = receivedPacket.getAddress().getHostName();
            Log.d(logTag, "Received response from " + address);
            // Replies arrive on 3332, but the profile is given port 3333. The host name
            // doubles as the profile name.
            return new ConnectionProfile(address, serverPort, address);
        }

        // broadcast address of the current wifi network
        private InetAddress buildChecks() throws UnknownHostException {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            if (dhcp == null) {
                Log.d("Test", "Could not get DHCP info");
                return null;
            }
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                // The lowest byte of the int becomes the first octet, so octet k is taken from
                // bits 8k to 8k+7.
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            }
            return InetAddress.getByAddress(quads);
        }


    }
}
