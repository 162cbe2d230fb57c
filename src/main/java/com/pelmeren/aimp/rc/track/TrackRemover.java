/*
 * Confirmation dialog that removes one track from a remote playlist, and optionally its file on
 * disk. The track and list ids travel in the arguments bundle and are read back in onCreate,
 * together with the controller. On Delete, an unchecked box removes the track at once. A checked
 * box first asks the controller for plugin capabilities and removes the track only if physical
 * deletion is allowed.
 */
package com.pelmeren.aimp.rc.track;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AimpRc;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;
import com.pelmeren.aimp.rc.uploaders.OnCapabilitiesListener;

/**
 * Dialog used to delete track from remote AIMP-plugin playlist <br>
 * and, optionally, deleting file from disk
 */
public class TrackRemover extends BasicDialogFragment implements DialogInterface.OnClickListener {

    public static final String KEY_LIST_ID = "list_id";
    public static final String KEY_TRACK_ID = "track_id";
    private int mTrackId;
    private CheckBox mRealDeletionCheckBox;
    @SuppressWarnings("FieldCanBeLocal")  // used once for now
    private Context mContext;
    private Controller mControl;
    private long mListId;

    @SuppressWarnings("UnusedDeclaration")
    public TrackRemover() {
        // called as new instance during configuration change
    }

    /**
     * Ids go into the arguments bundle rather than fields, so a fragment re-created through the
     * empty constructor still gets them in onCreate.
     */
    public TrackRemover(int trackId, long listId) {
        Bundle args = new Bundle();
        args.putInt(KEY_TRACK_ID, trackId);
        args.putLong(KEY_LIST_ID, listId);
        setArguments(args);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reads the checkbox when the button is pressed; the value is final so the capability
        // listener below can use it later.
        final boolean deleteFromDisk = mRealDeletionCheckBox.isChecked();
        if (!deleteFromDisk) {
            removeTrack(deleteFromDisk);
        } else {
            // OnCapabilitiesListener shows a progress dialog and checks the plugin's
            // physical-deletion flag. It calls onPermissionsGranted only when that flag is set,
            // and otherwise shows the "not allowed" dialog with a button that leads to help.
            mControl.getCapabilities(new OnCapabilitiesListener(getActivity(),
                    getActivity().getSupportFragmentManager(),
                    OnCapabilitiesListener.AimpPermissions.DELETION,
                    R.string.deleting_not_allowed, null, R.string.permissions_how_to_enable) {
                @Override
                protected void onPermissionsGranted() {
                    removeTrack(deleteFromDisk);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.checkArgumentsBundle(getArguments());
        mTrackId = getArguments().getInt(KEY_TRACK_ID);
        mListId = getArguments().getLong(KEY_LIST_ID);
        mControl = ((AimpRc) getActivity().getApplication()).getController();
        // Kept as the application context; the success toast in removeTrack uses it.
        mContext = getActivity().getApplicationContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The inflated layout must contain delete_from_disk_checkbox, since onClick reads it
        // unconditionally.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_file, null);
        mRealDeletionCheckBox = (CheckBox) layout.findViewById(R.id.delete_from_disk_checkbox);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(R.string.delete, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return alertDialog;
    }

    private void removeTrack(boolean fromDisk) {

        // Shows the "track deleted" toast when the controller reports success, then defers to the
        // base listener.
        OnResultListener<Void> mRemoverListener = new OnResultListener<Void>(getActivity(), null) {
            @Override
            public void onResult(Void object) {
                Toast.makeText(mContext, R.string.track_deleted, Toast.LENGTH_SHORT).show();
                super.onResult(object);
            }
        };
        mControl.removeTrack(mTrackId, mListId, fromDisk, mRemoverListener);
    }
}
