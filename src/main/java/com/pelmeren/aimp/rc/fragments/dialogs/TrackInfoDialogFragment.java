/*
 * Shows a track's details in an alert dialog, with a progress indicator until the information
 * arrives. The song info is held in a static field that setSongInfo writes. When the views already
 * exist, setSongInfo refreshes them at once. When they do not, getCustomView applies the stored
 * info while building the dialog. A null info shows only the indicator; a non-null one fills every
 * text view and hides the indicator.
 */
package com.pelmeren.aimp.rc.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.ReceivedSongInfo;
import com.pelmeren.aimp.rc.base.BasicDialogFragment;

public class TrackInfoDialogFragment extends BasicDialogFragment {
    /**
     * Static, so the info is shared by every instance and kept when the dialog is recreated; null
     * means the info has not been received yet.
     */
    private static ReceivedSongInfo mInfo;

    public static final String SONG_EXTRA = "Song";

    private ViewGroup mDataGroup;
    private ProgressBar mIndicator;
    private TextView mTitle;
    private TextView mArtist;
    private TextView mAlbum;
    private TextView mDuration;
    private TextView mGenre;
    private TextView mDate;
    private TextView mSize;
    private TextView mRating;
    private TextView mQuality;

    /**
     * Looks up every view once, then applies the current info right away, so info set before the
     * dialog was built appears immediately.
     */
    private View getCustomView() {
        ViewGroup root = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_track_info, null);

        mIndicator = (ProgressBar) root.findViewById(R.id.waiting_indicator);

        mDataGroup = (ViewGroup) root.findViewById(R.id.info_section);
        mTitle = (TextView) mDataGroup.findViewById(R.id.info_title);
        mArtist = (TextView) mDataGroup.findViewById(R.id.info_artist);
        mAlbum = (TextView) mDataGroup.findViewById(R.id.info_album);
        mDuration = (TextView) mDataGroup.findViewById(R.id.info_duration);
        mGenre = (TextView) mDataGroup.findViewById(R.id.info_genre);
        mDate = (TextView) mDataGroup.findViewById(R.id.info_date);
        mSize = (TextView) mDataGroup.findViewById(R.id.info_size);
        mRating = (TextView) mDataGroup.findViewById(R.id.info_rating);
        mQuality = (TextView) mDataGroup.findViewById(R.id.info_quality);

        updateDataVisibility();

        return root;
    }

    /** Copy provided info to correponding views */
    private void updateContent() {
        // These calls go to the private String overload below, not to Fragment.getString(int).
        mTitle.setText(getString(mInfo.getTitle()));
        mArtist.setText(getString(mInfo.getArtist()));
        mAlbum.setText(getString(mInfo.getAlbum()));
        mDuration.setText(getString(String.format("%s", mInfo.getFormattedLength())));
        mGenre.setText(getString(mInfo.getGenre()));
        mDate.setText(getString(mInfo.getYear()));
        // The size is rounded to a whole byte count before locale formatting.
        mSize.setText(Formatter.formatFileSize(getActivity(), Math.round(mInfo.getSize())));
        mRating.setText(getString(String.valueOf(mInfo.getRating())));

        // Only a channel count of exactly 1 counts as mono; any other count gets the stereo label.
        String channelName = mInfo.getChannels() == 1
                ? getActivity().getString(R.string.track_channel_mono)
                : getActivity().getString(R.string.track_channel_stereo);
        // For example, 44 and 320 with two channels give "44 kHz, 320 kbps, " followed by the
        // stereo label and a trailing space; %d requires integral values.
        mQuality.setText(getString(String.format("%1$d kHz, %2$d kbps, %3$s ",
                mInfo.getSampleRate(), mInfo.getBitRate(), channelName)));
    }

    /** Return empty string in case there is nothing to output */
    private String getString(String string) {
        // Both null and empty become "", so the views never receive null.
        return string == null || string.isEmpty() ? "" : string;
    }

    /** Update data visibility depending on value of {@link #mInfo}. Set up data if needed */
    private void updateDataVisibility() {
        if (mInfo != null) {
            updateContent();
            mDataGroup.setVisibility(View.VISIBLE);
            mIndicator.setVisibility(View.GONE);
        } else {
            mDataGroup.setVisibility(View.GONE);
            mIndicator.setVisibility(View.VISIBLE);
        }
    }

    /** Set info to display and update data visibility. Use null to indicate that info is not retrieved yet */
    public void setSongInfo(ReceivedSongInfo song) {
        mInfo = song;
        // Before onCreateDialog builds the views, mDataGroup is null, so the info is only stored
        // and getCustomView applies it later.
        if (mDataGroup != null) {
            updateDataVisibility();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setPositiveButton(android.R.string.ok, null)
                .setView(getCustomView())
                .create();
    }
}
