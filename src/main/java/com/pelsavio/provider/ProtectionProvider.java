package com.pelsavio.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.pelsavio.provider.ProtectionMetaData.PrivateTable;
import com.pelsavio.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ProtectionProvider extends ContentProvider {

	public static Uri CONTENT_URI;
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	// Used for the UriMacher
	private static final int PROTECTION = 1;
	private static final int PROTECTION_ID = 2;

	/**
	 * Used with strict query mode, so only _id and ProtectionEnable can be projected.
	 */
	private static final HashMap<String, String> sPrivateProjectionMap;
	static {
		sPrivateProjectionMap = new HashMap<String, String>();
		sPrivateProjectionMap.put(PrivateTable.ID, PrivateTable.ID);
		sPrivateProjectionMap.put(PrivateTable.CONTENT, PrivateTable.CONTENT);
	}

	private ProtectionDBHelper mDbHelper;

	@Override
	public boolean onCreate() {
		// Create matcher urls
		sUriMatcher.addURI(ProtectionMetaData.PROTECTION, "protection", PROTECTION);
		// The # wildcard matches digits only, so an item URI always ends in a numeric id, for
		// example .../protection/5.
		sUriMatcher.addURI(ProtectionMetaData.PROTECTION, "protection/#", PROTECTION_ID);

		mDbHelper = new ProtectionDBHelper(getContext());

		return false;

	}

	/*
	 * Return the MIME type corresponding to a content URI.
	 */

	/**
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(final Uri uri) {

		switch (sUriMatcher.match(uri)) {
		case PROTECTION:
			return ProtectionMetaData.CONTENT_TYPE_ARTICLES_LIST;
		case PROTECTION_ID:
			return ProtectionMetaData.CONTENT_TYPE_ARTICLE_ONE;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/**
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues initialValues) {
		Log.e("ProtectionProvider", "insert");
		// Inserts are accepted only on the collection URI; item URIs throw.
		switch (sUriMatcher.match(uri)) {
		case PROTECTION:
			break;
		default:
			throw new IllegalArgumentException("[Insert](01)Unknown URI: " + uri);
		}

		// Values are used as given. If ProtectionEnable is missing or null, the NOT NULL
		// constraint fails and insert returns -1. The method then throws below rather than
		// returning null.
		ContentValues values = initialValues;

		/** Open a connection to Android local DB **/
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		/** Table name **/
		final String tableName = PrivateTable.TABLE_NAME;

		/**
		 * Inserted Data Query.
		 * 
		 * If the row is inserted successfully: id retrieves ID of the inserted
		 * row.
		 * 
		 * Otherwise id is -1.
		 */
		long id = db.insert(tableName, null, values);

		/** If data has been successfully inserted **/
		if (id > 0) {
			/** Add new ID to the URI **/
			final Uri resultUri = ContentUris.withAppendedId(ProtectionMetaData.CONTENT_URI, id);

			/** Notify registered Observers Of Changes **/
			getContext().getContentResolver().notifyChange(resultUri, null);

			// AUTOINCREMENT ids start at 1, so id > 0 means success.
			return resultUri;
		}

		/** Exit point **/
		throw new IllegalArgumentException("[Insert](02)Unknown URI: " + uri);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {

		/** Open a connection to Android local DB */
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		/** To get the count of deleted properties */
		int count = 0;

		switch (sUriMatcher.match(uri)) {
		case PROTECTION:

			/** Delete **/
			count = db.delete(PrivateTable.TABLE_NAME, selection, selectionArgs);

			break;

		case PROTECTION_ID:

			/** Get the ID from the URI **/
			String id = uri.getPathSegments().get(1);

			/** Delete record with status and id **/
			ArrayList<String> args = new ArrayList<String>();
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
			args.add(id);

			/** Delete count **/
			count = db.delete(PrivateTable.TABLE_NAME, (selection != null && selection.length() > 0 ? "(" + selection + ") AND " : "") + PrivateTable.ID + " = ?", args.toArray(new String[0]));
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		/** Notify registered Observers Of Changes **/
		getContext().getContentResolver().notifyChange(uri, null);

		/** Exit point **/
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		Log.e("ProtectionProvider", "update");

		/** Open a connection to Android local DB */
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		/** To get the count of updated rows */
		int count = 0;

		switch (sUriMatcher.match(uri)) {
		case PROTECTION:

			/** Update **/
			count = db.update(PrivateTable.TABLE_NAME, values, selection, selectionArgs);

			break;

		case PROTECTION_ID:
			/** Get the ID from the URI **/
			String id = uri.getPathSegments().get(1);

			/** Create Arguments */
			ArrayList<String> args = new ArrayList<String>();
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
			args.add(id);

			/** Update count **/
			count = db.update(PrivateTable.TABLE_NAME, values, (selection != null && selection.length() > 0 ? "(" + selection + ") AND " : "") + PrivateTable.ID + " = ?", args.toArray(new String[0]));
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		/** Notify registered Observers Of Changes **/
		getContext().getContentResolver().notifyChange(uri, null);

		/** Exit point **/
		return count;
	}

	// To query the database, use the query() method.
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Make the the query fail if a column is unknown
		qb.setStrict(true);

		/** Switch between URI Matcher */
		switch (sUriMatcher.match(uri)) {

		case PROTECTION:
			qb.setTables(PrivateTable.TABLE_NAME);
			// Strict mode and this map reject any projected column that is not a table column.
			qb.setProjectionMap(sPrivateProjectionMap);

			break;

		case PROTECTION_ID:
			qb.setTables(PrivateTable.TABLE_NAME);
			qb.setProjectionMap(sPrivateProjectionMap);
			// Appending the id directly is limited to digits, because PROTECTION_ID only matches
			// numeric segments.
			qb.appendWhere(PrivateTable.ID + " = " + uri.getPathSegments().get(1));

			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// Perform a query
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Tell the Cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		// Exit point
		return c;
	}

	/**
	 * Owns protection.db. Any version change goes through onUpgrade, which drops and recreates the
	 * table and keeps no data.
	 */
	private static class ProtectionDBHelper extends SQLiteOpenHelper {

		private static final String SQL_QUERY_CREATE = "CREATE TABLE " + PrivateTable.TABLE_NAME + " ("
				+ PrivateTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + PrivateTable.CONTENT
				+ " TEXT NOT NULL);";

		private static final String SQL_QUERY_DROP = "DROP TABLE IF EXISTS " + PrivateTable.TABLE_NAME + ";";

		public ProtectionDBHelper(final Context context) {
			super(context, ProtectionMetaData.DATABASE_NAME, null, ProtectionMetaData.DATABSE_VERSION);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database
		 * .sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(SQL_QUERY_CREATE);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
		 * .sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			db.execSQL(SQL_QUERY_DROP);
			onCreate(db);
		}
	}
}
