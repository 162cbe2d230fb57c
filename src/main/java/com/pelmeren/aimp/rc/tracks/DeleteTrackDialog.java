/*
 * Confirms deleting a track from a playlist, offering either removal from the list only or
 * deletion from disk. newInstance puts the track and list ids in the fragment arguments, and
 * onCreate reads them back under the same keys. Both action buttons lead to deleteTrack. Disk
 * deletion first asks the server for its plugin capabilities through PermissionCheckDialog and
 * goes on only when they allow physical deletion. List removal calls removeTrack directly. The
 * removal task raises the CheckerTask force-refresh flag when it starts and lowers it again if it
 * fails.
 */
package com.pelmeren.aimp.rc.tracks;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.CheckerTask;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.upload.PermissionCheckDialog;

/**
 * Dialog used to delete media
 */
public class DeleteTrackDialog extends BaseDialogFragment2 {
    private int trackId;
    private int listId;
    private AimpRemoteController trackManager;
    private Context context;

    /**
     * The keys "track_id" and "list_id" must match the ones onCreate reads, or both ids silently
     * come back as 0.
     */
    public static DeleteTrackDialog newInstance(int trackId, int listId) {
        DeleteTrackDialog fragment = new DeleteTrackDialog();
        Bundle args = new Bundle();
        args.putInt("track_id", trackId);
        args.putInt("list_id", listId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button removes the track from the list only, the neutral button deletes it
        // from disk, and cancel has a null listener, so it just closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_track)
                .setPositiveButton(R.string.track_delete_from_list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTrack(false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.delete_from_disk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTrack(true);
                    }
                })
                .create();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.requireNonNullBundle(getArguments());
        trackId = getArguments().getInt("track_id");
        listId = getArguments().getInt("list_id");
        // The client and the application-wide context come from AppContext, so the success toast
        // does not depend on this dialog's activity.
        trackManager = AppContext.getDataClient();
        context = AppContext.getContext();
    }

    protected void deleteTrack(boolean deleteFromDisk) {
        // The anonymous PermissionCheckDialog subclass below captures this final copy of the flag.
        final boolean finalDeleteFromDisk = deleteFromDisk;
        if (!deleteFromDisk) {
            performDelete(finalDeleteFromDisk);
        } else {
            // The check is itself the callback task for getPluginCapabilities. With
            // Action.DELETION, onPermitted runs only if the capabilities report
            // physicalTrackDeletion. Otherwise it shows deleting_not_allowed with a
            // permissions_how_to_enable button.
            PermissionCheckDialog checkTask = new PermissionCheckDialog(getActivity(), getActivity().getSupportFragmentManager(), PermissionCheckDialog.Action.DELETION,
                    R.string.deleting_not_allowed, R.string.permissions_how_to_enable) {
                @Override
                protected void onPermitted() {
                    performDelete(finalDeleteFromDisk);
                }
            };
            trackManager.getPluginCapabilities(checkTask);
        }
    }

    private void performDelete(boolean finalDeleteFromDisk) {
        // The task is bound to the current activity. The same task object receives the start,
        // error and success callbacks of removeTrack.
        LifecycleTask<Void> removeTrackTask = new LifecycleTask<Void>(getActivity(), null) {
            @Override
            public void onStart() {
                super.onStart();
                // forcing list update
                CheckerTask.setForceRefresh(true);
            }

            @Override
            public void showError(Exception error) {
                super.showError(error);
                // Clears the flag set in onStart, so a failed removal does not leave a forced
                // refresh pending.
                CheckerTask.setForceRefresh(false);
            }

            @Override
            public void onSuccess(Void result) {
                Toast.makeText(context, R.string.track_deleted, Toast.LENGTH_SHORT).show();
                super.onSuccess(result);
            }
        };
        // The deleteFromDisk flag tells the server whether to remove the file itself or only the
        // playlist entry.
        trackManager.removeTrack(trackId, listId, finalDeleteFromDisk, removeTrackTask);
    }
}
