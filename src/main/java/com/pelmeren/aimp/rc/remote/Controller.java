/*
 * Turns player commands and queries into JSON-RPC calls and parses each reply into app objects
 * such as playlists, songs, queue items, panel state and track info. Most public methods wrap
 * their work in a ControllerTask and pass it to submitTask, which runs it on a two-thread
 * executor. A task built with a listener runs asynchronously: the method returns null and the
 * result, exception and finish signal go to the listener. With a null listener the caller blocks
 * and gets the value, or an unchecked wrapper of the failure. Every task shares the connection
 * profile, cached URL and client, which setConnectionProfile swaps and closeExecutor shuts down.
 */
package com.pelmeren.aimp.rc.remote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelmeren.aimp.rc.aimp.PlaylistNotFoundException;
import com.pelmeren.aimp.rc.aimp.storage.CoverArt;
import com.pelmeren.aimp.rc.aimp.storage.PanelState;
import com.pelmeren.aimp.rc.aimp.storage.Playlist;
import com.pelmeren.aimp.rc.aimp.storage.PlaylistsHolder;
import com.pelmeren.aimp.rc.aimp.storage.ReceivedSongInfo;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.aimp.storage.location.FullTrackLocationInfo;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.misc.Version;
import com.pelmeren.aimp.rc.queue.QueueItem;
import com.pelmeren.aimp.rc.remote.json.JSONRPCException;
import com.pelmeren.aimp.rc.remote.json.JSONRPCHttpClient;
import com.pelmeren.aimp.rc.settings.profiles.ConnectionProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Controller implements ServerData {
    /**
     * Sorts playlists with String.compareTo on their titles, which compares char codes, so the
     * order is case-sensitive: "Zed" sorts before "abc" because uppercase letters have lower
     * codes.
     */
    public static final Comparator<Playlist> ALPHABET_COMPARATOR = new Comparator<Playlist>() {
        @Override
        public int compare(final Playlist lhs, final Playlist rhs) {
            return lhs.getTitle().compareTo(rhs.getTitle());
        }
    };
    /**
     * Passed as a cover width or height, a 0 makes getRawCoverName leave out cover_width and
     * cover_height, so GetCover is called with only the track id.
     */
    public static final int COVER_DONT_CHANGE = 0;
    /**
     * Passed as a cover width or height, -1 makes getRawCoverName skip the GetCover call and
     * return null; STATUS_GET has the same value, which is why getTrackInfo gets no cover name.
     */
    public static final int COVER_DISABLE = -1;
    public static final String TAG = "Controller";
    private static final String PLAYLIST_ID = "playlist_id";
    private static final String TRACK_ID = "track_id";
    /**
     * Given to every JSONRPCHttpClient that getAdjustedClient builds, both the shared client and
     * the short-lived ones made for version checks.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Sentinel for manageStatus meaning "read only": when the value equals it, no "value"
     * parameter is sent, so a status can never be set to -1.
     */
    private static final int STATUS_GET = -1;
    /**
     * A fixed pool of two threads, so at most two tasks run at once and later submissions wait in
     * the pool's queue; shutting it down makes submitTask see RejectedExecutionException.
     */
    private ExecutorService mExecutor;
    private ConnectionProfile mConnectionProfile;
    private JSONRPCHttpClient mClient;
    /**
     * Cached copy of the profile URL, returned by getServerUrl and refreshed together with the
     * client in setConnectionProfile.
     */
    private String mUrl;

    public Controller(ConnectionProfile profile) {
        mConnectionProfile = profile;
        mUrl = profile.getUrl();
        mClient = getAdjustedClient(profile);
        mExecutor = Executors.newFixedThreadPool(2);
    }

    /**
     * Static so the static getVersionsExplicit can build a separate client for any profile without
     * a Controller instance.
     */
    private static JSONRPCHttpClient getAdjustedClient(ConnectionProfile profile) {
        return new JSONRPCHttpClient(profile.getUrl(), profile, CONNECTION_TIMEOUT);
    }

    /**
     * Fetches an image by plain HTTP GET at the host root URL plus name, rather than by JSON-RPC,
     * and returns it with a scaled preview; in async mode the return value is null and the
     * CoverArt goes to the listener.
     */
    public CoverArt getCover(final String name, final CoverOptions coverOptions, OnResultListener<CoverArt> listener) {
        final ControllerTask<CoverArt> task = new ControllerTask<CoverArt>(listener) {
            @Override
            public boolean onStartCheck() {
                // An empty or null name stops the task before doRequest: a sync caller gets null,
                // and an async listener gets an IllegalArgumentException with toasts suppressed,
                // then finish from call's finally block.
                if (TextUtils.isEmpty(name)) {
                    if (isAsync()) {
                        getListener().setSuppressToasts(true);
                        getListener().setException(new IllegalArgumentException("Cover name is null."));
                    }

                    return false;
                }

                return true;
            }

            // Sends the GET through the RemoteClient under mClient, so it goes to whatever profile
            // setConnectionProfile last gave that client.
            private InputStream getCoverInput(String coverUrl) throws IOException, AuthenticationException {
                HttpResponse response = mClient.getRemoteClient().makeGetRequest(coverUrl);
                HttpEntity entity = response.getEntity();

                return entity.getContent();
            }

            @Override
            public CoverArt doRequest() throws Exception {
                String coverUrl = mConnectionProfile.getHostRootUrl() + name;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // BitmapFactory only decodes into a reused inBitmap when the options ask for a
                // mutable bitmap; inSampleSize 1 keeps full resolution.
                options.inMutable = true;
                options.inSampleSize = 1;
                Bitmap mainCover;

                // BitmapFactory throws IllegalArgumentException when the reuse bitmap cannot hold
                // the decoded image; the retry passes null so a new bitmap is allocated, and it
                // makes a second GET because the first stream is already closed.
                try {
                    mainCover = getCoverBitmap(coverUrl, options, coverOptions.mReuseBitmap);
                } catch (IllegalArgumentException e) {
                    mainCover = getCoverBitmap(coverUrl, options, null);
                }

                // The preview is a separate scaled copy at the requested size, made with filtering
                // off, while the full-size bitmap is kept as the main cover.
                Bitmap preview = Bitmap.createScaledBitmap(mainCover,
                        coverOptions.mPreviewWidth, coverOptions.mPreviewHeight, false);
                return new CoverArt(mainCover, preview);
            }

            private Bitmap getCoverBitmap(String url, BitmapFactory.Options options, Bitmap reuseBitmap) throws Exception {
                // The same options object serves both attempts, so inBitmap must be reassigned
                // each time; this is how the retry clears the reuse target.
                options.inBitmap = reuseBitmap;

                InputStream inputStream = getCoverInput(url);
                try {
                    return BitmapFactory.decodeStream(inputStream, null, options);
                } finally {
                    // Closing in finally releases the response stream even when decoding throws,
                    // before the retry opens a new one.
                    inputStream.close();
                }
            }

            @Override
            public boolean onAsyncHandleException(Exception e) {
                //do not show toasts on server unavailability
                getListener().setSuppressToasts(!isRpcException(e));

                return super.onAsyncHandleException(e);
            }

            @Override
            public String getRpcMethod() {
                // No JSON-RPC method applies, because the cover is fetched by plain GET.
                return null;
            }
        };

        return submitTask(task);
    }

    /**
     * Async wrapper over getRawCoverName; a -1 dimension yields a null result, and every failure
     * reaches the listener with toasts suppressed.
     */
    public String getCoverName(final int trackId, int width, int height, OnResultListener<String> listener) {
        final ControllerTask<String> task = new ControllerTask<String>(listener) {
            @Override
            public String doRequest() throws Exception {
                return getRawCoverName(trackId, width, height);
            }

            @Override
            public boolean onAsyncHandleException(Exception e) {
                //do not show toasts for all exceptions (usually, cover is not found)
                getListener().setSuppressToasts(true);

                return super.onAsyncHandleException(e);
            }

            @Override
            public String getRpcMethod() {
                return null;
            }
        };

        return submitTask(task);
    }

    /**
     * Example: (5, 0, 0) sends {track_id: 5}; (5, 200, 150) also sends cover_width 200 and
     * cover_height 150; (5, -1, 100) sends nothing and returns null. The album_cover_uri read from
     * the reply is the kind of name getCover appends to the host root URL.
     */
    private String getRawCoverName(int trackId, int width, int height) throws JSONException, JSONRPCException, IOException, AuthenticationException {
        String string = null;
        if (height != -1 && width != -1) {
            JSONObject params = new JSONObject();
            params.put(TRACK_ID, trackId);

            //check for "do not resize" constant
            if (width != COVER_DONT_CHANGE && height != COVER_DONT_CHANGE) {
                params.put("cover_width", width);
                params.put("cover_height", height);
            }

            JSONObject remInfo = mClient.callJSONObject("GetCover", params);
            string = remInfo.getString("album_cover_uri");
        }
        return string;
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones, and the shared client is closed
     * too, so this Controller cannot be used afterwards; later submissions are rejected and
     * handled in submitTask.
     */
    public void closeExecutor() {
        mExecutor.shutdownNow();
        mClient.close();
    }

    public boolean isClosed() {
        // True once closeExecutor has run, because shutdownNow marks the executor as shut down.
        return mExecutor == null || mExecutor.isShutdown();
    }

    public PanelState getPanelState(final OnResultListener<PanelState> listener) {
        final ControllerTask<PanelState> task = new ControllerTask<PanelState>(listener) {
            @Override
            public PanelState doRequest() throws Exception {
                // Sends an empty params object; parsePanelState then reads only the keys present
                // in the reply.
                JSONObject state = mClient.callJSONObject(getRpcMethod(), new JSONObject());
                return parsePanelState(state);
            }

            @Override
            public String getRpcMethod() {
                return "GetPlayerControlPanelState";
            }
        };

        return submitTask(task);
    }

    private List<Song> getPlaylist(long playlistId) throws Exception {
        return getPlaylist(playlistId, mClient);
    }

    /**
     * Song fields are read by position, so the reply arrays must follow the fields list order
     * (title, artist, duration, id, album, genre, then foldername if supported); reordering the
     * list without changing the indexes below breaks parsing. The client is a parameter so callers
     * can choose which client sends the request.
     */
    private List<Song> getPlaylist(long playlistId, JSONRPCHttpClient client) throws Exception {
        String[] fields = {"title", "artist", "duration", "id", "album", "genre"};
        JSONObject params = new JSONObject();
        params.put(PLAYLIST_ID, playlistId);
        for (String field : fields) {
            // JSONObject.accumulate turns repeated values under one key into a JSON array, so
            // "fields" goes out as an array of names.
            params.accumulate("fields", field);
        }

        // Reads the plugin version stored in the profile, so the profile's versions must be filled
        // in before playlists are loaded. The flag is computed once so the request and the parsing
        // below agree on whether index 6 exists.
        final Version currentVersion = mConnectionProfile.getVersions().getPluginVersion();
        boolean supportsGroupingByFolder = Utils.isFolderGroupingSupported(currentVersion);
        if (supportsGroupingByFolder) {
            params.accumulate("fields", "foldername");
        }

        JSONObject remInfo = client.callJSONObject("GetPlaylistEntries", params);
        JSONArray entries = remInfo.getJSONArray("entries");
        List<Song> songs = new ArrayList<Song>(entries.length());

        JSONArray tempSongInfo;
        Song tempSong;
        for (int i = 0; i < entries.length(); i++) {
            tempSongInfo = entries.getJSONArray(i);
            tempSong = new Song();
            tempSong.setTitle(tempSongInfo.getString(0));
            // Many songs share an artist, genre or folder, so interning keeps one String instance
            // per distinct value instead of one per song; titles and albums are not interned.
            tempSong.setArtist(tempSongInfo.getString(1).intern());
            // Integer division by 1000 truncates, e.g. 215900 becomes 215.
            tempSong.setDuration(tempSongInfo.getInt(2) / 1000);
            tempSong.setId(tempSongInfo.getInt(3));
            tempSong.setAlbum(tempSongInfo.getString(4));
            tempSong.setGenre(tempSongInfo.getString(5).intern());

            //condition is good for interning too
            if (supportsGroupingByFolder) {
                tempSong.setFolderName(tempSongInfo.getString(6).intern());
            }

            songs.add(tempSong);
        }

        return songs;
    }

    //this is not very smart and simple type of loading:
    //when receiving all playlist lists, we create and launch lots
    //of tasks for receiving playlist contents in parallel
    public List<Playlist> getFilledPlaylists(Comparator<Playlist> comparator) throws Exception {
        // A null listener makes this call block and return the sorted list directly.
        List<Playlist> listsList = getPlaylistsList(null, comparator);

        ExecutorService executorService = Executors.newCachedThreadPool();

        try {
            class PlaylistTask implements Callable<List<Song>> {
                private long mPlaylistId;

                PlaylistTask(long playlistId) {
                    mPlaylistId = playlistId;
                }

                @Override
                public List<Song> call() throws Exception {
                    List<Song> playlist = getPlaylist(mPlaylistId, mClient);
                    return playlist;
                }
            }

            List<PlaylistTask> playlistTasks = new ArrayList<PlaylistTask>(listsList.size());
            for (Playlist playlist : listsList) {
                long pId = playlist.getId();
                playlistTasks.add(new PlaylistTask(pId));
            }

            // invokeAll waits until every task has ended and returns the futures in task order, so
            // index i below matches listsList.get(i).
            List<Future<List<Song>>> results = executorService.invokeAll(playlistTasks);

            for (int i = 0; i < listsList.size(); i++) {
                // get() on a finished future either returns at once or throws ExecutionException
                // carrying the task's failure.
                listsList.get(i).setSongs(results.get(i).get());
            }
        } catch (InterruptedException e) {
            throwWrapped(e);
        } catch (ExecutionException e) {
            throwWrapped(e);
        } finally {
            // shutdown lets no new work into the temporary pool so its threads end once idle; it
            // runs on both success and failure.
            executorService.shutdown();
        }

        return listsList;
    }

    /**
     * Public entry that goes through the executor, unlike the private overloads that run on the
     * calling thread.
     */
    public List<Song> getPlaylist(final long playlistId, OnResultListener<List<Song>> listener) {
        final ControllerTask<List<Song>> task = new ControllerTask<List<Song>>(listener) {
            @Override
            public List<Song> doRequest() throws Exception {
                return getPlaylist(playlistId);
            }

            @Override
            public String getRpcMethod() {
                return "GetPlaylistEntries";
            }
        };

        return submitTask(task);
    }

    /**
     * Each reply row is [song id, playlist id, queue index], in the order of the fields list.
     */
    public List<QueueItem> getQueuedItems(OnResultListener<List<QueueItem>> listener) {
        final ControllerTask<List<QueueItem>> task = new ControllerTask<List<QueueItem>>(listener) {
            @Override
            public List<QueueItem> doRequest() throws Exception {
                String[] fields = { "id", "playlist_id", "queue_index" };
                JSONObject params = new JSONObject();
                for (String field : fields) {
                    params.accumulate("fields", field);
                }

                JSONObject remInfo = mClient.callJSONObject(getRpcMethod(), params);
                JSONArray entries = remInfo.getJSONArray("entries");
                List<QueueItem> queue = new ArrayList<QueueItem>(entries.length());
                // Entries with the same song id reuse one QueueItem, so that object sits at each
                // of their positions in the list and holds the values of the last such entry; e.g.
                // rows [7,1,0] and [7,1,3] give the same item twice, with queue index 3.
                Map<Integer, QueueItem> cache = new LinkedHashMap<Integer, QueueItem>();

                for (int i = 0; i < entries.length(); i++) {
                    JSONArray songInfo = entries.getJSONArray(i);
                    int songId = songInfo.getInt(0);
                    QueueItem newItem = cache.get(songId);

                    if (newItem == null) {
                        newItem = new QueueItem();
                        cache.put(songId, newItem);
                    }

                    newItem.setSongId(songId);
                    newItem.setPlaylistId(songInfo.getLong(1));
                    newItem.setQueuedIndex(songInfo.getInt(2));

                    queue.add(newItem);
                }

                return queue;
            }

            @Override
            public String getRpcMethod() {
                return "GetQueuedEntries";
            }
        };

        return submitTask(task);
    }

    /**
     * Also used synchronously by getFilledPlaylists with a null listener; a null comparator keeps
     * the order the server returned.
     */
    public List<Playlist> getPlaylistsList(OnResultListener<List<Playlist>> listener, final Comparator<Playlist> comparator) {
        final ControllerTask<List<Playlist>> task = new ControllerTask<List<Playlist>>(listener) {
            @Override
            public List<Playlist> doRequest() throws Exception {
                String[] fields = {"id", "title", "entries_count", "crc32"};
                JSONObject params = new JSONObject();
                for (String field : fields) {
                    params.accumulate("fields", field);
                }

                // This method's reply is a top-level JSON array of playlist objects, so
                // callJSONArray is used instead of callJSONObject.
                JSONArray remInfo = mClient.callJSONArray(getRpcMethod(), params);
                List<Playlist> playlists = new ArrayList<Playlist>(remInfo.length());
                for (int i = 0; i < remInfo.length(); i++) {
                    JSONObject tempListDescribe = remInfo.getJSONObject(i);
                    Playlist tempList = new Playlist(tempListDescribe.getString("title"));
                    tempList.setId(tempListDescribe.getLong("id"));
                    tempList.setCrc(tempListDescribe.getLong("crc32"));

                    playlists.add(tempList);
                }

                if (comparator != null) {
                    Collections.sort(playlists, comparator);
                }

                return playlists;
            }

            @Override
            public String getRpcMethod() {
                return "GetPlaylists";
            }
        };

        return submitTask(task);
    }

    public Integer getStatus(final int statusId, OnResultListener<Integer> resultListener) {
        final ControllerTask<Integer> task = new ControllerTask<Integer>(resultListener) {
            @Override
            public Integer doRequest() throws Exception {
                // STATUS_GET makes manageStatus leave out "value", so the server only reports the
                // current value.
                return manageStatus(statusId, STATUS_GET);
            }

            @Override
            public String getRpcMethod() {
                return "Status";
            }
        };

        return submitTask(task);
    }

    /**
     * Passes -1 as both dimensions, which makes getRawCoverName skip the cover request, so the
     * info has a null cover name.
     */
    public ReceivedSongInfo getTrackInfo(int trackId, PlaylistsHolder playlistsHolder, OnResultListener<ReceivedSongInfo> listener) {
        return getTrackInfoInclCover(trackId, STATUS_GET, STATUS_GET, playlistsHolder, listener);
    }

    /**
     * Passes 0 as both dimensions, so the cover is requested without a size.
     */
    public ReceivedSongInfo getTrackInfoInclCover(int trackId, PlaylistsHolder playlistsHolder, OnResultListener<ReceivedSongInfo> listener) {
        return getTrackInfoInclCover(trackId, COVER_DONT_CHANGE, COVER_DONT_CHANGE, playlistsHolder, listener);
    }

    /**
     * Note the height-before-width parameter order here, while getRawCoverName takes width first;
     * the call below passes them by name in the right slots.
     */
    public ReceivedSongInfo getTrackInfoInclCover(final int trackId, final int height, final int width,
                                                  final PlaylistsHolder playlistsHolder,
                                                  OnResultListener<ReceivedSongInfo> listener) {
        final ControllerTask<ReceivedSongInfo> task = new ControllerTask<ReceivedSongInfo>(listener) {
            @Override
            public ReceivedSongInfo doRequest() throws Exception {
                JSONObject params = new JSONObject();
                params.put(TRACK_ID, trackId);

                JSONObject remInfo = mClient.callJSONObject(getRpcMethod(), params);
                String title = remInfo.getString("title");
                String artist = remInfo.getString("artist");

                ReceivedSongInfo info = new ReceivedSongInfo(title, artist);
                info.setId(trackId);

                // Without playlist_id in the reply the id stays 0, which then goes through the
                // holder lookup below like any other id.
                long listId = 0L;
                if (remInfo.has(PLAYLIST_ID)) {
                    listId = remInfo.getLong(PLAYLIST_ID);
                }

                if (remInfo.has("filesize")) {
                    info.setSize(remInfo.getLong("filesize"));
                }
                if (remInfo.has("bitrate")) {
                    info.setBitRate(remInfo.getInt("bitrate"));
                }
                if (remInfo.has("samplerate")) {
                    info.setSampleRate(remInfo.getInt("samplerate"));
                }
                if (remInfo.has("channels_count")) {
                    info.setChannels(remInfo.getInt("channels_count"));
                }
                if (remInfo.has("album")) {
                    info.setAlbum(remInfo.getString("album"));
                }
                if (remInfo.has("genre")) {
                    info.setGenre(remInfo.getString("genre"));
                }
                if (remInfo.has("date")) {
                    info.setYear(remInfo.getString("date"));
                }
                if (remInfo.has("rating")) {
                    info.setRating(remInfo.getInt("rating"));
                }
                if (remInfo.has("duration")) {
                    info.setDuration(remInfo.getInt("duration") / 1000);
                }

                // The lookup only tests whether the holder already knows the playlist: if it does,
                // the id is set as the list id; if PlaylistNotFoundException is thrown, it is
                // stored as a pending id instead.
                try {
                    playlistsHolder.getPlaylistIndexById(listId);
                    info.setListId(listId);
                } catch (PlaylistNotFoundException e) {
                    info.setPendingListId(listId);
                }

                // Any cover lookup failure is swallowed so the track info is still returned, just
                // without a cover name.
                try {
                    String coverName = getRawCoverName(trackId, width, height);
                    info.setCoverName(coverName);
                } catch (Exception ignored) { }

                return info;
            }

            @Override
            public String getRpcMethod() {
                return "GetPlaylistEntryInfo";
            }
        };

        return submitTask(task);
    }

    /**
     * No separator is added after the root, so the host root URL is expected to end with one; for
     * playlist 12 and track 34 the suffix is downloadTrack/playlist_id/12/track_id/34.
     */
    public String makeTrackDownloadUrl(final int trackId, final long playlistId) {
        final String root = mConnectionProfile.getHostRootUrl();

        StringBuilder urlBuilder = new StringBuilder(root);
        urlBuilder.append("downloadTrack/")
                .append(PLAYLIST_ID).append('/').append(playlistId).append('/')
                .append(TRACK_ID).append('/').append(trackId);

        return urlBuilder.toString();
    }

    /**
     * Same layout as the download URL without the track part; for playlist 12 the suffix is
     * uploadTrack/playlist_id/12.
     */
    public String makeTrackUploadUrl(final long playlistId) {
        final String root = mConnectionProfile.getHostRootUrl();

        StringBuilder urlBuilder = new StringBuilder(root);
        urlBuilder.append("uploadTrack/")
                .append(PLAYLIST_ID).append('/').append(playlistId);

        return urlBuilder.toString();
    }

    public boolean isAimpReachable(OnResultListener<Boolean> listener) {
        return isAimpReachable(listener, mConnectionProfile);
    }

    /**
     * Only opens a connection with a HEAD request and a 3000 ms connect timeout; nothing is read
     * back, so the HTTP status is never checked. Failure to connect or a malformed URL ends in an
     * IOException.
     */
    public static void checkConnection(String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            URL targetUrl = new URL(url);
            connection = (HttpURLConnection) targetUrl.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(3000);
            connection.connect();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Takes a profile so a profile other than the current one can be tested. A sync caller gets
     * false on failure, while in async mode the exception is rethrown so call() passes it to the
     * listener.
     */
    public boolean isAimpReachable(OnResultListener<Boolean> listener, final ConnectionProfile profile) {
        final ControllerTask<Boolean> task = new ControllerTask<Boolean>(listener) {
            @Override
            public Boolean doRequest() throws Exception {
                boolean isReachable = true;
                try {
                    checkConnection(profile.getUrl());
                } catch (Exception e) {
                    isReachable = false;
                    if (isAsync()) {
                        throw e;
                    }
                }

                return isReachable;
            }

            @Override
            public String getRpcMethod() {
                return null;
            }
        };

        Boolean result = submitTask(task);
        return Utils.booleanObjectToPrimitive(result);
    }

    public AimpVersions getVersionsExplicit(OnResultListener<AimpVersions> listener, ConnectionProfile profile) {
        return getVersionsExplicit(listener, profile, mExecutor);
    }

    /**
     * Builds its own client for the given profile and closes it in finally, so it never touches
     * mClient. Taking the executor as an argument lets it run without a Controller instance.
     */
    public static AimpVersions getVersionsExplicit(OnResultListener<AimpVersions> listener,
                                                   final ConnectionProfile profile, ExecutorService executor) {

        final ControllerTask<AimpVersions> task = new ControllerTask<AimpVersions>(listener) {
            @Override
            public AimpVersions doRequest() throws Exception {
                JSONRPCHttpClient localClient = null;
                try {
                    localClient = getAdjustedClient(profile);
                    JSONObject versionsObj = localClient.callJSONObject(getRpcMethod(), new JSONObject());
                    return new AimpVersions(versionsObj.getString("aimp_version"),
                            versionsObj.getString("plugin_version"));
                } finally {
                    if (localClient != null) {
                        localClient.close();
                    }
                }
            }

            @Override
            public String getRpcMethod() {
                return "Version";
            }
        };

        return submitTask(task, executor);
    }

    //make an asynchronous task repeatable.
    public <T> void repeatTask(ControllerTask<T> task) {
        submitTask(task, mExecutor);
    }

    private <T> T submitTask(ControllerTask<T> task) {
        return submitTask(task, mExecutor);
    }

    /**
     * In async mode it submits and returns null at once. In sync mode it blocks on the future: the
     * exception doRequest threw comes back as an ExecutionException, which throwWrapped rethrows
     * as AimpRemoteException with that cause.
     */
    private static <T> T submitTask(ControllerTask<T> task, ExecutorService executor) {
        T result = null;

        try {
            if (task.isAsync()) {
                executor.submit(task);
            } else {
                Future<T> future = executor.submit(task);
                result = future.get();
            }
        } catch (RejectedExecutionException e) {
            // A rejected task never reaches call(), so its listener would get no exception or
            // finish; both are sent here instead, while a sync caller gets the rejection rethrown.
            if (task.isAsync()) {
                task.getListener().setException(e);
                task.getListener().finish();
            } else {
                throw e;
            }
        } catch (InterruptedException e) {
            throwWrapped(e);
        } catch (ExecutionException e) {
            throwWrapped(e);
        }

        return result;
    }

    /**
     * Always throws, so code after the catch blocks that call it never runs on that path.
     */
    private static void throwWrapped(InterruptedException e) {
        //we don't catch it handling our (user) tasks so we don't have any procedures
        //to handle it
        throw new UserTaskCancellationException(e);
    }

    private static void throwWrapped(ExecutionException e) {
        //rethrow the task's failure cause as an unchecked exception
        throw new AimpRemoteException(e.getCause());
    }

    public AimpVersions getVersions(OnResultListener<AimpVersions> listener) {
        return getVersionsExplicit(listener, mConnectionProfile, mExecutor);
    }

    /**
     * True only when the reply's playback_state is exactly "paused"; a reply without that key
     * fails with JSONException.
     */
    public Boolean pause(OnResultListener<Boolean> listener) {
        final ControllerTask<Boolean> task = new ControllerTask<Boolean>(listener) {
            @Override
            public Boolean doRequest() throws Exception {
                return mClient.callJSONObject(getRpcMethod(), new JSONObject())
                        .getString("playback_state").equals("paused");
            }

            @Override
            public String getRpcMethod() {
                return "Pause";
            }
        };

        return submitTask(task);
    }

    /**
     * True only when the reply's playback_state is exactly "stopped".
     */
    public Boolean stop(OnResultListener<Boolean> listener) {
        final ControllerTask<Boolean> task = new ControllerTask<Boolean>(listener) {
            @Override
            public Boolean doRequest() throws Exception {
                return mClient.callJSONObject(getRpcMethod(), new JSONObject())
                        .getString("playback_state").equals("stopped");
            }

            @Override
            public String getRpcMethod() {
                return "Stop";
            }
        };

        return submitTask(task);
    }

    /**
     * The reply must hold both playlist_id and track_id; if either is missing, getLong or getInt
     * throws and the task fails.
     */
    public FullTrackLocationInfo playNext(OnResultListener<FullTrackLocationInfo> listener) {
        final ControllerTask<FullTrackLocationInfo> task = new ControllerTask<FullTrackLocationInfo>(listener) {
            @Override
            public FullTrackLocationInfo doRequest() throws Exception {
                JSONObject obj = mClient.callJSONObject(getRpcMethod(), new JSONObject());
                return new FullTrackLocationInfo(obj.getLong(PLAYLIST_ID), obj.getInt(TRACK_ID));
            }

            @Override
            public String getRpcMethod() {
                return "PlayNext";
            }
        };

        return submitTask(task);
    }

    public FullTrackLocationInfo playPrevious(OnResultListener<FullTrackLocationInfo> listener) {
        final ControllerTask<FullTrackLocationInfo> task = new ControllerTask<FullTrackLocationInfo>(listener) {
            @Override
            public FullTrackLocationInfo doRequest() throws Exception {
                JSONObject obj = mClient.callJSONObject(getRpcMethod(), new JSONObject());
                return new FullTrackLocationInfo(obj.getLong(PLAYLIST_ID), obj.getInt(TRACK_ID));
            }

            @Override
            public String getRpcMethod() {
                return "PlayPrevious";
            }
        };

        return submitTask(task);
    }

    //track id -1 is not sent, so it may be used as a default value to "resume current/first", for instance
    public FullTrackLocationInfo playTrack(final int newTrackId, OnResultListener<FullTrackLocationInfo> listener) {
        final ControllerTask<FullTrackLocationInfo> task = new ControllerTask<FullTrackLocationInfo>(listener) {
            @Override
            public FullTrackLocationInfo doRequest() throws Exception {
                JSONObject params = new JSONObject();

                if (newTrackId != -1) {
                    params.put(TRACK_ID, newTrackId);
                }

                JSONObject obj = mClient.callJSONObject(getRpcMethod(), params);
                return new FullTrackLocationInfo(obj.getLong(PLAYLIST_ID), obj.getInt(TRACK_ID));
            }

            @Override
            public String getRpcMethod() {
                return "Play";
            }
        };

        return submitTask(task);
    }

    /**
     * Runs any worker code on the controller executor and sends the result through the same
     * listener path. With a non-null worker listener the task is async, so this returns null.
     */
    public <T> T postTask(final OnWorkerResultListener<T> workerListener) {
        final ControllerTask<T> task = new ControllerTask<T>(workerListener) {
            @Override
            public T doRequest() throws Exception {
                return workerListener.call();
            }

            @Override
            public String getRpcMethod() {
                return null;
            }
        };

        return submitTask(task);
    }

    /**
     * Like the other Void commands, the reply body is ignored and only a thrown exception signals
     * failure.
     */
    public Void queueAdd(final int trackId, OnResultListener<Void> listener) {
        final ControllerTask<Void> task = new ControllerTask<Void>(listener) {
            @Override
            public Void doRequest() throws Exception {
                JSONObject params = new JSONObject();
                params.put(TRACK_ID, trackId);
                mClient.call(getRpcMethod(), params);

                return null;
            }

            @Override
            public String getRpcMethod() {
                return "EnqueueTrack";
            }
        };

        return submitTask(task);
    }

    /**
     * Keys missing from the reply leave their capability at the Java default of false.
     */
    public PluginCapabilities getCapabilities(OnResultListener<PluginCapabilities> listener) {
        final ControllerTask<PluginCapabilities> task = new ControllerTask<PluginCapabilities>(listener) {
            @Override
            public PluginCapabilities doRequest() throws Exception {
                JSONObject result = mClient.callJSONObject(getRpcMethod(), new JSONObject());
                PluginCapabilities capabilities = new PluginCapabilities();

                if (result.has("physical_track_deletion")) {
                    // The nested class's private fields are written here directly, because an
                    // outer class can reach them.
                    capabilities.mPhysicaTrackDeletion = result.getBoolean("physical_track_deletion");
                }

                if (result.has("upload_track")) {
                    capabilities.mTrackUploading = result.getBoolean("upload_track");
                }

                return capabilities;
            }

            @Override
            public String getRpcMethod() {
                return "PluginCapabilities";
            }
        };

        return submitTask(task);
    }

    public Void addURLToPlaylist(final String url, final long playlistId, OnResultListener<Void> listener) {
        final ControllerTask<Void> task = new ControllerTask<Void>(listener) {
            @Override
            public Void doRequest() throws Exception {
                JSONObject params = new JSONObject();
                params.put(PLAYLIST_ID, playlistId);
                params.put("url", url);

                mClient.call(getRpcMethod(), params);

                return null;
            }

            @Override
            public String getRpcMethod() {
                return "AddURLToPlaylist";
            }
        };

        return submitTask(task);
    }

    public Void moveQueuedItem(final int oldIndex, final int newIndex, OnResultListener<Void> listener) {
        final ControllerTask<Void> task = new ControllerTask<Void>(listener) {
            @Override
            public Void doRequest() throws Exception {
                JSONObject params = new JSONObject();
                params.put("old_queue_index", oldIndex);
                params.put("new_queue_index", newIndex);

                mClient.call(getRpcMethod(), params);

                return null;
            }

            @Override
            public String getRpcMethod() {
                return "QueueTrackMove";
            }
        };

        return submitTask(task);
    }

    /**
     * physically is sent as a JSON boolean; whether it is honoured can be checked through
     * PluginCapabilities.isPhysicaTrackDeletion.
     */
    public Void removeTrack(final int trackId, final long playlistId, final boolean physically, OnResultListener<Void> listener) {
        final ControllerTask<Void> task = new ControllerTask<Void>(listener) {
            @Override
            public Void doRequest() throws Exception {
                JSONObject params = new JSONObject();
                params.put(PLAYLIST_ID, playlistId);
                params.put(TRACK_ID, trackId);
                params.put("physically", physically);

                mClient.call(getRpcMethod(), params);

                return null;
            }

            @Override
            public String getRpcMethod() {
                return "RemoveTrack";
            }
        };

        return submitTask(task);
    }

    public Void queueRemove(final int trackId, OnResultListener<Void> listener) {
        final ControllerTask<Void> task = new ControllerTask<Void>(listener) {
            @Override
            public Void doRequest() throws Exception {
                JSONObject params = new JSONObject();
                params.put(TRACK_ID, trackId);

                mClient.call(getRpcMethod(), params);

                return null;
            }

            @Override
            public String getRpcMethod() {
                return "RemoveTrackFromPlayQueue";
            }
        };

        return submitTask(task);
    }

    /**
     * Updates the shared profile, URL and client in place instead of building a new client, so
     * tasks already queued use the new target when they run.
     */
    public void setConnectionProfile(ConnectionProfile profile) {
        mConnectionProfile = profile;
        mUrl = profile.getUrl();
        mClient.setUrl(profile.getUrl());
        mClient.getRemoteClient().setProfile(profile);
    }

    public Void setRating(int trackId, long playlistId, int rating, OnResultListener<Void> listener) {
        final int trackIdF = trackId;
        final long playlistIdF = playlistId;
        final int ratingF = rating;

        final ControllerTask<Void> task = new ControllerTask<Void>(listener) {
            @Override
            public Void doRequest() throws Exception {
                JSONObject params = new JSONObject();
                params.put(TRACK_ID, trackIdF);
                params.put(PLAYLIST_ID, playlistIdF);
                // Ratings above 5 are clamped, e.g. 7 is sent as 5; lower values, including
                // negatives, are sent unchanged.
                if (ratingF > 5) {
                    params.put("rating", 5);
                } else {
                    params.put("rating", ratingF);
                }

                mClient.call(getRpcMethod(), params);

                return null;
            }

            @Override
            public boolean onAsyncHandleException(Exception e) {
                if (isRpcException(e)) {
                    //if exception is about data problem, we want it to be shown
                    getListener().setException(e);
                }

                return true;
            }

            @Override
            public String getRpcMethod() {
                return "SetTrackRating";
            }
        };

        return submitTask(task);
    }

    public Integer setStatus(final int statusId, final int value, OnResultListener<Integer> resultListener) {
        final ControllerTask<Integer> task = new ControllerTask<Integer>(resultListener) {
            @Override
            public Integer doRequest() throws Exception {
                return manageStatus(statusId, value);
            }

            @Override
            public String getRpcMethod() {
                return "Status";
            }
        };

        return submitTask(task);
    }

    /**
     * Example: (4, STATUS_GET) sends {status_id: 4} and returns the current value; (4, 1) also
     * sends value 1 and returns the value the server reports afterwards.
     */
    private int manageStatus(int statusId, int value) throws JSONException, JSONRPCException, IOException, AuthenticationException {
        JSONObject params = new JSONObject();
        params.put("status_id", statusId);
        if (value != STATUS_GET) {
            params.put("value", value);
        }
        // Uses the literal method name because manageStatus is not a task and has no getRpcMethod.
        JSONObject remInfo = mClient.callJSONObject("Status", params);
        return remInfo.getInt("value");
    }

    @Override
    public String getServerUrl() {
        // Returns the cached URL, which matches the profile after each setConnectionProfile.
        return mUrl;
    }

    @Override
    public String getServerIp() {
        return mConnectionProfile.getIp();
    }

    @Override
    public int getServerPort() {
        return mConnectionProfile.getPort();
    }

    public ConnectionProfile getConnectionProfile() {
        return mConnectionProfile;
    }

    //use this ONLY in methods that are intended to be used from worker thread only
    //all other stuff should be added to Controller as a new method
    public RemoteClient getUnderlyingClient() {
        return mClient.getRemoteClient();
    }

    /**
     * Settings for getCover: the preview size for the scaled copy, and an optional bitmap to
     * decode into, which may be null; if it is unsuitable, getCover falls back to a fresh bitmap.
     */
    public static class CoverOptions {
        public int mPreviewHeight;
        public int mPreviewWidth;
        public Bitmap mReuseBitmap;
    }

    /**
     * Both version strings are parsed into Version objects once, at construction.
     */
    public static class AimpVersions {
        private Version mAimpVersion;
        private Version mPluginVersion;

        public AimpVersions(String aimpVersion, String pluginVersion) {
            mAimpVersion = new Version(aimpVersion);
            mPluginVersion = new Version(pluginVersion);
        }

        public Version getAimpVersion() {
            return mAimpVersion;
        }

        public Version getPluginVersion() {
            return mPluginVersion;
        }
    }

    /**
     * Both flags are false unless getCapabilities finds the matching key in the reply.
     */
    public static class PluginCapabilities {
        private boolean mTrackUploading;
        private boolean mPhysicaTrackDeletion;

        public boolean isPhysicaTrackDeletion() {
            return mPhysicaTrackDeletion;
        }

        public boolean isTrackUploading() {
            return mTrackUploading;
        }
    }

    /**
     * Static so it can parse panel-state JSON from any source. Each key is optional and a missing
     * one leaves the PanelState default; playing is true only for "playing", so "paused" and
     * "stopped" both give false.
     */
    public static PanelState parsePanelState(JSONObject obj) throws JSONException {
        PanelState state = new PanelState();

        if (obj.has("aimp_app_is_exiting")) {
            state.setExiting(obj.getBoolean("aimp_app_is_exiting"));
        }
        if (obj.has("current_track_source_radio")) {
            state.setRadio(obj.getBoolean("current_track_source_radio"));
        }
        if (obj.has("playback_state")) {
            state.setPlaying(obj.getString("playback_state").equals("playing"));
        }
        if (obj.has(PLAYLIST_ID)) {
            state.setPlaylistId(obj.getLong(PLAYLIST_ID));
        }
        if (obj.has("radio_capture_mode_on")) {
            state.setRadioCapture(obj.getBoolean("radio_capture_mode_on"));
        }
        if (obj.has("repeat_mode_on")) {
            state.setRepeat(obj.getBoolean("repeat_mode_on"));
        }
        if (obj.has("shuffle_mode_on")) {
            state.setShuffle(obj.getBoolean("shuffle_mode_on"));
        }
        if (obj.has(TRACK_ID)) {
            state.setTrackId(obj.getInt(TRACK_ID));
        }
        if (obj.has("track_length")) {
            state.setSongDuration(obj.getInt("track_length"));
        }
        if (obj.has("track_position")) {
            state.setSongProgress(obj.getInt("track_position"));
        }
        if (obj.has("volume")) {
            state.setVolume(obj.getInt("volume"));
        }

        return state;
    }

    /**
     * The mode is fixed at construction: a non-null listener means async. onPrepare runs in the
     * constructor, so it runs on the thread that builds the task, before submission.
     */
    abstract static class ControllerTask<T> implements Callable<T> {
        private OnResultListener<T> mListener;
        private boolean mAsyncTask;

        public ControllerTask(OnResultListener<T> listener) {
            mAsyncTask = listener != null;

            mListener = listener;
            if (mListener != null) {
                mListener.onPrepare();
            }
        }

        @Override
        public final T call() throws Exception {
            T result;

            try {
                // A false check returns null without calling doRequest; an exception thrown by the
                // check itself is not caught by the inner handler.
                if (!onStartCheck()) {
                    return null;
                }

                try {
                    result = doRequest();
                    if (mAsyncTask) {
                        mListener.setResult(result);
                    }
                } catch (Exception e) {
                    if (mAsyncTask) {
                        if (!onAsyncHandleException(e)) {
                            mListener.setException(e);
                        }

                        //return to indicate we don't need result
                        // because it will be handled asynchronously.
                        return null;
                    } else {
                        // In sync mode the exception goes back out through the Future, where
                        // submitTask wraps it as AimpRemoteException.
                        throw e;
                    }
                }
            } finally {
                if (mAsyncTask) {
                    mListener.finish();
                }
            }

            return result;
        }

        /**
         * The default lets every request run; getCover overrides it to reject an empty name.
         */
        public boolean onStartCheck() {
            return true;
        }

        //return true if handled, false otherwise
        public boolean onAsyncHandleException(Exception e) {
            return false;
        }

        /**
         * True only for a JSONRPCException whose cause, if any, is not a JSONException, meaning
         * the server sent back an error; IO failures and replies that could not be parsed give
         * false.
         */
        protected boolean isRpcException(Exception e) {
            Throwable causeT;
            if (e.getCause() != null) {
                causeT = e.getCause();
            } else {
                causeT = e;
            }

            return e instanceof JSONRPCException && !(causeT instanceof JSONException);
        }

        public boolean isAsync() {
            return mAsyncTask;
        }

        public OnResultListener<T> getListener() {
            return mListener;
        }

        public abstract T doRequest() throws Exception;

        /**
         * Gives the JSON-RPC method name used by doRequest implementations; tasks that make no
         * JSON-RPC call return null.
         */
        public abstract String getRpcMethod();
    }
}
