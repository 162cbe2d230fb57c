/*
 * A dialog the user can't cancel, shown when the player connection is lost, offering Finish and
 * Reconnect. Reconnect asks the data client for the server version using the current profile; on
 * success it stores the server info, dismisses, and starts the checker task. Local broadcasts from
 * the checker drive the dialog: a start disables Reconnect and shows progress, and a successful
 * finish dismisses it. onShow replaces the positive button's click handling, so tapping Reconnect
 * does not close the dialog. The receiver is registered only while the fragment's view exists.
 */
package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.CheckerTask;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.callbacks.Toggleable;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.receivers.LocalReceiver;
import com.pelmeren.aimp.rc.util.Utils;

public class NoConnectionDialog extends BaseDialogFragment2 implements DialogInterface.OnShowListener, Toggleable {
    /**
     * The playlist store; its isReady state picks between the two message texts.
     */
    private PlaybackState2 aimpConnection;
    private ProgressBar progressBar;
    private AlertDialog dialog;
    private Button reconnectButton;
    private AimpRemoteController updater;
    /**
     * Cast from getActivity() in onCreate, so the host must be a GeneralActivity.
     */
    private GeneralActivity activity;

    private LocalReceiver connectionReceiver = new LocalReceiver("com.pelmeren.aimp.rc.CHECKER_STARTED",
            "com.pelmeren.aimp.rc.CHECKER_FINISHED") {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CHECKER_STARTED disables reconnect and shows progress. CHECKER_FINISHED with
            // update_failed missing or false counts as success and calls dismissAllowingStateLoss(). A failed finish
            // re-enables reconnect and hides progress.
            final boolean isStart = intent.getAction().equals("com.pelmeren.aimp.rc.CHECKER_STARTED");
            final boolean failed = intent.getBooleanExtra("update_failed", false);
            boolean success = !isStart && !failed;

            if (success) {
                NoConnectionDialog.this.dismissAllowingStateLoss();
            } else if (reconnectButton != null) {
                reconnectButton.setEnabled(!isStart);
                onToggle(isStart);
            }
        }
    };

    private View.OnClickListener reconnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The profile is read before the request, gets the server info on success, and is
            // written back with setConnection.
            final ConnectionProfile profile = updater.getConnection();
            updater.getVersion(new LifecycleTask<AimpRemoteController.VersionInfo>(
                    activity.getApplicationContext(), NoConnectionDialog.this) {
                @Override
                public void onSuccess(AimpRemoteController.VersionInfo result) {
                    profile.setServerInfo(result);
                    updater.setConnection(profile);
                    // dismiss() is only called while getFragmentManager() is non-null.
                    if (NoConnectionDialog.this.getFragmentManager() != null) NoConnectionDialog.this.dismiss();
                    BaseActivity bActivity = (BaseActivity) NoConnectionDialog.this.getActivity();
                    // CheckerTask.start receives null when getActivity() is null or its activity is paused.
                    CheckerTask.start(bActivity != null && !bActivity.isPaused()
                            ? NoConnectionDialog.this.getFragmentManager() : null, 1);
                    super.onSuccess(result);
                }

                @Override
                public void onStart() {
                    setCancelled(true);
                    super.onStart();
                }
            }, profile);
        }
    };

    private DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Finish only sends the DOWN broadcast; as a negative AlertDialog button it also
            // closes the dialog.
            Utils.sendLocalBroadcast(new Intent("com.pelmeren.aimp.rc.DOWN"), getActivity());
        }
    };

    private void showConnectionMessage(View root) {
        TextView msgString = (TextView) Utils.findViewById(root, R.id.disc_text);
        // When the playlist store is ready, the text for a closed player is shown; otherwise,
        // including when the store is null, the general no-connection text.
        if (aimpConnection != null && aimpConnection.isReady()) {
            msgString.setText(getString(R.string.no_connection_msg_aimp_closed));
        } else {
            msgString.setText(getString(R.string.no_connection_msg));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (GeneralActivity) getActivity();
        updater = AppContext.getDataClient();
        aimpConnection = AppContext.getPlaylistStore();
        // Back presses and outside taps therefore leave the dialog open, so the user must pick
        // Finish or Reconnect.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) getActivity().getLayoutInflater().
                inflate(R.layout.dialog_no_connection, null);
        showConnectionMessage(root);

        progressBar = (ProgressBar) Utils.findViewById(root, R.id.progressbar);
        // INVISIBLE rather than GONE keeps the bar's space, so showing it later does not shift the
        // layout.
        progressBar.setVisibility(View.INVISIBLE);

        dialog = new AlertDialog.Builder(getActivity())
                .setNegativeButton(R.string.finish, finishClickListener)
                .setPositiveButton(R.string.reconnect, null)
                .setView(root)
                .create();

        dialog.setOnShowListener(this);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView(); the two calls must stay paired.
        connectionReceiver.register(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        connectionReceiver.unregister(getActivity());
        super.onDestroyView();
    }

    @Override
    public void onToggle(boolean disabled) {
        // disabled true blocks Reconnect and shows progress; false restores the button and hides
        // the bar.
        reconnectButton.setEnabled(!disabled);
        progressBar.setVisibility(disabled ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // AlertDialog buttons exist only after the dialog is shown, so the lookup happens here and
        // not in onCreateDialog.
        reconnectButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        reconnectButton.setOnClickListener(reconnectClickListener);
    }
}
