/*
 * Keeps a most-recent-first list of at most 7 search queries in the default SharedPreferences,
 * stored as one JSON array string under the key "queries". Every write rebuilds the whole array:
 * addQuery puts the trimmed query in front of the stored ones, and removeQuery drops one by its
 * list index. Both then pass the result through toJsonArray, which caps it, and through
 * saveQueries. Reads parse the stored string again on each call, so no state is held in memory
 * apart from the Context.
 */
package com.pelmeren.aimp.rc.search;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class QueryHistory {

	private final Context context;

	public QueryHistory(Context context) {
		this.context = context;
	}

	public Set<String> getQueries() {
		String jsonString = PreferenceManager.getDefaultSharedPreferences(context)
		                  .getString("queries", null);
		// With nothing stored yet, an empty set is returned and the parsing below is skipped.
		if (jsonString == null) return new HashSet<>();
		JSONArray json = null;
		try {
			json = new JSONArray(jsonString);
		} catch (JSONException le) {
			le.printStackTrace();
		}
		// LinkedHashSet keeps the stored order, so index 0 is the most recent query.
		Set<String> strings = new LinkedHashSet<>();
		for (int i = 0; i < json.length(); i++) {
			try {
				strings.add((String) json.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return strings;
	}

	@NonNull
	public List<String> getQueryList() {
		Set<String> queries = getQueries();
		return new ArrayList<>(queries);
	}

	public void addQuery(String query) {
		// Queries are trimmed first, so " a " and "a" count as the same entry.
		query = query.trim();
		Set<String> queries = new LinkedHashSet<>();
		queries.add(query);
		// The new query goes in first, so when it was already stored, its older copy is dropped as
		// a duplicate. Example: stored [b, a, c] plus " a " gives [a, b, c].
		queries.addAll(getQueries());
		saveQueries(toJsonArray(queries)
				            .toString());
	}

	// Keeps at most the first 7 entries
	private JSONArray toJsonArray(Collection<String> collection) {
		JSONArray json = new JSONArray();
		Iterator<String> it = collection.iterator();
		int i = 0;
		// Checking the size as well means next() is never called past the end of a shorter
		// collection. With 7 stored and one added, the last (oldest) entry falls off.
		while (i < collection.size() && i < 7) {
			json.put(it.next());
			i++;
		}
		return json;
	}

	/**
	 * The position indexes the same most-recent-first order that getQueryList returns. An index
	 * out of range throws IndexOutOfBoundsException.
	 */
	public void removeQuery(int position) {
		List<String> queryList = getQueryList();
		queryList.remove(position);
		saveQueries(toJsonArray(queryList).toString());
	}

	@SuppressWarnings("ConstantConditions")
	private void saveQueries(@Nullable String array) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a getQueries call right after this already sees the new array.
		PreferenceManager.getDefaultSharedPreferences(context)
		                 .edit()
		                 .putString("queries", array)
		                 .apply();
	}
}
