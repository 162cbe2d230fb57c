package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v7.app.d;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.util.Utils;

/**
 * Single-field text prompt. It reports either a submit or a dismissal to an InputListener, each
 * with the "tag" argument.
 */
public class StringInputDialog extends BaseDialogFragment2
        implements DialogInterface.OnShowListener, TextWatcher, View.OnClickListener {
    private boolean submitted;
    private d dialog;
    private Button positiveButton;
    private EditText editText;
    private InputListener listener;

    public interface InputListener {
        void onSubmit(String name, String tag);
        void onDismiss(String tag);
    }

    public static StringInputDialog newInstance(String hint, String inputText,
                                                String sumbitText, String tag, i targetFragment) {
        Bundle bundle = new Bundle();
        bundle.putString("hint", hint);
        bundle.putString("inputText", inputText);
        bundle.putString("buttonText", sumbitText);
        bundle.putString("tag", tag);
        StringInputDialog dialog = new StringInputDialog();
        dialog.a(targetFragment, -1);
        dialog.g(bundle);
        return dialog;
    }

    public static StringInputDialog newInstance(String hint, String sumbitText, String tag, i targetFragment) {
        return newInstance(hint, "", sumbitText, tag, targetFragment);
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // Candidates are passed in the order this, q(), then the activity.
        listener = Utils.findListener(InputListener.class, new Object[]{this, q(), activity});
    }

    @Override
    public void afterTextChanged(Editable s) {
        String latestInput = s.toString();
        updateButtonState(latestInput);
    }

    private void updateButtonState(String latestInput) {
        // positiveButton is null until onShow, so earlier text changes are skipped; onShow applies
        // the state once it exists.
        if (positiveButton != null) {
            // Submit stays disabled while the text is empty. A single space counts as input.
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
    public Dialog c(Bundle savedInstanceState) {
        final View view = Utils.inflateView((Context) t(), R.layout.dialog_string_input);
        editText = (EditText) findView(view, R.id.editText);
        editText.setHint(o().getString("hint"));
        editText.setText(o().getString("inputText"));
        editText.selectAll();
        // Text saved under "preset_name" replaces the inputText argument, so edits survive
        // recreation.
        if (savedInstanceState != null) {
            String string = savedInstanceState.getString("preset_name");
            editText.setText(string);
        }
        // The watcher is added after the initial setText calls, so they do not trigger
        // afterTextChanged.
        editText.addTextChangedListener(this);
        // Reset for every newly built dialog, so a later dismissal is reported.
        submitted = false;

        dialog = new d.a_2(t())
                .b(view)
                .a(o().getString("buttonText"), null)
                .b();

        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Set first, so l() will not also send onDismiss for a submitted dialog.
        submitted = true;
        String text = editText.getText().toString();
        listener.onSubmit(text, o().getString("tag"));
        e();
    }

    @Override
    public void l() {
        super.l();
        // A configuration change is not treated as a dismissal; no onDismiss is sent then.
        if (!submitted && !t().isChangingConfigurations()) {
            listener.onDismiss(o().getString("tag"));
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        positiveButton = this.dialog.a(d.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(this);
        updateButtonState(editText.getText().toString());
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        // Stored under the same key that c() reads back.
        outState.putString("preset_name", editText.getText().toString());
    }
}
