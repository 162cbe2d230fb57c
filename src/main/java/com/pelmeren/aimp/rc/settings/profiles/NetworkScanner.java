/*
 * Finds servers on a local subnet by trying a TCP connection to the default port on every address
 * ending 0 to 254. A retained fragment owns a background task that submits one probe per address
 * to a ten-thread pool. It then reads the results in address order and reverse-resolves each
 * responding host to a NetBIOS name. Found profiles pass through a concurrent queue to the UI
 * thread, which appends them to the host list and notifies the attached listener. A subnet must be
 * set before startScan, and attach reconnects a new listener to the retained instance after its
 * activity is recreated.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jcifs.netbios.NbtAddress;

public class NetworkScanner extends Fragment {
    public static final String TAG = NetworkScanner.class.getSimpleName();
    public static final String MANAGER_TAG = NetworkScanner.class.getSimpleName();
    /**
     * Probed suffixes run from 0 up to 254.
     */
    static final int HOSTS_NUM = 255;
    private ScannerTask mScannerTask;
    private List<ConnectionProfile> mHostsList = new ArrayList<>();
    private boolean mScanning;
    private NetworkScanListener mScanListener;
    private String mSubnet;

    private void executeScan() {
        mScannerTask = new ScannerTask();
        // Runs on the shared pool rather than the default serial executor, so it does not wait
        // behind other AsyncTasks.
        mScannerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public List<ConnectionProfile> getLastHostsList() {
        return mHostsList;
    }

    public boolean isScanning() {
        return mScanning;
    }

    public boolean isSubnetSet() {
        return mSubnet != null;
    }

    public static NetworkScanner attach(FragmentManager fragmentManager, NetworkScanListener listener) {
        // Reuses the fragment already added under MANAGER_TAG so a running scan keeps its state
        // across activity recreation.
        NetworkScanner networkScanner = (NetworkScanner) fragmentManager.findFragmentByTag(MANAGER_TAG);
        networkScanner.setListener(listener);
        return networkScanner;
    }

    void setListener(NetworkScanListener listener) {
        this.mScanListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener stops callbacks into a detached activity until attach supplies a
        // new one.
        mScanListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps this instance, with its task and host list, through configuration changes.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    public void setSubnet(String subnet) {
        this.mSubnet = subnet;
    }

    public void startScan() {
        // The flag is raised even when no subnet is set, but the task only starts once one is.
        mScanning = true;
        if (mSubnet != null) {
            executeScan();
        }
    }

    public void stop() {
        // Only a running task is cancelled; cancel(true) interrupts the background thread.
        if (mScannerTask != null && mScannerTask.getStatus() == AsyncTask.Status.RUNNING)
            mScannerTask.cancel(true);
    }

    public interface NetworkScanListener {
        void onPreScan();

        void onScanProgress(int progress);

        void onNewHostFound(ConnectionProfile profile);

        void onPostScan();
    }

    private static class SingleAddressGetter implements Callable<Integer> {
        public static final int ADDR_FAILED = -1;
        static final int SCAN_TIMEOUT_MILISEC = 100;
        private final static int port = ConnectionProfile.DEFAULT_PORT;
        private String mIp;
        private int mLastBit;

        public SingleAddressGetter(String base, int lastBit) {
            mLastBit = lastBit;
            mIp = base + lastBit;
        }

        @Override
        public Integer call() throws Exception {
            Socket mySocket = new Socket();
            try {
                SocketAddress address = new InetSocketAddress(mIp, port);
                // Ten threads each waiting up to 100 ms give at worst about 26 rounds, roughly 2.6
                // seconds, for all probes.
                mySocket.connect(address, SCAN_TIMEOUT_MILISEC);
                // Returns the suffix rather than a flag so the caller can rebuild the address.
                return mLastBit;
            } catch (Exception e) {
                return ADDR_FAILED;
            } finally {
                try {
                    mySocket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private class ScannerTask extends AsyncTask<Void, Integer, Void> {

        private static final int THREADS_COUNT = 10;
        private ConnectionProfile mTempItem;
        private final Queue<ConnectionProfile> mFoundHosts = new ConcurrentLinkedQueue<>();

        @Override
        protected Void doInBackground(Void... params) {
            ExecutorService executor = Executors.newFixedThreadPool(THREADS_COUNT);
            List<Future<Integer>> futuresList = new ArrayList<>();
            int i = 0;
            // Once cancelled, the remaining addresses are not submitted.
            for (; i < HOSTS_NUM; i++) {
                Callable<Integer> worker = null;
                if (!isCancelled()) {
                    worker = new SingleAddressGetter(mSubnet, i);
                    futuresList.add(executor.submit(worker));
                }
            }
            System.out.println(futuresList.size());
            int result = -1;
            // Results are read in submission order, so progress rises from 0 to 254 even though
            // probes finish out of order.
            for (i = 0; i < futuresList.size(); i++) {
                if (!isCancelled()) {
                    Future<Integer> resultTask = futuresList.get(i);
                    try {
                        result = resultTask.get();
                        if (result != SingleAddressGetter.ADDR_FAILED) {
                            // A NetBIOS lookup supplies the display name. If it throws, the host
                            // is dropped.
                            NbtAddress netBiosAddr = NbtAddress.getByName(mSubnet + result);
                            // The profile is queued before publishProgress, so the UI thread finds
                            // it when it polls.
                            mFoundHosts.add(new ConnectionProfile(netBiosAddr.getHostAddress(), ConnectionProfile.DEFAULT_PORT, netBiosAddr.getHostName()));
                        }
                    } catch (Exception e) {
                        // A failed lookup is reported as a failed probe, so the UI thread does not
                        // poll a profile that was never queued.
                        result = SingleAddressGetter.ADDR_FAILED;
                    }
                    // Sends the index as progress and the result so the UI can tell found hosts
                    // from misses.
                    publishProgress(i, result);
                }
            }
            // Interrupts any probes still pending, for example after cancellation.
            executor.shutdownNow();
            return null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            onFinished();
            super.onCancelled(aVoid);
        }

        private void onFinished() {
            if (mScanListener != null) {
                mScanListener.onPostScan();
            }
            // Runs on both normal completion and cancellation, so the flag always falls and
            // onPostScan is always sent to a present listener.
            mScanning = false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onFinished();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            mScanning = true;
            // Each scan starts from an empty list, so getLastHostsList reflects only the current
            // scan.
            mHostsList.clear();
            if (mScanListener != null) {
                mScanListener.onPreScan();
            }
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mScanListener != null) {
                // values[0] is the address index, not a percentage.
                mScanListener.onScanProgress(values[0]);
            }
            // Only a successful probe adds the next queued profile to the list.
            if (values[1] != SingleAddressGetter.ADDR_FAILED) {
                mTempItem = mFoundHosts.poll();
            }
            // values[1] is checked again because mTempItem may still hold the profile from an
            // earlier host.
            if (values[1] != SingleAddressGetter.ADDR_FAILED && mTempItem != null) {
                mHostsList.add(mTempItem);
                if (mScanListener != null) {
                    mScanListener.onNewHostFound(mTempItem);
                }
            }
        }
    }
}
