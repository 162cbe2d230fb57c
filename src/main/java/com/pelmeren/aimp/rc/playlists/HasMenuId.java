/*
 * Gives a value a menu item resource id, as each PlaylistDivision constant does.
 */
package com.pelmeren.aimp.rc.playlists;

public interface HasMenuId {
    int getMenuId();
}
