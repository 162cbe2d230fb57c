/*
 * Lets the user pick files on the device and uploads them to a playlist. onCreate requests the
 * storage-write permission with code 1. A grant opens a FileChooserFragment targeting this
 * fragment, while a denial removes the fragment. A non-empty selection starts the upload. An empty
 * selection only shows a toast and keeps the fragment. Cancelling the chooser removes the
 * fragment.
 */
package com.pelmeren.aimp.rc.upload;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.filechooser.AbstractFileChooser;
import com.pelmeren.aimp.rc.filechooser.FileChooserFragment;

import java.io.File;
import java.util.List;

/**
 * Lets user pick local track from the device
 */
public class LocalTrackUploadFragment extends BaseUploadFragment implements FileChooserFragment.SelectionListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackScreen("Func_UploadLocalTrack");
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only the first result is checked; an empty array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showFilePicker();
            } else {
                removeSelf();
            }
        }
    }

    @Override
    public void onFilesSelected(List<File> files, AbstractFileChooser chooser) {
        // An empty selection leaves this fragment attached without starting an upload.
        if (files.size() == 0) {
            Toast.makeText(getActivity(), R.string.uploader_nothing_selected, Toast.LENGTH_SHORT).show();
        } else {
            startUpload(files);
        }
    }

    @Override
    public void onCancel() {
        removeSelf();
    }

    public static LocalTrackUploadFragment newInstance(int listId, Fragment targetFragment) {
        LocalTrackUploadFragment fragment = new LocalTrackUploadFragment();
        prepareFragment(fragment, listId, targetFragment);
        return fragment;
    }

    private void requestStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    private void showFilePicker() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                AbstractFileChooser chooser = new FileChooserFragment();
                // The target lets the chooser report back through this fragment's
                // SelectionListener methods.
                chooser.setTargetFragment(LocalTrackUploadFragment.this, 0);
                chooser.show(getFragmentManager(), null);
            }
        });
    }
}
