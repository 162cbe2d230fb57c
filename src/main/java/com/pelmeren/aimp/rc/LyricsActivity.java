package com.pelmeren.aimp.rc;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pelmeren.aimp.rc.api.LifecycleTask;
import com.pelmeren.aimp.rc.base.BaseActivity;
import com.pelmeren.aimp.rc.binding.AbstractLyricsBinding;
import com.pelmeren.aimp.rc.model.Track2;

/**
 * Shows the title of one track and the lyrics the player keeps for it.
 */
public class LyricsActivity extends BaseActivity {
    private static final String KEY_TRACK_ID = "track_id";

    private AbstractLyricsBinding binding;

    public static void start(Context context, int trackId) {
        Intent intent = new Intent(context, LyricsActivity.class);
        intent.putExtra(KEY_TRACK_ID, trackId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_lyrics);
        setHomeUpEnabled(true);

        int trackId = getIntent().getIntExtra(KEY_TRACK_ID, -1);
        Track2 track = AppContext.getPlaylistStore().findTrack(trackId);
        if (track != null) {
            binding.lyricsTitle.setText(track.getTitle());
        }

        AppContext.getDataClient().getLyrics(trackId, new LifecycleTask<String>(this, null) {
            @Override
            public void onResult(String text) {
                binding.progressBar.setVisibility(View.GONE);
                if (TextUtils.isEmpty(text)) {
                    binding.errorText.setText(R.string.lyrics_not_found);
                } else {
                    binding.lyricsText.setText(text);
                }
                super.onResult(text);
            }

            @Override
            public void showError(Exception e) {
                binding.progressBar.setVisibility(View.GONE);
                super.showError(e);
            }
        });
    }
}
