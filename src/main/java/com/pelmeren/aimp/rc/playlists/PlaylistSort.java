/*
 * Lists the orders a playlist can be sorted in; each constant ties a menu item id to a function
 * that derives a string sort key from a track. PlaylistGrouper compares these keys with
 * String.compareTo, so every order is a string order. The chosen order is kept through one shared
 * EnumPreference, built with NONE as its default.
 */
package com.pelmeren.aimp.rc.playlists;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.model.Track2;

/**
* Playlist sort order.
*/
public enum PlaylistSort implements HasMenuId {
    ALBUM() {
        @Override
        public int getMenuId() {
            return R.id.menu_sort_by_album;
        }

        @Override
        public String getSortKey(Track2 track) {
            return track.getAlbum();
        }
    }, TITLE() {
        @Override
        public int getMenuId() {
            return R.id.menu_sort_by_title;
        }

        @Override
        public String getSortKey(Track2 track) {
            return track.getTitle();
        }
    }, ARTIST() {
        @Override
        public int getMenuId() {
            return R.id.menu_sort_by_artist;
        }

        @Override
        public String getSortKey(Track2 track) {
            return track.getArtist();
        }
    }, GENRE() {
        @Override
        public int getMenuId() {
            return R.id.menu_sort_by_genre;
        }

        @Override
        public String getSortKey(Track2 track) {
            return track.getGenre();
        }
    }, RATING() {
        @Override
        public int getMenuId() {
            return R.id.menu_sort_by_rating;
        }

        @Override
        public String getSortKey(Track2 track) {
            // Playlist entries keep their rating in trackNumber. Keys compare as strings.
            return String.valueOf(track.getTrackNumber()).intern();
        }
    }, FOLDER() {
        @Override
        public int getMenuId() {
            return R.id.menu_sort_by_folder;
        }

        @Override
        public String getSortKey(Track2 track) {
            return track.getFolderName();
        }
    }, NONE() {
        @Override
        public int getMenuId() {
            return R.id.menu_sort_by_none;
        }

        @Override
        public String getSortKey(Track2 track) {
            // PlaylistGrouper compares no sort keys when the sort is NONE, so this null key is
            // never compared.
            return null;
        }
    };

    /**
     * One instance serves every caller of getPreference; it is bound to the key_playlists_sort_by
     * setting key with NONE passed as its default.
     */
    private static EnumPreference<PlaylistSort> SORT_PREFERENCE = new EnumPreference<PlaylistSort>(R.string.key_playlists_sort_by, PlaylistSort.class, PlaylistSort.NONE);

    public static EnumPreference<PlaylistSort> getPreference() {
        return SORT_PREFERENCE;
    }

    /**
     * Every constant overrides this; PlaylistGrouper calls it on each comparison, so keys are
     * recomputed during a sort rather than cached.
     */
    public abstract String getSortKey(Track2 track);
}
