package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.d;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;

import it.gmariotti.changelibs.library.view.ChangeLogListView;

/**
 * Shows the change log list in a dialog with a single OK button.
 */
public class ChangeLogDialog extends BaseDialogFragment2 {

    @Override
    public Dialog c(Bundle savedInstanceState) {
        ChangeLogListView chgList = (ChangeLogListView) t().getLayoutInflater().
                inflate(R.layout.changelog_fragment, null);

        d dialog = new d.a_2(t())
                .a(R.string.settings_recent_changes)
                .b(chgList)
                .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no arguments, or with "showOnly" true, OK stores nothing. Otherwise
                        // the current version code is saved through setChangelogCodeVersion.
                        if (o() == null || o().getBoolean("showOnly")) return;
                        AppSettings settings = AppSettings.getInstance();
                        settings.setChangelogCodeVersion(AimpRc.fetchVersionCode(t()));
                    }
                }).b();

        return dialog;
    }
}
