/*
 * Runs the now-playing screen of a remote player client. It shows the current track, cover,
 * timeline and mode buttons from the shared playerState, and it turns taps, swipes and menu
 * choices into client calls wrapped in ListenerTask or CallableTask. Receiver callbacks
 * (onSongChanged, onSongPaused, onOthersChanged, onCoverChanged, onFavsChanged) redraw views from
 * playerState, and onCreateView replays the first three once so a new view starts in step.
 * ProgressUpdater advances the track position once a second on the Handler from onCreateView until
 * onDestroyView. Order matters: onAttach sets the host references, onCreate builds the Handler and
 * connection receiver, onCreateView builds views and registers receivers, onActivityCreated finds
 * the optional sliding panel and picks the options menu or an in-layout toolbar, and onDestroy
 * unregisters.
 */
package com.pelmeren.aimp.rc.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.aimp.rc.AppContext;
import com.pelmeren.aimp.rc.GeneralActivity;
import com.pelmeren.aimp.rc.LyricsActivity;
import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.UpdateService;
import com.pelmeren.aimp.rc.api.CallableTask;
import com.pelmeren.aimp.rc.api.ListenerTask;
import com.pelmeren.aimp.rc.base.BaseFragment;
import com.pelmeren.aimp.rc.callbacks.PanelHost;
import com.pelmeren.aimp.rc.callbacks.PlaybackControls;
import com.pelmeren.aimp.rc.callbacks.SeekBarHost;
import com.pelmeren.aimp.rc.sync.PlayerEventReceiver;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.model.Track;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.model.range.Interval;
import com.pelmeren.aimp.rc.favorites.FavoritesDatabase;
import com.pelmeren.aimp.rc.fragments.dialogs.TrackInfoDialog;
import com.pelmeren.aimp.rc.misc.AnalyticsHelper;
import com.pelmeren.aimp.rc.misc.CrashReporter;
import com.pelmeren.aimp.rc.misc.PageDirection;
import com.pelmeren.aimp.rc.panel.BasePanel;
import com.pelmeren.aimp.rc.panel.BoolListener;
import com.pelmeren.aimp.rc.playlists.PlaylistsFragment;
import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver;
import com.pelmeren.aimp.rc.receivers.ConnectionStateReceiver.ConnectionState;
import com.pelmeren.aimp.rc.receivers.CoverChangedReceiver;
import com.pelmeren.aimp.rc.settings.prefs.AppSettings;
import com.pelmeren.aimp.rc.tracks.DeleteTrackDialog;
import com.pelmeren.aimp.rc.tracks.TrackDownloadDialog;
import com.pelmeren.aimp.rc.util.AnimatorAdapter;
import com.pelmeren.aimp.rc.util.Utils;
import com.pelmeren.aimp.rc.views.PlayPauseButton;
import com.pelmeren.aimp.rc.views.RatingBar;
import com.pelmeren.aimp.rc.views.SlidingCoverView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.daimajia.swipe.SwipeLayout;

public class PlayerFragment extends BaseFragment implements
		OnSharedPreferenceChangeListener, PlayerEventReceiver.SongStateListener,
		PlayerEventReceiver.FavsListener, BoolListener, PlaybackControls,
		ConnectionStateReceiver.ConnectionStateListener,
		CoverChangedReceiver.CoverChangedListener {
	/**
	 * Returned by toString, so the fragment prints as this tag.
	 */
	private static final String TAG = "PlayerFragment";
	// playerState keeps the player's panel state under other names: isShuffle() is the radio
	// flag, isRepeat() radio capture, isPaused() repeat, isStopped() shuffle, getVolume() and
	// setVolume() the track position, getPlayIndex() the track length, getVolumeLevel() the volume.
	private static final ScaleType scaleCenterInside = ScaleType.CENTER_INSIDE;

	/**
	 * Used for real artwork when the covers-fill setting is on, and coverScaleFit when it is off
	 * (see resolveCoverScaleType); the fallback logos use scaleCenterInside instead.
	 */
	private static final ScaleType coverScaleCrop = ScaleType.CENTER_CROP;
	private static final ScaleType coverScaleFit = ScaleType.FIT_CENTER;
	private static final String ONLINE_LYRICS_TAG = MusixmatchLyricsFragment.class
			.getName();
	/**
	 * Set in onAttach and used for string lookups and receiver unregistration, so onAttach must
	 * run before onCreateView and onDestroy.
	 */
	private GeneralActivity activity;
	private SlidingUpPanelLayout slidingPanel;

	/**
	 * Created in onCreate. It runs the ProgressUpdater ticks and the delayed end of the restart
	 * stop icon, both posted from lifecycle or task callbacks.
	 */
	private Handler handler;
	private Button radioCapButton;
	private TextView streamingLabel;

	private View miniPlayerGroup;
	private View labelsGroup;
	/**
	 * Stays 0 until the first global layout gives the mini player a width; onSeek does nothing
	 * while it is 0.
	 */
	private int miniPlayerWidth;
	/**
	 * Mini player width divided by labels group width, e.g. 120 / 360 = 0.333. Multiplied into a
	 * panel offset, it makes the mini player move by offset × its own width.
	 */
	private float coverScaleRatio;
	private TextView currentTimeView;
	private TextView fullTimeView;
	private SeekBar progressBar;
	private ImageButton repeatButton, shuffleButton;
	private TextView artistView, titleView, additionalInfoView;
	private ImageView coverView;
	private ProgressBar coverWaiting;
	private ShareActionProvider shareProvider;
	private PlayPauseButton playPauseButton;
	private ProgressUpdater progressUpdater = new ProgressUpdater();
	/**
	 * Starts true and is refreshed in onStart and by connection callbacks; the ticker advances the
	 * position only while it is true.
	 */
	private boolean connected = true;
	private ViewGroup addControls;
	/**
	 * Restored from saved state or computed in onCreateView, and updated by single taps on the
	 * cover. onSaveInstanceState saves the view's actual visibility, not this field.
	 */
	private boolean addPanelShown;
	private RatingBar ratingBar;
	private PlayerFragment.TipsHelper tipsHelper;
	private Button likeButton;
	private AnimationDrawable captureAnimation;

	private ColorFilter activeFilter;
	private ColorFilter inactiveFilter;

	private PlayPauseButton panelPlayPause;

	/**
	 * True from a cover double-tap until the finger lifts. While it is true, onOthersChanged
	 * leaves the host seek bar alone and the cover's touch listener consumes events.
	 */
	private boolean touchScrolling;

	/**
	 * True for 1500 ms after a successful restartTrack; during that time refreshPlayButtons shows
	 * the stop bitmap instead of the play/pause state.
	 */
	private boolean restarting;
	private SlidingCoverView slidingCover;
	private CoverChangedReceiver stateReceiver;
	private Bitmap stopBitmap;
	/**
	 * Resolved on first bindCoverViews and again on a covers-fill preference change. It applies
	 * only to real artwork.
	 */
	private ScaleType coverScaleType;
	private Bitmap radioCoverBitmap;
	private Bitmap musicCoverBitmap;

	private SeekBarHost playerController;
	private ConnectionStateReceiver updateReceiver;
	/**
	 * Fade helpers for the title and artist views; onSongChanged uses them only while
	 * titleOnScreen is false.
	 */
	private TextFadeListener titleFader;
	private TextFadeListener artistFader;
	private boolean titleOnScreen = true;
	private SwipeLayout swipeLayout;
	/**
	 * Swiping the cover skips tracks: a left slide plays next and a right slide plays previous. In
	 * both cases the slid views are reset first.
	 */
	private SlidingCoverView.SlideListener coverListener = new SlidingCoverView.SlideListener() {
		@Override
		public void onSlidedLeft(final View newCover, View newBg,
				View oldBgView) {
			updateSlide(newCover, newBg, oldBgView);
			client.playNext(new ListenerTask<Interval>(getActivity(),
					getProgressView()));
		}

		@Override
		public void onSlidedRight(View newCover, View newBg, View oldBgView) {
			updateSlide(newCover, newBg, oldBgView);
			client.playPrevious(new ListenerTask<Interval>(
					getActivity(), getProgressView()));
		}

		@Override
		public void onDragStarted() {
		}

		@Override
		public void onDragEnded() {
		}

		// Resets both the incoming cover and the old background to the placeholder logo with the
		// spinner hidden. It then rebinds coverView and coverWaiting to newBg, so the next
		// onCoverChanged draws into that view.
		private void updateSlide(View newCover, View newBg, View oldBgView) {
			refreshCover(newCover);
			refreshCover(oldBgView);
			bindCoverViews(newBg);
			UpdateService.acquire();
		}

		private void refreshCover(View view) {
			Bitmap bmp = getMusicCover();
			ImageView imgView = ((ImageView) Utils.findViewById(view,
					R.id.cover_view));
			imgView.setScaleType(scaleCenterInside);
			imgView.setImageBitmap(bmp);
			Utils.findViewById(view, R.id.cover_waiting).setVisibility(
					View.GONE);
		}
	};

	public TipsHelper getTipsHelper() {
		return tipsHelper;
	}

	@Override
	public void onConnectionStateChanged(ConnectionState screenState) {
		// Any state other than CONNECTED counts as disconnected, which pauses the local ticker.
		connected = screenState == ConnectionState.CONNECTED;
	}

	@Override
	public void onPrevious() {
		// Expands the tips overlay when one exists; onActivityCreated calls this when the panel
		// should start expanded.
		if (tipsHelper != null) {
			tipsHelper.expand();
		}
	}

	@Override
	public void onPlay() {
		// Collapses the tips overlay when one exists.
		if (tipsHelper != null) {
			tipsHelper.collapse();
		}
	}

	@Override
	public void onSeek(float value) {
		// Skipped until the layout listener in onCreateView has measured the mini player. Example:
		// ratio 0.333 and value 0.5 give 0.1665 × labels width, which is half the mini player
		// width.
		if (miniPlayerWidth != 0) {
			setMiniPlayerTranslation(coverScaleRatio * value);
		}
	}

	@Override
	public void onFavsChanged(Intent intent) {
		refreshFavorite();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Both preferences affect the rating bar's alignment or the add-panel tip, so the layout
		// is redone and the song views are refreshed.
		if (key.equals(activity.getString(R.string.key_drawer_top_items))
				|| key.equals(activity.getString(R.string.key_rating_disabled))) {
			updateRatingLayout(true);
		}
		if (key.equals(activity.getString(R.string.key_covers_fill))) {
			// The new scale type only reaches the image when the cover is drawn again, which is
			// why onCoverChanged is called at once with the current artwork.
			coverScaleType = resolveCoverScaleType();
			onCoverChanged(false, playerState.getArtwork());
		}
	}

	private ScaleType resolveCoverScaleType() {
		return AppSettings.getInstance().isCoversFillEnabled() ? coverScaleCrop
				: coverScaleFit;
	}

	@Override
	public void onSongChanged(Intent intent) {
		// Radio mode hides the timeline, rating and favourite button, shows the streaming label
		// and capture button, and closes the swipe actions. The swipe denier also blocks those
		// actions in this mode.
		if (playerState.isShuffle()) {
			progressBar.setVisibility(View.INVISIBLE);
			currentTimeView.setVisibility(View.INVISIBLE);
			fullTimeView.setVisibility(View.INVISIBLE);
			streamingLabel.setVisibility(View.VISIBLE);
			ratingBar.setVisibility(View.INVISIBLE);
			likeButton.setVisibility(View.INVISIBLE);
			radioCapButton.setVisibility(View.VISIBLE);
			addControls.setVisibility(View.VISIBLE);
			swipeLayout.close();
		} else {

			// Passing the track length sets the seek bar maximum and the full time label as well
			// as the current position.
			updateTimeDisplay(playerState.getVolume(), playerState.getPlayIndex());
			progressBar.setVisibility(View.VISIBLE);
			currentTimeView.setVisibility(View.VISIBLE);
			fullTimeView.setVisibility(View.VISIBLE);
			streamingLabel.setVisibility(View.INVISIBLE);
			likeButton.setVisibility(AppSettings.getInstance().isFavouritesInDrawer() ? View.VISIBLE : View.INVISIBLE);
			ratingBar.setVisibility(AppSettings.getInstance().isRatingEnabled() ? View.VISIBLE
					: View.GONE);
			radioCapButton.setVisibility(View.INVISIBLE);
			// GONE here takes the panel out of the layout; a cover tap hides it with INVISIBLE
			// instead.
			addControls
					.setVisibility(shouldShowAddControls() ? View.VISIBLE
							: View.GONE);
			refreshFavorite();
		}
		// Runs in both modes; the capture button follows only the capture flag.
		refreshCaptureState();

		Track track = playerState.getCurrentTrack();
		String title = track.getTitle();
		String artist = track.getArtist();
		String al = track.getAlbum();
		// This gives "artist - album", or just the album when the artist is empty.
		artist = artist
				+ (al.isEmpty() ? "" : String
						.format("%s%s", artist.isEmpty() ? "" : " - ",
								al));
		// titleOnScreen is true before onStart and after onPause, so text is set directly then.
		// While started, changes fade.
		if (titleOnScreen) {
			artistView.setText(artist);
			titleView.setText(title);
		} else {
			artistFader.fadeToText(artist);
			titleFader.fadeToText(title);
		}

		// Example: genre "Rock" and year "1999" give the genre label, "Rock", ", ", the year label
		// and "1999". The comma appears only when both are present, and when both are empty the
		// line is blank.
		String info = "";
		if (!track.getGenre().isEmpty()) {
			info = activity.getString(R.string.genre) + track.getGenre();
			if (!track.getYear().isEmpty()) {
				info += ", ";
			}
		}
		if (!track.getYear().isEmpty()) {
			info += activity.getString(R.string.year) + track.getYear();
		}
		additionalInfoView.setText(info);

		// The rating comes from the current track on every song change, so a rating set in
		// rateTrack shows only once applyRating has updated the track.
		ratingBar.setRating(track.getRatingValue());
		updateShareIntent();
		// Forwards the intent to the cover receiver so the cover view follows the song change;
		// onCreateView sends an intent carrying a coverLoading extra.
		stateReceiver.handleIntent(intent);
	}

	@Override
	public void onSongPaused(Intent intent) {
		refreshPlayButtons();
	}

	@Override
	public void onOthersChanged(Intent intent) {

		// The host's seek bar shows the player volume. It is not updated during a cover drag, so a
		// broadcast mid-drag can't pull the value away from the finger.
		SeekBar systemSeekbar = playerController.getSeekBar();

		if (systemSeekbar != null && !touchScrolling) {
			systemSeekbar.setProgress(playerState.getVolumeLevel());
		}
		// Sets the position without the pressed check that updateTimeDisplay uses.
		progressBar.setProgress(playerState.getVolume());
		refreshCaptureState();

		// Mode buttons now show the state the player reports, which replaces any tint set ahead of
		// time by a click.
		setButtonActive(repeatButton, playerState.isPaused());
		setButtonActive(shuffleButton, playerState.isStopped());
	}

	@Override
	public String toString() {
		return TAG;
	}

	/**
	 * The panel comes from the PanelHost in onActivityCreated. Null means a layout without a
	 * sliding panel, which changes the menu, help and toggle handling.
	 */
	boolean isPanelPresent() {
		return slidingPanel != null;
	}

	private void setMiniPlayerTranslation(float value) {
		// Callers pass coverScaleRatio × offset, so the shift equals offset × mini player width;
		// an offset of 1 moves it right by its full width.
		miniPlayerGroup.setTranslationX(value * labelsGroup.getWidth());
	}

	private void tintButton(ImageButton appCompatImageButton) {
		// The wrapped drawable takes the panel button's color state list, so its tint changes with
		// the button's state.
		ColorStateList colorList = ContextCompat.getColorStateList(getContext(), R.color.panel_button);
		Drawable drawable = DrawableCompat.wrap(appCompatImageButton
				.getDrawable());
		DrawableCompat.setTintList(drawable, colorList);
		appCompatImageButton.setImageDrawable(drawable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent. The tips wrapper below may replace root, and the view
		// returned at the end is what the fragment shows.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_player,
				null);
		// The panel counts as expanded when there is no saved state or the key was never saved.
		boolean panelShown = savedInstanceState == null
				|| savedInstanceState.getBoolean("panel_expanded", true);
		boolean tipsVisible = savedInstanceState != null
				&& savedInstanceState.getBoolean("showing_tips");
		// Tips attach when help was never marked shown or was visible at save time. attach can
		// return a wrapping view, so root is reassigned.
		if (!isHelpShown() || tipsVisible) {
			tipsHelper = new TipsHelper();
			tipsHelper.setExpanded(panelShown);
			root = tipsHelper.attach(root, false, slidingPanel);
		}
		// The 80 ms exit fade blends each frame of the capture animation into the next.
		captureAnimation = (AnimationDrawable) getResources().getDrawable(
				R.drawable.capture_anim);
		captureAnimation.setExitFadeDuration(80);
		// The panel's next and previous buttons are tinted only when the host actually has a
		// panel.
		if (getActivity() instanceof PanelHost
				&& ((PanelHost) getActivity()).getPanel() != null) {
			tintButton((ImageButton) Utils.findViewById(root,
					R.id.panel_next_button));
			tintButton((ImageButton) Utils.findViewById(root,
					R.id.panel_prev_button));
		}
		// consumes clicks so they don't reach the views below
		View.OnClickListener actionClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		};
		Utils.findViewById(root, R.id.bottom_group).setOnClickListener(
				actionClickListener);
		bindActionViews(root);
		radioCapButton = (Button) Utils.findViewById(root,
				R.id.radio_cap_button);
		radioCapButton.setCompoundDrawablesWithIntrinsicBounds(captureAnimation,
				null, null, null);

		streamingLabel = (TextView) Utils.findViewById(root,
				R.id.streaming_label);
		miniPlayerGroup = Utils.findViewById(root, R.id.mini_player_group);
		labelsGroup = Utils.findViewById(root, R.id.labels_group);
		if (miniPlayerGroup != null) {
			// The width is 0 until measured, so the listener waits for a non-zero width, computes
			// the ratio once and removes itself. If the panel is already expanded, the mini player
			// is shifted out by its full width.
			miniPlayerGroup.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (miniPlayerGroup.getWidth() != 0) {
								miniPlayerWidth = miniPlayerGroup.getWidth();
								float labelWidth = labelsGroup.getWidth();
								float miniWidth = miniPlayerWidth;
								coverScaleRatio = miniWidth / labelWidth;
								if (slidingPanel.getPanelState() == PanelState.EXPANDED) {
									setMiniPlayerTranslation(coverScaleRatio);
								}
								Utils.removeLayoutListener(miniPlayerGroup,
										this);
							}
						}
					});
		}
		currentTimeView = (TextView) Utils.findViewById(root,
				R.id.player_time_current);
		fullTimeView = (TextView) Utils.findViewById(root,
				R.id.player_time_full);
		progressBar = (SeekBar) Utils.findViewById(root, R.id.player_progress);
		// One object serves both as the seek listener for user seeks and as the once-per-second
		// tick; start also fetches the current position once.
		progressBar.setOnSeekBarChangeListener(progressUpdater);
		progressUpdater.start();

		final int color = getResources().getColor(R.color.accent);

		// SRC_ATOP paints the color only over the icon's opaque pixels, so the mode buttons keep
		// their shape.
		activeFilter = new PorterDuffColorFilter(color, Mode.SRC_ATOP);

		int color2 = getResources().getColor(R.color.modes_unhighlight);

		inactiveFilter = new PorterDuffColorFilter(color2, Mode.SRC_ATOP);

		shuffleButton = (ImageButton) Utils
				.findViewById(root, R.id.shuffle_button);
		repeatButton = (ImageButton) Utils.findViewById(root,
				R.id.repeat_button);
		artistView = (TextView) Utils.findViewById(root, R.id.track_artist);
		titleView = (TextView) Utils.findViewById(root, R.id.track_title);
		additionalInfoView = (TextView) Utils.findViewById(root,
				R.id.additional_info);
		playPauseButton = (PlayPauseButton) Utils.findViewById(root,
				R.id.play_button);
		slidingCover = (SlidingCoverView) Utils.findViewById(root,
				R.id.sliding_cover);
		slidingCover.setOnSlideListener(coverListener);
		// Touch handling on the cover goes through CoverGestureListener, which decides per event
		// whether SlidingCoverView also gets it.
		slidingCover
				.setOnTouchListener(new CoverGestureListener(slidingCover));
		// The center view holds the cover at rest; coverListener rebinds to another view after
		// each slide.
		bindCoverViews(slidingCover.getCenterView());

		if (savedInstanceState != null) {
			addPanelShown = savedInstanceState.getBoolean("add_panel_shown");
		} else {
			addPanelShown = shouldShowAddControls();
		}
		addControls = (ViewGroup) Utils.findViewById(root, R.id.add_controls);
		addControls.setVisibility(addPanelShown ? View.VISIBLE : View.GONE);
		ratingBar = (RatingBar) Utils.findViewById(root,
				R.id.track_ratingbar);
		likeButton = (Button) Utils.findViewById(root,
				R.id.like_button);
		likeButton.setVisibility(AppSettings.getInstance().isFavouritesInDrawer() ? View.VISIBLE
				: View.INVISIBLE);
		titleFader = new TextFadeListener(titleView);
		artistFader = new TextFadeListener(artistView);
		// A cover receiver left from an earlier view is unregistered before a new one, bound to
		// this view, is registered.
		if (stateReceiver != null) {
			stateReceiver.unregister(activity);
		}
		stateReceiver = new CoverChangedReceiver(this, playerState);
		stateReceiver.register(getActivity());
		updateRatingLayout(false);
		// Replays the song, pause and other-state handlers with one synthetic intent so the new
		// views match playerState at once. Its coverLoading extra tells the cover receiver whether
		// a cover is still loading. Exceptions are recorded rather than thrown, so the view is
		// still returned.
		try {
			Intent intent = new Intent();
			intent.putExtra("coverLoading", app.getUpdateService().getLockController()
					.isCoverLoading());
			onSongChanged(intent);
			onSongPaused(intent);
			onOthersChanged(intent);
		} catch (Exception e) {
			CrashReporter.recordException(e);
		}
		// onCreateView can run more than once for one fragment, so the receiver built in onCreate
		// is unregistered and then registered again with the current activity.
		updateReceiver.unregister(activity);
		updateReceiver.register(getActivity());
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(this);
		return root;
	}

	private void updateRatingLayout(boolean refresh) {
		// With the favourite button in use, the rating bar aligns to the right edge; without it,
		// the rating bar is centered. The opposite rule is removed each time so the two never
		// clash.
		boolean large = AppSettings.getInstance().isFavouritesInDrawer();
		LayoutParams layoutParams = (LayoutParams) ratingBar
				.getLayoutParams();
		if (large) {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			Utils.removeRule(layoutParams, RelativeLayout.CENTER_HORIZONTAL);
		} else {
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			Utils.removeRule(layoutParams, RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		// The add-panel tip follows the same rule as the add controls, but only while tips are
		// shown.
		if (tipsHelper != null && tipsHelper.isShown()) {
			tipsHelper.setTipVisibility(shouldShowAddControls() ? View.VISIBLE
					: View.GONE);
		}
		// Refreshing passes an empty intent, so the cover receiver gets no coverLoading extra.
		if (refresh) {
			onSongChanged(new Intent());
		}
	}

	private boolean shouldShowAddControls() {
		// Add controls show when rating, favourites or radio mode gives them content, and never
		// for an unknown track.
		return (AppSettings.getInstance().isRatingEnabled()
				|| AppSettings.getInstance().isFavouritesInDrawer()
				|| playerState.isShuffle())
				&& !playerState.getCurrentTrack().isUnknown();
	}

	private void bindCoverViews(View view) {

		coverView = (ImageView) Utils.findViewById(view, R.id.cover_view);
		coverWaiting = (ProgressBar) Utils.findViewById(view,
				R.id.cover_waiting);
		// The scale type is resolved only on first bind; later changes arrive through
		// onSharedPreferenceChanged.
		if (coverScaleType == null) {
			coverScaleType = resolveCoverScaleType();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// From here until onPause, title and artist changes fade instead of switching at once.
		titleOnScreen = false;
		// Reads the current connection state directly, since changes may have been missed while
		// stopped.
		connected = app.getUpdateService().getReceiverCallback() == ConnectionState.CONNECTED;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The expanded flag is saved only when a panel exists; onCreateView and onActivityCreated
		// default to expanded otherwise.
		if (isPanelPresent()) {
			bundle.putBoolean("panel_expanded", slidingPanel.getPanelState() == PanelState.EXPANDED);
		}
		// Saves the real visibility, so a panel hidden with INVISIBLE by a cover tap restores as
		// hidden.
		bundle.putBoolean("add_panel_shown", addControls.getVisibility() == View.VISIBLE);
		bundle.putBoolean("showing_tips", tipsHelper != null
				&& tipsHelper.isShown());
	}

	@Override
	public void onPause() {
		// Set before super so any song change after pausing sets text directly instead of starting
		// a fade.
		titleOnScreen = true;
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Removes pending ticks so the updater stops touching this view's widgets; the next
		// onCreateView starts it again.
		progressUpdater.stop();
		super.onDestroyView();
	}

	private boolean shouldSkipMenu() {
		// Tracing the expressions, the result is true when there is no panel or when the panel is
		// not expanded. The fragment therefore adds its menu only with a present, expanded panel.
		boolean skip = isPanelPresent()
				&& (slidingPanel == null
						|| slidingPanel.getPanelState() == PanelState.EXPANDED || slidingPanel == null);
		skip = isPanelPresent() && !skip;
		return skip || !isPanelPresent();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (shouldSkipMenu()) {
			return;
		}
		inflater.inflate(R.menu.fragment_player, menu);
		// Locate MenuItem with ShareActionProvider
		bindShareProvider(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void bindShareProvider(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_share);
		// The provider comes from the share item. updateShareIntent runs right away so the
		// provider has the current track.
		shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
		updateShareIntent();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// With an unknown track both groups hide; the track group also hides in radio mode.
		boolean trackLoaded = !playerState.getCurrentTrack().isUnknown();
		menu.setGroupVisible(R.id.track_attached_group, trackLoaded);
		menu.setGroupVisible(R.id.track_group,
				trackLoaded && !playerState.isShuffle());
		// The queue item is checked only if its group left it visible. It also needs a loaded
		// track, non-radio mode and the queue-in-drawer setting.
		MenuItem addItem = menu.findItem(R.id.menu_add_to_queue);
		if (addItem != null && addItem.isVisible()) {
			boolean queueEnabled = AppSettings.getInstance().isQueueInDrawer();
			addItem.setVisible(trackLoaded
					&& !playerState.isShuffle() && queueEnabled);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_refresh_data:
		case R.id.menu_volume:
			// Refresh and volume are handled by the host activity.
			GeneralActivity activity = (GeneralActivity) getActivity();
			if (activity != null) {
				activity.onOptionsItemSelected(item);
			}
			break;
		case R.id.menu_share:
			updateShareIntent();
			break;
		case R.id.menu_lyrics_offline:
			LyricsActivity.start(getContext(), playerState.getCurrentTrackId());
			break;
		// The lyrics fragment is added without a view under a fixed tag and reused if already
		// present. commitAllowingStateLoss lets the add go through even after state was saved.
		// setTrack runs on the found or new fragment either way.
		case R.id.menu_lyrics_online:
			MusixmatchLyricsFragment fragment = (MusixmatchLyricsFragment) Utils
					.findSupportFragmentByTagOf(getFragmentManager(),
							ONLINE_LYRICS_TAG);
			if (fragment == null) {
				fragment = new MusixmatchLyricsFragment();
				getFragmentManager().beginTransaction()
						.add(fragment, ONLINE_LYRICS_TAG).commitAllowingStateLoss();
			}
			fragment.setTrack(playerState.getCurrentTrack().getArtist(), playerState.getCurrentTrack().getTitle());
			break;
		case R.id.menu_add_to_queue:
			addToQueue();
			break;
		case R.id.menu_track_submenu:
			swipeLayout.toggle();
			break;
		case R.id.menu_help:
			// Help opens only without a panel or with it expanded. True is returned only when the
			// panel is present and expanded; in every other case the result is false.
			if ((!isPanelPresent() || slidingPanel.getPanelState() == PanelState.EXPANDED)) {
				if (tipsHelper == null) {
					tipsHelper = new TipsHelper();
				}
				if (!tipsHelper.isShown()) {
					AnalyticsHelper.logEvent("Func_Help_Player");
					tipsHelper.attach(getView(), isPanelPresent(),
							slidingPanel);
				}

				if (isPanelPresent()
						&& slidingPanel.getPanelState() == PanelState.EXPANDED) {
					return true;
				}
			}
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Handled cases that break out of the switch report the item as consumed.
		return true;
	}

	private void bindActionViews(ViewGroup root) {
		swipeLayout = (SwipeLayout) root
				.findViewById(R.id.current_track_swipe_layout);
		root.findViewById(R.id.track_more_download).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TrackDownloadDialog dialog = TrackDownloadDialog
								.newInstance(playerState.getCurrentTrackId(),
										playerState.getCurrentPlaylistId());
						// commitNow adds the dialog at once, so startDownload runs on an attached
						// fragment.
						getFragmentManager().beginTransaction().add(dialog, null).commitNow();
						dialog.startDownload();
					}
				});
		root.findViewById(R.id.track_more_delete).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DeleteTrackDialog dialog = DeleteTrackDialog
								.newInstance(playerState.getCurrentTrackId(),
										playerState.getCurrentPlaylistId());
						dialog.show(getFragmentManager(), null);
					}
				});
		root.findViewById(R.id.track_more_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TrackInfoDialog dialog = new TrackInfoDialog();
						dialog.show(getActivity().getSupportFragmentManager(), null);
						dialog.setTrack(playerState.getCurrentTrack());
					}
				});
		// Swipe actions are blocked whenever radio mode is on.
		swipeLayout.addSwipeDenier(new SwipeLayout.SwipeDenier() {
			@Override
			public boolean shouldDenySwipe(MotionEvent motionEvent) {
				return playerState.isShuffle();
			}
		});
	}

	@Override
	public String getSubtitle() {
		// A subtitle is given only in the panel layout.
		return isPanelPresent() ? activity
				.getString(R.string.now_current_track) : null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) getView();
		try {
			// A host that is not a PanelHost makes the cast fail; the exception is rethrown with a
			// message naming the activity.
			slidingPanel = ((PanelHost) getActivity())
					.getPanel();
			if (isPanelPresent()) {
				panelPlayPause = (PlayPauseButton) Utils.findViewById(root,
						R.id.panel_play_pause);
				refreshPlayButtons();
			}
			// Tips start expanded under the same default as in onCreateView.
			boolean panelShow = savedInstanceState == null
					|| savedInstanceState.getBoolean("panel_expanded", true);
			if (panelShow) {
				onPrevious();
			}
			new PlayerClickListener(this).bindClicks(root);
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity()
					+ " must implement all the necessary interfaces.");
		}
		// With a panel, the activity's options menu is used. Without one, the toolbar in the
		// fragment layout inflates both player menus and forwards each click to
		// onOptionsItemSelected.
		if (isPanelPresent()) {
			setHasOptionsMenu(true);
		} else {
			setHasOptionsMenu(false);
			Toolbar toolbar = (Toolbar) Utils.findViewById(root,
					R.id.info_toolbar);
			toolbar.inflateMenu(R.menu.fragment_player);
			toolbar.inflateMenu(R.menu.fragment_player_tablet);
			bindShareProvider(toolbar.getMenu());
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					onOptionsItemSelected(item);
					return true;
				}
			});
		}
		if (tipsHelper != null) {
			// initViews reads isPanelPresent, which is only known after the panel lookup above.
			tipsHelper.initViews();
		}

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts take the same listener, so the host must be both a GeneralActivity and a
		// SeekBarHost.
		this.activity = (GeneralActivity) findListener(activity);
		playerController = (SeekBarHost) findListener(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		// shareProvider is still unset at this point, so this call returns without building an
		// intent.
		updateShareIntent();
		// Built once per fragment; onCreateView registers it and onDestroy unregisters it.
		updateReceiver = new ConnectionStateReceiver(this);
	}

	@Override
	public void onDestroy() {
		// Undoes the registrations made in onCreateView.
		updateReceiver.unregister(activity);
		stateReceiver.unregister(activity);
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/** Call to update the share intent */
	public void updateShareIntent() {
		// Does nothing until bindShareProvider has set a provider and playerState exists.
		if (shareProvider == null || playerState == null)
			return;

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		Track track = playerState.getCurrentTrack();
		// The share text is "artist - title" for the current track.
		shareIntent.putExtra(Intent.EXTRA_TEXT, track.getArtist() + " - "
				+ track.getTitle());
		shareIntent.setType("text/plain");
		shareProvider.setShareIntent(shareIntent);
	}

	@Override
	public void onCoverChanged(boolean loading, CoverArt art) {
		// While loading, the old image is cleared and hidden, and the spinner is shown.
		if (loading) {
			coverView.setImageBitmap(null);
			coverView.setVisibility(View.INVISIBLE);
			coverWaiting.setVisibility(View.VISIBLE);
		} else {
			// Without large artwork, the radio or music logo is shown centered inside.
			if (art.getLarge() != null) {
				coverView.setScaleType(coverScaleType);
				coverView.setImageDrawable(buildCoverDrawable(art));
			} else {
				coverView.setScaleType(scaleCenterInside);
				coverView.setImageBitmap(playerState.isShuffle() ? getRadioCover()
						: getMusicCover());
			}
			coverWaiting.setVisibility(View.GONE);
			coverView.setVisibility(View.VISIBLE);
		}
	}

	private Drawable buildCoverDrawable(CoverArt art) {
		Drawable big = new BitmapDrawable(getResources(), art.getLarge());
		// Without fill, the frame drawable sits on top and the cover layer is inset by the frame
		// width on each side. For an 8 px width, the cover is drawn 8 px inside every edge.
		if (!AppSettings.getInstance().isCoversFillEnabled()) {
			Drawable[] drawables = new Drawable[2];
			drawables[0] = big;
			drawables[1] = getResources().getDrawable(R.drawable.cover_frame);
			int dimen = (int) getResources()
					.getDimension(R.dimen.cover_frame_width);
			LayerDrawable layer = new LayerDrawable(drawables);
			layer.setLayerInset(0, dimen, dimen, dimen, dimen);
			return layer;
		}
		return big;
	}

	public boolean isHelpShown() {
		// The key is shared with onChanged, which stores whether the help has been shown.
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean("playlists_help_showed", false);
	}

	@Override
	public void onChanged(boolean showed) {
		// apply writes the preference in the background, while isHelpShown reads the same key.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("playlists_help_showed", showed).apply();
	}

	/**
	 * Help overlay for the player. It toggles overlay tips between the expanded and collapsed
	 * panel states and shares the toolbar help overlay with the playlists fragment's tips.
	 */
	public class TipsHelper extends BasePanel {
		/**
		 * Looked up when the helper is built; onHelpChanged reads its tips overlay.
		 */
		private final PlaylistsFragment playlistsFragment = GeneralActivity.findPlaylistsFragment(
				getContext(), getFragmentManager());

		private View addPanelTip;
		private ViewGroup panelCollapsed;

		protected TipsHelper() {
			super(R.layout.player_tips, PlayerFragment.this,
					getBaseActivity());
		}

		@Override
		protected void initViews() {
			// The toolbar help overlay is used only in the panel layout, and it stays null without
			// one.
			helpView = isPanelPresent() ? Utils.findActivityView(
					getActivity(), R.id.help_toolbar_overlay) : null;
		}

		@Override
		protected void onAttached() {
			super.onAttached();
			panelCollapsed = (ViewGroup) Utils.findViewById(container,
					R.id.tip_panel_collapsed);
			addPanelTip = Utils.findViewById(container, R.id.tip_add_panel);
		}

		@Override
		protected ViewGroup createContainer(View root) {
			// The container is the first view found under either id.
			return (ViewGroup) findFirstView(root, R.id.player_container,
					R.id.player_fragment);
		}

		private void setOverlayVisibility(int visibility) {
			// Every overlay view except the collapsed-panel tip, the help background and the
			// add-panel tip follows the given visibility; refresh sets those three separately.
			for (View view : views) {
				int id = view.getId();
				if (id != R.id.tip_panel_collapsed
						&& id != R.id.help_background
						&& id != R.id.tip_add_panel) {
					view.setVisibility(visibility);
				}
			}
		}

		@Override
		public ViewGroup attach(View root, boolean slideShow,
				SlidingUpPanelLayout panel) {
			// refresh runs after every attach, so the tips match the current expanded state and
			// add-controls rule.
			ViewGroup hostView = super.attach(root, slideShow, panel);
			refresh();
			return hostView;
		}

		public void setTipVisibility(int visible) {
			addPanelTip.setVisibility(visible);
		}

		private PlaylistsFragment.PlaylistsTipsOverlay removeViews() {
			return playlistsFragment.getTipsHelper();
		}

		@Override
		protected void refresh() {
			// Transitions are suspended while several visibilities change and resumed at the end.
			suspendTransitions();
			boolean showAdd = shouldShowAddControls();
			if (isExpanded()) {
				setOverlayVisibility(View.VISIBLE);
				if (panelCollapsed != null) {
					panelCollapsed.setVisibility(View.INVISIBLE);
				}
			} else {
				setOverlayVisibility(View.INVISIBLE);
				if (panelCollapsed != null) {
					panelCollapsed.setVisibility(View.VISIBLE);
				}
			}
			// The add-panel tip shows only when the panel is expanded and add controls would show.
			setTipVisibility(showAdd && isExpanded() ? View.VISIBLE
					: View.INVISIBLE);
			if (helpView != null) {
				notifyHelpChanged();
			}
			resumeTransitions();
		}

		@Override
		protected void onHelpChanged() {
			PlaylistsFragment.PlaylistsTipsOverlay tipsOverlay = removeViews();
			// The shared help overlay stays visible either for this helper's tips when expanded,
			// or for the playlists tips when collapsed.
			boolean helpVisible = (isExpanded() && isShown())
					|| (!isExpanded() && tipsOverlay != null && tipsOverlay
							.isShown());
			helpView.setVisibility(Utils.toVisibility(helpVisible));
		}
	};

	void onFavoriteClick(View v) {
		// The tag holds the current favourite state, and a tag that was never set counts as not
		// favourite. setTag(false) autoboxes to Boolean.FALSE, so the identity comparison matches.
		boolean active = likeButton.getTag() == null
				|| likeButton.getTag() == Boolean.FALSE;
		// The UI changes first; FavoriteToggleTask switches it back in showError if the database
		// call fails.
		setFavoriteState(active);
		FavoriteToggleTask task = new FavoriteToggleTask(getContext(), active);
		client.submitCall(task);
	}

	void onRadioCaptureClick(View v) {
		// Sends 1 to start capture when it is off and 0 when it is on.
		boolean starting = !playerState.isRepeat();
		client.getStatusAsync(
				38,
				starting ? 1 : 0,
				new ListenerTask<Integer>(getActivity(), getProgressView()));
	}

	void onRepeatClick(View v) {
		// The button shows the expected new state right away. playerState is not changed here, so
		// the next onOthersChanged shows what the player reports.
		setButtonActive(repeatButton, !playerState.isPaused());
		client.getStatusAsync(
				29,
				!playerState.isPaused() ? 1 : 0,
				new ListenerTask<Integer>(getActivity(), getProgressView()));
	}

	void onShuffleClick(View v) {
		// Same pattern as repeat, keyed on isStopped().
		setButtonActive(shuffleButton, !playerState.isStopped());
		client.getStatusAsync(
				41,
				!playerState.isStopped() ? 1 : 0,
				new ListenerTask<Integer>(getActivity(), getProgressView()));
	}

	void onSkipClick(View view, PageDirection direction) {
		// Finds the adjacent track in the given direction and, on success, shows a hint toast with
		// its name. Nothing shows when neither the local playlist store nor the client finds it.
		AppContext.getDataClient().getAdjacentTrack(
				new ListenerTask<Integer>(getActivity(), getProgressView()) {
					private Track2 track;

					@Override
					public void onResultReady(Integer index) {
						super.onResultReady(index);
						// The local playlist store is tried first; the client is asked for the
						// entry only when it has none.
						track = AppContext.getPlaylistStore().findTrack(index);
						if (track == null) {
							track = client.getPlaylistEntryInfo(index, null);
						}
					}

					@Override
					public void onSuccess(Integer index) {
						super.onSuccess(index);
						if (track == null) {
							return;
						}
						int id;
						if (direction == PageDirection.Prev) {
							id = R.string.prev_track_hint;
						} else {
							id = R.string.next_track_hint;
						}
						Toast.makeText(
								getContext(),
								getString(id, track.getDisplayName()),
								Toast.LENGTH_SHORT).show();
					}

				}, direction);
	}

	public void setFavoriteState(boolean active) {
		// The tag written here is what onFavoriteClick reads to choose the next toggle.
		if (active) {
			likeButton.setTag(true);
			likeButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_fav_active, 0, 0, 0);
			likeButton.setText(activity.getString(R.string.favs_added));
		} else {
			likeButton.setTag(false);
			likeButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_fav_inactive, 0, 0, 0);
			likeButton.setText(activity.getString(R.string.favs_to_add));
		}
	}

	private void addToQueue(){
		client.enqueueTrack(playerState
				.getCurrentTrackId(), new ListenerTask<Void>(getActivity(), getProgressView()) {
			@Override
			public void onStart() {
				// The prefix is set before the base task starts.
				setMessagePrefix(activity
						.getString(R.string.queue_prefix_not_added));
				super.onStart();
			}
			@Override
			public void onSuccess(Void result) {
				Toast.makeText(getActivity(), R.string.queue_track_added, Toast.LENGTH_SHORT)
						.show();
				super.onSuccess(result);
			}
		});
	}

	private Bitmap getMusicCover() {
		// Decoded once on first use and reused for every later placeholder.
		if (musicCoverBitmap == null) {
			musicCoverBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_logo_music);
		}
		return musicCoverBitmap;
	}

	private Bitmap getRadioCover() {
		if (radioCoverBitmap == null) {
			radioCoverBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_logo_radio);
		}
		return radioCoverBitmap;
	}

	/**
	 * Lets a double-tap followed by a horizontal drag on the cover set the host seek bar from 0 to
	 * 100. Single taps toggle the add controls, and other touches go on to SlidingCoverView.
	 */
	private class CoverGestureListener extends
			GestureDetector.SimpleOnGestureListener implements
			View.OnTouchListener {
		private int startProgress;
		private long lastSeekTime;

		private GestureDetector detector;
		private float startX;
		private int seekValue;
		private View coverViewRef;

		public CoverGestureListener(View view) {
			coverViewRef = view;
			detector = new GestureDetector(getActivity()
					.getApplicationContext(), this);
			detector.setIsLongpressEnabled(false);
		}

		@Override
		public boolean onDown(MotionEvent event) {
			return true; // cause to listen to other events
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// capture gesture started
			touchScrolling = true;
			// Pairs with onStopSeek in onTouch when the finger lifts.
			playerController.onStartSeek();
			if (isPanelPresent()) {
				slidingPanel.setTouchEnabled(false);
			}

			// A copy of the event marked ACTION_UP ends the detector's double-tap mode, so further
			// moves of the same finger reach onScroll with the down event as e1. The copy is
			// recycled because obtain takes it from a pool.
			MotionEvent cancelEvent = MotionEvent.obtain(event);
			cancelEvent.setAction(MotionEvent.ACTION_UP);
			detector.onTouchEvent(cancelEvent);
			cancelEvent.recycle();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (!touchScrolling) {
				return false;
			}
			SeekBarHost player = (SeekBarHost) getActivity();
			// e1 is the drag's down event, so a new x means a new drag. Its start value is then
			// read from the host seek bar.
			if (startX != e1.getX()) {
				startX = e1.getX();
				startProgress = player.getSeekBar().getProgress();
				lastSeekTime = System.currentTimeMillis();
				touchScrolling = true;
			}
			// Example: a 400 px cover, a start of 40 and a +100 px drag give an offset of 0.25, so
			// the value is 40 + 25 = 65. A -300 px drag gives 40 - 75 = -35, which is clamped to
			// 0.
			double offset = (e2.getX() - e1.getX()) / (float) (coverViewRef
					.getWidth());
			int value = (int) (startProgress + Math.floor(100 * (offset)));
			value = Math.min(Math.max(value, 0), 100);
			seekValue = value;
			player.getSeekBar().setProgress(value);
			// A preview is sent only when more than 50 ms have passed since the previous scroll
			// event, that is, when the finger slows or pauses; the final value goes out on lift.
			if (System.currentTimeMillis() - lastSeekTime > 50) {
				seekPreview(value);
			}
			lastSeekTime = System.currentTimeMillis();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent ev) {
			// Taps toggle the panel only when it has content. The toggle uses INVISIBLE, so the
			// layout does not shift.
			if (shouldShowAddControls()) {
				if (addControls.getVisibility() == View.VISIBLE) {
					addControls.setVisibility(View.INVISIBLE);
				} else {
					addControls.setVisibility(View.VISIBLE);
				}
				addPanelShown = addControls.getVisibility() == View.VISIBLE;
			}
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns the state from before this event. True consumes events during a capture
			// drag, including the lift that ends it, while false lets SlidingCoverView handle
			// swipes itself.
			boolean lastTouch = touchScrolling;
			// capture gesture ended
			if ((event.getAction() == MotionEvent.ACTION_UP || event
					.getAction() == MotionEvent.ACTION_CANCEL)
					&& touchScrolling) {
				// send command only if scrolling occur; the next drag sets startX again
				if (startX != 0)
					seekPreview(seekValue);
				startX = 0;
				// This pairs with onStartSeek() in onDoubleTap, and panel touches are re-enabled on
				// every drag end.
				playerController.onStopSeek();
				touchScrolling = false;
				if (isPanelPresent()) {
					slidingPanel.setTouchEnabled(true);
				}
			}
			// The detector sees every event, including the lift, after the capture state has been
			// cleared.
			detector.onTouchEvent(event);
			return lastTouch;
		}

		private void seekPreview(int value) {
			// The value is compared with playerState.getVolumeLevel(), the same value shown on the
			// host seek bar, so an unchanged value sends no command.
			if (value != playerState.getVolumeLevel()) {
				client.getStatusAsync(
						1,
						value,
						new ListenerTask<Integer>(getActivity(),
								getProgressView()));
			}
		}
	}

	/**
	 * Writes the favourite toggle chosen in onFavoriteClick to FavoritesDatabase and reports the
	 * resulting count.
	 */
	private class FavoriteToggleTask extends CallableTask<Integer> {
		private boolean favorite;
		public FavoriteToggleTask(Context context, boolean favorite) {
			super(context);
			this.favorite = favorite;
		}

		@Override
		public Integer execute() {
			// Adds or removes the track by artist and title, then returns the new number of
			// favourites.
			if (favorite) {
				FavoritesDatabase.getInstance().addFavorite(
						playerState.getCurrentTrack().getArtist(),
						playerState.getCurrentTrack().getTitle());
			} else {
				FavoritesDatabase.getInstance().removeFavorite(
						playerState.getCurrentTrack().getArtist(),
						playerState.getCurrentTrack().getTitle());
			}
			return FavoritesDatabase.getInstance().count();
		}

		@Override
		public void onSuccess(Integer result) {
			// Passes the new count on through FavoritesDatabase.notifyFavsChanged.
			FavoritesDatabase.notifyFavsChanged(getActivity(), result);
			super.onSuccess(result);
		}

		@Override
		public void showError(Exception ex) {
			// Restores the button to its state before the click.
			setFavoriteState(!favorite);
			super.showError(ex);
		}

	}

	private void refreshFavorite() {
		// Reads the favourite flag for the current artist and title through the client, then
		// updates the button on success.
		CallableTask<Boolean> task = new CallableTask<Boolean>(getActivity()) {
			@Override
			public Boolean execute() {
				return FavoritesDatabase
						.getInstance()
						.isFavorite(
								playerState.getCurrentTrack().getArtist(),
								playerState.getCurrentTrack().getTitle());
			}

			@Override
			public void onSuccess(Boolean isFav) {
				setFavoriteState(isFav);
				super.onSuccess(isFav);
			}
		};
		client.submitCall(task);
	}

	private void refreshPlayButtons() {
		// While restarting, the big button keeps the stop bitmap and the panel button is left as
		// it is.
		if (!restarting) {
			boolean media_play_pause = playerState.isPlaying();
			if (isPanelPresent()) {
				panelPlayPause.setPlaying(media_play_pause);
			}
			playPauseButton.setPlaying(media_play_pause);
		} else {
			if (stopBitmap == null) {
				stopBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_media_big_stop);
			}
			playPauseButton.setImageBitmap(stopBitmap);
		}
	}

	private void updateTimeDisplay(int position, int duration) {
		// A value of -1 keeps the maximum and the full time label, which is what the ticker and
		// restart pass. Times are seconds, so 125 shows "02:05".
		if (duration != -1) {
			progressBar.setMax(duration);
			fullTimeView.setText(DateUtils.formatElapsedTime(duration));
		}
		currentTimeView.setText(DateUtils.formatElapsedTime(position));
		// The position is skipped while the user holds the bar, so the tick doesn't move it under
		// the finger.
		if (!progressBar.isPressed()) {
			progressBar.setProgress(position);
		}
	}

	private void setButtonActive(ImageButton button, boolean active) {
		// Active buttons get the accent color and inactive ones get the unhighlight color.
		button.setColorFilter(active ? activeFilter : inactiveFilter);
	}

	private void refreshCaptureState() {
		if (playerState.isRepeat()) {
			captureAnimation.start();
			radioCapButton.setText(R.string.radio_capture_on);
		} else {
			// Stopping alone would leave the frame the animation was on, so the first frame is
			// selected again.
			captureAnimation.stop();
			captureAnimation.selectDrawable(0);
			radioCapButton.setText(R.string.radio_capture_off);
		}
	}

	/**
	 * Keeps the track position moving between player reports and sends user seeks.
	 */
	private class ProgressUpdater implements OnSeekBarChangeListener,
			Runnable {
		private boolean running;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Sends status call 31 with the chosen second. It then updates the local position and
			// label at once, without waiting for a broadcast.
			client
					.getStatusAsync(
							31,
							seekBar.getProgress(),
							new ListenerTask<Integer>(getActivity(),
									getProgressView()));
			playerState.setVolume(seekBar.getProgress());
			currentTimeView.setText(DateUtils.formatElapsedTime(seekBar
					.getProgress()));
		}

		@Override
		public void run() {
			// The tick advances only for a non-radio track that is playing while connected;
			// otherwise it just reschedules.
			if (!playerState.isShuffle()
					&& playerState.isPlaying()
					&& connected) {
				// Example: for a 180 s track, position 179 becomes 180, and the next tick gives
				// 181 > 180, which wraps to 0.
				int progress = playerState.getVolume() + 1;
				if (progress > playerState.getPlayIndex()) {
					progress = 0;
				}
				playerState.setVolume(progress);
				// The state advances even when the fragment is not resumed; the views update only
				// while it is resumed.
				if (isResumed()) {
					updateTimeDisplay(progress, -1);
				}
			}
			// Reschedules every time, so the loop runs until stop removes the callback.
			schedule();
		}

		public void start() {
			// The guard keeps repeated calls from posting a second tick loop.
			if (running) {
				return;
			}
			loadProgress();
			schedule();
			running = true;
		}

		public void stop() {
			if (!running) {
				return;
			}
			// progressUpdater is this same object, so every pending tick is removed.
			handler.removeCallbacks(progressUpdater);
			running = false;
		}

		private void schedule() {
			handler.postDelayed(this, 1000);
		}

		private void loadProgress() {
			ListenerTask<Integer> task = new ListenerTask<Integer>(
					getActivity(), getProgressView()) {
				@Override
				public void onSuccess(Integer result) {
					playerState.setVolume(result);
					super.onSuccess(result);
				}
			};
			// Asks once for status 31 and stores the result as the track position.
			client.getStatus(31, task);
		}
	}

	/**
	 * Stops playback through the client; on success it resets the position to 0 and shows the stop
	 * icon for 1500 ms.
	 */
	void restartTrack() {
		ListenerTask<Boolean> task = new ListenerTask<Boolean>(getActivity(),
				getProgressView()) {
			@Override
			public void onSuccess(Boolean result) {
				restarting = true;
				playerState.setVolume(0);
				updateTimeDisplay(0, -1);
				refreshPlayButtons();
				// After 1500 ms the flag clears and the buttons return to the playing state.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						restarting = false;
						refreshPlayButtons();
					}
				}, 1500);
				super.onSuccess(result);
			}
		};
		client.stop(task);
	}

	void onSeekSkip(View view, PageDirection direction) {
		UpdateService.acquire();
		ListenerTask<Interval> task = new ListenerTask<Interval>(
				getActivity(), getProgressView()) {
			@Override
			public void onSuccess(Interval result) {
				super.onSuccess(result);
				// Without a panel, a non-null result makes the playlists fragment reload.
				if (!isPanelPresent() && result != null) {
					PlaylistsFragment fragment = GeneralActivity.findPlaylistsFragment(
							getActivity(), getFragmentManager());
					if (fragment != null) {
						fragment.requestReload();
					}
				}
			};
		};
		if (direction == PageDirection.Next) {
			client.playNext(task);
		} else {
			client.playPrevious(task);
		}
	}

	void onPlaylistsClick(View view) {
		String playlistsTag = activity
				.getString(R.string.fragment_tag_playlists);
		PlaylistsFragment playlistsFragment = (PlaylistsFragment) Utils
				.findSupportFragmentByTagOf(getFragmentManager(),
						playlistsTag);
		if (playlistsFragment != null) {
			playlistsFragment.onPanelButtonClick(view);
		}
	}

	Void rateTrack(final int index) {
		// Captured before the call, so the rating goes to the track that was current when the user
		// rated, even if the song changes before the reply.
		final Track track = playerState.getCurrentTrack();
		ListenerTask<Void> task = new ListenerTask<Void>(getActivity(),
				getProgressView()) {
			@Override
			public void onSuccess(final Void result) {
				track.applyRating(index);
				super.onSuccess(result);
			}
		};
		// Returns whatever the client returns for the rating call; the local rating changes only
		// on success.
		return client.setTrackRating(track.getId(),
				track.getListId(), index, task);
	}

	boolean onPanelToggle(View v) {
		if (isPanelPresent()) {
			// With a panel, this toggles it between expanded and collapsed.
			if (slidingPanel.getPanelState() == PanelState.EXPANDED) {
				slidingPanel.setPanelState(PanelState.COLLAPSED);
			} else {
				slidingPanel.setPanelState(PanelState.EXPANDED);
			}
		} else {
			// Without a panel, the playlists fragment's own panel is toggled instead.
			PlaylistsFragment fragment = GeneralActivity.findPlaylistsFragment(getActivity(),
					getFragmentManager());
			fragment.togglePlaylistPanel();
		}
		return true;
	}

	boolean onPanelLongClick(View v) {
		// A long click acts only on a present panel that is not expanded; otherwise it returns
		// false so the click is not consumed.
		if (isPanelPresent() && slidingPanel.getPanelState() != PanelState.EXPANDED) {
			// Clears the pressed state left by the long press before the playlists panel toggles.
			v.setPressed(false);
			PlaylistsFragment fragment = GeneralActivity.findPlaylistsFragment(getActivity(),
					getFragmentManager());
			fragment.togglePlaylistPanel();
			return true;
		}
		return false;
	}

	void onStopClick(View v) {
		UpdateService.acquire();
		ListenerTask<Boolean> task = new ListenerTask<Boolean>(getActivity(),
				getProgressView());
		client.pause(task);
	}

	@Override
	public void reset() {
	}

	@Override
	public void onListsChanged(Intent intent) {
	}

	public void onStopped() {
	}

	/**
	 * Replaces a TextView's text with a 200 ms fade out and a 200 ms fade in; a newer text given
	 * during the fade-out is the one shown.
	 */
	private static class TextFadeListener extends AnimatorAdapter {
		private TextView textView;
		private String pendingText;
		private boolean fading;

		public TextFadeListener(TextView textView) {
			this.textView = textView;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// The end of the fade-out sets the pending text and starts the fade-in. The fade-in
			// runs on the same ViewPropertyAnimator, which keeps this listener, so its end arrives
			// here with fading false.
			if (fading) {
				fading = false;
				textView.setText(pendingText);
				textView.animate().alpha(1).setDuration(200);
			} else {
				textView.clearAnimation();
			}
		}

		public void fadeToText(String text) {
			// The latest text is always stored first, so a call during a running fade-out changes
			// what appears.
			pendingText = text;
			CharSequence current = textView.getText();
			// No animation runs when the text already matches.
			if (current.equals(pendingText)) {
				return;
			}
			textView.animate().alpha(0).setDuration(200)
					.setListener(this);
			fading = true;
		}

	}
}
