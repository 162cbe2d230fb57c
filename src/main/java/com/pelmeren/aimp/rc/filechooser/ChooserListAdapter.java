/*
 * Supplies rows for a file list, each showing an item's display name, a folder or document icon
 * chosen by the item's type, and an active or inactive text color chosen by whether the item is
 * selectable. getView inflates a row only when the list has none to recycle, keeps that row's two
 * child views in a holder stored as the view's tag, and refills the holder for every position.
 * notifyWith swaps in a whole new item list and asks the list to redraw.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;

import java.util.ArrayList;
import java.util.List;

class ChooserListAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list, so the adapter always reads the list its caller
     * supplies.
     */
    private List<FileItem> mFileItems = new ArrayList<FileItem>();

    protected LayoutInflater mInflater;
    protected Context mContext;

    public ChooserListAdapter(List<FileItem> items, LayoutInflater inflater, Context context) {
        mFileItems = items;
        mInflater = inflater;
        mContext = context;
    }

    /**
     * Caches a row's child views so findViewById runs only once per inflated row, not on every
     * scroll.
     */
    private static class ListViewHolder {

        private TextView text;
        private ImageView icon;

    }

    private void fillHolder(ListViewHolder holder, int pos) {
        FileItem item = mFileItems.get(pos);
        holder.text.setText(item.getDisplayName());

        // Simply display two different icons.
        if (item.getType() == FileItem.ItemType.DIR) {
            holder.icon.setImageResource(R.drawable.folder);
        } else {
            holder.icon.setImageResource(R.drawable.document);
        }

        // Active and inactive items get different text colors.
        if (item.isSelectable()) {
            holder.text.setTextColor(mContext.getResources().getColor(R.color.active_file));
        } else {
            holder.text.setTextColor(mContext.getResources().getColor(R.color.inactive_file));
        }
    }

    @Override
    public int getCount() {
        return mFileItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever notifyWith installs a different list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        if (convertView == null) {
            holder = new ListViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_filechooser, null);
            // The holder goes into the tag before it is filled, and recycled rows recover it
            // through getTag.
            convertView.setTag(holder);
            initHolder(holder, convertView);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        fillHolder(holder, position);
        return convertView;
    }

    private void initHolder(ListViewHolder holder, View v) {
        holder.icon = (ImageView) v.findViewById(R.id.fileImage);
        holder.text = (TextView) v.findViewById(R.id.fileLabel);
    }

    /**
     * The list is stored by reference, so later changes to it by the caller show up on the next
     * redraw.
     */
    public void notifyWith(List<FileItem> items) {
        mFileItems = items;
        notifyDataSetChanged();
    }

}
