/*
 * Gathers what is known about the remote player: current track, control-panel flags, volume,
 * playlists, queue, timer, artwork and connection profile. Playlists live in a PlaylistMap that
 * each setPlaylists rebuilds, and currentIndex (the current track's place within its playlist) is
 * recomputed when the track, the playlists or a playlist's tracks change. setTrack and setVolume
 * write into the PlayerFlags object, so setFlags must come before them. Most track accessors
 * dereference the track, so a track must be set before they are used. setTrack, setFlags and
 * setPlaylists stamp lastUpdate.
 */
package com.pelmeren.aimp.rc.model;

import java.util.ArrayList;
import java.util.List;

import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.queue.QueueState;
import com.pelmeren.aimp.rc.scheduler.ScheduleState;
import com.pelmeren.aimp.rc.sync.LoadException;

public class PlaybackState2 implements Stateful {
	private static final String TAG = PlaybackState2.class.getSimpleName();

	// player state
	private Track		track;
	private PlayerFlags	playerFlags;
	private int			volume;

	private final QueueState			queue;

	// playlists
	private PlaylistMap playlists;

	/**
	 * Stays -1 until the track is found in a loaded playlist; updateCurrentIndex leaves it
	 * unchanged when that playlist is missing or has no tracks.
	 */
	private int				currentIndex = -1;

	// scheduler
	private ScheduleState timer;

	private CoverArt		artwork;
	private ConnectionProfile player;
	private boolean			ready;
	private long lastUpdate;

	/**
	 * Starts with an empty playlist map, an empty queue and an artwork holder with no bitmaps;
	 * track, flags and timer stay null until set.
	 */
	public PlaybackState2() {
		playlists = new PlaylistMap(new ArrayList<Playlist>());
		queue = new QueueState();
		artwork = new CoverArt();
	}

	public void setPlayer(ConnectionProfile player) {
		this.player = player;
	}

	public ConnectionProfile getPlayer() {
		return player;
	}

	public void setTimer(ScheduleState timer) {
		this.timer = timer;
	}

	public ScheduleState getTimer() {
		return timer;
	}

	public boolean hasTimer() {
		return timer != null;
	}

	/**
	 * Wall-clock milliseconds, written only by setTrack, setFlags and setPlaylists.
	 */
	private void markUpdated() {
		lastUpdate = System.currentTimeMillis();
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public Playlist getPlaylist(int playlistId) {
		return playlists.getById(playlistId);
	}

	public boolean hasPlaylist(int playlistId) {
		return getPlaylist(playlistId) != null;
	}

	/**
	 * Returns the playlist's position in list order, not a track index; throws LoadException when
	 * no playlist has the id.
	 */
	public int getPlaylistIndex(int playlistId) throws LoadException {
		return playlists.indexOfId(playlistId);
	}

	/**
	 * Scans playlists in list order and returns the first track whose index equals filePosition;
	 * playlists without loaded tracks are skipped, and null means no match anywhere.
	 */
	public Track2 findTrack(int filePosition) {
		for (Playlist playlist : getPlaylists()) {
			Track2 result = findTrackIn(filePosition, playlist);
			if (result != null) return result;
		}
		return null;
	}

	public Track2 findTrackIn(int filePosition, Playlist playlist) {
		if (!playlist.hasTracks()) return null;

		for (Track2 track : playlist.getTracks()) {
			if (track.getIndex() == filePosition) {
				return track;
			}
		}
		return null;
	}

	/**
	 * Uses the current track's playlist id, so the result is that playlist's position in the list;
	 * it is -1 when the track is unknown, when currentIndex is -1 or when the id is missing. A
	 * track must be set, since getTrackId runs first.
	 */
	public int getTrackIndex() {
		int trackId = getTrackId();
		if (isUnavailable()) return -1;
		try {
			return getPlaylistIndex(trackId);
		} catch (LoadException e) {
			return -1;
		}
	}

	/**
	 * Needs setFlags first: the track's index is copied into the flags' mode, which
	 * getCurrentTrackId reads back.
	 */
	public void setTrack(Track track) {
		this.track = track;
		updateCurrentIndex(track);

		playerFlags.setMode(track.getIndex());
		playerFlags.setShuffle(track.getDuration() == 0);
		markUpdated();
	}

	/**
	 * The track's position field holds its playlist id, so it serves as the lookup key here.
	 */
	private void updateCurrentIndex(Track2 track) {
		Playlist playlist = getPlaylist(track.getPosition());
		if (playlist != null && playlist.hasTracks()) {
			currentIndex = indexOfTrack(track, playlist);
		}
	}

	// position in playlist
	public int indexOfTrack(Track2 track, Playlist playlist) {
		int idx = 0;
		for (Track2 t : playlist.getTracks()) {
			if (track.equals(t)) return idx;
			++idx;
		}
		return -1;
	}

	/**
	 * A flags secondaryIndex of -1 counts as unset, and the current track then supplies the value.
	 */
	public int getPlayIndex() {
		return playerFlags.getSecondaryIndex() != -1 ? playerFlags.getSecondaryIndex() : ((Track)track).getDuration();
	}

	/**
	 * The flags' index overrides the stored volume unless it is -1; setVolume writes both, so
	 * after setVolume(40) this returns 40.
	 */
	public int getVolume() {
		return playerFlags.getIndex() != -1 ? playerFlags.getIndex() : volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
		playerFlags.setIndex(volume);
	}

	public PlayerFlags getFlags() { return playerFlags; }

	public void setFlags(PlayerFlags playerFlags) {
		this.playerFlags = playerFlags;
		markUpdated();
	}

	public List<Playlist> getPlaylists() {
		return playlists.getAll();
	}

	/**
	 * The given list is wrapped by the new map, not copied.
	 */
	public void setPlaylists(List<Playlist> playlists) {
		this.playlists = new PlaylistMap(playlists);
		if (track != null) { // current index might have changed
			updateCurrentIndex(track);
		}
		markUpdated();
	}

	/**
	 * The playlist with this id must already be in the map. The queue then links the same tracks
	 * to the playlist id, and currentIndex is refreshed because the current track may be among the
	 * new tracks.
	 */
	public void addTracks(List<Track2> tracks, int playlistId) {
		Playlist playlist = getPlaylist(playlistId);
		playlist.setTracks(tracks);
		queue.linkTracks(tracks, playlistId);

		if (track != null) {
			updateCurrentIndex(track);
		}
	}

	/**
	 * Call after setPlaylists, since queue groups are rebuilt from the playlists held at this
	 * moment.
	 */
	public void setQueue(List<RepeatInfo> queue) {
		getQueue().setItems(queue);
		getQueue().refreshGroups(playlists.getAll());
	}

	public Track getCurrentTrack() {
		return (Track)track;
	}

	public QueueState getQueue() {
		return queue;
	}

	/**
	 * Needs a track; unknownTrack() placeholders and tracks not located in their playlist both
	 * count as unavailable.
	 */
	public boolean isUnavailable() {
		return getCurrentTrack().isUnknown() || getCurrentIndex() == -1;
	}

	public boolean isPlaying() {
		return playerFlags.isPlaying();
	}

	public boolean isShuffle() {
		return playerFlags.isShuffle();
	}

	public boolean isRepeat() {
		return playerFlags.isRepeat();
	}

	public boolean isPaused() {
		return playerFlags.isPaused();
	}

	public boolean isStopped() {
		return playerFlags.isStopped();
	}

	/**
	 * Reads the flags' volume field, unlike getVolume, which reads the flags' index or the stored
	 * volume.
	 */
	public int getVolumeLevel() {
		return playerFlags.getVolume();
	}

	public int getTrackId() {
		return track.getPosition();
	}

	public int getPlayMode() {
		return playerFlags.getMode();
	}

	// The current track's id; the flags keep it as mode.
	public int getCurrentTrackId() {
		return getPlayMode();
	}

	// The current track's playlist id; the track keeps it as position.
	public int getCurrentPlaylistId() {
		return getTrackId();
	}

	public String getTrackTitle() {
		return track.getTitle();
	}

	public String getTrackAlbum() {
		return track.getArtist();
	}

	public String getTrackUrl() {
		return track.getAlbum();
	}

	// position in playing list
	public int getCurrentIndex() {
		return currentIndex;
	}

	public CoverArt getArtwork() {
		return artwork;
	}

	/**
	 * Null clears the bitmaps of the current holder instead of replacing it, so getArtwork never
	 * returns null and anyone holding that CoverArt sees it emptied.
	 */
	public void setArtwork(CoverArt artwork) {
		if (artwork == null) {
			this.artwork.setSmall(null);
			this.artwork.setLarge(null);
		} else {
			this.artwork = artwork;
		}
	}

	public String getArtist() {
		return track != null ? track.getCoverUri() : null;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}
}
