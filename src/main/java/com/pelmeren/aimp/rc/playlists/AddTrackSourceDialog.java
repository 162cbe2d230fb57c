package com.pelmeren.aimp.rc.playlists;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.filechooser.RemoteChooserFragment;
import com.pelmeren.aimp.rc.upload.LocalTrackUploadFragment;

public class AddTrackSourceDialog extends BaseDialogFragment2 {
    @Override
    public Dialog c(Bundle savedInstanceState) {
        // The order of this array decides which whichItem value the click listener receives.
        final String[] items = new String[] { a(R.string.add_track_source_remote), a(R.string.add_track_source_local) };
        final PlaylistsFragment playlistsFragment = (PlaylistsFragment) t().f()
                .a(a(R.string.fragment_tag_playlists));
        return new android.support.v7.app.d.a_2(t())
                .a(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichItem) {
                        // The current playlist is read when an item is clicked, not when the
                        // dialog is built, so it follows the page shown at that moment.
                        PlaylistItemsFragment playlistFragment = playlistsFragment.getCurrentPlaylistFragment();
                        int playlistId = playlistFragment.getPlaylistId();
                        // Any other value falls through and does nothing.
                        switch (whichItem) {

                            case 0:
                                LocalTrackUploadFragment.newInstance(playlistFragment.getPlaylistId(), null).a(aq());
                                break;

                            case 1:
                                RemoteChooserFragment.newInstance(playlistId).a(v(), null);
                                break;
                        }
                    }
                }).a(a(R.string.add_track_source_dialog_title)).b(android.R.string.cancel, null).b();
    }
}
