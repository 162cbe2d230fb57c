/*
 * Shows a dialog for entering or editing one server profile and hands the result to the host
 * activity. The starting values travel as a serializable ProfileValues in the fragment arguments.
 * createViews reads them, fills the fields and sets mDialogTitle, so it has to run inside
 * onCreateDialog before the builder uses the title. Once the dialog is shown, the OK button gets
 * its own listener, so the dialog closes only when the host accepts the values built by
 * onConfirmClicked.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.settings.storage.ContentValuesInterface;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileEditorDialog extends BasicProfileEditFragment {
  public static final String MANAGER_TAG = ProfileEditorDialog.class.getSimpleName();
  private static final String TAG = ProfileEditorDialog.class.getSimpleName();

  private static final String DOMAIN_REGEX = "^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
  private static final String IP_REGEX = "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$";

  private static final String KEY_VALUES = "values";

  private String mDialogTitle;

  private Pattern mDomainPattern;
  private Pattern mIpPattern;


  private EditText mNameEdit;
  private EditText mIpEdit;
  private EditText mPortEdit;
  private EditText mAuthNameEdit;
  private EditText mAuthPassEdit;

  private CheckBox mDefaultCheckBox;
  private CheckBox mAutoBootCheckBox;

  private ProfileValues mValues;

  private OnProfileCommitListener mCommitListener;

  public static final int MODE_ADDING = 0;
  public static final int MODE_EDITING = 1;

  /**
   * A null argument becomes a fresh ProfileValues: adding mode, port 3333 and the default flag
   * set. The values are kept in the arguments bundle, so they survive fragment recreation.
   */
  public static ProfileEditorDialog newInstance(ProfileValues values) {
    if (values == null) values = new ProfileValues();
    final ProfileEditorDialog editor = new ProfileEditorDialog();
    final Bundle bundle = new Bundle();
    bundle.putSerializable(KEY_VALUES, values);
    editor.setArguments(bundle);
    return editor;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // An activity that does not implement OnProfileCommitListener fails here with
    // IllegalStateException rather than later, when OK is pressed.
    try {
      mCommitListener = (OnProfileCommitListener) activity;
    } catch (ClassCastException e) {
      throw new IllegalStateException("Activity must implement all the necessary interfaces.");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mIpPattern = Pattern.compile(IP_REGEX);
    mDomainPattern = Pattern.compile(DOMAIN_REGEX);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final ViewGroup layout = createViews(getActivity().getLayoutInflater());

    final Dialog alertDialog = new AlertDialog.Builder(getActivity())
        .setView(layout)
        .setTitle(mDialogTitle)
        .setPositiveButton(android.R.string.ok, null)
        .create();
    alertDialog.setOnShowListener(this);
    return alertDialog;
  }

  private View.OnClickListener mConfirmListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (onConfirmClicked()) dismiss();
    }
  };


  public boolean onConfirmClicked() {
    final ProfileValues values = new ProfileValues();
    values.mDefault = mDefaultCheckBox.isChecked();
    // Auto-connect counts only while its checkbox is enabled. Unchecking the default box disables
    // it, so auto-connect is dropped even if it stays ticked.
    values.mAutoConnect = mAutoBootCheckBox.isChecked() && mAutoBootCheckBox.isEnabled();
    values.mName = mNameEdit.getText().toString();
    values.mIp = mIpEdit.getText().toString();
    // Parses the field text; isPortOk only requires it to be non-empty, so a number out of int
    // range keeps the dialog open.
    try {
      values.mPort = Integer.valueOf(mPortEdit.getText().toString());
    } catch (NumberFormatException e) {
      return false;
    }
    values.mAuthName = mAuthNameEdit.getText().toString();
    values.mAuthPass = mAuthPassEdit.getText().toString();
    // The mode comes from the values the dialog was opened with, not from any field, so the caller
    // decides between adding and editing.
    final boolean isNew = mValues.mMode == MODE_ADDING;
    return mCommitListener.onProfileEditingFinished(values, isNew);
  }

  @Override
  public void onShow(DialogInterface dialog) {
    super.onShow(dialog);
    // mPositiveButton comes from the base class. Setting a View listener on it bypasses
    // AlertDialog's automatic dismissal, so the dialog closes only through mConfirmListener.
    mPositiveButton.setOnClickListener(mConfirmListener);
  }

  private boolean isNameOk() {
    return mNameEdit.length() != 0;
  }

  /**
   * The address is valid as either a dotted IPv4 address or a host name. The text is matched as
   * typed, so a trailing space fails both patterns.
   */
  private boolean isIpOk() {
    final Editable addressText = mIpEdit.getText();
    final Matcher ipMatcher = mIpPattern.matcher(addressText);
    final Matcher domainMatcher = mDomainPattern.matcher(addressText);
    return (ipMatcher.matches() || domainMatcher.matches());
  }

  private boolean isPortOk() {
    return mPortEdit.length() != 0;
  }

  @Override
  protected boolean isConfirmationAvailable() {
    return isNameOk() && isIpOk() && isPortOk();
  }

  @Override
  protected void updateWarnings() {
    setWarnVisibility(mNameEdit,!isNameOk());
    setWarnVisibility(mIpEdit, !isIpOk());
    setWarnVisibility(mPortEdit, !isPortOk());
  }

  private void findViews(ViewGroup layout) {
    mNameEdit = (EditText) layout.findViewById(R.id.profile_name_edit);
    mIpEdit = (EditText) layout.findViewById(R.id.profile_ip_edit);
    mPortEdit = (EditText) layout.findViewById(R.id.profile_port_edit);
    mAuthNameEdit = (EditText) layout.findViewById(R.id.profile_auth_name_edit);
    mAuthPassEdit = (EditText) layout.findViewById(R.id.profile_auth_pass_edit);
    mDefaultCheckBox = (CheckBox) layout.findViewById(R.id.profile_default_checkbox);
    mAutoBootCheckBox = (CheckBox) layout.findViewById(R.id.autoboot_checkbox);
  }

  private ViewGroup createViews(LayoutInflater inflater) {
    // Fails fast when the dialog was not created through newInstance, since every field below is
    // filled from those arguments.
    if (getArguments() == null || getArguments().get(KEY_VALUES) == null) {
      throw new IllegalStateException("You must use ProfileEditorDialog.newInstance() method to create dialog.");
    }
    mValues = (ProfileValues) getArguments().getSerializable(KEY_VALUES);
    final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_edit_profile, null);

    findViews(layout);
    mNameEdit.setText(mValues.mName);
    mIpEdit.setText(mValues.mIp);
    mPortEdit.setText(String.valueOf(mValues.mPort));
    mAuthNameEdit.setText(mValues.mAuthName);
    mAuthPassEdit.setText(mValues.mAuthPass);
    mDefaultCheckBox.setChecked(mValues.mDefault);

    mAutoBootCheckBox.setChecked(mValues.mAutoConnect);
    // Auto-connect starts editable only for a profile that is default or already auto-connecting.
    // The listener below then ties it to the default checkbox.
    mAutoBootCheckBox.setEnabled(mValues.mDefault || mValues.mAutoConnect);

    // A non-selectable default box keeps its preset value. For example, the first profile added
    // manually is forced to be default.
    mDefaultCheckBox.setEnabled(mValues.isDefaultSelectable());

    final boolean isAdding = (mValues.mMode == ProfileEditorDialog.MODE_ADDING);
    mDialogTitle = getString(isAdding ? R.string.profiles_add : R.string.profiles_edit);

    mDefaultCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mAutoBootCheckBox.setEnabled(isChecked);
      }
    });

    final EditText[] editTexts = new EditText[] {mIpEdit, mPortEdit, mNameEdit, mAuthNameEdit, mAuthPassEdit};
    setOnTextChangedListener(editTexts);
    return layout;
  }


  public interface OnProfileCommitListener {
    boolean onProfileEditingFinished(ProfileValues values, boolean isNew);
  }

  /**
   * Carries one profile between the list and the editor. toContentValues holds only name, ip, port
   * and credentials. Mode, default, auto-connect and selectability exist only in memory;
   * ProfilesFragment stores default and auto-boot through Preferences.
   */
  public static class ProfileValues implements Serializable, ContentValuesInterface {
    public String mIp;

    public String mName;
    public int mPort = 3333;
    public String mAuthName;
    public String mAuthPass;
    public int mMode = MODE_ADDING;
    /**
     * New profiles start as default; ProfilesFragment clears this flag when profiles already
     * exist.
     */
    public boolean mDefault = true;
    public boolean mAutoConnect;
    public boolean mDefaultSelectable = false;

    public ProfileValues() {
    }

    /**
     * Copies only the stored connection fields. mMode stays MODE_ADDING and mDefault stays true
     * until the caller overrides them, as onItemClick does.
     */
    public ProfileValues(ConnectionProfile connectionProfile) {
      mIp = connectionProfile.getIp();
      mPort = connectionProfile.getPort();
      mName = connectionProfile.getName();
      mAuthName = connectionProfile.getAuthName();
      mAuthPass = connectionProfile.getAuthPass();
    }



    @Override
    public ContentValues toContentValues() {
      final ContentValues cv = new ContentValues();
      cv.put("name", mName);
      cv.put("ip", mIp);
      cv.put("port", mPort);
      cv.put("auth_name", mAuthName);
      cv.put("auth_pass", mAuthPass);
      return cv;
    }


    public boolean isDefaultSelectable() {
      return mDefaultSelectable;
    }
  }
}
