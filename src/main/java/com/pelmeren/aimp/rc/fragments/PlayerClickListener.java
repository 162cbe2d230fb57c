/*
 * Routes clicks, long clicks and rating changes from the player layout to PlayerFragment methods.
 * bindClicks must run on the inflated layout before any event arrives. It attaches this single
 * listener to each listed view, and onClick and onLongClick then dispatch on the view id. Several
 * ids share one fragment method, and some views have both a short and a long action.
 */
package com.pelmeren.aimp.rc.fragments;

import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.misc.PageDirection;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.views.RatingBar;

class PlayerClickListener implements View.OnClickListener, View.OnLongClickListener {

    private PlayerFragment fragment;

    public PlayerClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Listed views that the layout lacks are skipped, so one call serves layouts that have only
     * some of the buttons.
     */
    public void bindClicks(ViewGroup view) {
        Utils.findViewTyped(view, RatingBar.class, R.id.track_ratingbar)
                .setRatingListener(ratingListener);

        int[] clickIds = {
                R.id.play_button, R.id.info_group,
                R.id.shuffle_button, R.id.repeat_button, R.id.radio_cap_button,
                R.id.next_track_button, R.id.prev_track_button,
                R.id.panel_next_button, R.id.panel_prev_button, R.id.panel_play_pause,
                R.id.like_button, R.id.info_toolbar
        };

        for (int id : clickIds) {
            View v = view.findViewById(id);
            if (v != null) v.setOnClickListener(this);
        }

        // These ids also appear in the click list, so each of them has a short and a long action.
        int[] longClickIds = {R.id.play_button,
                R.id.prev_track_button, R.id.next_track_button, R.id.info_group};

        for (int id : longClickIds) {
            View v = view.findViewById(id);
            if (v != null) v.setOnLongClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.shuffle_button:
                fragment.onShuffleClick(v);
                break;

            case R.id.repeat_button:
                fragment.onRepeatClick(v);
                break;

            case R.id.play_button:
                // A short tap on play_button calls onStopClick; restarting the track is its
                // long-click action.
                fragment.onStopClick(v);
                break;

            case R.id.radio_cap_button:
                fragment.onRadioCaptureClick(v);
                break;

            case R.id.info_group:
            case R.id.info_toolbar:
                fragment.onPanelToggle(v);
                break;

            case R.id.next_track_button:
            case R.id.prev_track_button:
                // The short tap seeks through onSeekSkip, while a long press of the same buttons
                // calls onSkipClick.
                PageDirection direction = (v.getId() == R.id.next_track_button)
                        ? PageDirection.Next : PageDirection.Prev;
                fragment.onSeekSkip(v, direction);
                break;

            case R.id.like_button:
                fragment.onFavoriteClick(v);
                break;

            case R.id.panel_next_button:
            case R.id.panel_play_pause:
            case R.id.panel_prev_button:
                // All three panel buttons reach onPlaylistsClick, and the clicked view is passed
                // on with the call.
                fragment.onPlaylistsClick(v);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.play_button:
                fragment.restartTrack();
                // Returning true consumes the long press; ids not handled here return false.
                return true;

            case R.id.info_group:
                fragment.onPanelLongClick(v);
                return true;

            case R.id.prev_track_button:
            case R.id.next_track_button:
                PageDirection direction = (v.getId() == R.id.prev_track_button)
                        ? PageDirection.Prev : PageDirection.Next;
                fragment.onSkipClick(v, direction);
                return true;
        }

        return false;
    }

    private RatingBar.RatingListener ratingListener = new RatingBar.RatingListener() {
        @Override
        public void onRatingChanged(float rating, boolean fromUser) {
            // Only changes made by the user are sent, so setting the bar's rating from code does
            // not rate the track again.
            if (!fromUser) return;
            // The cast truncates toward zero, for example 3.5 becomes 3.
            fragment.rateTrack((int) rating);
        }
    };


}
