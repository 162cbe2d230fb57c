package com.pelmeren.aimp.rc.misc;

import android.widget.Filter;

import java.util.Collection;

/**
 * A templatized Filter that filters a Collection of items.
 */
public abstract class CollectionFilter<T extends Collection<?>> extends Filter {

    /**
     * Runs on the Filter worker thread; filterItems must not return null, since its size is read
     * for the count.
     */
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        T filteredItems = filterItems(constraint);

        FilterResults results = new FilterResults();
        results.values = filteredItems;
        results.count = filteredItems.size();

        return results;
    }

    /**
     * values always holds what filterItems returned, so the cast matches T.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
        publishItems((T) results.values);
    }

    /**
     * Filters the items using the constraint
     * @param constraint used to filter the items
     * @return A collection of filtered items
     */
    abstract public T filterItems(CharSequence constraint);

    /**
     * Called by {@link #publishResults(CharSequence, Filter.FilterResults)} to pass the results back to the calling
     * component.
     * @param results computed
     */
    public abstract void publishItems(T results);
}
