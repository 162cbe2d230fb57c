package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.d;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;

/**
 * Prompt with a settings button and a cancel button; cancel has no listener of its own.
 */
public class WifiDialog extends BaseDialogFragment2 {

    @Override
    public Dialog c(Bundle savedInstanceState) {
        return new d.a_2(t())
                .b(a(R.string.wifi_dialog_msg))
                .a(a(R.string.wifi_dialog_title))
                .a(a(R.string.wifi_dialog_settings_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The intent carries only the platform's Wi-Fi settings action, with no
                        // extras and no result handling.
                        a_(new Intent("android.settings.WIFI_SETTINGS"));
                    }
                })
                .b(android.R.string.cancel, null)
                .b();
    }
}
