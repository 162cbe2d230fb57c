/*
 * Asks for a username and password in an alert dialog, prefilled from a ConnectionProfile through
 * the fragment arguments, and reports the outcome to a CredentialsListener looked up when the
 * fragment attaches. The OK button is enabled only while both fields are non-empty;
 * ValidatingDialog re-checks isInputValid and refreshErrors on every edit of either field.
 * Pressing OK calls onCredentialsEntered. Destroying the dialog any other way calls onCancel,
 * unless the activity is only being recreated.
 */
package com.pelmeren.aimp.rc.j.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.util.Utils;

public class CredentialsDialog extends ValidatingDialog {

	private EditText	nameEdit;
	private EditText	passEdit;
	private boolean		saved;
	private CredentialsListener listener;
	
	/**
	 * Null or empty profile values are stored as "", so buildView always gets a non-null string
	 * for each field.
	 */
	public static CredentialsDialog newInstance(ConnectionProfile profile, int request) {
		CredentialsDialog d = new CredentialsDialog();
		String pass = profile.getPassword();
		String name = profile.getUsername();
		
		Bundle args = new Bundle();
		args.putString("pass", TextUtils.isEmpty(pass) ? "" : pass);
		args.putString("name", TextUtils.isEmpty(name) ? "" : name);
		d.setArguments(args);
		
		return d;
	}

	public CredentialsDialog() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails with ClassCastException if the object found for this activity does not
		// implement CredentialsListener.
		listener = (CredentialsListener) findListener(activity);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The view is built first so that nameEdit and passEdit exist before onShow runs the first
		// validity check.
		View view = buildView();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(getString(R.string.profile_enter_credetials))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submit();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).create();
		
		// The show listener is ValidatingDialog.onShow, which grabs the OK button and sets its
		// initial enabled state and error icons.
		dialog.setOnShowListener(this);
		return dialog;
	}

	/**
	 * From the OK button this only runs with both fields non-empty, since the button is disabled
	 * otherwise. Setting saved keeps onDestroy() from reporting a cancel afterwards.
	 */
	public void submit() {
		String name = nameEdit.getText().toString();
		String pass = passEdit.getText().toString();
		
		listener.onCredentialsEntered(name, pass);
		saved = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// report cancellation unless credentials were submitted or the activity is only being recreated
		if (!saved && !getActivity().isChangingConfigurations()) {
			listener.onCancel();
		}
	}
	
	private View buildView() {
		View contentView = Utils.inflateView((Context) getActivity(), R.layout.fragment_credentials);
		
		nameEdit = findViewById(contentView, R.id.profile_auth_name_edit);
		passEdit = findViewById(contentView, R.id.profile_auth_pass_edit);
		
		// These are always present when the dialog comes from newInstance, which writes both keys.
		String pass = getArguments().getString("pass");
		String name = getArguments().getString("name");
		
		passEdit.setText(pass);
		nameEdit.setText(name);
		// Both fields are watched, so clearing either one disables OK immediately.
		watchFields(nameEdit, passEdit);
		
		return contentView;
	}
	
	private boolean isNameFilled() {
		// Only the length is checked, so a name made only of spaces counts as filled.
		return nameEdit.length() != 0;
	}
	
	private boolean isPassFilled() {
		return passEdit.length() != 0;
	}
	
	@Override
	protected void refreshErrors() {
		updateErrorIcon(nameEdit, !isNameFilled());
		updateErrorIcon(passEdit, !isPassFilled());
	}
	
	@Override
	protected boolean isInputValid() {
		return isNameFilled() && isPassFilled();
	}
	
	public interface CredentialsListener {
		
		void onCredentialsEntered(String name, String pass);
		
		void onCancel();
	}

}
