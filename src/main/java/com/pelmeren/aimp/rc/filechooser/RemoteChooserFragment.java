/*
 * Browses folders on the remote player through the data client and adds the ticked entries to a
 * playlist whose id is passed in the arguments. Each folder tap calls browseFiles; the callback
 * records currentPath, sorts the reply, puts a '...' entry built from getParentPath first, and
 * shows the list. The root request passes a null path, and its reply is shown unsorted and without
 * a '...' entry. Only currentPath is saved here; the listed items come back through the base
 * class.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.AimpRemoteController;
import com.pelmeren.aimp.rc.api.CheckerCodes;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.callbacks.Toggleable;
import com.pelmeren.aimp.rc.filechooser.FileChooserItem.ItemType;

import java.util.List;

public class RemoteChooserFragment extends AbstractFileChooser {

    String currentPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackScreen("Func_UploadRemoteTrack");

        if (savedInstanceState == null) {
            // On restore nothing is requested; the saved items and path are shown as they were.
            loadRoot();
        } else {
            currentPath = savedInstanceState.getString("current_path");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_path", currentPath);
    }

    @Override
    protected void loadRoot() {
        // A custom name 'Root' with a null name and null path makes getPath() return an empty
        // string, which selects the root request below.
        showLoading(new RemoteItem("Root", null, ItemType.DIR, null));
    }

    @Override
    protected void showLoading(final FileChooserItem item) {
        super.showLoading(item);

        if (item.getType() == ItemType.FILE) {
            throw new IllegalArgumentException("Not a folder.");
        }

        String requestPath;
        ListRequestCallback callback;
        if (TextUtils.isEmpty(item.getPath())) {
            requestPath = null;
            callback = new ListRequestCallback(getActivity(), this) {
                @Override
                public void onSuccess(List<RemoteItem> result) {
                    super.onSuccess(result);
                    currentPath = "";
                    showItems(result);
                }
            };
        } else {
            requestPath = item.getPath();
            callback = new ListRequestCallback(getActivity(), this) {
                @Override
                public void onSuccess(List<RemoteItem> result) {
                    super.onSuccess(result);
                    // currentPath must be set before getParentPath runs, because that method works
                    // from it.
                    currentPath = item.getPath();
                    // With a null name, the parent entry's path is getParentPath plus at most a
                    // trailing backslash; an empty parent path leads back to the root request.
                    RemoteItem parent = new RemoteItem("...", null, ItemType.DIR, getParentPath());
                    parent.setSelectable(false);
                    sortItems(result);
                    result.add(0, parent);
                    showItems(result);
                }

            };
        }

        AppContext.getDataClient().browseFiles(requestPath, callback);
    }

    @Override
    protected String getParentPath() {
        // Splits on a single backslash and cuts off the last element. For 'C:\Music\Rock' (13
        // chars) the last element is 'Rock', so 13-4=9 leaves 'C:\Music\'. For 'C:\Music\' the
        // trailing empty element is dropped and the last one is 'Music' plus its backslash, so
        // 9-6=3 leaves 'C:\'. 'C:\' splits into one element and yields ''.
        String[] pathElements = currentPath.split("\\\\");
        if (pathElements.length <= 1) {
            return "";
        } else {

            int elementLength = pathElements[pathElements.length - 1].length();
            if (currentPath.endsWith("\\")) {
                elementLength++;
            }
            return currentPath.substring(0, currentPath.length() - elementLength);
        }
    }

    @Override
    protected void onConfirm() {
        List<FileChooserItem> selectedItems = getSelectedItems();

        int playlistId = getArguments().getInt("playlist_id");
        // The dialog stays open while the request runs, and only a successful reply dismisses it.
        AppContext.getDataClient().addFiles(playlistId, selectedItems, new LifecycleTask<Void>(getActivity(), this) {
            @Override
            public void onSuccess(Void result) {
                super.onSuccess(result);
                Toast.makeText(RemoteChooserFragment.this.getActivity(), RemoteChooserFragment.this.getString(R.string.files_added_remotely), Toast.LENGTH_LONG).show();
                RemoteChooserFragment.this.dismiss();
            }
        });
    }

    /**
     * Use this to create the chooser: onConfirm reads playlist_id from the arguments set here.
     */
    public static RemoteChooserFragment newInstance(int playlistId) {
        Bundle args = new Bundle();
        args.putInt("playlist_id", playlistId);

        RemoteChooserFragment fragment = new RemoteChooserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    abstract class ListRequestCallback extends LifecycleTask<List<RemoteItem>> {
        public ListRequestCallback(Context context, Toggleable callbackOwner) {
            super(context, callbackOwner);
        }

        @Override
        public void showError(Exception e) {
            if (AimpRemoteController.parseErrorCode(e.getMessage()) != CheckerCodes.EXPECTED_ERROR) {
                // the expected error code is not reported to the user
                super.showError(e);
            }
            // Runs for every error, whether it is reported or not, so the progress bar is always
            // swapped back for the previous list.
            showItems((List<RemoteItem>) null);
        }
    }
}
