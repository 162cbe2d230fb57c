/*
 * Lists the ways playlist tracks can be grouped: each constant maps a Track2 to a group key string
 * and names its menu item. The chosen division is persisted through the one shared dividePref,
 * which falls back to FOLDER when nothing is stored.
 */
package com.pelmeren.aimp.rc.playlists;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.model.Track2;

public enum PlaylistDivision implements HasMenuId {
    ALBUM {
        @Override
        public String getGroupKey(Track2 t) {
            return t.getAlbum();
        }

        @Override
        public int getMenuId() {
            return R.id.menu_divide_by_album;
        }
    },
    ARTIST {
        @Override
        public String getGroupKey(Track2 t) {
            return t.getArtist();
        }

        @Override
        public int getMenuId() {
            return R.id.menu_divide_by_artist;
        }
    },
    GENRE {
        @Override
        public String getGroupKey(Track2 t) {
            return t.getGenre();
        }

        @Override
        public int getMenuId() {
            return R.id.menu_divide_by_genre;
        }
    },
    RATING {
        @Override
        public String getGroupKey(Track2 t) {
            // The key is the rating, which playlist entries keep in trackNumber, as text; intern
            // makes equal numbers share one String instance.
            return String.valueOf(t.getTrackNumber()).intern();
        }

        @Override
        public int getMenuId() {
            return R.id.menu_divide_by_rating;
        }
    },
    FOLDER {
        @Override
        public String getGroupKey(Track2 t) {
            return t.getFolderName();
        }

        @Override
        public int getMenuId() {
            return R.id.menu_divide_by_folder;
        }
    },
    /**
     * Returns null for every track, so all tracks share the same key.
     */
    NONE {
        @Override
        public String getGroupKey(Track2 t) {
            return null;
        }

        @Override
        public int getMenuId() {
            return R.id.menu_divide_by_none;
        }
    };

    /**
     * Static, so every caller reads and writes the division through one EnumPreference keyed by
     * R.string.key_playlists_divide_by.
     */
    private static EnumPreference<PlaylistDivision> dividePref = new EnumPreference<>(
            R.string.key_playlists_divide_by, PlaylistDivision.class, PlaylistDivision.FOLDER);

    public static EnumPreference<PlaylistDivision> getDividePref() {
        return dividePref;
    }

    /**
     * Returns the grouping key for a track; NONE gives null, while ALBUM, ARTIST, GENRE and FOLDER
     * return the track's field as is.
     */
    public abstract String getGroupKey(Track2 t);

}
