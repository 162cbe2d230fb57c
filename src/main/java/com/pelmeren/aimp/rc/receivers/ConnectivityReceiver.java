package com.pelmeren.aimp.rc.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receiver that handles connectivity change
 */
public class ConnectivityReceiver extends DynamicReceiver {
    private static final String TAG = "f";
    /**
     * Current network type and the one seen before it; -1 while unknown
     */
    private int currentType = -1;
    private int previousType = -1;

    private NetworkInfo lastNetworkInfo;
    private ConnectivityManager connectivityManager;

    public ConnectivityReceiver(ConnectivityManager connectivityManager) {
        super(ConnectivityManager.CONNECTIVITY_ACTION);
        this.connectivityManager = connectivityManager;
    }

    /**
     * Two nulls count as unequal, so every repeated "no network" broadcast still reaches
     * onNetworkLost.
     */
    private boolean areNetworksEqual(NetworkInfo a, NetworkInfo b) {
        if (a == null && b != null
                || b == null && a != null
                || a == null && b == null)
            return false;
        else return a.getType() == b.getType()
                && a.isConnected() == b.isConnected()
                && a.isAvailable() == b.isAvailable()
                && a.isFailover() == b.isFailover();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        try {
            if (areNetworksEqual(lastNetworkInfo, activeNetworkInfo)) {
                // prevents double broadcasting
                return;
            }

            if (activeNetworkInfo == null) {
                onNetworkLost();
                return;
            }
            currentType = activeNetworkInfo.getType();

            // previousType follows the last network type seen; the first one is reported apart.
            if (previousType == -1) {
                previousType = currentType;
                onFirstNetwork(currentType);
                return;
            }

            if (previousType != currentType) {
                previousType = currentType;
                onNetworkChanged(activeNetworkInfo);
            } else {
                onNetworkRefreshed();
            }
        } finally {
            // remember the state for the next comparison
            lastNetworkInfo = activeNetworkInfo;
        }
    }

    public void onNetworkRefreshed() {/* do nothing */}

    public void onFirstNetwork(int type) {/* do nothing */}

    public void onNetworkLost() {/* do nothing */}

    public void onNetworkChanged(NetworkInfo info) {/* do nothing */}

}
