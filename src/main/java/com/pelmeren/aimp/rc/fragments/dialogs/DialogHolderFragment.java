package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.pelmeren.aimp.rc.base.BaseDialogFragment2;

/**
 * Shows a dialog that was built by the caller.
 */
public class DialogHolderFragment extends BaseDialogFragment2 {
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system it holds no dialog (the one given belonged to the old activity),
        // so it closes instead.
        if (dialog == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the Dialog object passed to newInstance; this fragment never builds one itself.
        return dialog;
    }

    /**
     * The caller builds the dialog completely before this call.
     */
    public static DialogHolderFragment newInstance(Dialog dialog) {
        DialogHolderFragment me = new DialogHolderFragment();
        me.dialog = dialog;
        return me;
    }
}
