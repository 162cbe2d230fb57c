package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows a ready-made dialog through the fragment manager.
 */
public class RetainedDialogFragment extends DialogFragment {
	private Dialog mDialog;

	public static RetainedDialogFragment newInstance(Dialog dialog) {
		RetainedDialogFragment fragment = new RetainedDialogFragment();
		fragment.mDialog = dialog;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the system it holds no dialog (the one given belonged to the old activity),
		// so it closes instead.
		if (mDialog == null) {
			setShowsDialog(false);
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return mDialog;
	}
}
