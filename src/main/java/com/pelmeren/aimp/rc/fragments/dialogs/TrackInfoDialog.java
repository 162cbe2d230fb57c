/*
 * Shows the details of one track in an alert dialog, with a waiting indicator until a track is
 * known. The track sits in a static field, so setTrack can come before or after the view is built.
 * buildView and setTrack both go through refresh, which fills the fields when a track exists and
 * swaps the visibility of the info section and the indicator. Null or empty text values appear as
 * a no-data string.
 */
package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.BaseDialogFragment2;
import com.pelmeren.aimp.rc.model.Track;
import com.pelmeren.aimp.rc.views.RatingBar;

public class TrackInfoDialog extends BaseDialogFragment2 {
    /**
     * Static, so every instance shares it; a track set earlier is still shown by a later dialog
     * until setTrack replaces it.
     */
    private static Track currentTrack;

    private ViewGroup infoSection;
    private ProgressBar waitingIndicator;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView durationView;
    private TextView genreView;
    private TextView dateView;
    private TextView sizeView;
    private RatingBar ratingBar;
    private TextView qualityView;

    private View buildView() {
        ViewGroup root = (ViewGroup) getActivity().getLayoutInflater().
                inflate(R.layout.fragment_track_info, null);
        waitingIndicator = (ProgressBar) findViewById(root, R.id.waiting_indicator);
        infoSection = (ViewGroup) findViewById(root, R.id.info_section);

        titleView = (TextView) findViewById(infoSection, R.id.info_title);
        artistView = (TextView) findViewById(infoSection, R.id.info_artist);
        albumView = (TextView) findViewById(infoSection, R.id.info_album);
        durationView = (TextView) findViewById(infoSection, R.id.info_duration);
        genreView = (TextView) findViewById(infoSection, R.id.info_genre);
        dateView = (TextView) findViewById(infoSection, R.id.info_date);
        sizeView = (TextView) findViewById(infoSection, R.id.info_size);
        ratingBar = (RatingBar) findViewById(infoSection, R.id.info_rating);
        qualityView = (TextView) findViewById(infoSection, R.id.info_quality);

        // A track set before the view existed is shown here; without one, the waiting indicator
        // stays visible.
        refresh();

        return root;
    }

    private void fillTrackInfo() {
        titleView.setText(orNoData(currentTrack.getTitle()));
        artistView.setText(orNoData(currentTrack.getArtist()));
        albumView.setText(orNoData(currentTrack.getAlbum()));
        durationView.setText(orNoData(currentTrack.getDurationText()));
        genreView.setText(orNoData(currentTrack.getGenre()));
        dateView.setText(orNoData(currentTrack.getDate()));

        // Rounded to whole bytes; Formatter then turns the byte count into locale-formatted units
        // such as kB or MB.
        long size = Math.round(currentTrack.getFileSize());
        sizeView.setText(Formatter.formatFileSize(getActivity(), size));
        ratingBar.setRating(currentTrack.getRatingValue());

        // Only a channel count of exactly 1 reads as mono; any other value, including 0, shows the
        // stereo string.
        String channels = (currentTrack.getChannels() == 1)
                ? getString(R.string.track_channel_mono)
                : getString(R.string.track_channel_stereo);

        // The formatted text is never empty, so orNoData keeps it. Example: 44, 320 and the stereo
        // string give "44 kHz, 320 kbps, " plus that string and a trailing space.
        qualityView.setText(orNoData(String.format("%1$d kHz, %2$d kbps, %3$s ",
                currentTrack.getSampleRate(), currentTrack.getBitrate(), channels)));
    }

    private String orNoData(String value) {
        boolean notAvailable = (value == null) || value.isEmpty();
        return notAvailable ? app.getString(R.string.track_no_data) : value;
    }

    private void refresh() {
        if (currentTrack != null) {
            fillTrackInfo();
            infoSection.setVisibility(View.VISIBLE);
            waitingIndicator.setVisibility(View.GONE);
        } else {
            infoSection.setVisibility(View.GONE);
            waitingIndicator.setVisibility(View.VISIBLE);
        }
    }

    public void setTrack(Track track) {
        TrackInfoDialog.currentTrack = track;
        // Before the view exists infoSection is null, so only the static field changes; buildView
        // later calls refresh to show it.
        if (infoSection != null) refresh();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, null)
                .setView(buildView())
                .create();
    }


}
