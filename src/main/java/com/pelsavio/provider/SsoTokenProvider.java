/*
 * A content provider that stores sign-on tokens and OIDC auth state in two tables of the SQLite
 * file ssoToken.db, reached through three URI patterns under one authority. Each insert, delete,
 * update and query call runs the URI through sUriMatcher, picks a table from the match code, and
 * throws IllegalArgumentException on any other URI. Item URIs narrow the statement to one _id.
 * Writes announce the change on the content resolver, and query cursors watch their own URI for
 * those announcements. The matcher is filled and the database helper built in onCreate, so every
 * other method depends on onCreate having run first.
 */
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

import com.pelsavio.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SsoTokenProvider extends ContentProvider {

	/** tag for debug used in this class */
	private static final String TAG = "SsoTokenProvider";

	/**
	 * Match codes from sUriMatcher: PROTECTION is the whole token table, PROTECTION_ID is one
	 * token row chosen by its numeric id, and OIDC is the whole auth state table.
	 */
	private static final int PROTECTION = 1;
	private static final int PROTECTION_ID = 2;
	private static final int OIDC = 3;

	/**
	 * Static, so one matcher is shared by all instances of the provider; it starts empty and only
	 * gets its patterns in onCreate.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private ProtectionDBHelper mDbHelper;

	@Override
	public boolean onCreate() {
		sUriMatcher.addURI("com.pelsavio.wifiprotection.provider.sso", "token",
				PROTECTION);
		// "#" matches only a numeric segment, so "token/abc" gives NO_MATCH and every method
		// throws for it.
		sUriMatcher.addURI("com.pelsavio.wifiprotection.provider.sso", "token/#",
				PROTECTION_ID);
		sUriMatcher.addURI("com.pelsavio.wifiprotection.provider.sso", "oidc",
				OIDC);		
		// Building the helper does not open the file; the database is created or upgraded on the
		// first getWritableDatabase or getReadableDatabase call.
		mDbHelper = new ProtectionDBHelper(getContext());
		return false;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case PROTECTION:
			return "vnd.android.cursor.dir/vnd.tmpwp.ssoToken";
		case PROTECTION_ID:
			return "vnd.android.cursor.item/vnd.tmpwp.ssoToken";
		case OIDC:
			return "vnd.android.cursor.dir/vnd.tmpwp.oidc";
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(TAG, getCallingPackage() + " insert");
		Uri result = null;
		long row = 0;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Only the two table URIs are accepted here; an item URI such as token/5 falls to the
		// default branch and throws.
		switch (sUriMatcher.match(uri)) {
		case PROTECTION:
			row = db.insert("tmpwp_token", null,
					values);
			// SQLiteDatabase.insert returns -1 on failure, so result stays null and no change is
			// announced; on success the new id is appended, e.g. row 7 gives CONTENT_URI/7.
			if (row > 0) {
				result = ContentUris.withAppendedId(
						SsoTokenMetaData.CONTENT_URI, row);
			}
			break;
		case OIDC:
			row = db.insert("tmpwp_auth_state", null,
					values);
			if (row > 0) {
				result = ContentUris.withAppendedId(
						SsoTokenMetaData.OIDC_URI, row);
			}
			break;
		default:
			throw new IllegalArgumentException(
					"[Insert](02)Unknown URI: " + uri);
		}
		if (result != null) {
			getContext().getContentResolver().notifyChange(result, null);
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, getCallingPackage() + " delete");
		int count = 0;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case PROTECTION:
			count = db.delete("tmpwp_token", selection,
					selectionArgs);
			break;
		case PROTECTION_ID:
			// For token/42 the path segments are ["token", "42"], so index 1 is the row id.
			String rowId = uri.getPathSegments().get(1);
			// copy into a growable list so the row id can be appended
			List<String> selectionArgList = selectionArgs == null ? new ArrayList<String>()
					: new ArrayList<String>(Arrays.asList(selectionArgs));
			selectionArgList.add(rowId);
			selectionArgs = selectionArgList.toArray(new String[0]);
			// The caller's selection is wrapped in parentheses so an OR inside it cannot bypass
			// the id test; e.g. "token = ?" with ["x"] for token/42 becomes "(token = ?) AND _id =
			// ?" with ["x", "42"], the id filling the last placeholder.
			count = db.delete("tmpwp_token",
					(selection == null || selection.isEmpty() ? "" : "(" + selection + ") AND ") + "_id = ?", selectionArgs);
			break;
		case OIDC:
			count = db.delete("tmpwp_auth_state", selection,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are notified on the request URI even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.d(TAG, getCallingPackage() + " update");
		int count = 0;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case PROTECTION:
			count = db.update("tmpwp_token", values,
					selection, selectionArgs);
			break;
		case PROTECTION_ID:
			String rowId = uri.getPathSegments().get(1);
			// copy into a growable list so the row id can be appended
			List<String> selectionArgList = selectionArgs == null ? new ArrayList<String>()
					: new ArrayList<String>(Arrays.asList(selectionArgs));
			selectionArgList.add(rowId);
			selectionArgs = selectionArgList.toArray(new String[0]);
			count = db.update("tmpwp_token", values,
					(selection == null || selection.isEmpty() ? "" : "(" + selection + ") AND ") + "_id = ?", selectionArgs);
			break;
		case OIDC:
			// Auth state rows change only when the caller is this app's own package; any other
			// caller gets 0, yet notifyChange below still fires.
			if (getCallingPackage().equals(getContext().getPackageName())) {
				count = db.update("tmpwp_auth_state",
						values, selection, selectionArgs);
			}
			Log.d(TAG, "update count: " + count);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Strict mode has the builder check the caller's selection before running it, and the
		// projection maps set below limit which columns can be returned.
		qb.setStrict(true);

		switch (sUriMatcher.match(uri)) {
		case PROTECTION:
			qb.setTables("tmpwp_token");
			qb.setProjectionMap(SsoTokenMetaData.PrivateTable.PROJECTION_MAP);
			break;
		case PROTECTION_ID:
			qb.setTables("tmpwp_token");
			qb.setProjectionMap(SsoTokenMetaData.PrivateTable.PROJECTION_MAP);
			qb.appendWhere("_id = ");
			// The id is added as an escaped SQL string literal, e.g. _id = '42', and the caller's
			// selection is ANDed onto it.
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		case OIDC:
			qb.setTables("tmpwp_auth_state");
			qb.setProjectionMap(SsoTokenMetaData.AuthStateTable.PROJECTION_MAP);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);
		// The cursor is registered on the query URI, so notifyChange calls from the write methods
		// on a matching URI reach anyone watching this cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	private static class ProtectionDBHelper extends SQLiteOpenHelper {

		public ProtectionDBHelper(Context context) {
			// Version 2; an existing version 1 file goes through onUpgrade when first opened.
			super(context, "ssoToken.db", null,
					2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A new install at version 2 creates both tables here, so onUpgrade does not run for
			// it.
			db.execSQL("CREATE TABLE tmpwp_token (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL);");

			db.execSQL("CREATE TABLE tmpwp_auth_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, oidcstate TEXT NOT NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Moving to version 2 only adds the auth state table, and tmpwp_token keeps its rows.
			if (newVersion == 2) {
				db.execSQL("CREATE TABLE tmpwp_auth_state (_id INTEGER PRIMARY KEY AUTOINCREMENT, oidcstate TEXT NOT NULL);");
			}
		}
	}

}
