package com.pelmeren.aimp.rc.j.dialogs;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;

/**
 * Subclasses call watchFields on their fields and implement isInputValid and refreshErrors. The OK
 * button stays enabled only while isInputValid returns true.
 */
public abstract class ValidatingDialog extends BaseDialogFragment2 implements DialogInterface.OnShowListener {
	
	/**
	 * ok button for conditional enabling
	 */
	protected Button okButton;
	
	private ValidationWatcher watcher;
	
	private Drawable errorIcon;
	
	public ValidatingDialog() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must exist before watchFields runs, or a null listener would be registered on the
		// fields.
		watcher = new ValidationWatcher();

		errorIcon = getResources().getDrawable(R.drawable.ic_error_input);
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		// The positive button can only be fetched once the dialog is shown, so okButton stays null
		// until here.
		okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		
		// initial validity checks
		okButton.setEnabled(isInputValid());
		
		// set initial error icon state
		refreshErrors();
	}
	
	/**
	 * Set error icon on {@code field} specified
	 * 
	 * @param field {@link EditText} to set icon to
	 * @param isVisible true if icon should be set to field, false for restoring transparent stub icon
	 */
	protected void updateErrorIcon(EditText field, boolean isVisible) {
		field.setCompoundDrawablesWithIntrinsicBounds(0, 0, isVisible ? R.drawable.ic_error_input : R.drawable.error_input_stub, 0);
	}
	
	/**
	 * add {@link TextWatcher} to {@code fields} specified for checking fields' contents on every change
	 * 
	 * <p>
	 * at the end, {@link #isInputValid()} method will be called to set {@link #okButton} enabled state
	 * 
	 * @param fields
	 *        fields to add watcher to
	 */
	protected void watchFields(EditText... fields) {
		for (EditText field : fields) {
			field.addTextChangedListener(watcher);
		}
	}
	
	/**
	 * Implementations should perform validity checks and set appropriate error indicators if needed
	 */
	protected abstract void refreshErrors();
	
	/**
	 * Checks if everything is alright with filled fields
	 * 
	 * @return true if fields are valid, false otherwise
	 */
	protected abstract boolean isInputValid();
	
	private class ValidationWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable editable) {
			// Text can change before onShow assigns okButton, and until then the button is left
			// alone.
			if (okButton != null) {
				okButton.setEnabled(isInputValid());
				refreshErrors();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

	}
}
