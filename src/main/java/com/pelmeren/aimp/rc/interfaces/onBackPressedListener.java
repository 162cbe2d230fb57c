package com.pelmeren.aimp.rc.interfaces;

import android.content.DialogInterface;

/**
 * Told when back is pressed on a dialog.
 */
public interface onBackPressedListener {
	void onBackPressed(DialogInterface dialog);
}
