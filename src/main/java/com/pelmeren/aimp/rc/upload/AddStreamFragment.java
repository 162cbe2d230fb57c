/*
 * Asks the user for a stream URL and adds it to a playlist on the server. It is a headless
 * fragment. On first creation it shows a StringInputDialog tagged "input_dialog", unless one with
 * that tag already exists. On submit it sends the URL with the playlist id from its arguments and
 * then removes itself. Dismissing the input also removes it.
 */
package com.pelmeren.aimp.rc.upload;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.fragments.dialogs.StringInputDialog;
import com.pelmeren.aimp.rc.util.Utils;

public class AddStreamFragment extends BaseFragment
        implements StringInputDialog.InputListener {

    private Context appContext;

    public static AddStreamFragment newInstance(int playlistId) {
        AddStreamFragment fragment = new AddStreamFragment();
        return Utils.withPlaylistId(fragment, playlistId, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives this fragment, which onSubmit removes right after
        // starting the request, so the success toast still has a context.
        appContext = getActivity().getApplicationContext();
        trackScreen("Func_AddStream");

        // When restoring from saved state, no new dialog is shown; the tag check below also
        // prevents a second copy.
        if (savedInstanceState != null)
            return;
        if (Utils.findSupportFragmentByTagOf(getFragmentManager(), "input_dialog") == null) {
            StringInputDialog.newInstance(
                    getString(R.string.upload_stream_url_hint),
                    getString(R.string.dialog_string_save),
                    StringInputDialog.class.getSimpleName(), this
            ).show(getFragmentManager(), "input_dialog");
        }
    }

    @Override
    public void onSubmit(String input, String tag) {
        uploadStream(input);
        dismissDialog();
    }

    @Override
    public void onDismiss(String tag) {
        dismissDialog();
    }

    public void uploadStream(String url) {
        // The playlist id is read from the arguments under "playlist_id".
        client.addUrlToPlaylist(url, getArguments().getInt("playlist_id"),
                new LifecycleTask<Void>(appContext, null) {
                    @Override
                    public void onSuccess(Void result) {
                        super.onSuccess(result);
                        Toast.makeText(appContext, R.string.upload_stream_uploaded,
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void dismissDialog() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
