/*
 * Shows the change log list in an alert dialog. The newInstance flag decides whether pressing OK
 * also saves the running code version as the known one in Preferences.
 */
package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;
import com.pelmeren.aimp.rc.settings.storage.Preferences;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

/**
 * Dialog fragment to show code changes
 */
public class ChangelogDialogFragment extends BasicDialogFragment {
    /**
     * Argument key; true means the dialog is only for viewing and must not mark the changes as
     * seen.
     */
    private static final String SHOW_ONLY = "showOnly";

    public static ChangelogDialogFragment newInstance(boolean showOnly) {
        ChangelogDialogFragment changelogDialog = new ChangelogDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_ONLY, showOnly);
        changelogDialog.setArguments(args);
        return changelogDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout root must be a ChangeLogListView; it is inflated with no parent because the
        // dialog hosts it.
        ChangeLogListView chgList = (ChangeLogListView)
                getActivity().getLayoutInflater().inflate(R.layout.changelog_fragment, null);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_recent_changes)
                .setView(chgList)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Missing arguments are treated like showOnly true, and nothing is saved.
                        // With showOnly false, OK stores the current code version as known.
                        if (getArguments() != null && !getArguments().getBoolean(SHOW_ONLY)) {
                            Preferences.get().setKnownCodeVersion(AimpRc.getCodeVersion(getActivity()));
                        }
                    }
                })
                .create();
    }

}
