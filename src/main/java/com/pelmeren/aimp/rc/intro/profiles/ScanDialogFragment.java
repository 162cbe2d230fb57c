/*
 * Shows a dialog that scans the local network for servers and lists what it finds. onCreate gets
 * or adds a hosts fragment and registers this dialog as the scan listener of that fragment's
 * provider. On a fresh start with wifi connected, onResume runs IpAddressTask, whose onIpAddress
 * callback starts the scan. The scan callbacks toggle the progress bar and status text and refresh
 * the adapter from the provider's results. Clicking a row hands the profile to the activity's
 * ProfileClickListener, and onStop ends the scan unless the activity is only being recreated.
 */
package com.pelmeren.aimp.rc.intro.profiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.launcher.HostsFragment;
import com.pelmeren.aimp.rc.misc.wifi.IpAddressTask;
import com.pelmeren.aimp.rc.profile.BroadcastConfig;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileScanner;
import com.pelmeren.aimp.rc.profile.ProfileScanner2;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.List;

public class ScanDialogFragment extends BaseDialogFragment2 implements AdapterView.OnItemClickListener,
        ProfileScanner2.ScanListener , IpAddressTask.IpAddressListener {

    /**
     * Taken from the host activity in onAttach; onItemClick calls it directly, so the activity
     * must provide one.
     */
    private ProfileClickListener clickListener;
    private ProfileListAdapter adapter;

    private ViewGroup contentView;
    private TextView statusTitle;
    private ProgressBar progressBar;

    private HostsFragment scanService;
    private boolean restored;
    private Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment does not start a new scan in onResume. Its scanning state comes from
        // the retained hosts fragment instead.
        restored = savedInstanceState != null;
        scanService = Utils.findOrAddFragment(getActivity(), HostsFragment.class, true);
        // Registered on every creation, so a recreated dialog takes over the callbacks of a scan
        // that is still running.
        scanService.getHostsProvider().setListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // start scanning if not yet started and is able to
        if (!restored && Utils.isWifiConnected(getActivity())) {
            IpAddressTask task = new IpAddressTask(this, getActivity());
            // The address task runs on the thread pool; onIpAddress receives its result and starts
            // the scan.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        clickListener = (ProfileClickListener) findListener(new Object[]{activity});
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appContext = getActivity().getApplicationContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        contentView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_scanner, null);
        progressBar = Utils.findViewById(contentView, R.id.progressBar);
        statusTitle = Utils.findViewById(contentView, R.id.status_title);
        // Starting from the provider's current results lets a recreated dialog show hosts that
        // were found before it.
        adapter = new ProfileListAdapter(getActivity(), currentProfiles());
        ListView list = Utils.findViewById(contentView, android.R.id.list);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);
        // A scan still running in the retained hosts fragment brings the progress bar back.
        setScanning(scanService.getHostsProvider().isScanning());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(contentView);
        // With no listener, the cancel button only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen cancels the scan and removes the hosts fragment; a rotation keeps
        // both for the recreated dialog.
        if (getActivity().isChangingConfigurations()) {
            return;
        }
        scanService.getHostsProvider().cancelScan(false);
        // The fragment manager is used only while this fragment is still attached. The activity
        // may have saved its state already.
        if (isAdded()) {
            // commitAllowingStateLoss does not throw if the activity's state was already saved,
            // which may be the case by onStop.
            getFragmentManager().beginTransaction().remove(scanService).commitAllowingStateLoss();
        }
    }

    private List<ConnectionProfile> currentProfiles() {
        return scanService.getHostsProvider().getResults();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position indexes the provider's current results, not the adapter's list, so both
        // must keep the same order.
        ConnectionProfile profile = currentProfiles().get(position);
        if (clickListener.onProfileClicked(profile, this)) {
            dismiss();
        }
    }

    @Override
    public void onScanFinished(boolean canceled) {
        // a canceled scan leaves the status untouched
        if (canceled) {
            return;
        }
        setScanning(false);
        // Only a finished scan with no rows shows the empty label; nothing in this class hides it
        // again.
        if (adapter.getCount() == 0) {
            TextView e = Utils.findViewById(contentView, android.R.id.empty);
            e.setVisibility(View.VISIBLE);
        }
    }

    @Override
	public void onScanStarted() {
        setScanning(true);
    }

	@Override
	public void onProfileUpdated(ConnectionProfile profile) {

	}

	@Override
    public void onProfileFound(ConnectionProfile profile) {
        // Each find hands the adapter the provider's result list again, which refreshes the rows.
        adapter.setProfiles(currentProfiles());
    }

    @Override
    public void onIpAddress(String ipAddress) {
        // The network scan: the discovery's replies, then the subnet's hosts.
        ((ProfileScanner) scanService.getHostsProvider()).setScanSource(true);
        scanService.getHostsProvider().startScan(new BroadcastConfig(ipAddress));
    }

    /**
     * Uses views assigned in onCreateDialog, so it must not run before the dialog is created.
     */
    private void setScanning(boolean scanning) {
        if (scanning) {
            progressBar.setVisibility(View.VISIBLE);
            statusTitle.setText(R.string.profiles_scan_in_progress);
        } else {
            progressBar.setVisibility(View.GONE);
            statusTitle.setText(R.string.profiles_scan_finished);
        }
    }

    public interface ProfileClickListener {
        // return whether close dialog
        public boolean onProfileClicked(ConnectionProfile profile, ScanDialogFragment dialogFragment);
    }
}
