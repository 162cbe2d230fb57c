/*
 * Base for profile-editing dialogs: subclasses decide when the OK button is allowed
 * (isConfirmationAvailable) and which fields show a warning icon (updateWarnings). One shared
 * TextWatcher re-runs both checks after every edit of the fields registered through
 * setOnTextChangedListener. The OK button can only be fetched once the AlertDialog is shown, so a
 * subclass must register this fragment as the dialog's OnShowListener. onShow then stores the
 * button and runs the first check.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;

public abstract class BasicProfileEditFragment extends BasicDialogFragment implements DialogInterface.OnShowListener {
    protected Button mPositiveButton;
    private FieldsMatcher mFieldsMatcher;
    private Drawable mWarnDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFieldsMatcher = new FieldsMatcher();
        // Loaded once and reused for every field's warning icon.
        mWarnDrawable = getResources().getDrawable(R.drawable.input_error);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        mPositiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        mPositiveButton.setEnabled(isConfirmationAvailable());
        updateWarnings();
    }

    protected void setWarnVisibility(EditText editText, boolean visible) {
        // The icon goes at the end of the field and replaces any other compound drawables it had.
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, visible ? mWarnDrawable : null, null);
    }

    protected void setOnTextChangedListener(EditText... editTexts) {
        for (EditText editText : editTexts) {
            editText.addTextChangedListener(mFieldsMatcher);
        }
    }

    protected abstract void updateWarnings();

    protected abstract boolean isConfirmationAvailable();

    private class FieldsMatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Edits made before the dialog is shown, such as prefilling, find no button yet and
            // change nothing.
            if (mPositiveButton != null) {
                mPositiveButton.setEnabled(isConfirmationAvailable());
                updateWarnings();
            }
        }
    }
}
