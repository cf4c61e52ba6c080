/*
 * Keeps a capped SQLite list of Wi-Fi network names recorded on first connection, so callers can
 * tell whether a network has been seen before. addFirstConnectSSID checks membership by name, then
 * the row count against the cap, and only then inserts. Each method opens its own database handle
 * and closes it before returning on its normal path. Query failures are swallowed and read as "not
 * present" or "not full".
 */
package com.pelsavio.wifiprotection.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pelsavio.vpn.cloud.utils.SSIDManager;

public class FirstConnectWiFiManager extends SQLiteOpenHelper{

    private static final String TABLE_FIRST_CONNECT_WIFI = "first_wifi_ssid_list";
    private static final String KEY_FIRST_CONNECT_ID = "id";
    private static final String KEY_FIRST_CONNECT_SSID_NAME = "ssid_name";

    /**
     * Cap on stored rows: once the count reaches this value, addFirstConnectSSID returns 4 without
     * inserting.
     */
    private static final int MAX_RECORD = 300;

    private static final String SQL_CREATE_FIRST_CONNECT_WIFI_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_FIRST_CONNECT_WIFI + "(" +
            KEY_FIRST_CONNECT_ID + " INTEGER PRIMARY KEY," +
            KEY_FIRST_CONNECT_SSID_NAME + " TEXT" + ")";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "first_connect_wifi_db";

    public FirstConnectWiFiManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_FIRST_CONNECT_WIFI_TABLE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table discards every stored name on a version change before the empty table
        // is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FIRST_CONNECT_WIFI);
        onCreate(db);
    }

    // Returns 2 if already stored, 4 if the table is full, 0 on insert success, 1 on insert failure.
    public long addFirstConnectSSID(SSIDManager.WiFiInfoObject item) {
        // Membership is decided by network name alone; the bssid appears only in log lines and is
        // never stored.
        if (isSSIDExistInFirstConnectList(item)) {
            Log.d("SSID", "already in " + TABLE_FIRST_CONNECT_WIFI + ":" + item.bssid);
            return 2L;
        }
        if (isExceedLimit(TABLE_FIRST_CONNECT_WIFI)) {
            return 4L;
        }
        Log.d("SSID", "add " + TABLE_FIRST_CONNECT_WIFI + ":" + item.bssid);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the name is written; the id column is left out, so SQLite assigns the integer
        // primary key.
        values.put(KEY_FIRST_CONNECT_SSID_NAME, item.ssid);
        long id = db.insert(TABLE_FIRST_CONNECT_WIFI, null, values);
        long result = 1L;
        // insert returns -1 when the row could not be written, which leaves result at the failure
        // code 1.
        if (id != -1) {
            result = 0L;
        }

        db.close();
        Log.d("SSID", "add success in " + TABLE_FIRST_CONNECT_WIFI + ":" + item.bssid);

        return result;
    }

    public boolean isSSIDExistInFirstConnectList(SSIDManager.WiFiInfoObject ssidObj) {
        SQLiteDatabase db =this.getReadableDatabase();
        boolean result = false;

        String table = TABLE_FIRST_CONNECT_WIFI;
        String[] columnArray = new String[] {KEY_FIRST_CONNECT_ID, KEY_FIRST_CONNECT_SSID_NAME};
        String selection = KEY_FIRST_CONNECT_SSID_NAME + "=?";
        // String.valueOf turns a null ssid into the text "null", so the query binds that text
        // rather than a null value.
        String[] selectionArgs = new String[]{ String.valueOf(ssidObj.ssid) };

        Cursor cursor = null;

        try{
            cursor = db.query(table, columnArray, selection, selectionArgs, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                // One matching row is enough to report the name as present; the count beyond that
                // does not matter.
                if (cursor.getCount() > 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
            Log.d("SSID", TABLE_FIRST_CONNECT_WIFI + " ssid:" + ssidObj.ssid + ", result:" + result);
        }catch (Throwable e) {
            // query errors are ignored; result stays false
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }

        return  result;
    }

    public boolean isExceedLimit(String tableName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT count(*) FROM "  + tableName;
        boolean result = false;
        SQLiteStatement statement = null;
        try{
            Log.d("SSID", "isExceedLimitL:" + sql);
            statement = db.compileStatement(sql);
            long count = statement.simpleQueryForLong();
            // Example: with 299 rows, 299 >= 300 is false, so one more insert is allowed; at 300
            // rows the limit is reported as reached.
            if (count >= MAX_RECORD)
                result = true;
            Log.d("SSID", "isExceedLimitL count:" + count + " result:" + result);
        }catch (Throwable e) {
            // query errors are ignored; result stays false
        }finally {
            if (statement != null) {
                statement.close();
            }
            db.close();
        }
        return result;
    }
}
