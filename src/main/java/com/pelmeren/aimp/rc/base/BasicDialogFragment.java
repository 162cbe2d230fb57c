/*
 * Dialog fragment base that catches any exception from the superclass's onActivityCreated and logs
 * it to Crashlytics.
 */
package com.pelmeren.aimp.rc.base;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.crashlytics.android.Crashlytics;

public class BasicDialogFragment extends DialogFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}
}
