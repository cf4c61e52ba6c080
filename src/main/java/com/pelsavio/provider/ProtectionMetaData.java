/*
 * Constants shared by the protection content provider and its clients: the provider authority,
 * list and single-row MIME types, the content URI, and the SQLite database and table names.
 */
package com.pelsavio.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Meta data for the protection provider
 */
public class ProtectionMetaData {
	public static final int DATABSE_VERSION = 1;

	public static final String PROTECTION = "com.pelsavio.wifiprotection.provider.Protection";

	public static final String CONTENT_TYPE_ARTICLES_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.tmpwp.protection";
	public static final String CONTENT_TYPE_ARTICLE_ONE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.tmpwp.protection";

	public static final Uri CONTENT_URI = Uri.parse("content://" + PROTECTION + "/" + "protection");

	public static final String DATABASE_NAME = "protection.db";

	/**
	 * Main table
	 */
	public class PrivateTable implements BaseColumns {
		private PrivateTable() {
		}

		public static final String TABLE_NAME = "tmpwp_protection";

		public static final String ID = BaseColumns._ID;
		/**
		 * Column name for the protection flag, stored as non-null text by the provider's schema.
		 */
		public static final String CONTENT = "ProtectionEnable";
	}

	// Hide constructor
	private ProtectionMetaData() {
	}
}
