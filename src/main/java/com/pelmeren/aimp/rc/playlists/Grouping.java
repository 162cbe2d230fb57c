/*
 * Ways to group playlist songs. Each constant maps to a menu item id and picks from a Song the
 * section name it is grouped under and the subtitle shown for each entry. The chosen grouping is
 * saved to and restored from shared preferences under a key resolved by Preferences, and
 * getConsumer maps a selected menu id back to its constant.
 */
package com.pelmeren.aimp.rc.playlists;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.aimp.storage.Song;
import com.pelmeren.aimp.rc.common.Utils;
import com.pelmeren.aimp.rc.settings.storage.Preferences;

enum Grouping {

    ALBUM {
        @Override
        public int getMenuItemId() {
            return R.id.menu_group_by_album;
        }

        @Override
        public String getSectionName(Song song) {
            return song.getAlbum();
        }
    },
    /**
     * Songs are already sectioned by artist here, so the subtitle shows the album instead of the
     * default artist.
     */
    ARTIST {
        @Override
        public String getDataItemSubTitle(Song song) {
            return song.getAlbum();
        }

        @Override
        public int getMenuItemId() {
            return R.id.menu_group_by_artist;
        }

        @Override
        public String getSectionName(Song song) {
            return song.getArtist();
        }
    },
    GENRE {
        @Override
        public int getMenuItemId() {
            return R.id.menu_group_by_genre;
        }

        @Override
        public String getSectionName(Song song) {
            return song.getGenre();
        }
    },
    FOLDER {
        @Override
        public int getMenuItemId() {
            return R.id.menu_group_by_folder;
        }

        @Override
        public String getSectionName(Song song) {
            return song.getFolderName();
        }
    },
    /**
     * No sections and no subtitle: both methods return null.
     */
    NONE {
        @Override
        public String getDataItemSubTitle(Song song) {
            return null;
        }

        @Override
        public int getMenuItemId() {
            return R.id.menu_group_by_none;
        }

        @Override
        public String getSectionName(Song song) {
            return null;
        }
    };

    public abstract int getMenuItemId();

    /**
     * Get a title to display for data item at selected grouping level.
     */
    public String getDataItemSubTitle(Song song) {
        // Default for ALBUM, GENRE and FOLDER; ARTIST and NONE override it.
        return song.getArtist();
    }

    /**
     * Get section name for data item.
     */
    public abstract String getSectionName(Song song);

    public void writeSelf(SharedPreferences prefs) {
        String prefName = Preferences.get().resolveKey(R.string.key_playlists_group_by);
        // The enum's toString is not overridden, so the constant's name is stored, which is the
        // form valueOf in readFromPrefs expects.
        prefs.edit().putString(prefName, toString()).apply();
    }

    public static Grouping readFromPrefs(Context context) {
        String prefName = Preferences.get().resolveKey(R.string.key_playlists_group_by);
        String groupByPref = Utils.getPrefs(context)
                .getString(prefName, Grouping.NONE.toString());
        // When nothing is saved the result is NONE; a saved string that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return valueOf(groupByPref);
    }

    public static Grouping getConsumer(int menuId) {
        for (Grouping grouping : values()) {
            if (grouping.getMenuItemId() == menuId) {
                return grouping;
            }
        }
        // Null means the menu id belongs to no grouping, so callers must check before use.
        return null;
    }
}
