/*
 * Callback that receives the dialog interface when a dialog is dismissed.
 */
package com.pelmeren.aimp.rc.callbacks;

import android.content.DialogInterface;

public interface DialogCallback {

    void onDismiss(DialogInterface dlg);
}
