/*
 * Shows a list dialog offering two ways to add a track to the playlist open in the playlists
 * screen: uploading a local file or picking one on the remote side. When an item is tapped, the
 * current page's playlist id is read, and either a LocalTrackUploadFragment is attached to the
 * activity or a RemoteChooserFragment is shown as a dialog.
 */
package com.pelmeren.aimp.rc.playlists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.filechooser.RemoteChooserFragment;
import com.pelmeren.aimp.rc.upload.LocalTrackUploadFragment;

public class AddTrackSourceDialog extends BaseDialogFragment2 {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] items = new String[] { getString(R.string.add_track_source_local), getString(R.string.add_track_source_remote) };
        // Looked up by tag once, when the dialog is built; the cast assumes the fragment under
        // that tag is a PlaylistsFragment.
        final PlaylistsFragment playlistsFragment = (PlaylistsFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(getString(R.string.fragment_tag_playlists));
        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichItem) {
                        // Read at tap time rather than when the dialog is built, so the id belongs
                        // to the page that is current when the choice is made.
                        PlaylistItemsFragment playlistFragment = playlistsFragment.getCurrentPlaylist();
                        int playlistId = playlistFragment.getPlaylistId();
                        // Positions follow the items array: 0 is the local source, 1 the remote
                        // one.
                        switch (whichItem) {

                            case 0:
                                LocalTrackUploadFragment.newInstance(playlistFragment.getPlaylistId(), null).attachTo((BaseActivity) getActivity());
                                break;

                            case 1:
                                RemoteChooserFragment.newInstance(playlistId).show(getFragmentManager(), null);
                                break;
                        }
                    }
                }).setTitle(getString(R.string.add_track_source_dialog_title)).setNegativeButton(android.R.string.cancel, null).create();
    }
}
