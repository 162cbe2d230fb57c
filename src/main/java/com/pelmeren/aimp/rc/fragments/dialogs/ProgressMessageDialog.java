/*
 * An AlertDialog that sets an inflated progress layout as its content when it is constructed. The
 * message view therefore exists before any setMessage call, and the text can change while the
 * dialog is shown.
 */
package com.pelmeren.aimp.rc.fragments.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.util.Utils;

public class ProgressMessageDialog extends AlertDialog {
    private final TextView messageView;

    public ProgressMessageDialog(Context context) {
        super(context);
        View root = Utils.inflateView(context, R.layout.progress_dialog_material);
        messageView = (TextView) Utils.findViewById(root, R.id.progress_message);

        setView(root);
    }

    /**
     * Message text goes into progress_message in the inflated layout. The base setMessage is
     * never called.
     */
    @Override
    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }
}
