/*
 * Checks whether the server plugin allows an upload or a physical deletion before the caller goes
 * ahead. Despite extending a task, it is the callback passed to getPluginCapabilities. onStart
 * shows a wait dialog. onSuccess compares the returned capabilities with the requested Action and
 * either calls the subclass's onPermitted or shows a MessageDialog. onResult dismisses the wait
 * dialog. The message dialog's button opens PermissionHelpDialog with instructions.
 */
package com.pelmeren.aimp.rc.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseDialogFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.WaitFragment;

public abstract class PermissionCheckDialog extends LifecycleTask<AimpRemoteController.PluginCapabilities> {
    private Context context2;
    private FragmentManager fragmentManager;

    private WaitFragment checkingDialog;
    private Action action;
    private int messageId;
    private int buttonId;

    public enum Action {
        DELETION, UPLOADING
    }

    public PermissionCheckDialog(Context context, FragmentManager fragmentManager,
                                 Action action, int messageId, int buttonId) {
        // The context is also kept in context2 to load the wait message in onStart.
        super(context, null);
        this.context2 = context;
        this.fragmentManager = fragmentManager;
        this.action = action;
        this.messageId = messageId;
        this.buttonId = buttonId;
    }

    @Override
    public void onStart() {
        checkingDialog = new WaitFragment();
        checkingDialog.setMessage(context2.getString(R.string.upload_checking_permissions));
        checkingDialog.show(fragmentManager, null);
        super.onStart();
    }

    @Override
    public final void onSuccess(AimpRemoteController.PluginCapabilities result) {
        // UPLOADING needs uploadTrack and DELETION needs physicalTrackDeletion; for example,
        // DELETION with physicalTrackDeletion false shows the not-allowed message instead of
        // calling onPermitted.
        boolean uploadCase = action == Action.UPLOADING && !result.uploadTrack;
        boolean deleteCase = action == Action.DELETION && !result.physicalTrackDeletion;
        boolean permissionError = uploadCase || deleteCase;
        if (permissionError) {
            showNotAllowedDialog();
        } else {
            onPermitted();
        }
        super.onSuccess(result);
    }

    protected void showNotAllowedDialog() {
        // Shows the messageId text with a button labelled buttonId, both as given to the
        // constructor.
        MessageDialog.newInstance(messageId, buttonId).show(fragmentManager, null);
    }

    @Override
    public void onResult(AimpRemoteController.PluginCapabilities result) {
        // close the progress dialog
        checkingDialog.dismissAllowingStateLoss();
        super.onResult(result);
    }

    /**
     * Runs when the plugin allows the requested action.
     */
    protected abstract void onPermitted();

    public static class MessageDialog extends BaseDialogFragment {
        /**
         * The string resource ids go into the arguments so the dialog can be rebuilt after
         * recreation.
         */
        public static MessageDialog newInstance(int messageId, int buttonId) {
            MessageDialog dialog = new MessageDialog();
            Bundle args = new Bundle();
            args.putInt("string_id", messageId);
            args.putInt("button_id", buttonId);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getInt("string_id"))
                    .setPositiveButton(getArguments().getInt("button_id"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // close this dialog
                            dismissWithResult(true);
                            // show how to enable specific permission
                            PermissionHelpDialog permissionHelpDialog = new PermissionHelpDialog();
                            permissionHelpDialog.show(getFragmentManager(), null);
                        }
                    })
                    .create();
        }
    }

    /**
     * Only shows the permissions_how_to text with an OK button that closes it.
     */
    public static class PermissionHelpDialog extends BaseDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.permissions_how_to)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissWithResult(true);
                        }
                    })
                    .create();
        }
    }
}
