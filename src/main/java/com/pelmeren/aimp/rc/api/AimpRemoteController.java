/*
 * Client-side API for a remote media player. Each public operation wraps one request in an
 * ApiTask, sends it through the shared apiClient and turns the reply into model objects such as
 * Track, Playlist or ScheduleState. Tasks run on a shared executor. If a LifecycleTask listener is
 * given, the method returns null at once and the listener gets onStart, then setResult or
 * setException, then complete. Without a listener, the caller blocks, and task failures come back
 * as LoadingException. Task bodies read the apiClient and connection fields when they run, and
 * setConnection and release change those fields.
 */
package com.pelmeren.aimp.rc.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelmeren.aimp.rc.net.json.JsonException;
import com.pelmeren.aimp.rc.filechooser.FileChooserItem;
import com.pelmeren.aimp.rc.filechooser.RemoteItem;
import com.pelmeren.aimp.rc.misc.NamedThreadFactory;
import com.pelmeren.aimp.rc.misc.PageDirection;
import com.pelmeren.aimp.rc.misc.Version;
import com.pelmeren.aimp.rc.model.CoverArt;
import com.pelmeren.aimp.rc.model.PlayerFlags;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.model.RepeatInfo;
import com.pelmeren.aimp.rc.model.Track;
import com.pelmeren.aimp.rc.model.Track2;
import com.pelmeren.aimp.rc.model.range.Interval;
import com.pelmeren.aimp.rc.profile.ConnectionProfile;
import com.pelmeren.aimp.rc.scheduler.ScheduleState;
import com.pelmeren.aimp.rc.scheduler.TimerAction;
import com.pelmeren.aimp.rc.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.auth.AuthenticationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one connection profile and one JsonRpcClient, and exposes each remote operation as a
 * method that builds an ApiTask and runs it through execute. All such methods share one contract.
 * With a non-null LifecycleTask the method returns null immediately and the outcome reaches the
 * listener only. With null the calling thread waits for the result, so those calls must come from
 * a thread that is allowed to block.
 */
@SuppressWarnings("UnusedDeclaration")
public class AimpRemoteController implements ConnectionInfo {
    public static final String TAG = "d";

    /**
     * The current profile. Task bodies read it when they run, not when they are built, so a
     * setConnection that lands between submit and run is already seen by the task.
     */
    private ConnectionProfile connection;
    private String password;

    /**
     * Package-visible client used by every instance task. release swaps it for a new instance and
     * setConnection reconfigures it in place. Tasks read the field at run time, so they use
     * whichever instance is current at that moment.
     */
    JsonRpcClient apiClient;

    /**
     * The cached pool from ExecutorHolder. It is static there, so every controller instance
     * submits to the same pool.
     */
    private ExecutorService executor;

    /**
     * Copare by title
     */
    public static final Comparator<Playlist> BY_TITLE_COMPARATOR = new Comparator<Playlist>() {
        @Override
        public int compare(Playlist e1, Playlist e2) {
            // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zed" sorts
            // before "abc". A playlist with a null name would throw NullPointerException here.
            // Pass this as the comparator argument of getPlaylists.
            return e1.getName().compareTo(e2.getName());
        }
    };

    /**
     * Each flag is set only when its key is present, so absent keys keep PlayerFlags' defaults.
     * Each key feeds exactly the setter on its own line; for example "shuffle_mode_on" goes to
     * setStopped and "track_position" goes to setIndex. Change a pairing only together with the
     * code that reads that flag.
     */
    public static PlayerFlags parsePlayerState(JSONObject object) throws JSONException {
        PlayerFlags flags = new PlayerFlags();
        if (object.has("aimp_app_is_exiting")) {
            flags.setMuted(object.getBoolean("aimp_app_is_exiting"));
        }
        if (object.has("current_track_source_radio")) {
            flags.setShuffle(object.getBoolean("current_track_source_radio"));
        }
        if (object.has("playback_state")) {
            // equals is case-sensitive and exact. Only "playing" sets true; "paused", "stopped" or
            // any other text sets false.
            flags.setPlaying(object.getString("playback_state").equals("playing"));
        }
        if (object.has("playlist_id")) {
            flags.setSeek(object.getInt("playlist_id"));
        }
        if (object.has("radio_capture_mode_on")) {
            flags.setRepeat(object.getBoolean("radio_capture_mode_on"));
        }
        if (object.has("repeat_mode_on")) {
            flags.setPaused(object.getBoolean("repeat_mode_on"));
        }
        if (object.has("shuffle_mode_on")) {
            flags.setStopped(object.getBoolean("shuffle_mode_on"));
        }
        if (object.has("track_id")) {
            flags.setMode(object.getInt("track_id"));
        }
        if (object.has("track_length")) {
            flags.setSecondaryIndex(object.getInt("track_length"));
        }
        if (object.has("track_position")) {
            flags.setIndex(object.getInt("track_position"));
        }
        if (object.has("volume")) {
            flags.setVolume(object.getInt("volume"));
        }
        return flags;
    }

    /**
     * The constructor is private, so instances come only from here.
     */
    public static AimpRemoteController create(ConnectionProfile connection) {
        return new AimpRemoteController(connection);
    }

    /**
     * Builds the default client for the profile at once and attaches to the shared cached pool. No
     * request is sent until an operation is called.
     */
    private AimpRemoteController(ConnectionProfile connection) {
        this.connection = connection;
        password = connection.getRpcUrl();

        apiClient = createDefaultClient(connection);
        executor = ExecutorHolder.getCachedExecutor();
    }

    private static JsonRpcClient createClient(ConnectionProfile holder, int timeoutMillis) {
        return JsonRpcClient.create(holder, timeoutMillis);
    }

    /**
     * Default client with a fixed 5000 argument. The constructor, release and getVersionAsync use
     * it; fetchVersion passes its own timeout to createClient instead.
     */
    private static JsonRpcClient createDefaultClient(ConnectionProfile connection) {
        return createClient(connection, 5000);
    }

    /**
     * Downloads the cover named name from the profile's base URL. It returns the full-size image
     * together with a copy scaled to size.width by size.height. size must not be null, because
     * fetch reads size.bitmap. With an empty name nothing is fetched; see shouldRun.
     */
    public CoverArt loadCover(final String name, final CoverImage size, LifecycleTask<CoverArt> listener) {
        return execute(new ApiTask<CoverArt>(listener) {
            @Override
            public CoverArt compute() throws IOException {
                return fetch();
            }

            @Override
            public boolean shouldRun() {
                // TextUtils.isEmpty is true for both null and "". Returning false makes call()
                // skip compute and return null, but its finally still calls complete. A listener
                // therefore sees setCancelled, then the IllegalArgumentException, then completion.
                // A blocking caller just gets null.
                if (TextUtils.isEmpty(name)) {
                    if (isListening()) {
                        getListener().setCancelled(true);
                        getListener().setException(new IllegalArgumentException("Cover name is null."));
                    }
                    return false;
                }
                return true;
            }

            // Each call performs a new GET and returns the raw body stream. Closing it is the
            // caller's job, which decodeBitmap does.
            private InputStream openStream(String url) throws IOException {
                return apiClient.executeGet(url).getEntity().getContent();
            }

            public CoverArt fetch() throws IOException {
                // name is appended to getBaseUrl() as is, with no encoding and no separator added.
                String url = connection.getBaseUrl() + name;
                // inMutable asks BitmapFactory for a mutable result. inSampleSize 1 decodes at
                // full resolution, so all resizing happens later in createScaledBitmap. The same
                // options object is reused by both decode attempts below.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;
                options.inSampleSize = 1;
                Bitmap original;
                try {
                    // The caller's bitmap in size.bitmap is offered for reuse. When the decoded
                    // image cannot fit into it, BitmapFactory throws IllegalArgumentException or
                    // gives no image, so the image is then fetched and decoded a second time into
                    // a fresh bitmap.
                    original = decodeBitmap(url, options, size.bitmap);
                } catch (IllegalArgumentException e) {
                    original = null;
                }
                // The second attempt passes null, so decodeBitmap clears options.inBitmap and
                // BitmapFactory allocates a new bitmap. That costs a second download of the same
                // URL.
                if (original == null) {
                    original = decodeBitmap(url, options, null);
                }
                // filter false scales without bilinear filtering. Both the unscaled original and
                // the resized copy go into CoverArt.
                Bitmap resized = Bitmap.createScaledBitmap(original, size.width, size.height, false);
                return new CoverArt(original, resized);
            }

            // Sets options.inBitmap on every call, so a reuse target from an earlier attempt never
            // leaks into the next decode. The finally closes the stream even when decodeStream
            // throws.
            private Bitmap decodeBitmap(String url, BitmapFactory.Options options, Bitmap inBitmap) throws IOException {
                options.inBitmap = inBitmap;
                InputStream is = openStream(url);
                try {
                    return BitmapFactory.decodeStream(is, null, options);
                } finally {
                    is.close();
                }
            }

            @Override
            public boolean onError(Exception e) {
                // A JsonException not caused by a JSONException counts as an API error and leaves
                // the listener uncancelled. Network and parse failures mark it cancelled.
                // super.onError returns false, so call() still passes every error to setException.
                boolean apiError = isApiError(e);
                getListener().setCancelled(!apiError);
                return super.onError(e);
            }
        });
    }

    /**
     * Target size for the scaled cover, plus an optional bitmap (may be null) that the full-size
     * decode tries to reuse.
     */
    public static class CoverImage {
        public int width;
        public int height;
        public Bitmap bitmap;
    }

    /**
     * Asks the server for the cover URI of trackId. fetchCoverUri explains how -1 and 0 sizes are
     * handled.
     */
    public String getCoverUri(final int trackId, final int width, final int height, LifecycleTask<String> listener) {
        return execute(new ApiTask<String>(listener) {
            @Override
            public String compute() throws JsonException, JSONException {
                return fetch();
            }

            public String fetch() throws JsonException, JSONException {
                return fetchCoverUri(trackId, width, height);
            }

            @Override
            public boolean onError(Exception e) {
                // Every failure marks the listener cancelled. The exception is still delivered,
                // because super returns false.
                getListener().setCancelled(true);
                return super.onError(e);
            }
        });
    }

    /**
     * A -1 in either dimension means no cover is wanted: null is returned and nothing is sent. A 0
     * in either dimension sends only track_id and leaves the size to the server. Otherwise both
     * sizes are sent. Examples: (200, 150) sends cover_width 200 and cover_height 150; (200, 0)
     * sends no size; (-1, 150) returns null without a request.
     */
    private String fetchCoverUri(int trackId, int width, int height) throws JsonException, JSONException {
        if (height == -1 || width == -1) {
            return null;
        }
        JSONObject requestParams = new JSONObject();
        requestParams.put("track_id", trackId);
        if (width != 0 && height != 0) {
            requestParams.put("cover_width", width);
            requestParams.put("cover_height", height);
        }
        // If "album_cover_uri" is missing, getString throws JSONException, which reaches the
        // caller or the listener.
        JSONObject response = apiClient.invokeForObject("GetCover", requestParams);
        return response.getString("album_cover_uri");
    }


    /**
     * Sends empty params and converts the reply with parsePlayerState, so only keys present in the
     * reply change the flags.
     */
    public PlayerFlags getPlayerControlPanelState(LifecycleTask<PlayerFlags> listener) {
        return execute(new ApiTask<PlayerFlags>(listener) {
            @Override
            public PlayerFlags compute() throws JsonException, JSONException {
                return fetch();
            }

            public PlayerFlags fetch() throws JsonException, JSONException {
                JSONObject response = apiClient.invokeForObject(getMethodName(), new JSONObject());
                return parsePlayerState(response);
            }

            public String getMethodName() {
                return "GetPlayerControlPanelState";
            }
        });
    }

    /**
     * Returns the id that the server reports in "playlist_id" for the new playlist. A reply
     * without it throws JSONException.
     */
    public Integer createPlaylist(LifecycleTask<Integer> listener, final String title) {
        return execute(new ApiTask<Integer>(listener) {
            @Override
            public Integer compute() throws JsonException, JSONException {
                return fetch();
            }

            public Integer fetch() throws JsonException, JSONException {
                JSONObject requestParams = new JSONObject();
                requestParams.put("title", title);
                JSONObject response = apiClient.invokeForObject(getMethodName(), requestParams);
                return response.getInt("playlist_id");
            }

            public String getMethodName() {
                return "CreatePlaylist";
            }
        });
    }

    /**
     * Always uses the controller's current apiClient. requestPlaylistEntries takes the client as a
     * parameter so another client could be passed.
     */
    private List<Track2> fetchPlaylistEntries(int playlistId, String searchString)
            throws JsonException, JSONException {
        return requestPlaylistEntries(playlistId, searchString, apiClient);
    }

    /**
     * Entries come back as positional arrays, so the order of fields must match the reads below.
     * The order is title, artist, duration, id, album, genre, foldername, rating, enabled, and
     * playlist_id last when searching. Adding or reordering a field without changing the reads
     * shifts every later value into the wrong setter.
     */
    private List<Track2> requestPlaylistEntries(int playlistId, String searchString, JsonRpcClient client)
            throws JsonException, JSONException {
        List<String> fields = new ArrayList<String>(Arrays.asList("title", "artist", "duration",
                "id", "album", "genre", "foldername", "rating", "enabled"));
        // Only null means no search. An empty string still counts as a search: it is sent as
        // search_string and adds playlist_id to the fields.
        boolean searchSpecified = searchString != null;
        if (searchSpecified) {
            fields.add("playlist_id");
        }
        JSONObject requestParams = new JSONObject();
        // Only positive ids are sent. 0 or a negative id leaves playlist_id out of the request
        // entirely.
        if (playlistId > 0) {
            requestParams.put("playlist_id", playlistId);
        }
        if (searchSpecified) {
            requestParams.put("search_string", searchString);
        }
        // JSONObject.accumulate stores the first value directly and turns "fields" into an array
        // from the second value on. With at least nine fields here it always ends up as an array.
        for (String field : fields) {
            requestParams.accumulate("fields", field);
        }
        JSONObject response = client.invokeForObject("GetPlaylistEntries", requestParams);
        JSONArray entries = response.getJSONArray("entries");
        List<Track2> tracks = new ArrayList<Track2>(entries.length());
        for (int i = 0; i < entries.length(); i++) {
            JSONArray track = entries.getJSONArray(i);
            Track2 item = new Track2();
            int fieldIndex = 0;
            item.setTitle(track.getString(fieldIndex++));
            // intern() returns one canonical String per distinct value, so the many tracks sharing
            // an artist, genre or folder name hold a single instance.
            item.setArtist(track.getString(fieldIndex++).intern());
            // Integer division by 1000 truncates. A server value of 215999 becomes 215, and
            // anything below 1000 becomes 0.
            item.setDuration(track.getInt(fieldIndex++) / 1000);
            item.setIndex(track.getInt(fieldIndex++));
            item.setAlbum(track.getString(fieldIndex++));
            item.setGenre(track.getString(fieldIndex++).intern());
            item.setFolderName(track.getString(fieldIndex++).intern());
            // Position 7 ("rating") is stored through setTrackNumber and position 8 ("enabled")
            // through setFavorite, following the request order above.
            item.setTrackNumber(track.getInt(fieldIndex++));
            item.setFavorite(track.getBoolean(fieldIndex++));
            if (searchSpecified) {
                // fieldIndex is 9 here, the slot of the playlist_id that was appended to fields
                // only in search mode.
                item.setPosition(track.getInt(fieldIndex));
            }
            tracks.add(item);
        }
        return tracks;
    }

    /**
     * Lists the entries of playlistId, filtered by search when it is not null. loadPlaylistEntries
     * is the same call with a null search.
     */
    public List<Track2> loadPlaylistEntriesBySearch(final int playlistId, final String search,
            LifecycleTask<List<Track2>> listener) {
        return execute(new ApiTask<List<Track2>>(listener) {
            @Override
            public List<Track2> compute() throws JsonException, JSONException {
                return fetch();
            }

            public List<Track2> fetch() throws JsonException, JSONException {
                return fetchPlaylistEntries(playlistId, search);
            }
        });
    }

    public List<Track2> loadPlaylistEntries(int playlistId, LifecycleTask<List<Track2>> listener) {
        return loadPlaylistEntriesBySearch(playlistId, null, listener);
    }

    /**
     * Reads the play queue. Rows with the same id share one RepeatInfo. For example, id 7 at queue
     * indexes 2 and 5 gives one object that receives advanceRepeat(2) and then advanceRepeat(5),
     * keeps the later row's other fields, and appears twice in the returned list.
     */
    public List<RepeatInfo> getQueuedEntries(LifecycleTask<List<RepeatInfo>> listener) {
        return execute(new ApiTask<List<RepeatInfo>>(listener) {
            @Override
            public List<RepeatInfo> compute() throws JsonException, JSONException {
                return fetch();
            }

            public List<RepeatInfo> fetch() throws JsonException, JSONException {
                // Rows are read by position, so this order must match the getInt and getString
                // calls below.
                String[] fields = {"id", "playlist_id", "queue_index", "title", "artist", "duration"};
                JSONObject requestParams = new JSONObject();
                for (String field : fields) {
                    requestParams.accumulate("fields", field);
                }
                JSONObject response = apiClient.invokeForObject(getMethodName(), requestParams);
                JSONArray entries = response.getJSONArray("entries");
                List<RepeatInfo> tracks = new ArrayList<RepeatInfo>(entries.length());
                // The map only lives for this call, so the same track object is shared only within
                // a single result, never across calls.
                Map<Integer, RepeatInfo> entryMap = new LinkedHashMap<Integer, RepeatInfo>();
                for (int i = 0; i < entries.length(); i++) {
                    JSONArray entry = entries.getJSONArray(i);
                    int fieldIndex = 0;
                    int id = entry.getInt(fieldIndex++);
                    RepeatInfo info = entryMap.get(id);
                    if (info == null) {
                        info = new RepeatInfo();
                        entryMap.put(id, info);
                    }
                    info.setId(id);
                    info.setPlaylistId(entry.getInt(fieldIndex++));
                    info.advanceRepeat(entry.getInt(fieldIndex++));
                    info.setTitle(entry.getString(fieldIndex++));
                    info.setArtist(entry.getString(fieldIndex++));
                    // Converted to whole seconds by integer division, as in
                    // requestPlaylistEntries.
                    info.setDuration(entry.getInt(fieldIndex) / 1000);
                    tracks.add(info);
                }
                return tracks;
            }

            public String getMethodName() {
                return "GetQueuedEntries";
            }
        });
    }

    /**
     * Playlists come back as objects and are read by key, so field order does not matter here.
     * "entries_count" is stored through setPosition. The result keeps server order unless
     * comparator is non-null, in which case it is sorted in place.
     */
    public List<Playlist> getPlaylists(LifecycleTask<List<Playlist>> listener, final Comparator<Playlist> comparator) {
        return execute(new ApiTask<List<Playlist>>(listener) {
            @Override
            public List<Playlist> compute() throws JsonException, JSONException {
                return fetch();
            }

            public List<Playlist> fetch() throws JsonException, JSONException {
                String[] fields = {"id", "title", "entries_count", "crc32", "readonly", "entries_count"};
                JSONObject requestParams = new JSONObject();
                for (String field : fields) {
                    requestParams.accumulate("fields", field);
                }
                // This reply is a top-level array rather than an object, hence invokeForArray.
                JSONArray entries = apiClient.invokeForArray(getMethodName(), requestParams);
                List<Playlist> playlists = new ArrayList<Playlist>(entries.length());
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    Playlist playlist = new Playlist(entry.getString("title"));
                    playlist.setId(entry.getInt("id"));
                    // A CRC-32 value can reach 4294967295, which is above Integer.MAX_VALUE, so it
                    // is read as a long.
                    playlist.setCrc(entry.getLong("crc32"));
                    playlist.setReadonly(entry.getBoolean("readonly"));
                    playlist.setPosition(entry.getInt("entries_count"));
                    playlists.add(playlist);
                }
                if (comparator != null) {
                    Collections.sort(playlists, comparator);
                }
                return playlists;
            }

            public String getMethodName() {
                return "GetPlaylists";
            }
        });
    }

    /**
     * Read-only status query: requestStatus is given -1, so no value is sent.
     */
    public Integer getStatus(int statusId, LifecycleTask<Integer> listener) {
        return execute(new ApiTask<Integer>(listener) {
            @Override
            public Integer compute() throws JsonException, JSONException {
                return fetch();
            }

            public Integer fetch() throws JsonException, JSONException {
                return requestStatus(statusId, -1);
            }
        });
    }

    /**
     * Passing -1 for both cover sizes makes fetchCoverUri return null without a request, so the
     * returned track has no cover URI.
     */
    public Track getPlaylistEntryInfo(int index, LifecycleTask<Track> listener) {
        return getTrackInfo(index, -1, -1, listener);
    }

    /**
     * Loads the info for entry index, which is sent as track_id. The cover size parameters are
     * ordered height then width here, while fetchCoverUri takes width first; the call in
     * parseTrack swaps them back.
     */
    public Track getTrackInfo(final int index, final int coverHeight, final int coverWidth, LifecycleTask<Track> listener) {
        return execute(new ApiTask<Track>(listener) {
            @Override
            public Track compute() throws JsonException, JSONException {
                return fetch();
            }

            private Track unknownTrack() {
                return Track.unknownTrack();
            }

            private Track parseTrack(JSONObject response, int index) throws JSONException {
                // title and artist are required. Every other key is optional and leaves Track's
                // default when absent. "channels_count" is stored through setTrackNumber, and
                // duration is converted from thousandths to whole seconds like elsewhere.
                Track track = new Track(response.getString("title"), response.getString("artist"));
                track.setIndex(index);
                if (response.has("playlist_id")) {
                    track.setPlaylistId(response.getInt("playlist_id"));
                }
                if (response.has("filesize")) {
                    track.setFileSize(response.getLong("filesize"));
                }
                if (response.has("bitrate")) {
                    track.setBitrate(response.getInt("bitrate"));
                }
                if (response.has("samplerate")) {
                    track.setSampleRate(response.getInt("samplerate"));
                }
                if (response.has("channels_count")) {
                    track.setTrackNumber(response.getInt("channels_count"));
                }
                if (response.has("album")) {
                    track.setAlbum(response.getString("album"));
                }
                if (response.has("genre")) {
                    track.setGenre(response.getString("genre"));
                }
                if (response.has("date")) {
                    track.setDate(response.getString("date"));
                }
                if (response.has("rating")) {
                    track.setUserRating(response.getInt("rating"));
                }
                if (response.has("duration")) {
                    track.setDurationSeconds(response.getInt("duration") / 1000);
                }
                // A failed cover lookup drops only the cover. Any exception is swallowed so the
                // parsed track is still returned. The lookup is a second request on the same
                // client inside this task.
                try {
                    track.setCoverUri(fetchCoverUri(index, coverWidth, coverHeight));
                } catch (Exception ignored) {
                }
                return track;
            }

            // Retries once. On the first TRACK_NOT_FOUND the request is sent again with retry
            // false, and a second TRACK_NOT_FOUND returns Track.unknownTrack() instead of an
            // error. Any other code, including the -1 from an unreadable message, is rethrown.
            // JSONException from parseTrack is not caught here.
            private Track fetchTrack(int index, boolean retry) throws JsonException, JSONException {
                try {
                    JSONObject requestParams = new JSONObject();
                    requestParams.put("track_id", index);
                    return parseTrack(apiClient.invokeForObject(getMethodName(), requestParams), index);
                } catch (JsonException e) {
                    // The error code is parsed from the exception message, which is expected to be
                    // the server's error JSON.
                    int errorCode = parseErrorCode(e.getMessage());
                    if (errorCode == CheckerCodes.TRACK_NOT_FOUND) {
                        if (retry) {
                            return fetchTrack(index, false);
                        } else {
                            return unknownTrack();
                        }
                    } else {
                        throw e;
                    }
                }
            }

            public Track fetch() throws JsonException, JSONException {
                // index -1 returns the unknown-track placeholder without any request.
                if (index == -1) {
                    return unknownTrack();
                } else {
                    return fetchTrack(index, true);
                }
            }

            public String getMethodName() {
                return "GetPlaylistEntryInfo";
            }
        });
    }

    /**
     * Built from the profile's ip and port through buildDownloadUrl, not from getBaseUrl.
     */
    public String getDownloadUrl(int trackId, int playlistId) {
        return buildDownloadUrl(connection.getIp(), connection.getPort(), trackId, playlistId);
    }

    /**
     * Appends fixed segments to the base URL, playlist first although the arguments put the track
     * first. Example: trackId 12 and playlistId 3 give the base followed by
     * "downloadTrack/playlist_id/3/track_id/12".
     */
    public static String buildDownloadUrl(String ip, int port, int trackId, int playlistId) {
        String baseUrl = ConnectionProfile.buildBaseUrl(ip, port);
        return baseUrl + "downloadTrack/playlist_id/" + playlistId + "/track_id/" + trackId;
    }

    /**
     * Example: playlistId 4 gives getBaseUrl() followed by "uploadTrack/playlist_id/4".
     */
    public String getUploadUrl(int playlistId) {
        return connection.getBaseUrl() + "uploadTrack/playlist_id/" + playlistId;
    }

    /**
     * Same as checkReachable but for the controller's current profile.
     */
    public boolean checkConnection(LifecycleTask<Boolean> listener) {
        return checkReachable(listener, connection);
    }

    /**
     * Delegates entirely to NetUtils with a fixed 3000 argument. No API request is made.
     */
    public boolean isReachable(String host, int port) {
        return NetUtils.isReachable(host, port, 3000);
    }

    /**
     * Checks host and port of profile, which need not be the controller's connection. With a
     * listener, execute returns null and the result goes to the listener only, so the value
     * returned here comes from Utils.isTrue(null). Without a listener, the computed boolean passes
     * through Utils.isTrue.
     */
    public boolean checkReachable(LifecycleTask<Boolean> listener, final ConnectionProfile profile) {
        return Utils.isTrue(execute(new ApiTask<Boolean>(listener) {
            @Override
            public Boolean compute() throws IOException {
                return fetch();
            }

            public Boolean fetch() throws IOException {
                boolean reachable = isReachable(profile.getIp(), profile.getPort());
                // Throwing only when a listener exists turns an unreachable host into the
                // listener's setException path. A blocking caller gets false instead of an
                // exception.
                if (!reachable && isListening()) {
                    throw new IOException();
                }
                return reachable;
            }
        }));
    }

    /**
     * Runs on this controller's pool, but against the given profile, which may differ from
     * connection.
     */
    public VersionInfo getVersion(LifecycleTask<VersionInfo> listener, ConnectionProfile connection) {
        return getVersionAsync(listener, connection, executor);
    }

    /**
     * Static, so a version can be checked without a controller instance. Each call builds a
     * short-lived client with the default timeout and shuts it down in finally, so the
     * controller's apiClient is neither used nor affected.
     */
    public static VersionInfo getVersionAsync(LifecycleTask<VersionInfo> listener,
            final ConnectionProfile connection, ExecutorService executor) {
        return executeWith(new ApiTask<VersionInfo>(listener) {
            @Override
            public VersionInfo compute() throws JsonException, JSONException {
                return fetch();
            }

            public VersionInfo fetch() throws JsonException, JSONException {
                // The local client shadows the apiClient field so the finally shuts down only this
                // temporary one.
                JsonRpcClient apiClient = null;
                try {
                    apiClient = createDefaultClient(connection);
                    JSONObject response = apiClient.invokeForObject(getMethodName(), new JSONObject());
                    return new VersionInfo(response.getString("aimp_version"), response.getString("plugin_version"));
                } finally {
                    if (apiClient != null) {
                        apiClient.shutdown();
                    }
                }
            }

            public String getMethodName() {
                return "Version";
            }
        }, executor);
    }

    /**
     * Blocking variant that runs on the calling thread with the caller's timeout and no executor.
     * Failures propagate directly rather than wrapped in LoadingException.
     */
    public static VersionInfo fetchVersion(ConnectionProfile connection, int timeout) throws JsonException, JSONException, AuthenticationException {
        JsonRpcClient apiClient = null;
        try {
            apiClient = createClient(connection, timeout);
            JSONObject response = apiClient.invokeForObject("Version", new JSONObject());
            return new VersionInfo(response.getString("aimp_version"), response.getString("plugin_version"));
        } finally {
            // The null check covers createClient throwing before anything was assigned.
            if (apiClient != null) {
                apiClient.shutdown();
            }
        }
    }

    /**
     * @see #executeWith(ApiTask, ExecutorService)
     */
    private <T> T execute(ApiTask<T> task) {
        // Always uses the controller's cached pool.
        return executeWith(task, executor);
    }

    /**
     * Blocks until the task is finished when the task has no listener.
     */
    private static <T> T executeWith(ApiTask<T> task, ExecutorService executor) {
        // With no listener the caller waits on the Future. A task failure arrives as
        // ExecutionException and leaves as LoadingException carrying the original cause;
        // interruption leaves as NetworkException. With a listener the Future is dropped and null
        // is returned, so results reach only the listener.
        try {
            if (!task.isListening()) {
                return executor.submit(task).get(); //<-- block until the task is finished
            } else {
                executor.submit(task); //<-- run in background and forget about result
            }
        } catch (RejectedExecutionException e) {
            // A rejected task never ran, so its own finally never called complete. The listener
            // already received onStart in the ApiTask constructor, so it is finished here to avoid
            // a start without an end.
            if (!task.isListening()) {
                throw e;
            }
            task.getListener().setException(e);
            task.getListener().complete();
        } catch (InterruptedException e) {
            rethrowInterrupted(e);
        } catch (ExecutionException e) {
            rethrowExecution(e);
        }
        return null;
    }

    /**
     * Turns the checked interruption into NetworkException so callers of executeWith need not
     * declare it.
     */
    private static void rethrowInterrupted(InterruptedException e) {
        throw new NetworkException(e);
    }

    /**
     * Unwraps the ExecutionException, so LoadingException carries the task's own exception, such
     * as a JsonException thrown by compute.
     */
    private static void rethrowExecution(ExecutionException e) {
        throw new LoadingException(e.getCause());
    }

    /**
     * Shuts down the current client before replacing it. Tasks that read apiClient afterwards get
     * the new instance.
     */
    public void release() {
        apiClient.shutdown();
        // AppContext hands this controller out again after a release, so it gets a fresh client.
        apiClient = createDefaultClient(connection);
    }

    public Boolean pause(LifecycleTask<Boolean> listener) {
        return execute(new ApiTask<Boolean>(listener) {
            @Override
            public Boolean compute() throws JsonException, JSONException {
                return fetch();
            }

            public Boolean fetch() throws JsonException, JSONException {
                JSONObject responseObj = apiClient.invokeForObject(getMethodName(), new JSONObject());
                String playbackState = responseObj.getString("playback_state");
                // Returns true only when the reported state is exactly "paused". Any other state,
                // including "playing", gives false.
                return playbackState.equals("paused");
            }

            public String getMethodName() {
                return "Pause";
            }
        });
    }

    /**
     * Returns true only when the reply's "playback_state" is exactly "stopped".
     */
    public Boolean stop(LifecycleTask<Boolean> listener) {
        return execute(new ApiTask<Boolean>(listener) {
            @Override
            public Boolean compute() throws JsonException, JSONException {
                return fetch();
            }

            public Boolean fetch() throws JsonException, JSONException {
                JSONObject response = apiClient.invokeForObject(getMethodName(), new JSONObject());
                String playbackState = response.getString("playback_state");
                return playbackState.equals("stopped");
            }

            public String getMethodName() {
                return "Stop";
            }
        });
    }

    /**
     * Returns the now-current playlist and track as Interval(playlist_id, track_id), or null when
     * either key is missing from the reply.
     */
    public Interval playNext(LifecycleTask<Interval> listener) {
        return execute(new ApiTask<Interval>(listener) {
            @Override
            public Interval compute() throws JsonException, JSONException {
                return fetch();
            }

            public Interval fetch() throws JsonException, JSONException {
                JSONObject response = apiClient.invokeForObject(getMethodName(), new JSONObject());
                return parseCurrentTrack(response);
            }

            public String getMethodName() {
                return "PlayNext";
            }
        });
    }

    /**
     * Both keys must be present. A reply with only one of them yields null rather than a
     * half-filled Interval.
     */
    private Interval parseCurrentTrack(JSONObject response) throws JSONException {
        boolean invalid = !response.has("playlist_id") || !response.has("track_id");
        return !invalid
                ? new Interval(response.getInt("playlist_id"), response.getInt("track_id")) : null;
    }

    public Interval playPrevious(LifecycleTask<Interval> listener) {
        return execute(new ApiTask<Interval>(listener) {
            @Override
            public Interval compute() throws JsonException, JSONException {
                return fetch();
            }

            public Interval fetch() throws JsonException, JSONException {
                JSONObject response = apiClient.invokeForObject(getMethodName(), new JSONObject());
                return parseCurrentTrack(response);
            }

            public String getMethodName() {
                return "PlayPrevious";
            }
        });
    }

    /**
     * Unlike playNext, both reply keys are required here. A missing one throws JSONException
     * instead of returning null.
     */
    public Interval play(final int trackId, LifecycleTask<Interval> listener) {
        return execute(new ApiTask<Interval>(listener) {
            @Override
            public Interval compute() throws JsonException, JSONException {
                return fetch();
            }

            public Interval fetch() throws JsonException, JSONException {
                JSONObject params = new JSONObject();
                // -1 sends no track_id at all, leaving the choice of track to the server.
                if (trackId != -1) {
                    params.put("track_id", trackId);
                }
                JSONObject response = apiClient.invokeForObject(getMethodName(), params);
                return new Interval(response.getInt("playlist_id"), response.getInt("track_id"));
            }

            public String getMethodName() {
                return "Play";
            }
        });
    }

    /**
     * The CallableTask serves both as the listener handed to ApiTask and as the work itself. It
     * receives onStart during construction, its call() then runs on the pool, and the result comes
     * back to it through setResult.
     */
    public <T> T submitCall(final CallableTask<T> task) {
        return execute(new ApiTask<T>(task) {
            @Override
            public T compute() {
                return task.call();
            }
        });
    }

    /**
     * Adds the track to the play queue.
     */
    public Void enqueueTrack(final int trackId, LifecycleTask<Void> listener) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JSONException {
                return fetch();
            }

            public Void fetch() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("track_id", trackId);
                // sendNotification reads no reply, so null is returned whether or not the server
                // queued the track. Only failures raised while building or sending reach the
                // caller.
                apiClient.sendNotification(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "EnqueueTrack";
            }
        });
    }

    /**
     * Each flag stays false when its key is missing from the reply.
     */
    public static class PluginCapabilities {
        public boolean physicalTrackDeletion;
        public boolean uploadTrack;
        public boolean schedulerAllowed;
        public boolean schedulerSupported;

        /**
         * True only when the server reports the scheduler as both allowed and supported.
         */
        public boolean isSchedulerAvailable() {
            return schedulerAllowed && schedulerSupported;
        }
    }

    public PluginCapabilities getPluginCapabilities(LifecycleTask<PluginCapabilities> listener) {
        return execute(new ApiTask<PluginCapabilities>(listener) {
            @Override
            public PluginCapabilities compute() throws JsonException, JSONException {
                return fetch();
            }

            public PluginCapabilities fetch() throws JsonException, JSONException {
                JSONObject response = apiClient.invokeForObject(getMethodName(), new JSONObject());
                PluginCapabilities capabilities = new PluginCapabilities();
                if (response.has("physical_track_deletion")) {
                    capabilities.physicalTrackDeletion = response.getBoolean("physical_track_deletion");
                }
                if (response.has("upload_track")) {
                    capabilities.uploadTrack = response.getBoolean("upload_track");
                }
                // When "scheduler" is present, both "allowed" and "supported" are required inside
                // it; a missing one throws JSONException.
                if (response.has("scheduler")) {
                    JSONObject scheduler = response.getJSONObject("scheduler");
                    capabilities.schedulerAllowed = scheduler.getBoolean("allowed");
                    capabilities.schedulerSupported = scheduler.getBoolean("supported");
                }
                return capabilities;
            }

            public String getMethodName() {
                return "PluginCapabilities";
            }
        });
    }

    /**
     * Fire-and-forget like enqueueTrack. The URL is sent as given, together with the target
     * playlist id.
     */
    public Void addUrlToPlaylist(final String url, final int playlistId, LifecycleTask<Void> listener) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JSONException {
                return fetch();
            }

            public Void fetch() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("playlist_id", playlistId);
                params.put("url", url);
                apiClient.sendNotification(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "AddURLToPlaylist";
            }
        });
    }

    /**
     * Moves the queue entry at oldPos to newPos, both sent as queue indexes. No reply is read.
     */
    public Void moveQueueTrack(final int oldPos, final int newPos, LifecycleTask<Void> listener) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JSONException {
                return fetch();
            }

            public Void fetch() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("old_queue_index", oldPos);
                params.put("new_queue_index", newPos);
                apiClient.sendNotification(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "QueueTrackMove";
            }
        });
    }

    /**
     * physically is sent as a JSON boolean beside the playlist and track ids. As a notification,
     * no outcome is returned.
     */
    public Void removeTrack(final int trackId, final int playlistId, final boolean physically, LifecycleTask<Void> listener) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JSONException {
                return fetch();
            }

            public Void fetch() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("playlist_id", playlistId);
                params.put("track_id", trackId);
                params.put("physically", physically);
                apiClient.sendNotification(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "RemoveTrack";
            }
        });
    }

    /**
     * Removes trackId from the play queue only. No reply is read.
     */
    public Void removeTrackFromPlayQueue(final int trackId, LifecycleTask<Void> listener) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JSONException {
                return fetch();
            }

            public Void fetch() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("track_id", trackId);
                apiClient.sendNotification(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "RemoveTrackFromPlayQueue";
            }
        });
    }

    /**
     * Replaces the profile and pushes it into the existing client through setSettings instead of
     * creating a new one. getHost, getPort and every task that runs afterwards see the new
     * profile.
     */
    public void setConnection(ConnectionProfile connection) {
        this.connection = connection;
        password = connection.getRpcUrl();
        apiClient.setSettings(connection);
    }

    public Void setTrackRating(final int trackId, final int playlistId, final int rating, LifecycleTask<Void> listener) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JSONException {
                return fetch();
            }

            public Void fetch() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("track_id", trackId);
                params.put("playlist_id", playlistId);
                // Examples: 7 is sent as 5, -2 as 0, and 3 unchanged.
                params.put("rating", clamp(rating, 0, 5)); //allowed interval is 0..5
                apiClient.sendNotification(getMethodName(), params);
                return null;
            }

            // max(min(rating, max), min). For 7: min(7, 5) = 5, then max(5, 0) = 5.
            private int clamp(int rating, int min, int max) {
                return Math.max(Math.min(rating, max), min);
            }

            public String getMethodName() {
                return "SetTrackRating";
            }
        });
    }

    /**
     * Same request as getStatus, but with an optional value and an explicit executor. A value of
     * -1 makes it a read.
     */
    public Integer getStatusWith(final int statusId, final int value, LifecycleTask<Integer> listener, ExecutorService executor) {
        return executeWith(new ApiTask<Integer>(listener) {
            @Override
            public Integer compute() throws JsonException, JSONException {
                return fetch();
            }

            public Integer fetch() throws JsonException, JSONException {
                return requestStatus(statusId, value);
            }
        }, executor);
    }

    /**
     * The single-thread serial executor runs these calls one at a time in submission order, so
     * consecutive status changes reach the server in the order they were made.
     */
    public Integer getStatusAsync(int statusId, int value, LifecycleTask<Integer> listener) {
        return getStatusWith(statusId, value, listener, ExecutorHolder.getSerialExecutor());
    }

    /**
     * Uses the controller's cached pool, where concurrent calls may finish in any order.
     */
    public Integer getStatusOnExecutor(int statusId, int value, LifecycleTask<Integer> listener) {
        return getStatusWith(statusId, value, listener, executor);
    }

    /**
     * Sends status_id, plus value unless it is -1, and returns the "value" from the reply, which
     * must be present.
     */
    private int requestStatus(int statusId, int value) throws JsonException, JSONException {
        JSONObject params = new JSONObject();
        params.put("status_id", statusId);
        if (value != -1) {
            params.put("value", value);
        }
        JSONObject response = apiClient.invokeForObject("Status", params);
        return response.getInt("value");
    }

    // =====================================================================================
    // START scheduler
    // =====================================================================================

    abstract class SchedulerTask extends ApiTask<ScheduleState> {
        /**
         * Shared base for the three scheduler calls, which send the same "Scheduler" method and
         * differ only in their params. It is an inner class so subclasses can reach the
         * controller's apiClient.
         */
        protected SchedulerTask(LifecycleTask<ScheduleState> listener) {
            super(listener);
        }

        public String getMethodName() {
            return "Scheduler";
        }
    }

    public ScheduleState scheduleAction(final long seconds, final TimerAction action, LifecycleTask<ScheduleState> listener) {
        return execute(new SchedulerTask(listener) {
            @Override
            public ScheduleState compute() throws JsonException, JSONException {
                return fetch();
            }

            public ScheduleState fetch() throws JsonException, JSONException {
                JSONObject reqParams = new JSONObject();
                reqParams.put("action", action);
                // Sent as a double: 60 seconds goes out as 60.1.
                reqParams.put("expiration_delay", seconds + 0.1d);
                JSONObject response = apiClient.invokeForObject(getMethodName(), reqParams);
                return parseTimerState(response);
            }
        });
    }

    /**
     * A timer counts as active only when "current_timer" is present. In that case enabled is set
     * true, its actions are parsed, and "expires_in" is truncated to int (59.9 becomes 59).
     * Without it the state keeps ScheduleState's defaults.
     */
    private ScheduleState parseTimerState(JSONObject response) throws JSONException {
        ScheduleState state = new ScheduleState();
        if (response.has("current_timer")) {
            JSONObject timer = response.getJSONObject("current_timer");
            state.setActions(parseActions(timer.getJSONArray("actions")));
            state.setEnabled(true);
            state.setDelay((int) timer.getDouble("expires_in"));
        }
        // "supported_actions" is always required. Each name is upper-cased, converted with
        // TimerAction.fromName and added to getPendingActions.
        JSONArray supportedActions = response.getJSONArray("supported_actions");
        for (int i = 0; i < supportedActions.length(); i++) {
            String action = supportedActions.get(i).toString();
            state.getPendingActions().add(TimerAction.fromName(action.toUpperCase()));
        }
        return state;
    }

    /**
     * Returns a HashSet, so duplicate names collapse and server order is not kept. Names are
     * upper-cased before lookup, so fromName always receives upper-case text.
     */
    public static Set<TimerAction> parseActions(JSONArray array) throws JSONException {
        Set<TimerAction> actions = new HashSet<TimerAction>();
        for (int i = 0; i < array.length(); i++) {
            String action = array.getString(i);
            actions.add(TimerAction.fromName(action.toUpperCase()));
        }
        return actions;
    }

    public ScheduleState cancelTimer(LifecycleTask<ScheduleState> listener) {
        return execute(new SchedulerTask(listener) {
            @Override
            public ScheduleState compute() throws JsonException, JSONException {
                return fetch();
            }

            public ScheduleState fetch() throws JsonException, JSONException {
                JSONObject reqParams = new JSONObject();
                // cancel is sent as the string "true", not as a JSON boolean. The reply is parsed
                // like any other timer state.
                reqParams.put("cancel", "true");
                JSONObject response = apiClient.invokeForObject(getMethodName(), reqParams);
                return parseTimerState(response);
            }
        });
    }

    /**
     * Empty params read the current timer state without changing it.
     */
    public ScheduleState getTimer(LifecycleTask<ScheduleState> listener) {
        return execute(new SchedulerTask(listener) {
            @Override
            public ScheduleState compute() throws JsonException, JSONException {
                return fetch();
            }

            public ScheduleState fetch() throws JsonException, JSONException {
                JSONObject response = apiClient.invokeForObject(getMethodName(), new JSONObject());
                return parseTimerState(response);
            }
        });
    }
    // =====================================================================================
    // END scheduler
    // =====================================================================================

    // =====================================================================================
    // START remote file chooser
    // =====================================================================================
    public List<RemoteItem> browseFiles(final String path, LifecycleTask<List<RemoteItem>> listener) {
        // Lists the roots when path is null or empty, otherwise the contents of path.
        return execute(new ApiTask<List<RemoteItem>>(listener) {
            @Override
            public List<RemoteItem> compute() throws JsonException, JSONException {
                return fetch();
            }

            public List<RemoteItem> fetch() throws JsonException, JSONException {
                JSONObject params = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null path sends no "path"
                // at all, while "" is sent as an empty string.
                params.put("path", path);
                // parent only selects which reply shape to parse. It is never added to the
                // returned list.
                RemoteItem parent = !TextUtils.isEmpty(path)
                        ? new RemoteItem(path, FileChooserItem.ItemType.DIR, null) : null;
                JSONObject response = apiClient.invokeForObject(getMethodName(), params);
                List<RemoteItem> items = new ArrayList<RemoteItem>();
                // Root listing. "paths" and "labels" are parallel arrays read at the same index,
                // so labels needs at least as many items as paths. Each root becomes a DISK item
                // named by its label.
                if (parent == null) {
                    JSONArray paths = response.getJSONArray("paths");
                    JSONArray names = response.getJSONArray("labels");
                    for (int i = 0; i < paths.length(); i++) {
                        items.add(new RemoteItem((String) names.get(i), (String) paths.get(i), FileChooserItem.ItemType.DISK, path));
                    }
                } else {
                    // Directory listing. Folders are added before files, and each item gets path
                    // as its parent.
                    JSONArray folders = response.getJSONArray("folders");
                    for (int i = 0; i < folders.length(); i++) {
                        String item = (String) folders.get(i);
                        items.add(new RemoteItem(item, FileChooserItem.ItemType.DIR, path));
                    }
                    JSONArray files = response.getJSONArray("files");
                    for (int i = 0; i < files.length(); i++) {
                        String item = (String) files.get(i);
                        items.add(new RemoteItem(item, FileChooserItem.ItemType.FILE, path));
                    }
                }
                return items;
            }

            public String getMethodName() {
                return "BrowseFiles";
            }
        });
    }

    /**
     * Sends getPath() of every chooser item as the "files" array plus playlist_id. It waits for
     * the reply but ignores its content, so server errors still surface while success returns
     * null.
     */
    public Void addFiles(final int playlistId, final List<FileChooserItem> files, LifecycleTask<Void> listener) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JsonException, JSONException {
                return fetch();
            }

            public Void fetch() throws JsonException, JSONException {
                JSONObject params = new JSONObject();
                JSONArray pathArray = new JSONArray();
                for (FileChooserItem file : files) {
                    pathArray.put(file.getPath());
                }
                params.put("files", pathArray);
                params.put("playlist_id", playlistId);
                // invokeForObject rather than sendNotification, so a server error reaches the
                // listener.
                apiClient.invokeForObject(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "AddFiles";
            }
        });
    }

    /**
     * Gets a list of supported formats.
     *
     * @return A list of all supported formats.
     */
    public List<String> getFormats(LifecycleTask<List<String>> listener) {
        return execute(new ApiTask<List<String>>(listener) {
            @Override
            public List<String> compute() throws JsonException, JSONException {
                return fetch();
            }

            public List<String> fetch() throws JsonException, JSONException {
                JSONObject params = new JSONObject();
                JSONObject response = apiClient.invokeForObject(getMethodName(), params);
                // Formats are kept as strings in server order; an empty array gives an empty list.
                JSONArray array = response.getJSONArray("formats");
                List<String> formats = new ArrayList<String>();
                for (int i = 0; i < array.length(); i++) {
                    formats.add(array.getString(i));
                }
                return formats;
            }

            public String getMethodName() {
                return "GetFormats";
            }
        });
    }
    // =====================================================================================
    // END remote file chooser
    // =====================================================================================

    public Void setTrackEnabled(LifecycleTask<Void> listener, final int trackId, final boolean enabled) {
        // Waits for the server reply, unlike the notification calls, so a rejected change surfaces
        // as an exception.
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JsonException, JSONException {
                return fetch();
            }

            public Void fetch() throws JsonException, JSONException {
                JSONObject params = new JSONObject();
                params.put("track_id", trackId);
                params.put("enabled", enabled);
                apiClient.invokeForObject(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "SetTrackEnabled";
            }
        });
    }

    /**
     * Returns the server's "track_id" for the neighbouring track without changing playback.
     */
    public Integer getAdjacentTrack(LifecycleTask<Integer> listener, final PageDirection direction) {
        return execute(new ApiTask<Integer>(listener) {
            @Override
            public Integer compute() throws JsonException, JSONException {
                return fetch();
            }

            public Integer fetch() throws JsonException, JSONException {
                JSONObject response = apiClient.invokeForObject(getMethodName(), new JSONObject());
                return response.getInt("track_id");
            }

            public String getMethodName() {
                // Only PageDirection.Next selects GetNextTrack. Every other value, null included,
                // selects GetPrevTrack.
                return direction == PageDirection.Next
                        ? "GetNextTrack" : "GetPrevTrack";
            }
        });
    }

    /**
     * Sends text as "message" and waits for the reply, whose content is ignored.
     */
    public Void showMessage(LifecycleTask<Void> listener, final String text) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JsonException, JSONException {
                return fetch();
            }

            public Void fetch() throws JsonException, JSONException {
                JSONObject params = new JSONObject();
                params.put("message", text);
                apiClient.invokeForObject(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "ShowMessage";
            }
        });
    }

    /**
     * Notification, so no confirmation is read and null is always returned.
     */
    public Void removePlaylist(final int playlistId, LifecycleTask<Void> listener) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JSONException {
                return fetch();
            }

            public Void fetch() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("playlist_id", playlistId);
                apiClient.sendNotification(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "PlaylistRemove";
            }
        });
    }

    /**
     * Notification carrying the id and the new name. No reply is read.
     */
    public Void renamePlaylist(final int playlistId, final String newName, LifecycleTask<Void> listener) {
        return execute(new ApiTask<Void>(listener) {
            @Override
            public Void compute() throws JSONException {
                return fetch();
            }

            public Void fetch() throws JSONException {
                JSONObject params = new JSONObject();
                params.put("playlist_id", playlistId);
                params.put("new_name", newName);
                apiClient.sendNotification(getMethodName(), params);
                return null;
            }

            public String getMethodName() {
                return "PlaylistRename";
            }
        });
    }

    /**
     * Returns the reply's "text"; a missing key throws JSONException.
     */
    public String getLyrics(final int trackId, LifecycleTask<String> listener) {
        return execute(new ApiTask<String>(listener) {
            @Override
            public String compute() throws JsonException, JSONException {
                return fetch();
            }

            public String fetch() throws JsonException, JSONException {
                JSONObject params = new JSONObject();
                params.put("track_id", trackId);
                JSONObject response = apiClient.invokeForObject(getMethodName(), params);
                return response.getString("text");
            }

            public String getMethodName() {
                return "Lyrics";
            }
        });
    }

    /**
     * Fields are filled only by getEqualizer.
     */
    public static class Equalizer {
        private boolean active;
        private List<Integer> bands;

        public boolean isActive() {
            return active;
        }

        /**
         * Returns the internal list itself, so changes made through it are visible to every holder
         * of this Equalizer.
         */
        public List<Integer> getBands() {
            return bands;
        }
    }

    public Equalizer getEqualizer(LifecycleTask<Equalizer> listener) {
        return execute(new ApiTask<Equalizer>(listener) {
            @Override
            public Equalizer compute() throws JsonException, JSONException {
                return fetch();
            }

            public Equalizer fetch() throws JsonException, JSONException {
                // "active" and "bands" are both required. Bands are kept in server order as ints.
                JSONObject response = apiClient.invokeForObject(getMethodName(), new JSONObject());
                Equalizer equalizer = new Equalizer();
                equalizer.active = response.getBoolean("active");
                equalizer.bands = new ArrayList<Integer>();
                JSONArray bands = response.getJSONArray("bands");
                for (int i = 0; i < bands.length(); i++) {
                    equalizer.bands.add(bands.getInt(i));
                }
                return equalizer;
            }

            public String getMethodName() {
                return "Equalizer";
            }
        });
    }

    /**
     * Returns the current profile's ip, so it follows setConnection.
     */
    @Override
    public String getHost() {
        return connection.getIp();
    }

    @Override
    public int getPort() {
        return connection.getPort();
    }

    public ConnectionProfile getConnection() {
        return connection;
    }

    /**
     * Returns the current instance. A reference taken before release points at the client that
     * release shut down.
     */
    public JsonRpcClient getApiClient() {
        return apiClient;
    }

    /**
     * Reads {@code message} from an AIMP error JSON string of this format:<br/>
     * <code>{ "message": "Some message string", "code": 46 }</code>
     */
    public static String parseErrorMessage(String errorJson) {
        // Any failure, including null input, non-JSON text or a missing "message", returns null.
        try {
            return new JSONObject(errorJson).getString("message");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads {@code code} from an AIMP error JSON string of this format:<br/>
     * <code>{ "message": "Some message string", "code": 46 }</code>
     */
    public static int parseErrorCode(String errorMessage) {
        // Any failure returns -1. fetchTrack compares the result against TRACK_NOT_FOUND, so an
        // unreadable message is handled like any other error and rethrown.
        try {
            return new JSONObject(errorMessage).getInt("code");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Both version strings are parsed into Version objects when constructed, and toString prints
     * both of them.
     */
    public static class VersionInfo implements Serializable {
        private Version aimpVersion;
        private Version pluginVersion;

        public VersionInfo(String aimpVersion, String pluginVersion) {
            this.aimpVersion = new Version(aimpVersion);
            this.pluginVersion = new Version(pluginVersion);
        }

        public Version getAimpVersion() {
            return aimpVersion;
        }

        public Version getPluginVersion() {
            return pluginVersion;
        }

        @Override
        public String toString() {
            return String.format("AIMP [%s], Plugin [%s]", aimpVersion, pluginVersion);
        }
    }

    /**
     * Wraps one request and reports it to an optional listener. hasListener is fixed at
     * construction, and every listener call below checks it first.
     */
    abstract static class ApiTask<T> implements Callable<T> {
        private boolean hasListener;
        private LifecycleTask<T> listener;

        public ApiTask(LifecycleTask<T> listener) {
            hasListener = listener != null;
            this.listener = listener;
            if (this.listener != null) {
                // onStart runs on the constructing thread before the task is submitted, so a
                // listener sees it even when the executor later rejects the task.
                this.listener.onStart();
            }
        }

        /**
         * For a listener the order is always setResult or setException, then complete, on every
         * path including shouldRun returning false. Without a listener, exceptions propagate to
         * Future.get.
         */
        @Override
        public final T call() throws JsonException, IOException, JSONException {
            T result = null;
            try {
                if (!shouldRun()) {
                    return null;
                }
                try {
                    result = compute();
                    if (hasListener) {
                        listener.setResult(result);
                    }
                    return result;
                } catch (Exception e) {
                    // With no listener, the exception goes back through Future.get to the blocking
                    // caller, where executeWith turns it into LoadingException.
                    if (!hasListener) {
                        throw e;
                    }
                    // An onError override returning true keeps the exception from setException;
                    // the default returns false.
                    boolean handled = onError(e);
                    // transfer the error if not handled by task
                    if (!handled) {
                        listener.setException(e);
                    }
                }
            } finally {
                if (hasListener) {
                    listener.complete();
                }
            }
            return null;
        }

        /**
         * Examples: a JsonException whose cause is a JSONException gives false; a JsonException
         * with no cause gives true; an IOException gives false.
         */
        protected boolean isApiError(Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return !(cause instanceof JSONException) && (e instanceof JsonException);
        }

        public boolean isListening() {
            return hasListener;
        }

        public LifecycleTask<T> getListener() {
            return listener;
        }

        /**
         * Checked before compute. Returning false skips compute and makes call() return null.
         */
        public boolean shouldRun() {
            return true;
        }

        public boolean onError(Exception e) {
            return false;
        }

        /**
         * Runs on an executor thread. The result or exception is routed by call().
         */
        public abstract T compute() throws JsonException, IOException, JSONException;
    }

    /**
     * Used to  hold executors where required
     */
    private static class ExecutorHolder {
        /**
         * Both pools are created lazily on first request and kept in static fields, so all
         * controllers share them.
         */
        private static ExecutorService cachedExecutor;
        private static ExecutorService serialExecutor;

        /**
         * Cached pool: it creates threads as needed and reuses idle ones. Threads are named
         * through NamedThreadFactory with "Controller".
         */
        public static ExecutorService getCachedExecutor() {
            if (cachedExecutor == null) {
                cachedExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("Controller"));
            }
            return cachedExecutor;
        }

        /**
         * A single worker thread runs tasks one at a time in submission order.
         */
        public static ExecutorService getSerialExecutor() {
            if (serialExecutor == null) {
                serialExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Controller (Serial)"));
            }
            return serialExecutor;
        }
    }
}
