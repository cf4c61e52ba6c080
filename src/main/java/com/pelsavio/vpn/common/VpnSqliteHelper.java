/*
 * Opens and maintains VPN.db in the app's databases folder, which holds the product, host
 * auth-key, VPN state and feature tables. The constructor sets the static paths and context, then
 * either opens the file with write-ahead logging and creates the tables (API 21 and up) or opens
 * it read-write; if that fails, it creates the folder and database. The getters and
 * alterTableColumns rely on those static fields, so a constructor must run first. New databases
 * get every column from the CREATE statements, while older ones gain the later columns through
 * ALTER statements whose duplicate-column errors are swallowed.
 */
package com.pelsavio.vpn.common;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;

public class VpnSqliteHelper {
    private static final String TAG = "VPN_DB";

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    // The app's own databases folder, set by the constructor, so other apps can't read or change the auth keys.
    public static File DATABASE_FILE_PATH;
    /**
     * The folder path ends with a separator, so the full path is simply folder plus name, e.g.
     * ".../databases/" + "VPN.db".
     */
    public static String DATABASE_FOLDER_PATH;
    public static String DATABASE_FULL_PATH;

    /**
     * Static, so each new instance overwrites the context used by every instance.
     */
    private static Context mContext = null;

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "VPN.db";

    /* Inner class that defines the table contents */
    public static abstract class ProductInfoEntry implements BaseColumns {
        public static final String TABLE_NAME = "product";
        public static final String COLUMN_NAME_PRODUCT_ID = "product_id";
        public static final String COLUMN_NAME_PRODUCT_VERSION = "product_version";
        public static final String COLUMN_NAME_SUBTITLE = "subtitle";
        public static final String COLUMN_NAME_IS_PRODUCT_ENABLE = "is_product_enable";
        public static final String COLUMN_NAME_YAMATO_VERSIONE = "yamato_version";
        public static final String COLUMN_NAME_IS_CLOUD_MODE = "is_cloud_mode";
        public static final String COLUMN_NAME_PRODUCT_CODE = "product_code";
        public static final String COLUMN_NAME_PRODUCT_FEATURES = "product_features";
    }

    public static abstract class VpnServiceHostEntry implements BaseColumns {
        public static final String TABLE_NAME = "vpn_host";
        public static final String COLUMN_NAME_HOST_ID = "host_id";
        public static final String COLUMN_NAME_AUTH_KEY = "auth_key";
    }

    public static abstract class VpnStateEntry implements BaseColumns {
        public static final String TABLE_NAME = "vpn_state";
        public static final String COLUMN_NAME_IS_VPN_ON = "is_vpn_on";
    }

    public static abstract class YamatoCloudFeature implements BaseColumns {
        public static final String TABLE_NAME = "yamato_features";
        public static final String COLUMN_NAME_YAMATO_FEATURE = "yamato_feature";
    }

    private static final String FLOAT_TYPE = " FLOAT";
    private static final String INTEGER_TYPE = " INTEGER";

    /**
     * Already lists every later-added column, so a fresh database starts in its final shape and
     * the ALTER statements in extendDBSchema then fail harmlessly.
     */
    private static final String SQL_CREATE_PRODUCT_TABLE =
    "CREATE TABLE IF NOT EXISTS " + ProductInfoEntry.TABLE_NAME + " (" +
        ProductInfoEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
        ProductInfoEntry.COLUMN_NAME_PRODUCT_ID + TEXT_TYPE + COMMA_SEP +
        ProductInfoEntry.COLUMN_NAME_PRODUCT_VERSION +TEXT_TYPE+COMMA_SEP +
        ProductInfoEntry.COLUMN_NAME_IS_PRODUCT_ENABLE +TEXT_TYPE+COMMA_SEP +
        ProductInfoEntry.COLUMN_NAME_IS_CLOUD_MODE +INTEGER_TYPE+" DEFAULT 0 " + COMMA_SEP +
        ProductInfoEntry.COLUMN_NAME_YAMATO_VERSIONE +FLOAT_TYPE+" DEFAULT 1.0 "+COMMA_SEP +
        ProductInfoEntry.COLUMN_NAME_PRODUCT_CODE +INTEGER_TYPE+" DEFAULT 0"+COMMA_SEP +
        ProductInfoEntry.COLUMN_NAME_PRODUCT_FEATURES + INTEGER_TYPE + " DEFAULT 0" +" )";

    private static final String SQL_CREATE_VPN_STATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + VpnStateEntry.TABLE_NAME + " (" +
                    VpnStateEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    VpnStateEntry.COLUMN_NAME_IS_VPN_ON + INTEGER_TYPE +" )";

    /**
     * SQLite enforces this reference only when foreign key support is turned on for the
     * connection, and this class never turns it on.
     */
    private static final String SQL_CREATE_VPN_HOST_TABLE =
            "CREATE TABLE IF NOT EXISTS " + VpnServiceHostEntry.TABLE_NAME + " (" +
                    VpnServiceHostEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    VpnServiceHostEntry.COLUMN_NAME_HOST_ID + INTEGER_TYPE + COMMA_SEP +
                    VpnServiceHostEntry.COLUMN_NAME_AUTH_KEY + TEXT_TYPE + COMMA_SEP +
                    "FOREIGN KEY(" + VpnServiceHostEntry.COLUMN_NAME_HOST_ID + ") REFERENCES " +
                    ProductInfoEntry.TABLE_NAME + "(" + ProductInfoEntry.COLUMN_NAME_PRODUCT_ID +
                    ")" + " )";

    private static final String SQL_CREATE_YAMATO_FEATURE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + YamatoCloudFeature.TABLE_NAME + " (" +
                    YamatoCloudFeature._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    YamatoCloudFeature.COLUMN_NAME_YAMATO_FEATURE + INTEGER_TYPE + " DEFAULT 0" +" )";

    /**
     * These match the later columns of the product CREATE statement and are run again on every
     * createTables call.
     */
    private static final String upgradeAddIsCloudColumn =
            "ALTER TABLE product ADD COLUMN is_cloud_mode INTEGER DEFAULT 0 ";

    private static final String upgradeAddYamatoVersionColumn =
            "ALTER TABLE product ADD COLUMN yamato_version FLOAT DEFAULT 1.0 ";

    private static final String upgradeAddProductFeaturesColumn =
            "ALTER TABLE product ADD COLUMN product_features INTEGER DEFAULT 0 ";

    private static final String upgradeAddProductCodeColumn =
            "ALTER TABLE product ADD COLUMN product_code INTEGER DEFAULT 0 ";


    public VpnSqliteHelper(Context context){

        mContext = context;
        DATABASE_FILE_PATH = context.getDatabasePath(DATABASE_NAME).getParentFile();
        DATABASE_FOLDER_PATH = DATABASE_FILE_PATH.getAbsolutePath() + File.separator;
        DATABASE_FULL_PATH = DATABASE_FOLDER_PATH + DATABASE_NAME;
        Log.d(TAG, "VpnSqliteHelper");

        // On API 21 and up, the file is created if missing and the tables are made. On older
        // versions, the file is only opened; if it is missing, openDatabase throws and the catch
        // block builds it through recreateDatabase. Whichever handle results is closed in the
        // finally block.
        SQLiteDatabase db=null;
        try {

            if( isEnableWAL() ){
                Log.d(TAG, "64 bit");

                db = getDatabaseEnableWAL();
                Log.d(TAG, "get database success");
                if(db !=null){
                    try {

                        createTables(db);
                        Log.d(TAG, "create tables");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                db = SQLiteDatabase.openDatabase(DATABASE_FULL_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            db = recreateDatabase();
        }finally {
            if(db!=null && db.isOpen())
            {
                db.close();
                db=null;
            }
        }

    }

    /**
     * The product table is created before the host table that references it. All four CREATE
     * statements share one try, so a failure skips the remaining tables and extendDBSchema.
     */
    private void createTables(SQLiteDatabase db){
        Log.d(TAG,"[createTables] start createTables()");
        try{
            db.execSQL(SQL_CREATE_PRODUCT_TABLE);
            db.execSQL(SQL_CREATE_VPN_HOST_TABLE);
            db.execSQL(SQL_CREATE_VPN_STATE_TABLE);
            db.execSQL(SQL_CREATE_YAMATO_FEATURE_TABLE);
            extendDBSchema(db);

         }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each ALTER has its own try block so that a column already present does not stop the others.
     * For example, a database that has is_cloud_mode but lacks product_code logs an error on the
     * first ALTER and still gets product_code from the last one.
     */
    private void extendDBSchema(SQLiteDatabase db){
        Log.d(TAG,"extendDBSchema");
        try{
            Log.d(TAG,"add column is_cloud to product table");
            db.execSQL(upgradeAddIsCloudColumn);
        }
        catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, e.toString());

        }

        try{
            Log.d(TAG,"add column yamato_version to product table");
            db.execSQL(upgradeAddYamatoVersionColumn);
        }
        catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, e.toString());

        }
        try{
            Log.d(TAG,"add column product_feature to product table");
            db.execSQL(upgradeAddProductFeaturesColumn);
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }

        try{
            Log.d(TAG,"add column product_code to product table");

            db.execSQL(upgradeAddProductCodeColumn);
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * On API 21 and up, this returns the same read-write WAL connection as getWritableDatabase.
     * Otherwise it opens the file read-only. If the file cannot be opened, recreateDatabase
     * supplies a read-write handle; any other SQLite error returns null, so callers must check for
     * null and close what they get.
     */
    public synchronized SQLiteDatabase getReadableDatabase() {
        if( isEnableWAL() ) {
            return getDatabaseEnableWAL();
        }
        else
        {
            SQLiteDatabase db=null;
            try {
                db=SQLiteDatabase.openDatabase(DATABASE_FULL_PATH,null,SQLiteDatabase.OPEN_READONLY);
                if(db.isDbLockedByCurrentThread()){
                    Log.d(TAG,"isDbLockedByCurrentThread()");
                }
                return db;
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
                return recreateDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    /**
     * Works like getReadableDatabase but opens read-write. It also returns null on SQLite errors
     * other than a failure to open the file.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if( isEnableWAL() ) {
            return getDatabaseEnableWAL();
        }
        else {
            SQLiteDatabase db=null;
            try {
                db=SQLiteDatabase.openDatabase(DATABASE_FULL_PATH,null,SQLiteDatabase.OPEN_READWRITE);
                return db;
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
                return recreateDatabase();
            }catch (SQLiteException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * LOLLIPOP is API level 21, the threshold for using write-ahead logging.
     */
    private boolean isEnableWAL(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private SQLiteDatabase getDatabaseEnableWAL(){
        try {
            // Passes the absolute path, creating the file if it is missing. Any failure is
            // swallowed and yields null.
            return mContext.openOrCreateDatabase(DATABASE_FULL_PATH, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the folder if it is missing, then opens or creates the file without write-ahead
     * logging and ensures the tables exist. An existing file is opened as it is, not deleted.
     * Returns null if the open fails, and otherwise an open handle that the caller must close.
     */
    private SQLiteDatabase recreateDatabase(){
        Log.d(TAG, "[recreateDatabase] start recreateDatabase()");
        SQLiteDatabase db=null;
        try{
            File dbDir=new File(DATABASE_FOLDER_PATH);
            if(!dbDir.exists())
            {
                if(dbDir.mkdirs())
                    Log.d(TAG,"[recreateDatabase] mkdirs success");
                else
                    Log.w(TAG,"[recreateDatabase] mkdirs failed");
            }

            db= SQLiteDatabase.openOrCreateDatabase(DATABASE_FULL_PATH, null);
            createTables(db);

        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return db;
    }

    /**
     * Adds the later product columns to an existing database without running the CREATE
     * statements, then closes the handle. Errors are swallowed because extendDBSchema catches each
     * ALTER on its own.
     */
    public void alterTableColumns(){
        Log.d(TAG, "[alterTableColumns]");

        try{
            File dbDir=new File(DATABASE_FOLDER_PATH);
            if(!dbDir.exists())
            {
                if(dbDir.mkdirs()) {
                    Log.d(TAG,"[recreateDatabase] mkdirs success");

                }
                else {
                    Log.w(TAG,"[recreateDatabase] mkdirs failed");
                }
            }

            SQLiteDatabase db= SQLiteDatabase.openOrCreateDatabase(DATABASE_FULL_PATH, null);
            extendDBSchema(db);
            db.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
