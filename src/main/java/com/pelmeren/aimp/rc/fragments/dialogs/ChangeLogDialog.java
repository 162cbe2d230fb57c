/*
 * Shows the change log list in an alert dialog. On OK it records the current app version code in
 * AppSettings, unless the arguments are missing or have showOnly set.
 */
package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

public class ChangeLogDialog extends BaseDialogFragment2 {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ChangeLogListView chgList = (ChangeLogListView) getActivity().getLayoutInflater().
                inflate(R.layout.changelog_fragment, null);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_recent_changes)
                .setView(chgList)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no arguments, or with showOnly true, OK only closes the dialog;
                        // only a dialog created with showOnly false stores the version code
                        // through setChangelogCodeVersion.
                        if (getArguments() == null || getArguments().getBoolean("showOnly")) return;
                        AppSettings settings = AppSettings.getInstance();
                        settings.setChangelogCodeVersion(AimpRc.fetchVersionCode(getActivity()));
                    }
                }).create();

        return dialog;
    }
}
