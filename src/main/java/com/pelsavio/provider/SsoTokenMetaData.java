/*
 * Constants for the SSO token content provider: its authority, MIME types, the token and oidc
 * content URIs, and the ssoToken.db database name and version. Each of the two table classes
 * carries its own column names, CREATE and DROP statements, and a projection map filled once in a
 * static block.
 */
package com.pelsavio.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.collection.ArrayMap;

import java.util.Map;

/**
 * Meta data for the SSO token provider
 */
public class SsoTokenMetaData {
    public static final int DATABSE_VERSION = 2;

    public static final String PROTECTION = "com.pelsavio.wifiprotection.provider.sso";

    /**
     * Dir and item types for token rows; CONTENT_TYPE_OIDC_LIST is the dir type for the oidc path.
     */
    public static final String CONTENT_TYPE_ARTICLES_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.tmpwp.ssoToken";
    public static final String CONTENT_TYPE_ARTICLE_ONE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/vnd.tmpwp.ssoToken";
    public static final String CONTENT_TYPE_OIDC_LIST = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/vnd.tmpwp.oidc";

    public static final Uri CONTENT_URI = Uri.parse("content://" + PROTECTION + "/" + "token");
    /**
     * Same authority as CONTENT_URI, with path oidc instead of token.
     */
    public static final Uri OIDC_URI = Uri.parse("content://" + PROTECTION + "/" + "oidc");

    public static final String DATABASE_NAME = "ssoToken.db";

    /**
     * Main table
     */
    public static class PrivateTable implements BaseColumns {
        private PrivateTable() {
        }

        public final static String TABLE_NAME = "tmpwp_token";

        /**
         * ID for extension like path/id
         * */
        public final static String ID = BaseColumns._ID;

        public final static String CONTENT = "token";

        /**
         * Maps each allowed column name to itself: _id to _id and token to token.
         */
        public final static Map<String, String> PROJECTION_MAP = new ArrayMap<>();

        /**
         * Creates a table with an autoincrement _id key and a non-null text token column.
         */
        public final static String SQL_QUERY_CREATE = "CREATE TABLE " + PrivateTable.TABLE_NAME + " ("
                + PrivateTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PrivateTable.CONTENT + " TEXT NOT NULL);";

        /**
         * IF EXISTS lets this run whether or not the table was created.
         */
        public final static String SQL_QUERY_DROP = "DROP TABLE IF EXISTS " + PrivateTable.TABLE_NAME + ";";

        static {
            PROJECTION_MAP.put(ID, ID);
            PROJECTION_MAP.put(CONTENT, CONTENT);
        }
    }

    public static class AuthStateTable implements BaseColumns {

        /**
         * Second table in ssoToken.db, alongside tmpwp_token.
         */
        public final static String TABLE_NAME = "tmpwp_auth_state";

        /**
         * ID for extension like path/id
         * */
        public final static String ID = "_id";

        public final static String OIDC_STATE = "oidcstate";

        /**
         * Same identity mapping as PrivateTable, for _id and oidcstate.
         */
        public final static Map<String, String> PROJECTION_MAP = new ArrayMap<>();

        public final static String SQL_QUERY_CREATE = "CREATE TABLE " + AuthStateTable.TABLE_NAME + " ("
                + AuthStateTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AuthStateTable.OIDC_STATE + " TEXT NOT NULL);";

        public final static String SQL_QUERY_DROP = "DROP TABLE IF EXISTS " + AuthStateTable.TABLE_NAME + ";";

        static {
            PROJECTION_MAP.put(ID, ID);
            PROJECTION_MAP.put(OIDC_STATE, OIDC_STATE);
        }
    }

    // Hide constructor
    private SsoTokenMetaData() {
    }
}
