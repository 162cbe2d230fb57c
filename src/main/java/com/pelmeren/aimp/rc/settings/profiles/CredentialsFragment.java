/*
 * Dialog that asks for a login name and password, prefilled from its arguments. OK is enabled only
 * while both fields are non-empty, through the base class's shared text checks. The host activity
 * must implement CredentialsDialogConfirmationListener. It receives onCredentialsSave when OK is
 * pressed, or onCredentialsCanceled on any dismissal that did not follow OK.
 */
package com.pelmeren.aimp.rc.settings.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.pelmeren.aimp.rc.R;

public class CredentialsFragment extends BasicProfileEditFragment {
    private CredentialsDialogConfirmationListener mListener;
    private boolean mConfirmed;
    private EditText mAuthNameEdit;
    private EditText mAuthPassEdit;

    public CredentialsFragment() {
    }

    /**
     * A null or empty value is stored as "", so createViews always has a string to put in the
     * fields.
     */
    public CredentialsFragment(String pass, String name) {
        Bundle args = new Bundle();
        args.putString("pass", TextUtils.isEmpty(pass) ? "" : pass);
        args.putString("name", TextUtils.isEmpty(name) ? "" : name);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (CredentialsDialogConfirmationListener) activity;
        } catch (ClassCastException e) {
            // The activity must implement the listener; otherwise attaching fails here with its
            // class name in the message.
            throw new IllegalStateException("Activity " + activity.getClass().getSimpleName() + " must implement all the necessary interfaces.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = createViews();
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setTitle(getString(R.string.profile_enter_credetials))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmClicked();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Lets the base class capture the OK button and run the first validation once the dialog
        // appears.
        dialog.setOnShowListener(this);
        return dialog;
    }

    public void onConfirmClicked() {
        String authName = mAuthNameEdit.getText().toString();
        String authPass = mAuthPassEdit.getText().toString();
        mListener.onCredentialsSave(authName, authPass);
        // Set after the callback; OK dismisses the dialog afterwards, and this flag stops
        // onDismiss from also reporting a cancel.
        mConfirmed = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Back press, an outside touch and the Cancel button all end here with the flag unset.
        if (!mConfirmed) {
            mListener.onCredentialsCanceled();
        }
    }

    private View createViews() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View root = inflater.inflate(R.layout.fragment_credentials, null);
        mAuthNameEdit = (EditText) root.findViewById(R.id.profile_auth_name_edit);
        mAuthPassEdit = (EditText) root.findViewById(R.id.profile_auth_pass_edit);

        String pass = getArguments().getString("pass");
        String name = getArguments().getString("name");
        mAuthPassEdit.setText(pass);
        mAuthNameEdit.setText(name);

        EditText[] editTexts = new EditText[]{mAuthNameEdit, mAuthPassEdit};
        // Watchers are added after prefilling; the initial state is checked in onShow.
        setOnTextChangedListener(editTexts);
        return root;
    }

    private boolean isAuthNameOk() {
        // Only emptiness is checked, so a single space counts as filled.
        return mAuthNameEdit.length() != 0;
    }

    private boolean isAuthPassOk() {
        return mAuthPassEdit.length() != 0;
    }

    @Override
    protected void updateWarnings() {
        setWarnVisibility(mAuthNameEdit, !isAuthNameOk());
        setWarnVisibility(mAuthPassEdit, !isAuthPassOk());
    }

    @Override
    protected boolean isConfirmationAvailable() {
        return isAuthNameOk() && isAuthPassOk();
    }

    public interface CredentialsDialogConfirmationListener {
        public void onCredentialsSave(String authName, String authPass);

        public void onCredentialsCanceled();
    }
}
