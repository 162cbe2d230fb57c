/*
 * Owns the SQLite database file that holds the favourites table, whose schema is built from the
 * FavsContract column names. One static helper is created on the first getFavourites call and
 * reused after that, so every caller shares it. Any version change, up or down, drops the table
 * and recreates it empty.
 */
package com.pelmeren.aimp.rc.activities.favorites;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavsHelper extends SQLiteOpenHelper
{
	private static final String TEXT_TYPE = " TEXT";
	private static final String INT_TYPE = " INTEGER";
	private static final String COMMA_SEP = ", ";

	/**
	 * Produces "CREATE TABLE favs_table (_id INTEGER PRIMARY KEY, track_id INTEGER, title TEXT,
	 * artist TEXT, frequency INTEGER )".
	 */
	private static final String SQL_CREATE_ENTRIES = "CREATE TABLE " + FavsContract.TABLE_NAME + " ("
			+ FavsContract.Columns._ID + INT_TYPE
			+ " PRIMARY KEY" + COMMA_SEP + FavsContract.Columns.TRACK_ID + INT_TYPE + COMMA_SEP
			+ FavsContract.Columns.TRACK_TITLE + TEXT_TYPE + COMMA_SEP + FavsContract.Columns.TRACK_ARTIST
			+ TEXT_TYPE + COMMA_SEP + FavsContract.Columns.TRACK_FREQ + INT_TYPE + " )";

	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + FavsContract.TABLE_NAME;

	public static final String DATABASE_NAME = "Favs.db";
	public static final int DATABASE_VERSION = 1;

	@SuppressWarnings("hiding")
	private static FavsHelper mSingleHelper = null;

	/**
	 * The helper keeps the Context from the first call. Contexts passed in later calls are
	 * ignored.
	 */
	private static FavsHelper getInstance(Context context)
	{
		if (mSingleHelper == null)
		{
			mSingleHelper = new FavsHelper(context);
		}
		return mSingleHelper;
	}
	
	public static SQLiteDatabase getFavourites(Context context)
	{
		return getInstance(context).getWritableDatabase();
	}
	
	/**
	 * mSingleHelper stays set after closing, so a later getFavourites reuses the same helper, and
	 * getWritableDatabase opens the database again.
	 */
	public static void closeInstance()
	{
		if (mSingleHelper != null)
		{
			mSingleHelper.close();
		}
	}

	private FavsHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(SQL_CREATE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
	{
		// Drop previous and create a new instance
		db.execSQL(SQL_DELETE_ENTRIES);
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer)
	{
		onUpgrade(db, oldVer, newVer);
	}
}
