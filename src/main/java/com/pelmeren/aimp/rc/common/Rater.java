/*
 * Retained fragment that decides when to show a blinking rate item in the options menu. Each
 * onCreate counts one launch in shared preferences, once the user has ever connected. The item
 * appears after MIN_DAYS since install and MIN_LAUNCHES launches, either before the dialog was
 * ever shown or on every LATER_RATE-th launch after that. Pressing it stops the blinking and opens
 * RateDialog, whose onDestroy marks the prompt as shown and can turn it off for good.
 */
package com.pelmeren.aimp.rc.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;
import com.pelmeren.aimp.rc.settings.storage.Preferences;

import java.util.concurrent.TimeUnit;

public final class Rater extends Fragment {

	/**
	 * Dialog whose positive button opens the store page; its checkbox lets the user turn the
	 * prompt off.
	 */
	public static class RateDialog extends BasicDialogFragment {

		private CheckBox mDisableCheckBox;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ViewGroup content = (ViewGroup) getActivity().getLayoutInflater()
					.inflate(R.layout.rate_dialog, null);
			mDisableCheckBox = (CheckBox) content
					.findViewById(R.id.disable_rate);
			return new AlertDialog.Builder(getActivity())
					.setView(content)
					.setPositiveButton(R.string.rate_perform,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// A market URI needs a store app; with none installed, the
										// ActivityNotFoundException becomes a toast.
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id=com.pelmeren.aimp.rc")));
									} catch (ActivityNotFoundException e) {
										Common.onActivityNotFound(e,
												getActivity());
									}
								}
							}).create();
		}

		@Override
		public void onDestroy() {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor e = sp.edit();
			// Written only when checked, so leaving the box unchecked never clears an earlier
			// disable.
			if (mDisableCheckBox.isChecked()) {
				e.putBoolean(RATE_DISABLED, mDisableCheckBox.isChecked());
			}
			// Set however the dialog is closed, so the item stays hidden until isRightPeriod next
			// clears it.
			e.putBoolean(RATE_SHOWED, true);
			e.apply();
			super.onDestroy();
		}
	}

	private static final int BLINK_RATE_MS = 850;

	private static final int MIN_DAYS = 3;
	private static final int MIN_LAUNCHES = 5;
	private static final int LATER_RATE = 4;

	private static final String RATE_COUNT = "rate_count";
	private static final String RATE_DISABLED = "rate_disabled";
	private static final String RATE_SHOWED = "rate_showed";

	private Handler mRateHandler;
	private MenuItem mRateItem;
	/**
	 * Toggles the icon every 850 ms and reposts itself, so it loops until removeCallbacks; while
	 * mRateItem is null it keeps rescheduling without drawing.
	 */
	private Runnable mRateRunnable = new Runnable() {
		private boolean mFilled = true;

		@Override
		public void run() {
			if (mRateItem != null) {
				mRateItem.setIcon(mFilled ? R.drawable.rating_filled
						: R.drawable.rating);
				mFilled = !mFilled;
			}
			mRateHandler.postDelayed(this, BLINK_RATE_MS);
		}
	};

	public Rater() {
		mRateHandler = new Handler();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mRateItem = menu.findItem(R.id.menu_rate);
		// Otherwise the item keeps the visibility given by the menu resource.
		if (isTimeToActivate()) {
			syncState();
		}
	}

	private void onAppLaunched() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		boolean deactivated = isDeactivated();
		if (!deactivated) {
			int appLaunches = sp.getInt(RATE_COUNT, 0);
			SharedPreferences.Editor e = sp.edit();
			appLaunches++;

			e.putInt(RATE_COUNT, appLaunches);

			// E.g. the 9th launch is a right period, so the shown flag is cleared and the item can
			// return.
			if (isRightPeriod(appLaunches)) {
				e.putBoolean(RATE_SHOWED, false);
			}
			e.apply();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment is not recreated on rotation, so onCreate, and the launch count with
		// it, does not run again then.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		onAppLaunched();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the blink loop so the handler keeps no posted work after destroy.
		mRateHandler.removeCallbacks(mRateRunnable);
	}

	private void onRateItemPressed(MenuItem item) {
		setRateItemEnabled(false);
		item.setVisible(false);
		new RateDialog().show(getFragmentManager(), null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean answer;
		// mRateItem comes from onCreateOptionsMenu, which must have run first.
		if (item.getItemId() == mRateItem.getItemId()) {
			onRateItemPressed(item);
			answer = true;
		} else {
			answer = super.onOptionsItemSelected(item);
		}
		return answer;
	}

	/**
	 * @return whether to show rate button on ActionBar.
	 */
	public boolean isTimeToActivate() {
		Context context = getActivity();
		boolean result;
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (isDeactivated()) {
			result = false;
		} else {
			int appLaunches = sp.getInt(RATE_COUNT, 0);
			// Stays 0 if the package lookup fails, which makes enoughDays true.
			long firstLaunchDate = 0;
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				firstLaunchDate = packageInfo.firstInstallTime;
			} catch (PackageManager.NameNotFoundException e) {
			}

			boolean enoughDays = System.currentTimeMillis() >= firstLaunchDate
					+ TimeUnit.DAYS.toMillis(MIN_DAYS);
			boolean enoughLaunches = appLaunches >= MIN_LAUNCHES;
			boolean showedRate = sp.getBoolean(RATE_SHOWED, false);
			boolean wasConnected = Preferences.get().isEverConnected();

			// E.g. 9 launches, installed 4 days ago, connected once and already shown: passes,
			// because 9 is a right period; with 10 launches it fails.
			result = (enoughLaunches && enoughDays && wasConnected)
					&& (!showedRate || isRightPeriod(appLaunches));
		}
		return result;
	}

	private void syncState() {
		boolean timeToActivate = isTimeToActivate();
		mRateItem.setVisible(timeToActivate);
		if (timeToActivate) {
			setRateItemEnabled(true);
		}
	}

	/**
	 * A user who has never connected counts as deactivated, so no launches are counted before the
	 * first connection.
	 */
	private boolean isDeactivated() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean(RATE_DISABLED, false)
				|| !Preferences.get().isEverConnected();
	}

	private boolean isRightPeriod(int appLaunches) {
		// Counts launches past MIN_LAUNCHES: 9 gives 4 and 13 gives 8, both right periods; 5 gives
		// 0 and 7 gives 2, neither.
		appLaunches = appLaunches - MIN_LAUNCHES;
		return appLaunches > 0 && appLaunches % LATER_RATE == 0;
	}

	private void setRateItemEnabled(boolean enabled) {
		if (enabled) {
			// Removing first keeps a single blink loop when the item is enabled twice.
			mRateHandler.removeCallbacks(mRateRunnable);
			mRateHandler.post(mRateRunnable);
		}
		else if (mRateHandler != null) {
			mRateHandler.removeCallbacks(mRateRunnable);
		}
	}

}
