/*
 * Asks for one line of text and reports it, with the tag given at creation, to an InputListener.
 * The arguments carry the hint, the initial text, the button label and the tag. The listener is
 * found on attach among the dialog, its target fragment and the activity. onShow takes over the
 * positive button: it stays disabled while the field is empty, and tapping it calls onSubmit and
 * dismisses. Any other ending outside a configuration change calls onDismiss instead.
 */
package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.util.Utils;

public class StringInputDialog extends BaseDialogFragment2
        implements DialogInterface.OnShowListener, TextWatcher, View.OnClickListener {
    /**
     * True only after the positive button is tapped; onDestroy reads it to choose between a submit
     * and a dismiss report.
     */
    private boolean submitted;
    private AlertDialog dialog;
    private Button positiveButton;
    private EditText editText;
    private InputListener listener;

    public interface InputListener {
        void onSubmit(String name, String tag);
        void onDismiss(String tag);
    }

    public static StringInputDialog newInstance(String hint, String inputText,
                                                String sumbitText, String tag, Fragment targetFragment) {
        Bundle bundle = new Bundle();
        bundle.putString("hint", hint);
        bundle.putString("inputText", inputText);
        bundle.putString("buttonText", sumbitText);
        bundle.putString("tag", tag);
        StringInputDialog dialog = new StringInputDialog();
        // The target fragment is one of the places onAttach looks for the listener.
        dialog.setTargetFragment(targetFragment, -1);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static StringInputDialog newInstance(String hint, String sumbitText, String tag, Fragment targetFragment) {
        // The initial text defaults to "", so the button starts disabled until the user types.
        return newInstance(hint, "", sumbitText, tag, targetFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Candidates are passed in the order this, the target fragment, then the activity.
        listener = Utils.findListener(InputListener.class, new Object[]{this, getTargetFragment(), activity});
    }

    @Override
    public void afterTextChanged(Editable s) {
        String latestInput = s.toString();
        updateButtonState(latestInput);
    }

    private void updateButtonState(String latestInput) {
        if (positiveButton != null) {
            // positiveButton is null until onShow. Example: "" has length 0 and disables the
            // button, and "a" enables it.
            positiveButton.setEnabled(latestInput.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = Utils.inflateView((Context) getActivity(), R.layout.dialog_string_input);
        editText = (EditText) findViewById(view, R.id.editText);
        editText.setHint(getArguments().getString("hint"));
        editText.setText(getArguments().getString("inputText"));
        // With all text selected, the first keystroke replaces the preset text.
        editText.selectAll();
        if (savedInstanceState != null) {
            // Text saved before recreation overrides the inputText argument.
            String string = savedInstanceState.getString("preset_name");
            editText.setText(string);
        }
        // Added after the setText calls, so they do not trigger updateButtonState; onShow sets the
        // first button state instead.
        editText.addTextChangedListener(this);
        submitted = false;

        dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(getArguments().getString("buttonText"), null)
                .create();

        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Set first, so onDestroy() will not also send onDismiss for a submitted dialog.
        submitted = true;
        String text = editText.getText().toString();
        listener.onSubmit(text, getArguments().getString("tag"));
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped during a configuration change, since the dialog is recreated with its saved text
        // rather than cancelled.
        if (!submitted && !getActivity().isChangingConfigurations()) {
            listener.onDismiss(getArguments().getString("tag"));
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        positiveButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
        // The first state comes from the current text, for example disabled for an empty preset.
        updateButtonState(editText.getText().toString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateDialog() reads back.
        outState.putString("preset_name", editText.getText().toString());
    }
}
