/*
 * Holds the client's view of the remote player: playlists, panel state, queue manager, current
 * song with its index in its playlist, cover art and connection profile. Setting the song, the
 * panel or the playlists stamps the update time. A song may arrive naming a pending playlist that
 * is not loaded yet. It then keeps the previous list id until setPlaylists installs the new lists,
 * applies the pending id and recomputes the song index. Most getters delegate to the panel state
 * or the current song and need those to have been set.
 */
package com.pelmeren.aimp.rc.aimp.storage;

import com.pelmeren.aimp.rc.aimp.PlaylistNotFoundException;
import com.pelmeren.aimp.rc.queue.QueueManager;
import com.pelmeren.aimp.rc.settings.profiles.ConnectionProfile;

import java.util.ArrayList;
import java.util.List;

public class AimpState implements PlaylistsHolder {
	private static final String TAG = AimpState.class.getSimpleName();
	
	/**
	 * Sentinel meaning the current song has no playlist waiting to be loaded.
	 */
	public static final long NO_PENDING_ID = Long.MAX_VALUE;
	
	
	private SimplePlaylistsHolder mPlaylistsHolder;
	private PanelState mPanelState;
	private QueueManager mQueueManager;

	private ConnectionProfile mConnectionProfile;
	private ReceivedSongInfo mCurrentSong;
	private CoverArt mCoverArt;
	private int mSongIndex;
	
	private long mUpdateTime;
	private int mSongProgress;

	
	public AimpState() {
		mPlaylistsHolder = new SimplePlaylistsHolder(new ArrayList<Playlist>());
		mQueueManager = new QueueManager(this);
		mCoverArt = new CoverArt();
		// Stays -1 until calcSongIndex finds the song. If a later search finds nothing, it is -1
		// again.
		mSongIndex = -1;
	}
	
	public void setConnectionProfile(ConnectionProfile aConnectionProfile) {
		this.mConnectionProfile = aConnectionProfile;
    }

	public ConnectionProfile getConnectionProfile() {
		return mConnectionProfile;
	}
	
	/**
	 * Sets the timestamp value of current state
	 */
	private void updateTime() {
		mUpdateTime = System.currentTimeMillis(); 
	}

	/**
	 * Returns the timestamp value of last state update
	 */
	public long getUpdateTime() {
		return mUpdateTime;
	}

	/**
	 * Returns playlist for given playlist id, or null if one can't be found
	 */
	@Override
	public Playlist getPlaylist(final long listId) {
		return mPlaylistsHolder.getPlaylist(listId);
	}

	/**
	 * Checks if a playlist for given playlist id exists
	 */
	public boolean hasPlaylist(long aListId) {
		return getPlaylist(aListId) != null;
	}
    
    @Override
    public int getPlaylistIndexById(long aId) throws PlaylistNotFoundException{
        return mPlaylistsHolder.getPlaylistIndexById(aId);
    }

	public List<Song> getPlaylistSongs(int aListIndex) {
		try {
			return mPlaylistsHolder.getPlaylists().get(aListIndex).getSongs();
		} catch (IndexOutOfBoundsException e) {
			// Rethrown with a prefixed message, with the original message appended after it.
			throw new IndexOutOfBoundsException("Asked for non-existing list!" + e.getMessage());
		}
	}

	public Song getSong(int aListIndex, int aSongIndex) {
		return mPlaylistsHolder.getPlaylists().get(aListIndex).getSongs().get(aSongIndex);
	}

	
	public int getPlaylistIndex(){
		try {
            // The active playlist is taken from the current song's list id, not the panel's, so
            // this needs a current song. An id that is not found becomes IllegalStateException.
            return getPlaylistIndexById(getPlaylistId());
        } catch (PlaylistNotFoundException e) {
            throw new IllegalStateException("Active playlist's index not found.");
        }
	}

	public void setCurrentSong(ReceivedSongInfo aCurrentSong) {
		// Stays zero when there was no previous song.
		long oldPlaylistId = 0;
		if (getCurrentSong() != null)
			oldPlaylistId = mCurrentSong.getListId();
		// Assigned before calcSongIndex because getPlaylistIndex reads the list id from
		// mCurrentSong.
		this.mCurrentSong = aCurrentSong;
		if (aCurrentSong.getPendingListId() == NO_PENDING_ID){
			calcSongIndex(aCurrentSong);
		} else {
			// With a pending list, the new song is treated as belonging to the previous song's
			// list until setPlaylists moves it. For example, if the previous song was in list 5
			// and the new song is pending list 9, it stays in 5 until then. mSongIndex keeps its
			// old value meanwhile.
			aCurrentSong.setListId(oldPlaylistId);
		}
		updateTime();
	}

	private void calcSongIndex(ReceivedSongInfo aSong) {
		int index = 0;
		mSongIndex = -1;
		// Linear search by song id: the first match wins, and no match leaves -1.
		for (Song song : getPlaylistSongs(getPlaylistIndex())) {
			if (aSong.getId() == song.getId()){
				mSongIndex = index;
				break;
			}
			index++;
		}
	}

	/**
	 * Gets the song's duration received with the panel state, or the current
	 * song's own duration if the panel state doesn't provide one.
	 */
	public int getSongDuration() {
		int remoteProgress;
		// -1 marks a value the panel state did not provide.
		if (mPanelState.getSongDuration() != -1 ){
			remoteProgress = mPanelState.getSongDuration();
		} else {
			remoteProgress = mCurrentSong.getDuration();
		}
		return remoteProgress;
	}
	
	/**
	 * Gets the song's progress received with the panel state, or the locally
	 * set progress if the panel state doesn't provide one.
	 */
	public int getSongProgress() {
		int remoteProgress;
		if (mPanelState.getSongProgress() != -1 ){
			remoteProgress = mPanelState.getSongProgress();
		} else {
			remoteProgress = this.mSongProgress;
		}
		return remoteProgress;
	}

	public void setSongProgress(int aSongProgress) {
		mSongProgress = aSongProgress; 
		// Writing both means the panel value is no longer -1, so getSongProgress then returns this
		// value.
		mPanelState.setSongProgress(aSongProgress);
	}
	
	public PanelState getPanelState() {
		return mPanelState;
	}

	public void setPanelState(PanelState aPanelState) {
		this.mPanelState = aPanelState;
		updateTime();
	}
	
	@Override
	public List<Playlist> getPlaylists(){
	    return mPlaylistsHolder.getPlaylists();
	}

	public void setPlaylists(List<Playlist> aPlaylists) {
		// The pending list id is applied only after the new lists are in place, since
		// calcSongIndex searches them.
		this.mPlaylistsHolder = new SimplePlaylistsHolder(aPlaylists);
		if (mCurrentSong != null && mCurrentSong.getPendingListId() != NO_PENDING_ID){
			mCurrentSong.setListId(mCurrentSong.getPendingListId());
			calcSongIndex(mCurrentSong);
			// Cleared so that later setCurrentSong calls compute the index immediately.
			mCurrentSong.setPendingListId(NO_PENDING_ID);
		}
		updateTime();
	}

	public ReceivedSongInfo getCurrentSong() {
		return mCurrentSong;
	}

	public QueueManager getQueueManager() {
		return mQueueManager;
	}
	
	//////////////////////////////////////////////////////////////////////////////
	///////////////////////  A I M P   s t a t e    d a t a  ///////////////////
	//////////////////////////////////////////////////////////////////////////////
	public boolean isPlaying(){
		return mPanelState.isPlaying();
	}
	
	public boolean isRadio(){
		return mPanelState.isRadio();
	}

	public boolean isExiting(){
		return mPanelState.isExiting();
	}
	
	public void setExiting(boolean aExiting) {
		mPanelState.setExiting(aExiting);
	}

	public boolean isRadioCapture() {
		return mPanelState.isRadioCapture();
	}
	
	public boolean isRepeat() {
		return mPanelState.isRepeat();
	}
	
	public boolean isShuffle() {
		return mPanelState.isShuffle();
	}
	
	public int getVolume() {
		return mPanelState.getVolume();
	}

	public long getPlaylistId() {
		// Taken from the current song, not from the panel state's own playlist id.
		return mCurrentSong.getListId();
	}

	public int getTrackId(){
		return mPanelState.getTrackId();
	}
	
	////////////////////////////////////////////////////////////////////////
	////////////////////// C u r r e n t    s o n g   ////////////////////
	////////////////////////////////////////////////////////////////////////
	public String getFormattedLength() {
		return mCurrentSong.getFormattedLength();
	}

	public String getTitle() {
		return mCurrentSong.getTitle();
	}

	public String getArtist() {
		return mCurrentSong.getArtist();
	}

	public String getAlbum() {
		return mCurrentSong.getAlbum();
	}

	public String getGenre() {
		return mCurrentSong.getGenre();
	}

	public int getRating(){
		return mCurrentSong.getRating();
	}
	
	public int getTrackIndex(){
		return mSongIndex;
	}
	
	public CoverArt getCoverArt() {
		return mCoverArt;
	}

	public void setCoverArt(CoverArt coverArt) {
		// A null cover clears the bitmaps on the existing object instead of dropping it. As a
		// result, getCoverArt never returns null, and references held elsewhere see the cleared
		// state.
		if (coverArt == null){
			mCoverArt.setCover(null);
			mCoverArt.setPreview(null);
		} else {
			mCoverArt = coverArt;
		}
	}
	
	public String getCoverName() {
		// Null-safe, unlike the other current-song getters.
		return mCurrentSong != null ? mCurrentSong.getCoverName() : null;
	}
}
