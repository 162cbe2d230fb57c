package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.pelmeren.aimp.rc.interfaces.onBackPressedListener;

/**
 * A progress dialog with a message. Back does not close it: it goes to the back-pressed listener.
 */
public class ProgressFragment extends DialogFragment {
	private String mMessage;
	private onBackPressedListener mOnBackPressedListener;

	public void setMessage(String message) {
		mMessage = message;
		if (getDialog() instanceof ProgressDialog) ((ProgressDialog) getDialog()).setMessage(message);
	}

	public void setOnBackPressedListener(onBackPressedListener listener) {
		mOnBackPressedListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		setCancelable(false);
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(mMessage);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mOnBackPressedListener != null) {
					mOnBackPressedListener.onBackPressed(dialog);
					return true;
				}
				return false;
			}
		});
		return dialog;
	}
}
