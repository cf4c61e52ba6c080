/*
 * An SQLiteOpenHelper for ProductInfo.db, holding one product table with a row id, a product id
 * and a version. The framework calls onCreate when the database is first opened, and onUpgrade
 * when DATABASE_VERSION is higher than the stored version. onUpgrade drops the table and recreates
 * it empty, so every existing row is lost.
 */
package com.pelsavio.vpn.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class VpnProductSqlHelper extends SQLiteOpenHelper {

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";

    /* Inner class that defines the table contents */
    public static abstract class ProductInfoEntry implements BaseColumns {
        public static final String TABLE_NAME = "product";
        public static final String COLUMN_NAME_PRODUCT_ID = "product_id";
        public static final String COLUMN_NAME_PRODUCT_VERSION = "product_version";
        public static final String COLUMN_NAME_SUBTITLE = "subtitle";
    }

    /**
     * Raising this makes the next open run onUpgrade, which wipes the product table.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ProductInfo.db";

    private static final String SQL_CREATE_PRODUCT_TABLE =
            "CREATE TABLE " + ProductInfoEntry.TABLE_NAME + " (" +
                    ProductInfoEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    ProductInfoEntry.COLUMN_NAME_PRODUCT_ID + TEXT_TYPE + COMMA_SEP +
                    ProductInfoEntry.COLUMN_NAME_PRODUCT_VERSION +TEXT_TYPE+" )";


    public VpnProductSqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_PRODUCT_TABLE);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + ProductInfoEntry.TABLE_NAME);
        onCreate(db);
    }
}
