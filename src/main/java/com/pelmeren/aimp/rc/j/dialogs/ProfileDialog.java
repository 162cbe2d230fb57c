/*
 * Lets the user create or edit a connection profile in an alert dialog, starting from a
 * serializable ProfileData passed in the fragment arguments. createContentView reads that data,
 * fills the fields and picks the title. onShow then replaces the OK button's handler so that
 * save() decides whether the dialog closes. save() builds a fresh ProfileData from the fields and
 * hands it to the ProfileListener found on attach. The OK button is enabled only while the host
 * matches a host pattern and the port field is non-empty.
 */
package com.pelmeren.aimp.rc.j.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.misc.ContentValuesSource;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.profile.ProfileManager;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Dialog for adding new profile or editing existing profile
 * 
 */

public class ProfileDialog extends ValidatingDialog {

	public static final String	TAG					= "c";
	private EditText			nameEdit;
	private EditText			ipEdit;
	private EditText			portEdit;
	private EditText			authNameEdit;
	private EditText			authPassEdit;

	private ProfileData			data;

	private String				title;

	private CheckBox			autoBootBox;
	private ProfileListener listener;
	
	public static ProfileDialog newInstance(ProfileData data) {
		// A null argument means a new profile: isNew is true and the port starts at 3333.
		if (data == null) {
			data = new ProfileData();
		}
		
		ProfileDialog dialog = new ProfileDialog();
		
		Bundle args = new Bundle();
		args.putSerializable("values", data);
		dialog.setArguments(args);
		
		return dialog;
	}

	public ProfileDialog() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = (ProfileListener) findListener(activity);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This must run before the builder, because createContentView is what sets the title
		// field.
		ViewGroup content = createContentView(getActivity().getLayoutInflater());
		// The OK button gets no listener here. Its handler is replaced in onShow, because the
		// default one would always dismiss the dialog.
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(content).setTitle(title).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
		dialog.setOnShowListener(this);

		return dialog;
	}

	/**
	 * Passes the entered profile data to the listener
	 * 
	 * @return true if profile saved, false otherwise
	 */
	public boolean save() {
		ProfileData data = new ProfileData();
		data.autoBoot = autoBootBox.isChecked();
		data.ip = ipEdit.getText().toString();
		
		String mName = nameEdit.getText().toString();
		data.name = mName.isEmpty() ? data.ip : mName;
		
		try {
			// Text that is not a valid int, such as "99999999999", which overflows int, makes
			// save() return false and leaves the dialog open.
			data.port = Integer.valueOf(portEdit.getText().toString());
		} catch (NumberFormatException e) {
			return false;
		}
		data.authName = authNameEdit.getText().toString();
		data.authPass = authPassEdit.getText().toString();

		// The flag comes from this.data, the copy in the arguments, because the local ProfileData
		// built above always has isNew true.
		return listener.onSave(data, this.data.isNew);
	}
	
	/**
	 * Replacing the button's default handler keeps the dialog open when save() returns false. Only
	 * a true result reaches dismiss().
	 */
	private View.OnClickListener	saveClickListener	= new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														if (save()) {
															dismiss();
														}
													}
												};

	@Override
	public void onShow(DialogInterface dialog) {
		// The superclass must run first, since it is what assigns okButton.
		super.onShow(dialog);
		okButton.setOnClickListener(saveClickListener);
	}

	private static Pattern	IP_PATTERN			= Patterns.IP_ADDRESS;
	private static Pattern	DOMAIN_PATTERN		= Patterns.DOMAIN_NAME;

	/**
	 * Accepts dot-separated labels of letters, digits, hyphens and underscores, where no label
	 * starts or ends with a hyphen or underscore, so "my_pc" and "host.local" pass and "-host"
	 * does not.
	 */
	private static Pattern	HOST_PATTERN		= Pattern
														.compile("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-_]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-_]*[A-Za-z0-9])$");

	private boolean isHostValid() {
		String ip = ipEdit.getText().toString();
		return isValidHost(ip);
	}

	public static boolean isValidHost(String ip) {
		Matcher matcher = IP_PATTERN.matcher(ip);
		Matcher domainMatcher = DOMAIN_PATTERN.matcher(ip);
		Matcher hostMatcher = HOST_PATTERN.matcher(ip);

		// A host is valid if any of the three patterns matches the whole string.
		return matcher.matches() || domainMatcher.matches() || hostMatcher.matches();
	}

	private boolean isPortValid() {
		return portEdit.length() != 0;
	}

	private boolean isNameValid() {
		// an empty name is allowed, save() falls back to the host
		return true;
	}

	@Override
	protected boolean isInputValid() {
		return isNameValid() && isHostValid() && isPortValid();
	}
	
	@Override
	protected void refreshErrors() {
		updateErrorIcon(nameEdit, !isNameValid());
		updateErrorIcon(ipEdit, !isHostValid());
		updateErrorIcon(portEdit, !isPortValid());
	}
	
	private void bindViews(ViewGroup parent) {
		nameEdit = findViewById(parent, R.id.profile_name_edit);
		ipEdit = findViewById(parent, R.id.profile_ip_edit);
		portEdit = findViewById(parent, R.id.profile_port_edit);
		authNameEdit = findViewById(parent, R.id.profile_auth_name_edit);
		authPassEdit = findViewById(parent, R.id.profile_auth_pass_edit);
		autoBootBox = findViewById(parent, R.id.autoboot_checkbox);
	}

	private ViewGroup createContentView(LayoutInflater inflater) {
		Assert.assertTrue("You must use ProfileEditorDialog.newInstance() method to create dialog.", getArguments() != null && getArguments()
				.get("values") != null);
		// This is the instance newInstance stored. save() later reads isNew from it.
		data = (ProfileData) getArguments().getSerializable("values");

		ViewGroup content = (ViewGroup) inflater.inflate(R.layout.fragment_edit_profile, null);

		bindViews(content);
		
		nameEdit.setText(data.name);
		ipEdit.setText(data.ip);
		portEdit.setText(String.valueOf(data.port));
		authNameEdit.setText(data.authName);
		authPassEdit.setText(data.authPass);
		authPassEdit.setTypeface(Typeface.DEFAULT);

		autoBootBox.setChecked(data.autoBoot);

		title = getString(data.isNew ? R.string.profiles_add : R.string.profiles_edit);

		// nameEdit is not watched, because its validity never changes.
		watchFields(ipEdit, portEdit, authNameEdit, authPassEdit);

		return content;
	}
	
	/**
	 * This is Serializable so it can travel in the fragment arguments. isNew is false only when
	 * built from a ConnectionProfile.
	 */
	public static class ProfileData implements ContentValuesSource, Serializable {

		public final boolean	isNew;

		public String			name;
		public String			ip;
		public int				port	= 3333;
		public String			authName;
		public String			authPass;
		public boolean			autoBoot;

		public ProfileData() {
			isNew = true;
		}

		/**
		 * autoBoot is true only when this profile's database id equals the auto-boot id held by
		 * ProfileManager.
		 */
		public ProfileData(ConnectionProfile profile) {
			isNew = false;

			ip = profile.getIp();
			port = profile.getPort();
			name = profile.getName();
			authName = profile.getUsername();
			authPass = profile.getPassword();
			autoBoot = ProfileManager.getInstance().getAutoBootId() == profile.getDbId();
		}

		/**
		 * Copies every field except autoBoot and isNew onto the profile.
		 */
		public void applyTo(ConnectionProfile p) {
			p.setName(name);
			p.setIp(ip);
			p.setPort(port);
			p.setUsername(authName);
			p.setPassword(authPass);
		}

		@Override
		public ContentValues toContentValues() {
			// autoBoot is not written into the values.
			ContentValues values = new ContentValues();

			values.put("name", name);
			values.put("ip", ip);
			values.put("port", port);
			values.put("auth_name", authName);
			values.put("auth_pass", authPass);

			return values;
		}
	}
	
	public interface ProfileListener {
		
		/**
		 * Returning true lets the dialog dismiss. Returning false keeps it open with the entered
		 * values.
		 */
		boolean onSave(ProfileData data, boolean isNew);
	}

}
