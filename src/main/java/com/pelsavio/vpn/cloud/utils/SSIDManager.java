/*
 * Stores Wi-Fi networks in five SQLite tables of one database. It offers add, existence-check,
 * delete and list operations for the trust, untrust, automatic and always-on lists. Each add first
 * counts the table's rows against a cap of 300 through isExceedLimit, then checks for a duplicate,
 * and only then inserts, returning a numeric code. Deletes return the number of rows removed, or 3
 * when nothing matched. WiFiInfoObject carries one row (id, SSID, BSSID, auth type) and can be
 * passed between components as a Parcelable.
 */
package com.pelsavio.vpn.cloud.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelsavio.vpn.utils.Log;

import java.util.ArrayList;
import java.util.Objects;

/**
 * SQLite helper for Wi-Fi network lists. The trust table is keyed by BSSID, the untrust, automatic
 * and always-on tables by SSID; the always-on table stores just an id and an SSID name, and the
 * non_trust_uni table has no accessors here.
 */
public class SSIDManager extends SQLiteOpenHelper {
    private static final String TAG = "SSID";
    private static final String pref = "SSID_PREF";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, and lowering it makes it call
     * onDowngrade; both end by running onCreate again.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "wifi_ssid";

    private static final String TABLE_TRUST_SSID = "trust_ssid";
    private static final String TABLE_NON_TRUST_SSID = "non_trust_ssid";
    private static final String TABLE_NON_TRUST_UNI_SSID = "non_trust_uni_ssid";
    private static final String TABLE_AUTOMATIC_SSID = "automatic_ssid";

    private static final String TABLE_ALWAYS_ON_SSID = "always_on_ssid";

    private static final String KEY_ID = "id";
    private static final String KEY_SSID_NAME = "ssid_name";
    private static final String KEY_BSSID_NAME = "bssid_name";
    private static final String KEY_AUTH_TYPE = "auth_type";

    /**
     * Row cap per table: once a table holds 300 rows, the add methods refuse with code 4, so they
     * never add a 301st row.
     */
    private static final int MAX = 300;

    public SSIDManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade and onDowngrade call onCreate again over tables they kept,
        // creating only the missing ones; auth_type defaults to 0 when an insert leaves it out.
        String CREATE_TRUST_SSID_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TRUST_SSID + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_SSID_NAME + " TEXT," + KEY_BSSID_NAME + " TEXT," + KEY_AUTH_TYPE + " INTEGER DEFAULT 0" + ")";

        String CREATE_NON_TRUST_SSID_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NON_TRUST_SSID + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_SSID_NAME + " TEXT," + KEY_BSSID_NAME + " TEXT," + KEY_AUTH_TYPE + " INTEGER DEFAULT 0" + ")";

        String CREATE_NON_TRUST_UNI_SSID_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NON_TRUST_UNI_SSID + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_SSID_NAME + " TEXT," + KEY_BSSID_NAME + " TEXT," + KEY_AUTH_TYPE + " INTEGER DEFAULT 0" + ")";

        String CREATE_AUTOMATIC_SSID_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_AUTOMATIC_SSID + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_SSID_NAME + " TEXT," + KEY_BSSID_NAME + " TEXT," + KEY_AUTH_TYPE + " INTEGER DEFAULT 0" + ")";

        // The always-on table has only id and SSID columns, so its rows carry no BSSID or auth
        // type.
        String CREATE_ALWAYS_ON_SSID_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_ALWAYS_ON_SSID + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_SSID_NAME + " TEXT" + ")";

        db.execSQL(CREATE_TRUST_SSID_TABLE);
        db.execSQL(CREATE_NON_TRUST_SSID_TABLE);
        db.execSQL(CREATE_NON_TRUST_UNI_SSID_TABLE);
        db.execSQL(CREATE_AUTOMATIC_SSID_TABLE);
        db.execSQL(CREATE_ALWAYS_ON_SSID_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade to exactly version 3 drops data, and then only the four list tables;
        // always-on rows survive. onCreate below then recreates what was dropped, while other
        // target versions just run onCreate.
        if (newVersion == 3) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRUST_SSID);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NON_TRUST_SSID);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NON_TRUST_UNI_SSID);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTOMATIC_SSID);
        }
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade drops all five tables, so every stored list is lost and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRUST_SSID);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NON_TRUST_SSID);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NON_TRUST_UNI_SSID);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTOMATIC_SSID);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALWAYS_ON_SSID);
        onCreate(db);
    }

    /**
     * Deletes every always-on row with this exact SSID and returns the count, or 3 when none
     * matched, the same code that deleteFromTable uses.
     */
    public long deleteAlwaysOnSSID(String ssidObj) {
        SQLiteDatabase db = this.getWritableDatabase();
        int re = db.delete(TABLE_ALWAYS_ON_SSID, KEY_SSID_NAME + " = ?", new String[]{ssidObj});
        long result = re;
        if (re <= 0 ) {
            result = 3;
        }
        Log.d(TAG, "deleteUntrustSSID result:" + result);
        db.close();
        return result;
    }

    /**
     * Codes: 0 added, 4 table already at 300 rows, 2 SSID already listed, 1 insert failed. The
     * checks run in that order, so a full table reports 4 even for a duplicate. An empty SSID
     * passes the duplicate check, because isSSIDExistInAlwaysOnList returns false for it.
     */
    public long addAlwaysOnSSID(String ssid) {
        Log.d(TAG, "add addUntrustBSSID:"+ssid);
        long result = 0;

        if (isExceedLimit(TABLE_ALWAYS_ON_SSID)) {
            result = 4;
        }

        if (result == 0 && isSSIDExistInAlwaysOnList(ssid)) {
            result = 2;
        }

        if (result == 0) {
            SQLiteDatabase db1 = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SSID_NAME, ssid);
            // insert returns the new row id, or -1 on failure, which is reported as code 1.
            long re = db1.insert(TABLE_ALWAYS_ON_SSID, null, values);

            if (re == -1 ) {
                result = 1;
            }
            db1.close();
        }

        return result;
    }

    public boolean isSSIDExistInAlwaysOnList(final String ssid){
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        boolean result = false;
        SQLiteDatabase db1 = this.getReadableDatabase();

        Cursor cursor1 = db1.query(TABLE_ALWAYS_ON_SSID, new String[]{KEY_ID, KEY_SSID_NAME},KEY_SSID_NAME + "=?", new String[]{String.valueOf(ssid)}, null, null, null, null);
        if (cursor1 != null) {
            // Only getCount decides the result; the cursor position set here is not read.
            cursor1.moveToFirst();

            if (cursor1.getCount() > 0) {
                result = true;
            }
            cursor1.close();
        }
        db1.close();
        Log.d(TAG, "isSSIDExistInUntrustList ssid:" + ssid + ", result:" + result);

        return result;
    }

    public ArrayList<String> getAllAlwaysOnSSIDWifiObjList() {
        ArrayList<String> wifiInfoObjList = new ArrayList<>();

        Cursor cursor = null;

        try {
            String selectQuery = "SELECT * FROM " + TABLE_ALWAYS_ON_SSID;
            Log.d(TAG, "SSID getAllUntrustSSIDWifiObjList SQL:" + selectQuery);

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    // Column 1 of SELECT * is ssid_name, because onCreate defines id first and
                    // ssid_name second in this table.
                    wifiInfoObjList.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A query error is printed, and the method returns whatever rows were collected before
            // it, possibly an empty list.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return wifiInfoObjList;
    }

    /**
     * Trust list entries are keyed by BSSID. Result codes as in addAlwaysOnSSID: 0 added, 4 table
     * full, 2 BSSID already listed, 1 insert failed.
     */
    public long addTrustBSSID(WiFiInfoObject wifiObj) {
        Log.d(TAG, "add addTrustBSSID:" + wifiObj.bssid);
        long result = 0;

        if (isExceedLimit(TABLE_TRUST_SSID)) {
            result = 4;
        }

        // isExistInTable reports an empty BSSID as absent, so entries without a BSSID skip the
        // duplicate check and can be inserted repeatedly.
        if (result == 0 && isBSSIDExistInTrustList(wifiObj)) {
            result = 2;
        }

        if (result == 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_SSID_NAME, wifiObj.ssid);
            values.put(KEY_BSSID_NAME, wifiObj.bssid);
            values.put(KEY_AUTH_TYPE, wifiObj.authType);
            long re = db.insert(TABLE_TRUST_SSID, null, values);

            if (re == -1) {
                result = 1;
            }
            db.close();
        }

        return result;
    }

    public boolean isBSSIDExistInTrustList(WiFiInfoObject wifiObj) {
        return isExistInTable(TABLE_TRUST_SSID, KEY_BSSID_NAME, wifiObj.bssid);
    }

    /**
     * Removes every trust row with this BSSID; returns the rows deleted, or 3 when none matched.
     */
    public long deleteTrustWifiObj(String bssid) {
        return deleteFromTable(TABLE_TRUST_SSID, KEY_BSSID_NAME, bssid);
    }

    /**
     * Rows in id order. Errors are printed and swallowed like getAllAlwaysOnSSIDWifiObjList.
     */
    public ArrayList<WiFiInfoObject> getAllTrustWifiObjList() {
        ArrayList<WiFiInfoObject> wifiInfoObjList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_TRUST_SSID, new String[]{KEY_ID, KEY_SSID_NAME, KEY_BSSID_NAME, KEY_AUTH_TYPE},
                    null, null, null, null, KEY_ID);
            while (cursor.moveToNext()) {
                // Indexes follow the projection: 0 id, 1 SSID, 2 BSSID, 3 auth type. _id is set
                // afterwards because this constructor takes no id.
                WiFiInfoObject wifiObj = new WiFiInfoObject(cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                wifiObj._id = cursor.getInt(0);
                wifiInfoObjList.add(wifiObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.close();
        }
        return wifiInfoObjList;
    }

    /**
     * The untrust list is matched by SSID, like the always-on list.
     */
    public boolean isSSIDExistInUntrustList(WiFiInfoObject wifiObj) {
        return isExistInTable(TABLE_NON_TRUST_SSID, KEY_SSID_NAME, wifiObj.ssid);
    }

    /**
     * Deletes by BSSID, the key TrustWiFiList passes. Returns the number of rows deleted, or 3
     * when no row matched.
     */
    public long deleteUntrustWifiObj(String bssid) {
        return deleteFromTable(TABLE_NON_TRUST_SSID, KEY_BSSID_NAME, bssid);
    }

    /**
     * The automatic list is matched by SSID, and deleteAutomaticSSIDWifiObj removes rows by the
     * same column.
     */
    public boolean isSSIDExistInAutomaticList(WiFiInfoObject wifiObj) {
        return isExistInTable(TABLE_AUTOMATIC_SSID, KEY_SSID_NAME, wifiObj.ssid);
    }

    public long deleteAutomaticSSIDWifiObj(String ssid) {
        return deleteFromTable(TABLE_AUTOMATIC_SSID, KEY_SSID_NAME, ssid);
    }

    /**
     * Exact match of value in column; null or empty values are never listed.
     */
    private boolean isExistInTable(String table, String column, String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        boolean result = false;
        SQLiteDatabase db = this.getReadableDatabase();

        // Only the id column is fetched, because just the number of matching rows matters; the
        // value is bound as a selection argument rather than pasted into the SQL.
        Cursor cursor = db.query(table, new String[]{KEY_ID}, column + "=?", new String[]{value}, null, null, null, null);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }
        db.close();
        Log.d(TAG, "exist in " + table + " " + column + ":" + value + ", result:" + result);

        return result;
    }

    /**
     * Shared delete for the trust, untrust and automatic lists. It removes all rows whose column
     * equals value and returns that count; for example, an unknown BSSID gives 3 rather than 0, so
     * callers can't tell "3 rows deleted" from "none" by this value alone.
     */
    private long deleteFromTable(String table, String column, String value) {
        SQLiteDatabase db = this.getWritableDatabase();
        int re = db.delete(table, column + " = ?", new String[]{value});
        long result = re;
        if (re <= 0) {
            result = 3;
        }
        Log.d(TAG, "delete from " + table + " result:" + result);
        db.close();
        return result;
    }

    /**
     * True once the table holds 300 rows or more: at 299 rows it returns false and lets one more
     * insert through, and at 300 it returns true. The table name is concatenated into the SQL, so
     * callers pass only the table constants.
     */
    public boolean isExceedLimit(String table) {
        String selectQuery = "SELECT count(*) FROM " + table;
        Log.d(TAG, "isExceedLimitL:" + selectQuery);

        long count = DatabaseUtils.longForQuery(this.getReadableDatabase(), selectQuery, null);
        boolean result = count >= MAX;
        Log.d(TAG, "isExceedLimitL count:" + count + " result:" + result);

        return result;
    }

    /**
     * One network entry. ssid and bssid start as empty strings, and the public constructors leave
     * _id at 0; getAllTrustWifiObjList and the Parcel constructor fill it in.
     */
    public static class WiFiInfoObject implements Parcelable {
        public int _id;
        public String ssid = "";
        public String bssid = "";
        public int authType;

        public WiFiInfoObject() {
        }

        public WiFiInfoObject(String ssid, String bssid, int authType) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.authType = authType;
        }

        public static WiFiInfoObject getMobileInfoObject() {
            return new WiFiInfoObject("Cellular Connection", "Mobile", -1);
        }

        @Override
        public boolean equals(Object o2) {
            if (this == o2)
                return true;

            if (o2 == null || getClass() != o2.getClass())
                return false;

            WiFiInfoObject that = (WiFiInfoObject) o2;
            // Compares auth type, SSID and BSSID but not _id, so an object read back from the
            // database equals the one it was built from.
            return (this.authType == that.authType) &&
                    Objects.equals(this.ssid, that.ssid) &&
                    Objects.equals(this.bssid, that.bssid);
        }

        public boolean isMobile() {
            return TextUtils.equals(this.bssid, "Mobile");
        }

        /**
         * Reads the fields in the exact order writeToParcel writes them (id, SSID, BSSID, auth
         * type); changing one side without the other scrambles the rebuilt objects.
         */
        protected WiFiInfoObject(Parcel in) {
            this._id = in.readInt();
            this.ssid = in.readString();
            this.bssid = in.readString();
            this.authType = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this._id);
            dest.writeString(this.ssid);
            dest.writeString(this.bssid);
            dest.writeInt(this.authType);
        }

        /**
         * Android looks up this static CREATOR field to rebuild objects and arrays from a Parcel.
         */
        public static final Parcelable.Creator<WiFiInfoObject> CREATOR = new Parcelable.Creator<WiFiInfoObject>() {
            public WiFiInfoObject createFromParcel(Parcel source) {
                return new WiFiInfoObject(source);
            }

            public WiFiInfoObject[] newArray(int size) {
                return new WiFiInfoObject[size];
            }
        };

        @Override
        public String toString() {
            // Leaves out _id, matching the fields that equals compares.
            return "WiFiInfoObject{" +
                    "ssid='" + ssid + '\'' +
                    ", bssid='" + bssid + '\'' +
                    ", authType=" + authType +
                    '}';
        }
    }
}
