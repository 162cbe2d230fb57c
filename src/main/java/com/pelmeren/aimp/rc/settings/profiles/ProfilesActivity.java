/*
 * Hosts the profile list fragment and receives the callbacks of both the editor dialog and the
 * network scanner. It forwards each one to ProfilesFragment, whose boolean result tells the caller
 * whether the profile was accepted.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.os.Bundle;
import android.view.Menu;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicActivity;

/**
 *
 * This activity shows list of known servers.
 *
 * Profile editing is done in ProfileEditorDialog.
 */
public class ProfilesActivity extends BasicActivity implements ProfileEditorDialog.OnProfileCommitListener,
    ScannerFragment.OnScannerDialogListener {

  private ProfilesFragment mProfilesFragment;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profiles);
    // The fragment is looked up by its tag in the inflated layout, and both callbacks below depend
    // on it.
    mProfilesFragment = (ProfilesFragment) getSupportFragmentManager().findFragmentByTag(ProfilesFragment.MANAGER_TAG);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Adds no items of its own; the menu entries come from ProfilesFragment.
    return true;
  }


  @Override
  public boolean onAddProfile(ConnectionProfile profile, ScannerFragment fragment) {
    // A scanner result is added only when no stored profile has the same IP. A duplicate shows a
    // toast and returns false.
    final boolean isNewProfile = mProfilesFragment.ensureNew(profile.getIp());
    if (isNewProfile) mProfilesFragment.addProfile(profile);
    return isNewProfile;
  }

  @Override
  public boolean onProfileEditingFinished(ProfileEditorDialog.ProfileValues values, boolean isNew) {
    return mProfilesFragment.setEditedProfile(values, isNew);
  }
}
