package com.pelmeren.aimp.rc.base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.pelmeren.aimp.rc.util.Utils;

/**
 * Base of the app's dialog fragments that can show as a bottom sheet: a subclass that gives a view
 * from onCreateContentView is shown in a BottomSheetDialog, the others build their dialog in
 * onCreateDialog.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * A host that wants to hear how a dialog was answered.
     */
    public interface Listener {
        void onDialogResult(BaseDialogFragment dialog, boolean isPositiveAnswer);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = onCreateContentView(savedInstanceState);
        if (contentView == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), getTheme());
        dialog.setContentView(contentView);
        return dialog;
    }

    /**
     * The bottom sheet's content, or null for a plain dialog.
     */
    protected View onCreateContentView(Bundle savedInstanceState) {
        return null;
    }

    /**
     * Moves the sheet to a BottomSheetBehavior state, e.g. STATE_EXPANDED.
     */
    protected void setSheetState(BottomSheetDialog dialog, int state) {
        View sheet = dialog.findViewById(android.support.design.R.id.design_bottom_sheet);
        BottomSheetBehavior.from(sheet).setState(state);
    }

    /**
     * Returns the first non-null target as the listener; the caller casts it to the listener type.
     */
    protected Object findListener(Object... targets) {
        return Utils.requireFirstNonNull(targets);
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * A cancelled dialog counts as a negative answer.
     */
    @Override
    public void onCancel(android.content.DialogInterface dialog) {
        super.onCancel(dialog);
        reportResult(false);
    }

    /**
     * Closes the dialog and tells the activity, when it is a Listener, how it was answered.
     */
    protected void dismissWithResult(boolean isPositiveAnswer) {
        dismiss();
        reportResult(isPositiveAnswer);
    }

    private void reportResult(boolean isPositiveAnswer) {
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onDialogResult(this, isPositiveAnswer);
        }
    }
}
