package com.pelmeren.aimp.rc.search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmeren.aimp.rc.R;
import com.pelmeren.aimp.rc.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that shows a list of query strings, one TextView row each. Taps and long
 * presses are reported to an optional QueryClickListener, together with the query and its current
 * adapter position.
 */
public class RecentQueriesAdapter extends RecyclerView.Adapter<RecentQueriesAdapter.QueryViewHolder> {
	private List<String> queries = new ArrayList<>();
	private QueryClickListener listener;

	@Override
	public QueryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
		                          .inflate(R.layout.item_recent, parent, false);
		return new QueryViewHolder(view);
	}

	@Override
	public void onBindViewHolder(QueryViewHolder holder, final int position) {
		holder.titleView.setText(getQuery(position));
	}

	public int getItemCount() {
		return queries.size();
	}

	/**
	 * Keeps the given list itself rather than a copy, then rebinds every row.
	 */
	public void setQueries(List<String> queries) {
		this.queries = queries;
		notifyDataSetChanged();
	}

	private String getQuery(int position) {
		return queries.get(position);
	}

	public void setListener(QueryClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives the tapped query and its position. A null listener means taps are ignored.
	 */
	interface QueryClickListener {
		void onQueryClick(String query, int position);

		void onQueryLongClick(String query, int position);
	}

	/**
	 * Inner class, so it reads the adapter's current listener and list when a click happens, not
	 * when the holder is created.
	 */
	public class QueryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {
		public final TextView titleView;

		public QueryViewHolder(View view) {
			super(view);
			titleView = (TextView) ViewFinder.findView(view, R.id.lbl_title);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		public void onClick(View v) {
			if (listener != null) {
				int pos = getAdapterPosition();
				// NO_POSITION is skipped, which ignores taps on a row that is being removed or is
				// waiting for layout.
				if (pos != RecyclerView.NO_POSITION) {
					listener.onQueryClick(getQuery(pos), pos);
				}
			}
		}

		public boolean onLongClick(View v) {
			if (listener != null) {
				int pos = getAdapterPosition();
				if (pos != RecyclerView.NO_POSITION) {
					listener.onQueryLongClick(getQuery(pos), pos);
				}
			}
			// Returning true consumes the long press, so no plain click follows it.
			return true;
		}
	}
}
