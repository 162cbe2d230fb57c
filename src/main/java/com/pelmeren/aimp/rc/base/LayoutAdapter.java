/*
 * ListView adapter base that uses a data item per row view as its holder. A new row view gets a
 * fresh item from createItem, which is stored as the view's tag and bound to its subviews once.
 * Recycled views reuse the tagged item, and bindItem refreshes it for the position on every call.
 */
package com.pelmeren.aimp.rc.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class LayoutAdapter<T extends Item> extends BaseAdapter {
	protected LayoutInflater inflater;

	public LayoutAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item;

        if (convertView == null) {
            item = createItem();

            // A subclass may build the view itself; null falls back to inflating getLayoutId()
            // without a parent.
            View view = createView(position, parent);
            if ( view == null ) {
                view = inflater.inflate(getLayoutId(), null);
            }
            convertView = view;
            // link data item to the view
            convertView.setTag(item);

            // With more than one view type, bindViewAt also receives the position so the subclass
            // can pick which subviews to bind.
            if (getViewTypeCount() == 1) {
                bindView(item, convertView);
            } else {
                bindViewAt(item, convertView, position);
            }
        } else {
            // A recycled view carries the item that was tagged onto it when it was created.
            item = (T) convertView.getTag();
        }

        // set/update item data
        bindItem(item, position);

        return convertView;
    }

    protected abstract int getLayoutId();

    protected View createView(int position, ViewGroup parent) {
        return null;
    }

	protected abstract void bindItem(T item, int position);
    protected abstract void bindView(T item, View convertView);
    protected void bindViewAt(T item, View convertView, int pos) {}
    protected abstract T createItem();
}
