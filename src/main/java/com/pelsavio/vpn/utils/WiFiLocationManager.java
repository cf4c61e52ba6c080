/*
 * Keeps a local SQLite table of Wi-Fi access points looked up by BSSID. Each row holds SSID,
 * security code, signal strength, coordinates, a remote IP and two server flags, and
 * WiFiLocationObj is the in-memory form used both to insert and to read back. addWiFiLocation
 * checks the row cap and a duplicate BSSID before inserting, while updateWiFiLocation and
 * deleteWiFiLocationObj act on every row with a given BSSID. getAllWifiObjList and
 * getWiFiLocObjByBssid map rows back into objects by column position. The three write methods
 * close the database when done; the read methods leave it open.
 */
package com.pelsavio.vpn.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

public class WiFiLocationManager extends SQLiteOpenHelper {

    // Database name
    private static final String DATABASE_NAME = "wifi_ssid";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade, which discards all stored rows.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String pref = "SSID_PREF";

    /**
     * isExceedLimit compares with >=, so inserts stop once 2000 rows exist.
     */
    private static final int MAX = 2000; //The max bssid table is set to 2000

    // Table name
    private static final String TABLE_WIFI_LOCATION = "wifi_location_table";

    // SSID Table Columns name
    private static final String KEY_ID = "id";
    private static final String KEY_SSID_NAME = "ssid_name";
    private static final String KEY_BSSID_NAME = "bssid_name";
    private static final String KEY_AUTH_TYPE = "auth_type";
    private static final String KEY_RSSI = "rssi";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_IS_SERVER_MARKED = "is_server_marked";
    private static final String KEY_POST_SERVER_RESULT = "is_post_server_success";
    private static final String KEY_REMOTE_IP ="remote_ip";

    private static final String TAG = "SSID";

    /**
     * Each public field mirrors a table column except os_type, which has no column. _id is filled
     * only when a row is read back; addWiFiLocation ignores it because SQLite assigns the INTEGER
     * PRIMARY KEY.
     */
    public static class WiFiLocationObj {
        public String ssid;
        public String bssid;
        public int authType;
        public int _id;
        public String os_type;
        public int rssi;
        public double longitude;
        public double latitude;
        public boolean isPostBackServerSuccess;
        public boolean isServerMarked;
        public String remoteIp;

        public WiFiLocationObj() {

        }

        /**
         * Sets only identity and security code; rssi, coordinates, remoteIp and both flags keep
         * Java defaults (0, false, null).
         */
        public WiFiLocationObj(String theSSID, String theBSSID, int type) {
            ssid = theSSID;
            bssid = theBSSID;
            authType = type;
        }
    }

    public WiFiLocationManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here fixes the cursor indexes 0 to 9 that both read methods use with SELECT
        // *, so inserting or reordering a column shifts them. Booleans are stored as 0/1 integers,
        // and auth_type defaults to 0, which getAllWifiObjList filters out. BSSID has no UNIQUE
        // constraint; duplicates are prevented only by addWiFiLocation's check.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_WIFI_LOCATION + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_SSID_NAME + " TEXT,"
                + KEY_BSSID_NAME + " TEXT,"
                + KEY_AUTH_TYPE + " INTEGER DEFAULT 0, "
                + KEY_RSSI + " INTEGER DEFAULT 0, "
                + KEY_LONGITUDE + " REAL DEFAULT 0, "
                + KEY_LATITUDE + " REAL DEFAULT 0, "
                + KEY_POST_SERVER_RESULT + " INTEGER DEFAULT 0, "
                + KEY_REMOTE_IP + " TEXT,"
                + KEY_IS_SERVER_MARKED + " INTEGER DEFAULT 0 )";
        db.execSQL(CREATE_TABLE);
    }

    // Upgrading the version: just drop and recreate the table.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any rows collected so far are lost on a version change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIFI_LOCATION);
        onCreate(db);
    }

    /**
     * Writes only the is_post_server_success flag, to every row whose bssid matches; the other
     * fields of the argument are ignored. Returns 0 unless update reports -1, in which case it
     * returns 1.
     */
    public long updateWiFiLocation(WiFiLocationObj wiFiLocationObj){
        Log.d(TAG,"updateWiFiLocation");
        long result = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_POST_SERVER_RESULT, wiFiLocationObj.isPostBackServerSuccess ? 1 : 0);
        result = db.update(TABLE_WIFI_LOCATION, values, KEY_BSSID_NAME + "=?", new String[] { String.valueOf(wiFiLocationObj.bssid) }) != -1 ? 0 : 1;
        db.close(); // Closing database connection
        return result;
    }

    /**
     * Returns a status code. It is 4 when the table already holds MAX rows, 2 when the BSSID is
     * already stored, 1 when the insert fails, and 0 on success. The limit is checked before the
     * duplicate test, so a full table reports 4 even for a known BSSID. For example, with 1999
     * rows a new BSSID is inserted and 0 returned, and the next new BSSID gets 4.
     */
    public long addWiFiLocation(WiFiLocationObj wifi) {
        Log.d(TAG,"addWiFiLocation:" + wifi.bssid);
        long result = 0;
        if(isExceedLimit(TABLE_WIFI_LOCATION)) {
            result = 4;
            return result;
        }
        if(isWiFiObjExist(wifi)) {
            result = 2;
        }

        if(result == 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put(KEY_SSID_NAME, wifi.ssid); //SSID
            values.put(KEY_BSSID_NAME, wifi.bssid);  //bssid
            values.put(KEY_AUTH_TYPE, wifi.authType); //auth type
            values.put(KEY_RSSI, wifi.rssi);
            values.put(KEY_LONGITUDE, wifi.longitude);
            values.put(KEY_LATITUDE, wifi.latitude);
            values.put(KEY_POST_SERVER_RESULT, wifi.isPostBackServerSuccess ? 1 : 0);
            values.put(KEY_REMOTE_IP, wifi.remoteIp);
            values.put(KEY_IS_SERVER_MARKED, wifi.isServerMarked ? 1 : 0);


            result = db.insert(TABLE_WIFI_LOCATION, null, values) == -1 ? 1 : 0;

            db.close(); // Closing database connection
        }
        return result;
    }

    /**
     *
     * @return true:  size exceeds the MAX
     */
    public boolean isExceedLimit(String tableName) {
        // The count query works on any table name passed in. With 2000 rows, count >= MAX gives
        // true; with 1999 it gives false.
        String checkSQL = "SELECT count(*) FROM " + tableName;
        Log.d(TAG,"isExceedLimitL:"+checkSQL);

        SQLiteDatabase db = getReadableDatabase();
        SQLiteStatement statement = db.compileStatement(checkSQL);
        long count = statement.simpleQueryForLong();
        statement.close();

        boolean result = (count >= MAX);
        Log.d(TAG,"isExceedLimitL count:" + count + " result:" + result);
        return result ;
    }

    /**
     * Matches on bssid alone, and only the row count matters, not the columns requested.
     * String.valueOf turns a null bssid into the text "null", so it then matches only rows storing
     * that literal.
     */
    public boolean isWiFiObjExist(WiFiLocationObj wifiObj) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_WIFI_LOCATION, new String[] { KEY_ID, KEY_SSID_NAME,
                        KEY_BSSID_NAME, KEY_AUTH_TYPE }, KEY_BSSID_NAME + "=?",
                new String[] { String.valueOf(wifiObj.bssid) }, null, null, null, null);
        boolean result = false;
        if (cursor != null) {
            cursor.moveToFirst();
            int count = cursor.getCount();
            if(count>0) {
                result = true;
            }
            cursor.close();
        }
        Log.d(TAG,"isBSSIDExistInUntrustList bssid:"+wifiObj.bssid+", result:"+result);
        return result;
    }

    /**
     * Rows with auth_type 0 or below are skipped, such as ones added from an object left at the
     * default authType 0; the WiFiHelper codes are all positive, so they pass. Any exception is
     * printed and the rows read so far are returned, so an empty list can mean either no rows or a
     * failure.
     */
    public ArrayList<WiFiLocationObj> getAllWifiObjList() {
        ArrayList<WiFiLocationObj> arrayList = new ArrayList<WiFiLocationObj>();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM " + TABLE_WIFI_LOCATION + " where " + KEY_AUTH_TYPE + " > 0 ";
            Log.d(TAG,"SSID getAllWifiObjList SQL:" + query);
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    WiFiLocationObj wiFiLocationObj = new WiFiLocationObj();
                    wiFiLocationObj._id = cursor.getInt(0);
                    wiFiLocationObj.ssid = cursor.getString(1);
                    wiFiLocationObj.bssid = cursor.getString(2);
                    wiFiLocationObj.authType = cursor.getInt(3);
                    wiFiLocationObj.rssi = cursor.getInt(4);
                    wiFiLocationObj.longitude = cursor.getDouble(5);
                    wiFiLocationObj.latitude = cursor.getDouble(6);
                    wiFiLocationObj.isPostBackServerSuccess = cursor.getInt(7) == 1 ? true : false;
                    wiFiLocationObj.remoteIp = cursor.getString(8);
                    wiFiLocationObj.isServerMarked = cursor.getInt(9) == 1 ? true : false;
                    arrayList.add(wiFiLocationObj);
                } while (cursor.moveToNext());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null) cursor.close();
        }

        return arrayList;
    }
    /**
     * Never returns null. With no match or on an exception the result is a new object with default
     * fields (_id 0, bssid null), so callers should test a field such as bssid. If several rows
     * share the BSSID, only the first one returned by the query is used.
     */
    public WiFiLocationObj getWiFiLocObjByBssid(String bssid) {
        WiFiLocationObj wiFiLocationObj = new WiFiLocationObj();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM " + TABLE_WIFI_LOCATION + " where " + KEY_BSSID_NAME + "=?";
            Log.d(TAG,"SSID getAllWifiObjList SQL:" + query);
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(query, new String[] { String.valueOf(bssid) });

            if (cursor.moveToFirst()) {
                wiFiLocationObj._id = cursor.getInt(0);
                wiFiLocationObj.ssid = cursor.getString(1);
                wiFiLocationObj.bssid = cursor.getString(2);
                wiFiLocationObj.authType = cursor.getInt(3);
                wiFiLocationObj.rssi = cursor.getInt(4);
                wiFiLocationObj.longitude = cursor.getDouble(5);
                wiFiLocationObj.latitude = cursor.getDouble(6);
                wiFiLocationObj.isPostBackServerSuccess = cursor.getInt(7) == 1 ? true : false;
                wiFiLocationObj.remoteIp = cursor.getString(8);
                wiFiLocationObj.isServerMarked = cursor.getInt(9) == 1 ? true : false;
            }
        }catch (Exception e) {
           e.printStackTrace();
        }finally {
            if(cursor!= null) cursor.close();
        }

        return wiFiLocationObj;
    }

    public long deleteWiFiLocationObj(String bssid) {

        SQLiteDatabase db = getWritableDatabase();

        // The result is the number of rows removed, or 3 when none matched.
        long result = db.delete(TABLE_WIFI_LOCATION, KEY_BSSID_NAME + " = ?", new String[]{bssid});
        if(result <=0 ) {
            result = 3;
        }
        Log.d(TAG,"deleteWiFiLocationObj result:"+result);
        db.close();

        return result;
    }
}
