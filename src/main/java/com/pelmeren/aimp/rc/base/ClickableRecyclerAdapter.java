/*
 * Base RecyclerView adapter that turns taps on a row, and on each row's "more" button, into calls
 * on a single ActionListener. bindHolder tags the more button with its bind position. A tap on it
 * reads that tag, inflates the subclass's menu for that position, and hands menu clicks to the
 * matching ViewHolder, which maps them to an item through getItem. The RecyclerView saved in
 * onAttachedToRecyclerView must be set before any more button is tapped.
 */
package com.pelmeren.aimp.rc.base;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.util.Utils;

/**
 * VH is the subclass's holder type and T is the item type given to the listener. The class extends
 * the raw Adapter, so the framework callbacks below cast holders to VH.
 */
public abstract class ClickableRecyclerAdapter<VH extends ClickableRecyclerAdapter.ViewHolder, T> extends RecyclerView.Adapter {
    private ActionListener<T> listener;
    private RecyclerView recyclerView;
    protected final Context context;
    // shows the item's popup menu when its "more" button is clicked
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This is the position stored at bind time by bindHolder; it is not looked up again.
            int itemPosition = (int) view.getTag(R.id.item_position);
            PopupMenu popup = new PopupMenu(context, view);
            popup.inflate(getMenuResId(itemPosition));
            // The holder laid out at that adapter position receives the menu clicks.
            // findViewHolderForAdapterPosition returns null when no holder is laid out there.
            popup.setOnMenuItemClickListener((ViewHolder) recyclerView.findViewHolderForAdapterPosition(itemPosition));
            popup.show();
        }
    };

    public ClickableRecyclerAdapter(Context context) {
        this.context = context;
        // Declares ids stable, so RecyclerView matches items across data changes through
        // getItemId.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Subclasses that override this should call it, so that the more button gets its position tag
     * and click listener.
     */
    public void bindHolder(VH holder, int position) {
        holder.moreButton.setTag(R.id.item_position, position);
        holder.moreButton.setOnClickListener(clickListener);
    }

    public void setListener(ActionListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Returns null by default. onCreateViewHolder passes the result straight to RecyclerView, so
     * subclasses supply their holders here.
     */
    public VH createHolder(ViewGroup parent, int viewType) {
        return null;
    }

    protected abstract int getMenuResId(int position);
    protected abstract T getItem(int position);

    /**
     * Non-static inner class, so each holder can reach the adapter's listener and getItem.
     */
    public abstract class ViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {
        public final View moreButton;

        public ViewHolder(View itemView) {
            super(itemView);
            moreButton = Utils.findViewById(itemView, R.id.btn_more);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            // A holder reports NO_POSITION while its item is being removed or the data awaits
            // layout; such clicks are dropped.
            if(listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(getItem(position));
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            final int position = getAdapterPosition();
            // Returns false, leaving the menu item unhandled, when there is no listener or no
            // position; otherwise returns the listener's result.
            return listener != null && position != RecyclerView.NO_POSITION
                    && listener.onItemMenuClick(getItem(position), menuItem, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((VH) holder, position);
    }

    public interface ActionListener<T> {
        void onItemClick(T item);
        boolean onItemMenuClick(T item, MenuItem menuItem, int position);
    }
}
