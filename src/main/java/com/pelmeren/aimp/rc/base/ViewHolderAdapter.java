/*
 * Implements getView with the view-holder pattern. A fresh row gets its holder from getViewsHolder
 * and its view from initItem, or by inflating getLayoutId when initItem returns null. The holder
 * is kept in the view's tag and initialized once, while a recycled row just reads the tag back.
 * fillHolder then binds data on every call.
 */
package com.pelmeren.aimp.rc.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ViewHolderAdapter<T extends ViewHolder> extends
		BaseAdapter {

	protected LayoutInflater mInflater;

	public ViewHolderAdapter(LayoutInflater inflater) {
		mInflater = inflater;
	}

	protected abstract void fillHolder(T holder, int position);

	protected abstract int getLayoutId();

	protected abstract T getViewsHolder();

	protected abstract void initHolder(T holder, View view);

	/**
	 * Called instead of the two-argument form when the adapter reports more than one view type.
	 */
	protected void initHolder(T holder, View view, int position) {
		// default implementation for any view
	}

	protected View initItem(int position, ViewGroup parent) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T holder;
		View view;
		if (convertView == null) {
			holder = getViewsHolder();

			view = initItem(position, parent);

			if (view == null) {
				// With a null root, layout parameters from the layout's root element are not
				// applied.
				view = mInflater.inflate(getLayoutId(), null);
			}

			view.setTag(holder);
			if (getViewTypeCount() == 1) {
				initHolder(holder, view);
			} else {
				initHolder(holder, view, position);
			}
		} else {
			view = convertView;
			holder = (T) view.getTag();
		}

		fillHolder(holder, position);
		return view;
	}

}
