/*
 * Lists the stored profiles and manages adding, editing and deleting them, together with the
 * default-profile index and auto-boot flag kept in Preferences. Clicking a row opens
 * ProfileEditorDialog in editing mode and remembers the row in mLastEditedProfile, which is saved
 * across recreation. The host activity later passes the dialog's result back to setEditedProfile.
 * Manual adding opens the same dialog in adding mode, and automatic adding opens ScannerFragment
 * only when Wi-Fi is on. A multi-choice action mode deletes the checked rows and shifts the
 * default index to match.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;
import com.pelmeren.aimp.rc.base.BasicListFragment;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.settings.storage.Preferences;
import com.pelmeren.aimp.rc.settings.storage.ProfilesDatabase;

import java.util.ArrayList;
import java.util.List;

public class ProfilesFragment extends BasicListFragment
    implements AdapterView.OnItemClickListener {

  public static final String MANAGER_TAG = ProfilesFragment.class.getSimpleName();
  public static final String KEY_EDITING_INDEX = "editing_index";
  private static final String TAG = ProfilesActivity.class.getSimpleName();

  private ProfilesAdapter mListAdapter;
  private ProfilesDatabase mProfilesDatabase;

  private ProfilesActionModeListener mActionModeListener = new ProfilesActionModeListener();
  /**
   * Position of the row opened for editing; it stays -1 until a row is clicked. setEditedProfile
   * uses it to find the profile and to compare it with the default index.
   */
  private int mLastEditedProfile = -1;

  /**
   * When Wi-Fi is off, shows WiFiDisabledDialog and returns false so the caller skips the scan.
   */
  public static boolean ensureWifiEnabled(FragmentActivity activity) {
    boolean result = true;
    if (!Utils.isWiFiEnabled(activity)) {
      final WiFiDisabledDialog fragment = new WiFiDisabledDialog();
      fragment.show(activity.getSupportFragmentManager(), null);
      result = false;
    }
    return result;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getActivity().getActionBar().setTitle(R.string.profiles_profiles);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Restores the edited row, so a recreated editor dialog still updates the right profile.
    if(savedInstanceState != null) {
      mLastEditedProfile = savedInstanceState.getInt(KEY_EDITING_INDEX);
    }
    final View layout = inflater.inflate(R.layout.fragment_profiles, null);
    getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    mProfilesDatabase = ProfilesDatabase.get();
    mListAdapter = new ProfilesAdapter(LayoutInflater.from(getActivity()), mProfilesDatabase);
    setListAdapter(mListAdapter);
    return layout;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final ListView list = getListView();
    list.setOnItemClickListener(this);
    // A long press switches the list into multi-select handled by mActionModeListener, while a
    // single tap still reaches onItemClick.
    list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
    list.setMultiChoiceModeListener(mActionModeListener);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.fragment_profiles, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.profile_add_manual:
        final ProfileEditorDialog.ProfileValues values = new ProfileEditorDialog.ProfileValues();
        // With an empty list the first profile is forced to be default: mDefault is true and the
        // checkbox is disabled because mDefaultSelectable is false. When profiles already exist,
        // the box starts unchecked but selectable.
        boolean hasProfiles = mListAdapter.getCount() > 0;
        values.mDefaultSelectable = hasProfiles;
        values.mDefault = !hasProfiles;
        final ProfileEditorDialog editorDialog = ProfileEditorDialog.newInstance(values);
        editorDialog.show(getFragmentManager(), ProfileEditorDialog.MANAGER_TAG);
        break;
      case R.id.profile_add_auto:
        if(ensureWifiEnabled(getActivity())) {
          final ScannerFragment scannerFragment = new ScannerFragment();
          scannerFragment.show(getFragmentManager(), ScannerFragment.MANAGER_TAG);
        }
        break;
      default:
        result = false;
    }
    return result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(KEY_EDITING_INDEX, mLastEditedProfile);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    mLastEditedProfile = position;
    final Preferences preferences = Preferences.get();
    final ProfilesDatabase profiles = ProfilesDatabase.get();
    final ConnectionProfile profile = profiles.getProfile(position);
    final ProfileEditorDialog.ProfileValues values = new ProfileEditorDialog.ProfileValues(profile);
    values.mMode = ProfileEditorDialog.MODE_EDITING;
    // The editor shows the stored state: the row is default when it holds the default index, and
    // auto-connect is on only if it is default and auto-boot is enabled.
    final boolean isDefault = (preferences.getDefaultProfileIndex() == position);
    values.mDefault = isDefault;
    values.mAutoConnect = preferences.isAutoBootEnabled() && isDefault;
    // With a single profile the default box is locked at its current value.
    values.mDefaultSelectable = profiles.getCount() > 1;
    ProfileEditorDialog editorDialog = ProfileEditorDialog.newInstance(values);
    editorDialog.show(getChildFragmentManager(), null);
  }

  /**
   * Applies the editor's result and returns whether the dialog may close. Adding rejects a
   * duplicate IP with a toast and returns false. Editing locates the row through
   * mLastEditedProfile. Both paths refresh the list.
   */
  public boolean setEditedProfile(ProfileEditorDialog.ProfileValues values, boolean isNew) {
    boolean result = false;
    if (isNew) {
      final boolean isNewIp = ensureNew(values.mIp);
      if (!isNewIp) return result;
      // The count read before adding is used as the new row's position; it is 3 when rows 0-2
      // exist.
      final int newPosition = mProfilesDatabase.getCount();
      mProfilesDatabase.addProfile(values);
      if (values.mDefault) {
        Preferences.get().setDefaultProfileIndex(newPosition);
        // Auto-boot follows the auto-connect choice of the new default profile.
        Preferences.get().setAutoBootEnabled(values.mAutoConnect);
      }
    } else {
      final Preferences preferences = Preferences.get();
      final int defaultIndex = preferences.getDefaultProfileIndex();
      final boolean isCurrentDefault = (defaultIndex == mLastEditedProfile);
      final boolean wantsDefault = values.mDefault;
      final boolean wantsAuto = values.mAutoConnect;
      // Example: with the default at 2, editing row 0 with default checked moves it to 0, and
      // editing row 2 with default unchecked resets it to 0. Auto-boot is written only when the
      // edited profile wants to be default, so unchecking default leaves auto-boot as it was.
      if (!isCurrentDefault && wantsDefault) {
        preferences.setDefaultProfileIndex(mLastEditedProfile);
      } else if (isCurrentDefault && !wantsDefault){
        preferences.setDefaultProfileIndex(0);
      }
      if(wantsDefault && (wantsAuto != preferences.isAutoBootEnabled())) {
        preferences.setAutoBootEnabled(wantsAuto);
      }
      // The lookup is by position, so the list must be unchanged since the row was clicked.
      final ConnectionProfile editProfile = mProfilesDatabase.getProfile(mLastEditedProfile);
      mProfilesDatabase.updateProfile(editProfile, values);
    }
    mListAdapter.notifyDataSetChanged();
    return true;
  }


  /**
   * Linear scan comparing IP strings exactly; it stops at the first match.
   */
  public boolean isItemKnown(String ip) {
    boolean result = false;
    for (int i = 0; i < mProfilesDatabase.getCount(); i++) {
      final ConnectionProfile profile = mProfilesDatabase.getProfile(i);
      if (profile.getIp().equals(ip)) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Used for scanner results, which are added without the default-index handling in
   * setEditedProfile.
   */
  public void addProfile(ConnectionProfile profile) {
    mProfilesDatabase.addProfile(profile);
    mListAdapter.notifyDataSetChanged();
  }

  public boolean ensureNew(String ip) {
    boolean result = true;
    if (isItemKnown(ip)) {
      Toast.makeText(getActivity(), R.string.profiles_already_added, Toast.LENGTH_LONG).show();
      result = false;
    }
    return result;
  }



  private class ProfilesActionModeListener implements AbsListView.MultiChoiceModeListener {

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      mode.getMenuInflater().inflate(R.menu.action_mode_profiles, menu);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      boolean result = false;
      switch (item.getItemId()) {
        case R.id.del_profile:
          // Checked positions refer to the list before deletion, and the new default index is
          // computed against them.
          final SparseBooleanArray checked = getListView().getCheckedItemPositions();
          if(checked.get(Preferences.get().getDefaultProfileIndex())) {   // Default profile is being deleted
            Preferences.get().setDefaultProfileIndex(0);
            Preferences.get().setAutoBootEnabled(false);
          }
          // Example: with the default at 3 and rows 1 and 5 checked, row 1 lies before the default
          // and lowers it to 2, while row 5 changes nothing, so the tick stays on the same
          // profile. If the default row itself was checked, the block above has already reset the
          // index to 0.
          int defaultProfile = Preferences.get().getDefaultProfileIndex();
          final int oldDefaultProfile = defaultProfile;
          final List<ConnectionProfile> profilesToDelete = new ArrayList<ConnectionProfile>();
          for (int i = 0; i < getListView().getCount(); i++) {
            if(checked.get(i)) {
              if(i < oldDefaultProfile) {
                --defaultProfile;
              } else if(oldDefaultProfile == i){
                defaultProfile = 0;
              }
              final ConnectionProfile profile = mProfilesDatabase.getProfile(i);
              profilesToDelete.add(profile);
            }
          }
          // Profiles are collected first and removed together, because deleting inside the loop
          // would shift the positions still being read.
          mProfilesDatabase.removeProfiles(profilesToDelete);
          if(defaultProfile != Preferences.get().getDefaultProfileIndex()) {
            Preferences.get().setDefaultProfileIndex(defaultProfile);
          }
          mListAdapter.notifyDataSetChanged();
          mode.finish();
          result = true;
          break;
      }
      return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
  }

  /**
   * Asks the user to turn on Wi-Fi. The positive button opens the system Wi-Fi settings screen,
   * and cancel just closes the dialog.
   */
  public static class WiFiDisabledDialog extends BasicDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
          .setMessage(getString(R.string.wifi_dialog_msg))
          .setTitle(getString(R.string.wifi_dialog_title))
          .setPositiveButton(getString(R.string.wifi_dialog_settings_btn),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
              })
          .setNegativeButton(android.R.string.cancel, null)
          .create();
    }
  }
}
