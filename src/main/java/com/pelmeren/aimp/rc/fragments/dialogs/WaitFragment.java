package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setRetainInstance(true);
    }

    // Clears the dismiss message of the retained dialog before the view goes away
    @Override
    public void onDestroyView() {
        if ((getDialog() != null) && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    // Before the fragment is attached, the message is kept in the arguments
    public void setMessage(String message) {
        if (getActivity() == null) {
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            setArguments(bundle);
        } else {
            // Once attached, the text goes straight to the existing dialog. If getDialog() is null
            // the message is dropped.
            AlertDialog dialog = (AlertDialog) getDialog();
            if (dialog != null) {
                dialog.setMessage(message);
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressMessageDialog dialog = new ProgressMessageDialog(getActivity());
        dialog.setTitle(getActivity().getString(R.string.dialog_wait));
        // With no arguments the message starts empty.
        dialog.setMessage(getArguments() != null ? getArguments().getString("message") : "");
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
