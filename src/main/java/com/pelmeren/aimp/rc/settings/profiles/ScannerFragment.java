/*
 * Shows a dialog that scans the device's Wi-Fi subnet for hosts and lets the user pick one to add
 * as a connection profile. onCreate adds a new NetworkScanner fragment on first creation, or gets
 * one through NetworkScanner.attach on recreation, and registers this dialog as its listener. On
 * first creation with Wi-Fi on, WiFiIpGetter reads the device address off the main thread and
 * hands its subnet prefix to onIpScanned, which starts the scan. The scanner's callbacks then
 * drive the progress bar, the status text and the host list. A clicked host goes to the host
 * activity's OnScannerDialogListener.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;
import com.pelmeren.aimp.rc.base.ViewHolderAdapter;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.settings.storage.ProfilesDatabase;

import java.util.List;

public class ScannerFragment extends BasicDialogFragment implements AdapterView.OnItemClickListener,
		NetworkScanner.NetworkScanListener {

	/**
	 * Bundle key holding the scanner's running state; onCreateDialog reads it back so the progress
	 * bar and status text match the scan after recreation.
	 */
	public static final String KEY_IS_SCANNING = "is_scanning";
	public static final String MANAGER_TAG = ScannerFragment.class.getSimpleName();

	private OnScannerDialogListener mScannerDialogListener;

	private NetworkScanner mNetworkScanner;
	private ProgressBar mProgressBar;
	private TextView mStatusTextView;
	private ProfilesDatabase mProfilesDatabase;

	private ViewGroup mDialogView;

	private ListView mList;
	private HostsListAdapter  mListAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The subnet lookup, and so the scan, starts only on first creation; after recreation the
		// scanner from the fragment manager carries on instead. With Wi-Fi off no scan is started.
		boolean justCreated = savedInstanceState == null;

		if (justCreated && Utils.isWiFiEnabled(getActivity())) {
			new WiFiIpGetter().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement OnScannerDialogListener; a mismatch fails here at
			// attach time rather than on the first click.
			mScannerDialogListener = (OnScannerDialogListener) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException("Activity must implement all the necessary interfaces.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean justCreated = savedInstanceState == null;

		// On first creation this adds a new scanner fragment under its tag; on recreation it gets
		// the scanner through NetworkScanner.attach instead of adding a second one.
		if (justCreated) {
			mNetworkScanner = new NetworkScanner();
			getFragmentManager().beginTransaction().add(mNetworkScanner, NetworkScanner.MANAGER_TAG)
					.commit();
			mNetworkScanner.setListener(this);
		} else {
			mNetworkScanner = NetworkScanner.attach(getFragmentManager(), this);
		}

		mProfilesDatabase = ProfilesDatabase.get();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with a null parent because the AlertDialog supplies the container through
		// setView.
		mDialogView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_scanner, null);
		mProgressBar = (ProgressBar) mDialogView.findViewById(R.id.progressBar);
		mStatusTextView = (TextView) mDialogView.findViewById(R.id.status_title);
		// The adapter starts from the scanner's current list, so hosts found before a recreation
		// show at once.
		mListAdapter = new HostsListAdapter(getActivity(), getScannedHosts());
		mList = (ListView) mDialogView.findViewById(android.R.id.list);
		mList.setOnItemClickListener(this);
		mList.setAdapter(mListAdapter);
		// A missing bundle or a missing key both mean "not scanning".
		boolean isScanning = savedInstanceState != null && savedInstanceState.getBoolean(KEY_IS_SCANNING, false);
		setScanState(isScanning);

		return new AlertDialog.Builder(getActivity())
				.setView(mDialogView)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the scanner's own state rather than the UI's, so a scan still running is shown as
		// running after recreation.
		outState.putBoolean(KEY_IS_SCANNING, mNetworkScanner.isScanning());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The scan is stopped on every destroy except a configuration change. The scanner fragment
		// is removed only when this dialog is really going away, not on a configuration change.
		// State may already be saved at this point, hence commitAllowingStateLoss.
		if (!getActivity().isChangingConfigurations()) {
			mNetworkScanner.stop();
		}
		if (isRemoving()) {
			// isRemoving is true only when the dialog is really being removed, so the scanner
			// fragment lives on through a configuration change.
			getFragmentManager().beginTransaction().remove(mNetworkScanner).commitAllowingStateLoss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position indexes the scanner's current host list, which is the list last
		// handed to the adapter.
		ConnectionProfile profile =  mNetworkScanner.getLastHostsList().get(position);
		// The listener decides whether the dialog closes; returning false keeps it open, for
		// example to let the user pick another host.
		boolean canProgress = mScannerDialogListener.onAddProfile(profile, this);
		if (canProgress) {
			dismiss();
		}
	}

	@Override
	public void onNewHostFound(ConnectionProfile host) {
		// The adapter is handed the scanner's whole latest list and redrawn; the single host
		// argument is not used.
		mListAdapter.notifyDataSetChanged(getScannedHosts());
	}

	@Override
	public void onPostScan() {
		setScanState(false);
		// The empty view is shown only once a scan has ended with no hosts, so an empty list
		// during a scan shows no "nothing found" text.
		if (mListAdapter.getCount() == 0) {
			TextView emptyView = (TextView) mDialogView.findViewById(android.R.id.empty);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPreScan() {
		setScanState(true);
	}

	@Override
	public void onScanProgress(int progress) {
	}

	private void onIpScanned(String ip) {
		// ip is a prefix with a trailing dot, such as "192.168.1.", produced by WiFiIpGetter.
		mNetworkScanner.setSubnet(ip);
		mNetworkScanner.startScan();
	}

	private List<ConnectionProfile> getScannedHosts() {
		return mNetworkScanner.getLastHostsList();
	}

	private class WiFiIpGetter extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();
			// Takes the three lowest bytes, lowest first. An int whose bytes from low to high are
			// 192, 168, 1, 20 gives "192.168.1.", and the host part is left for the scanner.
			return String.format("%d.%d.%d.", (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff));

		}

		@Override
		protected void onPostExecute(String ip) {
			// Runs on the main thread, so starting the scan and the UI callbacks that follow stay
			// on that thread.
			onIpScanned(ip);
			super.onPostExecute(ip);
		}
	}

	/**
	 * Needs the views from onCreateDialog; it is called there and from the scanner callbacks.
	 */
	private void setScanState(boolean scanning) {
		if (scanning) {
			mProgressBar.setVisibility(View.VISIBLE);
			mStatusTextView.setText(getString(R.string.profiles_scan_in_progress));
		} else {
			mProgressBar.setVisibility(View.GONE);
			mStatusTextView.setText(getString(R.string.profiles_scan_finished));
		}
	}

	/**
	 * Shows scanned hosts with the profile row layout, giving name, IP and port for each.
	 */
	static class HostsListAdapter extends ViewHolderAdapter<HostsViewHolder> {

		private List<ConnectionProfile> mHostsList;

		public HostsListAdapter(Context context, List<ConnectionProfile> hostsList) {
			super((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			mHostsList = hostsList;
		}

		@Override
		public int getCount() {
			return mHostsList.size();
		}

		@Override
		public Object getItem(int position) {
			return mHostsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		/**
		 * Replaces the list reference rather than copying entries, then asks the ListView to
		 * redraw.
		 */
		public void notifyDataSetChanged(List<ConnectionProfile> hosts) {
			mHostsList = hosts;
			notifyDataSetChanged();
		}

		@Override
		protected int getLayoutId() {
			return R.layout.list_item_profile;
		}

		@Override
		protected HostsViewHolder getViewsHolder() {
			return new HostsViewHolder();
		}

		@Override
		protected void initHolder(HostsViewHolder holder, View rootView) {
			holder.name = (TextView) rootView.findViewById(R.id.profile_name);
			holder.ip = (TextView) rootView.findViewById(R.id.profile_ip);
			holder.port = (TextView) rootView.findViewById(R.id.profile_port);
			// INVISIBLE rather than GONE, so def_image still takes up space and rows line up with
			// the layout.
			rootView.findViewById(R.id.def_image).setVisibility(View.INVISIBLE);
		}

		@Override
		protected void fillHolder(HostsViewHolder holder, int position) {
			ConnectionProfile profile = mHostsList.get(position);
			holder.name.setText(profile.getName());
			holder.ip.setText(profile.getIp());
			holder.port.setText(String.valueOf(profile.getPort()));
		}

	}

	/**
	 * Must be implemented by any activity hosting this dialog; onAttach enforces it.
	 */
	public interface OnScannerDialogListener {
		/**
		 * called when selected profile (host from scanner) is added to profiles list
		 * if return true than dialog will be dismissed
		 */
		public boolean onAddProfile(ConnectionProfile profile, ScannerFragment dialogFragment);
	}

}
