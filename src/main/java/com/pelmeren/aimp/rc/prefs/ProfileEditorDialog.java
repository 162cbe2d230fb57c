/*
 * Shows a dialog that adds or edits one row of the connection-profile table and then updates the
 * stored auto-boot profile index. Builder collects a title and either an edit position or auto-add
 * IP and name; createDialog stores them as fragment arguments, which onCreateDialog reads back
 * before setMode picks one of three onProfileEditListener strategies. onPrepare fills the fields
 * when the dialog is built. On OK, onConfirmClicked validates the input, calls onFinish to write
 * the row, and saves the auto-boot index to SharedPreferences and to the application's AppPrefs.
 * It then forwards the click to the host activity, which must implement
 * EditorConfirmationListener.
 */
package com.pelmeren.aimp.rc.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;

/**
 * DialogFragment for editing database record
 */
public class ProfileEditorDialog extends DialogFragment {

    /**
     * Argument keys used to pass the Builder's values through the fragment arguments, which are
     * kept when the fragment is recreated.
     */
    private static final String DIALOG_TITLE = "mDialogTitle";
    private static final String DIALOG_POSITION = "mPosition";
    private static final String DIALOG_EDITING = "isEditing";
    private static final String DIALOG_AUTO_ADDING = "auto_adding";
    private static final String DIALOG_PROFILE_IP = "Ip";
    private static final String DIALOG_PROFILE_NAME = "Name";
    private static final String TAG = "ProfileEditor";
    /**
     * Public so other code can use the same key; AppPrefs reads the literal "auto_boot_index" with
     * the same -1 default.
     */
    public static final String AUTO_BOOT_INDEX = "auto_boot_index";
    private String mDialogTitle;
    private boolean isEditing;
    private EditText mNameEdit;
    private EditText mIpEdit;
    private EditText mPortEdit;
    private CheckBox mDefaultCheckBox;
    private CheckBox mAutoBootCheckBox;
    private EditorConfirmationListener mCustomConfirmationListener;
    private ProfilesDatabase mProfilesDb;
    /**
     * Port prefilled for both add modes; editing shows the stored port instead.
     */
    private int mPort = 3333;
    /**
     * No position is passed when adding, so this is the new row's _id once it is saved. Only
     * editing compares it with the stored auto-boot index; a checked auto-boot box stores it in
     * both modes.
     */
    private int mPosition = 1;
    /**
     * mName and mIp are set only from auto-add arguments and are shown only by AutoAdding.
     */
    private String mName;
    private String mIp;
    private boolean mAutomatic;
    private onProfileEditListener mCurrentMode;
    private SharedPreferences mSharedPrefs;

    public ProfileEditorDialog() {
    }

    private static ProfileEditorDialog createDialog(Builder builder) {
        ProfileEditorDialog editor = new ProfileEditorDialog();
        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE,
                builder.mDialogTitle);
        // DIALOG_EDITING is stored only when editing, because onCreateDialog chooses its branch
        // with containsKey. A Builder with setEditing(false) therefore yields add arguments, and
        // its position is dropped.
        if (builder.mEditing) {
            args.putBoolean(DIALOG_EDITING, builder.mEditing);
            args.putInt(DIALOG_POSITION,
                    builder.mPosition);
        } else {
            args.putBoolean(DIALOG_AUTO_ADDING, builder.mAutoAdding);
            args.putString(DIALOG_PROFILE_IP, builder.mItemIp);
            args.putString(DIALOG_PROFILE_NAME, builder.mItemName);
        }
        editor.setArguments(args);
        return editor;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast at attach time, so a host that does not implement the listener
            // crashes here instead of on confirm.
            mCustomConfirmationListener = (EditorConfirmationListener) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException("Activity must implement EditorConfirmationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is obtained here, before onCreateDialog and the mode classes use it.
        mProfilesDb = ProfilesDatabase.getInstance(getActivity());
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getArguments() == null) {
            //Do not create dialog without required arguments
            dismiss();
            return null;
        }

        mDialogTitle = getArguments().getString(DIALOG_TITLE);
        if (getArguments().containsKey(DIALOG_EDITING)) {
            isEditing = getArguments().getBoolean(DIALOG_EDITING);
            mPosition = getArguments().getInt(DIALOG_POSITION);
        } else {
            mAutomatic = getArguments().getBoolean(DIALOG_AUTO_ADDING);
            mIp = getArguments().getString(DIALOG_PROFILE_IP);
            mName = getArguments().getString(DIALOG_PROFILE_NAME);
        }
        View contentView = LayoutInflater.from(getActivity())
                .inflate(R.layout.fragment_edit_profile, null);

        // setMode only builds the strategy; the strategy touches the views later in onPrepare,
        // after they have been looked up. An existing mCurrentMode is kept.
        setMode();
        mNameEdit = ((EditText) contentView.findViewById(R.id.profile_name_edit));
        mIpEdit = ((EditText) contentView.findViewById(R.id.profile_ip_edit));
        mPortEdit = ((EditText) contentView.findViewById(R.id.profile_port_edit));
        mDefaultCheckBox = ((CheckBox) contentView.findViewById(R.id.profile_default_checkbox));
        mAutoBootCheckBox = ((CheckBox) contentView.findViewById(R.id.autoboot_checkbox));
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int mAutoBootProfile = mSharedPrefs.getInt(AUTO_BOOT_INDEX, -1);
        Cursor allProfiles = null;
        try {
            allProfiles = mProfilesDb.RequestAllDbData();
            // On an empty table the first profile is forced to be default and cannot be unset.
            // Otherwise auto boot starts checked only when editing the row already stored as
            // auto-boot: editing _id 4 while 4 is stored checks it, and adding never does.
            if (allProfiles.getCount() == 0) { //we adding new default profile
                mDefaultCheckBox.setChecked(true);
                mDefaultCheckBox.setEnabled(false);
            } else {
                mAutoBootCheckBox.setChecked(isEditing && mAutoBootProfile == mPosition);
            }
        } finally {
            if (allProfiles != null) {
                allProfiles.close();
            }
        }
        // This runs after the empty-table check, so ManualEditing's setChecked from the stored
        // isdef value takes effect.
        mCurrentMode.onPrepare();
        // This is set by hand because the listener below is registered only after onPrepare may
        // have changed the default box.
        mAutoBootCheckBox.setEnabled(mDefaultCheckBox.isChecked());
        mDefaultCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking the default box only disables the auto-boot box and leaves
                        // its check mark in place.
                        mAutoBootCheckBox.setEnabled(isChecked);
                    }
                });
        // Only the positive button saves; Cancel has no listener and just closes the dialog.
        DialogInterface.OnClickListener confirmationListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onConfirmClicked(dialog, which);
            }
        };
        return new AlertDialog.Builder(getActivity())
                .setTitle(mDialogTitle)
                .setView(contentView)
                .setPositiveButton(android.R.string.ok, confirmationListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }


    public void onConfirmClicked(DialogInterface dialog, int which) {
        // All three fields must be non-empty, otherwise nothing is saved. A port that is not a
        // whole number in int range is refused the same way.
        if (!mNameEdit.getText().toString().isEmpty()
                && !mIpEdit.getText().toString().isEmpty()
                && !mPortEdit.getText().toString().isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("name", mNameEdit.getText()
                    .toString());
            values.put("ip", mIpEdit
                    .getText().toString());
            int port;
            try {
                port = Integer.valueOf(mPortEdit.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(),
                        getString(R.string.profiles_not_saved), Toast.LENGTH_LONG).show();
                return;
            }
            values.put("port",
                    port);
            // The profile is saved before the activity is notified, so the listener sees the
            // updated data, and before the auto-boot index is chosen, so a new row's _id is known.
            mCurrentMode.onFinish(values);
            SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();
            int selectedIndex = mSharedPrefs.getInt(AUTO_BOOT_INDEX, -1);
            // A disabled auto-boot box counts as unchecked. A default profile without auto boot,
            // or this profile losing auto boot, writes -1; otherwise the stored index is kept.
            if (mAutoBootCheckBox.isEnabled() && mAutoBootCheckBox.isChecked()) {
                selectedIndex = mPosition;
            } else if (mDefaultCheckBox.isChecked() || (isEditing && selectedIndex == mPosition)) {
                selectedIndex = -1;
            }

            prefsEditor.putInt(AUTO_BOOT_INDEX, selectedIndex);
            prefsEditor.apply();

            // The application's AppPrefs is updated as well, so in-memory settings match storage
            // without being reloaded.
            AimpRc appContext = ((AimpRc) getActivity().getApplication());
            AppPrefs prefs = appContext.getPreferences();
            prefs.setAutoBootIndex(selectedIndex);

            // The host is notified only after a successful save; the validation failures return
            // earlier without calling it.
            mCustomConfirmationListener.onClick(dialog, which);
        } else {
            Toast.makeText(getActivity(),
                    getString(R.string.profiles_not_saved), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when the row with this _id has isdef equal to 1. A missing row returns
     * false; the getCount check keeps getInt off an empty cursor.
     */
    private boolean isItemDefault(int DbIndex) {
        boolean isDefault = false;
        Cursor c = null;
        try {
            c = mProfilesDb.getReadableDatabase().query(
                    "prefTable",
                    new String[]{"isdef"},
                    "_id = ?",
                    new String[]{String.valueOf(DbIndex)}, null,
                    null, null);
            c.moveToFirst();
            int isDefaultIndex = c.getColumnIndex("isdef");
            if (c.getCount() > 0) {
                int isder = c.getInt(isDefaultIndex);
                if (isder == 1) {
                    isDefault = true;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return isDefault;
    }

    /**
     * Auto-adding wins over editing, but the two cannot both be set, since createDialog stores
     * auto-add arguments only in add mode.
     */
    private void setMode() {
        if (mCurrentMode == null) {
            if (mAutomatic) {
                mCurrentMode = new AutoAdding();
            } else {
                if (isEditing) {
                    mCurrentMode = new ManualEditing();
                } else {
                    mCurrentMode = new ManualAdding();
                }
            }
        }
    }

    /**
     * Marker type the host activity must implement; it receives the OK click after the profile is
     * saved.
     */
    public interface EditorConfirmationListener extends DialogInterface.OnClickListener {
    }

    /**
     * setPosition matters only together with setEditing(true); setItemIp, setItemName and
     * setAutoAdding matter only when not editing.
     */
    public static class Builder {
        private String mDialogTitle;
        private boolean mEditing;
        private int mPosition;
        private String mItemIp;
        private String mItemName;
        private boolean mAutoAdding;

        public Builder setDialogTitle(String dialogTitle) {
            this.mDialogTitle = dialogTitle;
            return this;
        }

        public Builder setPosition(int position) {
            this.mPosition = position;
            return this;
        }

        public Builder setEditing(boolean editing) {
            this.mEditing = editing;
            return this;
        }

        public Builder setItemIp(String itemIp) {
            this.mItemIp = itemIp;
            return this;
        }

        public Builder setItemName(String itemName) {
            this.mItemName = itemName;
            return this;
        }

        public Builder setAutoAdding(boolean autoAdding) {
            this.mAutoAdding = autoAdding;
            return this;
        }

        public ProfileEditorDialog build() {
            return createDialog(this);
        }
    }

    /**
     * Prefills a placeholder name and the default port and leaves the IP empty. onFinish inserts
     * the row with the default flag and keeps the returned value in mPosition.
     */
    private class ManualAdding implements onProfileEditListener {

        @Override
        public void onPrepare() {
            mNameEdit.setText(R.string.editor_new_profile);
            mPortEdit.setText(String.valueOf(mPort));
        }

        @Override
        public void onFinish(ContentValues values) {
            mPosition = mProfilesDb.addProfile(values,
                    mDefaultCheckBox.isChecked());
        }
    }

    /**
     * Loads and saves the row whose _id is mPosition.
     */
    private class ManualEditing implements onProfileEditListener {
        @Override
        public void onPrepare() {
            mNameEdit.setText(mProfilesDb.readStringField("name", mPosition));
            mIpEdit.setText(mProfilesDb.readStringField("ip", mPosition));
            // Concatenating with an empty string turns the stored int into text for the field.
            mPortEdit.setText(mProfilesDb.readIntField("port", mPosition) + "");
            boolean isDefault = isItemDefault(mPosition);
            mDefaultCheckBox.setChecked(isDefault);
        }

        @Override
        public void onFinish(ContentValues values) {
            mProfilesDb.getWritableDatabase().update(
                    "prefTable", values,
                    "_id = ?",
                    new String[]{String.valueOf(mPosition)});
            // Called after the update, with the box state, so the default flag is handled together
            // with this row's new values.
            mProfilesDb.CheckDefaults(mPosition, mDefaultCheckBox.isChecked());
        }
    }

    /**
     * Prefills the name and IP given through the Builder, plus the default port.
     */
    private class AutoAdding implements onProfileEditListener {
        @Override
        public void onPrepare() {
            mNameEdit.setText(mName);
            mIpEdit.setText(mIp);
            mPortEdit.setText(String.valueOf(mPort));
        }

        @Override
        public void onFinish(ContentValues values) {
            mPosition = mProfilesDb.addProfile(values, mDefaultCheckBox.isChecked());
        }
    }

    /**
     * onPrepare runs once while the dialog is built; onFinish runs once per valid confirm, before
     * the auto-boot index is written.
     */
    private interface onProfileEditListener {
        void onPrepare();

        void onFinish(ContentValues values);
    }
}
