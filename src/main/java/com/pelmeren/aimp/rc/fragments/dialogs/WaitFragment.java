package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.d;
import android.view.KeyEvent;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.callbacks.DialogCallback;

/**
 * Progress dialog with a message. The back key goes to the cancel listener when one is set.
 */
public class WaitFragment extends BaseDialogFragment2 {
    private DialogCallback cancelListener;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        b(false);
        e(true);
    }

    // Clears the dismiss message of the retained dialog before the view goes away
    @Override
    public void l() {
        if ((g() != null) && D()) {
            g().setDismissMessage(null);
        }
        super.l();
    }

    // Before the fragment is attached, the message is kept in the arguments
    public void setMessage(String message) {
        if (t() == null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            g(bundle);
        } else {
            // Once attached, the text goes straight to the existing dialog. If g() is null the
            // message is dropped.
            d dialog = (d) g();
            if (dialog != null) {
                dialog.a(message);
            }
        }
    }

    public void setCancelListener(DialogCallback listener) {
        cancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // cancelListener must be set before a cancel reaches this method.
        cancelListener.onDismiss(dialog);
        super.onCancel(dialog);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        ProgressMessageDialog dialog = new ProgressMessageDialog(t());
        dialog.setTitle(t().getString(R.string.dialog_wait));
        // With no arguments the message starts empty.
        dialog.a(o() != null ? o().getString("message") : "");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back key goes to the cancel listener instead of closing the dialog
                if (keyCode == KeyEvent.KEYCODE_BACK && cancelListener != null) {
                    cancelListener.onDismiss(dialog);
                    // Returning true consumes the back key so the dialog stays open. Without a
                    // listener the default back handling runs.
                    return true;
                } else {
                    return false;
                }
            }
        });

        return dialog;
    }
}
