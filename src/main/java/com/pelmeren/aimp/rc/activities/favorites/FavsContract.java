package com.pelmeren.aimp.rc.activities.favorites;

import android.provider.BaseColumns;

/**
 * Table and column names shared by the schema in FavsHelper and the queries in FavsActivity. _ID
 * comes from BaseColumns.
 */
public final class FavsContract
{
	public static final String TABLE_NAME = "favs_table";

	public FavsContract()
	{
	}

	/**
	 * Columns of the favourites table
	 */
	public static abstract class Columns implements BaseColumns
	{
		/**
		 * The title of the track
		 */
		public static final String TRACK_TITLE = "title";
		/**
		 * The artist of the track
		 */
		public static final String TRACK_ARTIST = "artist";
		/**
		 * The frequency of the track
		 */
		public static final String TRACK_FREQ = "frequency";
		
		public static final String TRACK_ID = "track_id";
	}
}
