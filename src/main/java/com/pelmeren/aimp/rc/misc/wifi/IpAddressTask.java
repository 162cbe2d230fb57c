/*
 * Reads the Wi-Fi IPv4 address on a background thread and formats its first three octets with a
 * trailing dot. onPostExecute then hands that string to the IpAddressListener on the main thread.
 * fetchIp and notifyResult are the overridable steps behind doInBackground and onPostExecute.
 */
package com.pelmeren.aimp.rc.misc.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

/**
 * Retrieves the first three octets of the Wi-Fi IP address, followed by a dot.
 */
public class IpAddressTask extends AsyncTask<Void, Void, String> {

    private IpAddressListener listener;
    private WifiManager wifiManager;

    public IpAddressTask(IpAddressListener listener, WifiManager wifiManager) {
        this.listener = listener;
        this.wifiManager = wifiManager;
    }

    public IpAddressTask(IpAddressListener listener, Context context) {
        this(listener, (WifiManager)context.getSystemService(Context.WIFI_SERVICE));
    }

    @Override
    protected String doInBackground(Void... params) {
        return fetchIp(params);
    }

    @Override
    protected void onPostExecute(String ip) {
        notifyResult(ip);
    }

    protected String fetchIp(Void[] params) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        // getIpAddress packs the first octet into the low byte, so shifting by 0, 8 and 16 gives
        // the octets in order. For example, 0x0501A8C0 gives "192.168.1.".
        return String.format("%d.%d.%d.", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff));
    }

    protected void notifyResult(String ip) {
        super.onPostExecute(ip);
        listener.onIpAddress(ip);
    }

    public interface IpAddressListener {
        void onIpAddress(String ip);
    }
}
