/*
 * Adapts the list of playlists held by a PlaybackState2 into drawer rows. The base LayoutAdapter's
 * Item-typed hooks are routed to typed methods here, which create a ViewHolder, cache its views,
 * and fill it for each position. Count, items and ids are read from the live list on every call,
 * so nothing is copied. A row counts as selected when the state's getTrackId() equals the playlist
 * id. A selected row gets a faint background, accent-colored text and an accent-tinted icon.
 */
package com.pelmeren.aimp.rc.drawer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.base.Item;
import com.pelmeren.aimp.rc.base.LayoutAdapter;
import com.pelmeren.aimp.rc.model.PlaybackState2;
import com.pelmeren.aimp.rc.model.Playlist;
import com.pelmeren.aimp.rc.util.Utils;

class DrawerAdapter extends LayoutAdapter {

    private Context context;
    /**
     * Source of every row. getPlaylists() is read on each call instead of being stored, so the
     * adapter always shows what that list holds at that moment.
     */
    private PlaybackState2 playlists;
    /**
     * Built once in the constructor and shared by all rows. SRC_ATOP paints the accent color only
     * over the icon's opaque pixels, so the icon keeps its shape.
     */
    private final PorterDuffColorFilter tintFilter;
    /**
     * Faint translucent white, parsed once for the class and laid over the selected row.
     */
    private static final int selectedBackground = Color.parseColor("#10FFFFFF");


    /**
     * These casts assume each holder is the ViewHolder made by createItem.
     */
    @Override
    protected void bindItem(Item holder, int position) { bindItem((ViewHolder) holder, position); }

    @Override
    protected void bindView(Item holder, View v) { findViews((ViewHolder) holder, v); }

    @Override
    protected Item createItem() { return newHolder(); }

    public DrawerAdapter(PlaybackState2 playlists, Context context) {
        // Takes the inflater from the context's layout service. createView later uses the
        // inherited inflater field.
        super((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        this.context = context;
        this.playlists = playlists;
        int accentColor = this.context.getResources().getColor(R.color.accent);
        tintFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getCount() {
        return playlists.getPlaylists().size();
    }

    @Override
    public Object getItem(int i) {
        return playlists.getPlaylists().get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are playlist ids. bindItem compares the same id to decide selection.
        return playlists.getPlaylists().get(i).getId();
    }

    protected ViewHolder newHolder() {
        return new ViewHolder();
    }

    protected void findViews(ViewHolder h, View view) {
        // Stores the row's views in the holder so binding does not search the view tree each time.
        h.titleText = Utils.findViewById(view, android.R.id.text1);
        h.sizeText = Utils.findViewById(view, R.id.item_size);
        h.icon = Utils.findViewById(view, android.R.id.icon1);
        // The row's root view is used as the container, so the layout's root must be a ViewGroup.
        h.container = (ViewGroup) view;
    }

    @Override
    protected View createView(int position, ViewGroup parent) {
        return inflater.inflate(R.layout.list_item_drawer, parent, false);
    }

    protected void bindItem(ViewHolder h, int position) {
        final Playlist p = playlists.getPlaylists().get(position);
        h.titleText.setText(p.getName());
        h.sizeText.setText(String.valueOf(p.getPosition()));
        // Selection compares the state's track id with this playlist's id.
        final boolean isSelected = playlists.getTrackId() == p.getId();
        // Color 0 is fully transparent. Setting it explicitly clears the highlight when a reused
        // row is bound to an unselected playlist.
        h.container.setBackgroundColor(isSelected ? selectedBackground : 0);
        setSelectedStyle(h.titleText, isSelected);
        setSelectedStyle(h.sizeText, isSelected);
        // Passing null removes the tint, so unselected rows lose any earlier accent.
        h.icon.setColorFilter(isSelected ? tintFilter : null);
    }

    private void setSelectedStyle(TextView textView, boolean isSelected) {
        // Picks a color resource id; ContextCompat then resolves it against the view's own
        // context.
        int textColor = isSelected ? R.color.accent : R.color.drawer_content_tint;
        textView.setTextColor(android.support.v4.content.ContextCompat.getColor(textView.getContext(),  textColor));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_item_drawer;
    }

}
