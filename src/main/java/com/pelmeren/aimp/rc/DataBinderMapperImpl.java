/*
 * Turns layout resource ids into generated binding objects for six layouts. getDataBinder looks up
 * the resource id in layoutIds to get a local constant, checks that the root view's tag equals
 * that layout's "layout/<name>_0" string, and builds the matching binding; getLayoutId runs the
 * other way, from tag to resource id. Adding a layout takes a constant, a layoutIds entry, a
 * switch case and a LayoutTags entry, all kept in step.
 */
package com.pelmeren.aimp.rc;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.pelmeren.aimp.rc.binding.ItemSearchBindingImpl;
import com.pelmeren.aimp.rc.binding.ListBindingImpl;
import com.pelmeren.aimp.rc.binding.ListProgressBindingImpl;
import com.pelmeren.aimp.rc.binding.LyricsBindingImpl;
import com.pelmeren.aimp.rc.binding.PlaylistBindingImpl;
import com.pelmeren.aimp.rc.binding.SearchBindingImpl;

import java.util.HashMap;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * The constants start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means
     * the layout is not handled here.
     */
    private static final int LAYOUT_ACTIVITYLYRICS = 1;

    private static final int LAYOUT_FRAGMENTFILECHOOSER = 2;

    private static final int LAYOUT_FRAGMENTPLAYLIST = 3;

    private static final int LAYOUT_FRAGMENTSEARCH = 4;

    private static final int LAYOUT_ITEMSEARCH = 5;

    private static final int LAYOUT_SHEETFAVCHOOSER = 6;

    /**
     * Initial capacity 6, matching the six entries added below.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(6);

    static {
        layoutIds.put(R.layout.activity_lyrics, LAYOUT_ACTIVITYLYRICS);
        layoutIds.put(R.layout.fragment_file_chooser, LAYOUT_FRAGMENTFILECHOOSER);
        layoutIds.put(R.layout.fragment_playlist, LAYOUT_FRAGMENTPLAYLIST);
        layoutIds.put(R.layout.fragment_search, LAYOUT_FRAGMENTSEARCH);
        layoutIds.put(R.layout.item_search, LAYOUT_ITEMSEARCH);
        layoutIds.put(R.layout.sheet_fav_chooser, LAYOUT_SHEETFAVCHOOSER);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // An unknown resource id gives 0 and falls through to return null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // The tag tells which layout file the view was inflated from; a view without one
            // cannot be checked, so it is an error and not a null result.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                // For example, R.layout.activity_lyrics maps to 1, and the tag must be
                // "layout/activity_lyrics_0" to get a LyricsBindingImpl; any other tag throws and
                // the message includes the tag received.
                case LAYOUT_ACTIVITYLYRICS: {
                    if ("layout/activity_lyrics_0".equals(tag)) {
                        return new LyricsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_lyrics is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTFILECHOOSER: {
                    // The binding is chosen by layout, not by name, so fragment_file_chooser
                    // builds a ListProgressBindingImpl.
                    if ("layout/fragment_file_chooser_0".equals(tag)) {
                        return new ListProgressBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_file_chooser is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTPLAYLIST: {
                    if ("layout/fragment_playlist_0".equals(tag)) {
                        return new PlaylistBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_playlist is invalid. Received: " + tag);
                }
                case LAYOUT_FRAGMENTSEARCH: {
                    if ("layout/fragment_search_0".equals(tag)) {
                        return new SearchBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_search is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMSEARCH: {
                    if ("layout/item_search_0".equals(tag)) {
                        return new ItemSearchBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_search is invalid. Received: " + tag);
                }
                case LAYOUT_SHEETFAVCHOOSER: {
                    // sheet_fav_chooser likewise builds a ListBindingImpl.
                    if ("layout/sheet_fav_chooser_0".equals(tag)) {
                        return new ListBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for sheet_fav_chooser is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
        // A null or empty array gives null without any lookup.
        if (view == null || view.length == 0) {
            return null;
        }
        // No layout here has a binding built from several root views, so this version only checks
        // the first view's tag for a known id and always returns null.
        if (layoutIds.get(layoutId) > 0) {
            if (view[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag and an unknown tag both give 0; for example "layout/item_search_0" gives
        // R.layout.item_search.
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = LayoutTags.tagToLayoutId.get(tag);
        return tmpVal == null ? 0 : tmpVal.intValue();
    }

    /**
     * As a static nested class, its map is built the first time getLayoutId reads it, not when the
     * outer class loads.
     */
    private static class LayoutTags {
        static final HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(6);

        static {
            tagToLayoutId.put("layout/activity_lyrics_0", R.layout.activity_lyrics);
            tagToLayoutId.put("layout/fragment_file_chooser_0", R.layout.fragment_file_chooser);
            tagToLayoutId.put("layout/fragment_playlist_0", R.layout.fragment_playlist);
            tagToLayoutId.put("layout/fragment_search_0", R.layout.fragment_search);
            tagToLayoutId.put("layout/item_search_0", R.layout.item_search);
            tagToLayoutId.put("layout/sheet_fav_chooser_0", R.layout.sheet_fav_chooser);
        }
    }
}
