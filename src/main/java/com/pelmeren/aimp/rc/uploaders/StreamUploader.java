/*
 * Lets the user add a stream URL to a remote playlist once the plugin allows uploading. start asks
 * the controller for capabilities; if uploading is allowed, it shows a retained dialog holding a
 * single text field. The keyboard action on that field calls onUpload, which sends non-empty text
 * through upload to addURLToPlaylist and closes the dialog. onUpload and upload rely on mEditText
 * and mDialogFragment, which exist only after start's granted branch has run.
 */
package com.pelmeren.aimp.rc.uploaders;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.fragments.dialogs.RetainedDialogFragment;
import com.pelmeren.aimp.rc.remote.Controller;
import com.pelmeren.aimp.rc.remote.OnResultListener;

/**
 * Manages checking permission "UPLOAD", performing uploading
 */
public class StreamUploader {
    protected Controller mControl;
    protected long mListId;
    private EditText mEditText;
    private RetainedDialogFragment mDialogFragment;
    private FragmentActivity mDialogsActivity;

    public StreamUploader(long listId, Controller control, FragmentActivity activity) {
        mListId = listId;
        mControl = control;
        mDialogsActivity = activity;
    }

    public void onUpload() {
        // Empty input is ignored and the dialog stays open.
        if (mEditText.getText().length() > 0) {
            upload();
            mDialogFragment.dismissAllowingStateLoss();
        }
    }

    public void start() {
        mControl.getCapabilities(new OnCapabilitiesListener(mDialogsActivity,
                mDialogsActivity.getSupportFragmentManager(),
                OnCapabilitiesListener.AimpPermissions.UPLOADING,
                R.string.upload_not_allowed, null, R.string.permissions_how_to_enable) {
            @Override
            protected void onPermissionsGranted() {

                mEditText = (EditText) mDialogsActivity.getLayoutInflater().
                        inflate(R.layout.dialog_add_stream, null);
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Only the action configured on the field in its layout triggers the
                        // upload; other keyboard actions are not handled.
                        if (actionId == mEditText.getImeOptions()) {
                            onUpload();
                            handled = true;
                        }
                        return handled;
                    }
                });

                final AlertDialog inputDialog = new AlertDialog.Builder(mDialogsActivity)
                        .setView(mEditText)
                        .create();
                // The input dialog is wrapped in a RetainedDialogFragment and kept in a field so
                // onUpload can dismiss it.
                mDialogFragment = RetainedDialogFragment.newInstance(inputDialog);
                mDialogFragment.show(mDialogsActivity.getSupportFragmentManager(), null);
            }
        });
    }

    public void upload() {
        // Sends the text exactly as typed, with no URL check, to the playlist with id mListId; a
        // success toast follows when the controller reports a result.
        mControl.addURLToPlaylist(mEditText.getText().toString(), mListId,
                new OnResultListener<Void>(mDialogsActivity, null) {
                    @Override
                    public void onResult(Void object) {
                        Toast.makeText(mDialogsActivity, R.string.upload_stream_uploaded,
                                Toast.LENGTH_LONG).show();
                        super.onResult(object);
                    }
                });

    }

}
