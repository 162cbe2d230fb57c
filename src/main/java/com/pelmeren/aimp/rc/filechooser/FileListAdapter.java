/*
 * Shows chooser entries as RecyclerView rows, each with an icon chosen by type, a label and a
 * checkbox, and forwards row and checkbox taps by adapter position to a single ItemClickListener.
 * The adapter holds the item list by reference: the chooser reads and toggles items through
 * getItems and getItem, and setItems swaps the whole list and redraws every row.
 */
package com.pelmeren.aimp.rc.filechooser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.filechooser.FileChooserItem.ItemType;
import com.pelmeren.aimp.rc.util.Utils;

import java.util.ArrayList;
import java.util.List;

class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    /**
     * The wildcard type lets the field hold a FileItem or RemoteItem list as given; this class
     * only reads the list and never adds to it.
     */
    private List<? extends FileChooserItem> items = new ArrayList<>();

    private ItemClickListener itemListener;
    protected Context context;

    public FileListAdapter(List<FileChooserItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        return createItemHolder(parent, itemType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setItemListener(ItemClickListener listener) {
        itemListener = listener;
    }

    public FileChooserItem getItem(int pos) {
        return items.get(pos);
    }

    public ViewHolder createItemHolder(ViewGroup parent, int itemType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_filechooser, parent, false);
        return new ViewHolder(v);
    }

    public void bindItem(ViewHolder holder, int position) {
        FileChooserItem item = items.get(position);
        holder.label.setText(item.getDisplayName());
        int image;
        // Picks the icon by type: a folder for folders, a music note for files and a disk for
        // drives.
        switch (item.getType()) {
            case DIR:
                image = R.drawable.ic_chooser_folder;
                break;
            case FILE:
                image = R.drawable.ic_chooser_music;
                break;
            case DISK:
                image = R.drawable.ic_chooser_disk;
                break;
            default:
                image = R.drawable.ic_chooser_file;
                break;
        }
        holder.icon.setImageResource(image);
        // Every row uses the same active text color.
        holder.label.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.active_file));
        // The checkbox is hidden, but keeps its space, for entries that cannot be ticked, such as
        // folders and '...', and for disks; the checked state is set from the item on each bind,
        // so recycled rows show the right state.
        holder.checkBox.setVisibility(item.isSelectable() && item.getType() != ItemType.DISK ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setChecked(item.isSelected());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<? extends FileChooserItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<? extends FileChooserItem> getItems() {
        return items;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView icon;
        public TextView label;
        public CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = Utils.findViewById(itemView, R.id.fileImage);
            label = Utils.findViewById(itemView, R.id.fileLabel);
            checkBox = Utils.findViewById(itemView, R.id.fileCheckBox);

            itemView.setOnClickListener(this);
            // Both the row and its checkbox report here, and onClick tells them apart by the view
            // that was clicked.
            checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION while a row is being removed or just after the
            // data was reset, so such taps are dropped instead of indexing the list with -1.
            if (itemListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                if (view == itemView) {
                    itemListener.onItemClick(view, getAdapterPosition());
                }
                if (view == checkBox) {
                    itemListener.onItemCheck(view, getAdapterPosition());
                }
            }
        }
    }

    public interface ItemClickListener {

        void onItemClick(View view, int pos);

        void onItemCheck(View view, int pos);
    }

    @Override
    public long getItemId(int i) {
        // Item ids are simply the positions.
        return i;
    }
}
