/*
 * Uploads a fixed list of files, given at creation, to a playlist. newInstance stores a
 * serializable copy of the files under "files" and then adds the list id and target through
 * prepareFragment. onCreate requests the storage-write permission with code 1. The result either
 * starts the upload with the stored files or removes the fragment.
 */
package com.pelmeren.aimp.rc.upload;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelmeren.aimp.rc.util.ViewFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads files to AIMP
 * This fragment could be used with target fragment
 */
public class FilesUploadFragment extends BaseUploadFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Only the first result is checked. An empty array, returned when the request is
            // interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startUpload(getFiles());
            } else {
                removeSelf();
            }
        }
    }

    @Override
    protected void startUpload(final List<File> files) {
        // The base upload shows its progress dialog in onPreExecute, so the call goes through
        // runWhenReady rather than running straight from the permission callback.
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                FilesUploadFragment.super.startUpload(files);
            }
        });
    }

    public static FilesUploadFragment newInstance(int listId, List<File> files, Fragment targetFragment) {
        Bundle params = new Bundle();
        // Copying into an ArrayList gives the Bundle a Serializable list whatever List type the
        // caller passed.
        params.putSerializable("files", new ArrayList<>(files));
        FilesUploadFragment fragment = new FilesUploadFragment();
        fragment.setArguments(params);
        // Runs after setArguments, so "listId" is added to the same bundle that holds "files".
        prepareFragment(fragment, listId, targetFragment);
        return fragment;
    }

    private List<File> getFiles() {
        return (List<File>) ViewFinder.getSerializable(getArguments(), "files");
    }

    private void requestStoragePermission() {
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }
}
