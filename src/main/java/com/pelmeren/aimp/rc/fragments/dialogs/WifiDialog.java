/*
 * An alert dialog with a message and a button that opens the system Wi-Fi settings through the
 * WIFI_SETTINGS intent action; its Cancel button only closes the dialog.
 */
package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;

public class WifiDialog extends BaseDialogFragment2 {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.wifi_dialog_msg))
                .setTitle(getString(R.string.wifi_dialog_title))
                .setPositiveButton(getString(R.string.wifi_dialog_settings_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the settings screen is launched, the dialog closes through the
                        // default AlertDialog button handling.
                        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
