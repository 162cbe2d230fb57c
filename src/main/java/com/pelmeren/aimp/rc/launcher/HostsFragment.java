/*
 * Keeps one host scanner alive across configuration changes and saved state, exposing it as a
 * ProfileScanner2 and carrying its discovered results and predefined profiles through the
 * instance-state Bundle. onCreate restores both lists into the scanner before other code reads it,
 * and onSaveInstanceState writes them back only when the scanner was created.
 */
package com.pelmeren.aimp.rc.launcher;

import android.os.Bundle;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.profile.ProfileScanner;
import com.pelmeren.aimp.rc.profile.ProfileScanner2;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.ArrayList;

public class HostsFragment extends BaseFragment {

	private ProfileScanner2 hostsProvider;

	private static final String HOSTS_KEY = "discoveredHosts";
	private static final String CUSTOM_HOSTS_KEY = "predefinedHosts";

	/**
	 * Created lazily on first call, so every caller shares the same scanner instance.
	 */
	public ProfileScanner2 getHostsProvider() {
		if (hostsProvider == null) {
			hostsProvider = new ProfileScanner(AppContext.getContext());
		}
		return hostsProvider;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the fragment keeps the scanner field across configuration changes, so the
		// Bundle path is needed only when the fragment is recreated.
		setRetainInstance(true);

		if (savedInstanceState != null && savedInstanceState.containsKey(HOSTS_KEY)) {
			ArrayList hosts = (ArrayList) Utils.getSerializable(savedInstanceState, HOSTS_KEY);
			ArrayList customHosts = (ArrayList) Utils.getSerializable(savedInstanceState, CUSTOM_HOSTS_KEY);

			getHostsProvider().setProfiles(customHosts);
			getHostsProvider().setResults(hosts);
		}
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Copies both lists into new ArrayLists for the Bundle; if the scanner was never created
		// nothing is saved, and onCreate then skips restoring.
		if (hostsProvider != null) {
			outState.putSerializable(HOSTS_KEY, new ArrayList<>(hostsProvider.getResults()));
			outState.putSerializable(CUSTOM_HOSTS_KEY, new ArrayList<>(hostsProvider.getProfiles()));
		}
	}
}
