/*
 * Persists VPN bookkeeping in an SQLite database reached through VpnSqliteHelper: one product row
 * per package name, a vpn_host table whose host_id points at a product _id to mark the owner, a
 * vpn_state flag, and a yamato_features code. Callers obtain the shared adapter through
 * getInstance, which also creates the static dbUtils that every read and write of the product
 * status column relies on. Each method opens a database from the helper, runs one statement or
 * query, then closes cursor and database. Higher-level methods such as setEnableProduct2DB or
 * isCloudVPNEnabled compose these single-step calls instead of holding a database open.
 */
package com.pelsavio.vpn.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pelsavio.vpn.utils.DBUtils;

import java.util.ArrayList;

/**
 * Synchronized instance methods lock the adapter object, so they exclude each other only for
 * callers that share the instance handed out by getInstance. Several of them call other
 * synchronized methods, which works because Java monitors are reentrant.
 */
public class VpnSqliteAdapter {
    /**
     * Every method asks this helper for a fresh readable or writable handle and closes it before
     * returning.
     */
    private VpnSqliteHelper mVpnSqlHelper;
    /**
     * Shared instance, created lazily by initialize with the first Context supplied; contexts
     * passed in later calls are ignored.
     */
    private static VpnSqliteAdapter adapter = null;
    /**
     * Static and assigned only in initialize; until that has run, every method that writes or
     * decodes the product status column dereferences null.
     */
    private static DBUtils dbUtils = null;
    private final static String TAG_DB = "VPN_DB";
    /**
     * Parsed once when the class loads, so a version string such as "2.5" becomes 2.5f, while a
     * non-numeric string makes Float.parseFloat throw during class initialization. Stored in
     * product.yamato_version whenever a product is enabled.
     */
    private final static float YAMATO_VERSION = Float.parseFloat(VersionInfo.getVersionNo());

    /**
     * Synchronized so that two threads racing through getInstance cannot both build an adapter;
     * each null check lets a later call fill whichever static is still missing.
     */
    static public synchronized void initialize(Context context) {
        if (null == adapter) {
            adapter = new VpnSqliteAdapter(context);
        }

        if (null == dbUtils) {
            dbUtils = new DBUtils(context);
        }
    }

    /**
     * The unsynchronized null check is a fast path; the synchronized initialize repeats it, so a
     * race at most calls initialize twice and still yields one adapter.
     */
    static public VpnSqliteAdapter getInstance(Context context) {
        if (adapter == null) {
            initialize(context);
        }

        return adapter;
    }

    /**
     * Builds only the helper and leaves the static dbUtils alone; initialize is what supplies it.
     */
    public VpnSqliteAdapter(Context context) {
        mVpnSqlHelper = new VpnSqliteHelper(context);
    }

    // ====================================================================================================================
    // =====================================INSERT========================================================================
    // ====================================================================================================================
    public synchronized void updateProduct2ServivcOwner(int old_product_dbid, int new_product_dbid) {
        // Repoints every vpn_host row whose host_id equals the old product _id to the new one,
        // e.g. old 3 and new 7 turn each host_id 3 into 7; rows with other ids, or an empty table,
        // stay as they are. Both ids are ints, so the concatenated where clause holds only a
        // number.
        Log.v(TAG_DB, ">>> updateProduct2ServivcOwner old[" + old_product_dbid + "], new["
                + new_product_dbid + "] <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("host_id", new_product_dbid);
        sqldb.update("vpn_host", values, "host_id = " + old_product_dbid, null);
        sqldb.close();
    }

    /**
     * Deletes every vpn_host row, leaving no owner, so getVPNOwner afterwards keeps id -1 and
     * returns null.
     */
    public synchronized void deleteVPNOwner() {
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }
        sqldb.delete("vpn_host", null, null);
        sqldb.close();
    }

    /**
     * Looks up the product row for pkgName to get its _id, then writes that id into host_id of
     * every vpn_host row. With no product row nothing changes, and with an empty vpn_host the
     * update touches zero rows, so no owner is created; insertProduct2ServivcOwner is the path
     * that adds a row.
     */
    public synchronized void updateCurrentVPNOwner(String pkgName) {
        Log.v(TAG_DB, ">>> updateCurrentOwnerOwner <<<");
        TmVPNVersionInfo info = getVersionInfoFromDb(pkgName);
        if (null != info) {
            int id = info.getId();
            Log.d(TAG_DB, "current host id : " + id);
            SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
            if (sqldb == null) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("host_id", id);
            sqldb.update("vpn_host", values, null, null);
            sqldb.close();
        }
    }

    /**
     * Adds a vpn_host row pointing at the package's product _id, or does nothing when the package
     * has no product row. Existing rows are kept, and getVPNOwner reads only the first row of an
     * unordered select.
     */
    public synchronized void insertProduct2ServivcOwner(String pkgName) {
        Log.v(TAG_DB, ">>> insertProduct2ServivcOwner pkgName[" + pkgName + "] <<<");
        TmVPNVersionInfo info = getVersionInfoFromDb(pkgName);
        if (null != info) {
            int id = info.getId();
            SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
            if (sqldb == null) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("host_id", id);
            Log.v(TAG_DB, "insert [" + pkgName + "] to owner table");
            sqldb.insert("vpn_host", null, values);
            sqldb.close();
        }
    }

    /**
     * Inserts a product row holding the package name, the status string dbUtils derives from the
     * package name and flag (enable 1 means true, any other value false), and the version. No
     * existence check is made here; setEnableProduct2DB does that first.
     */
    public synchronized void insertProductEnable2DB(String pkgName, int enable, String version) {
        Log.i(TAG_DB, ">>> insertProductEnable2DB <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("product_id", pkgName);
            values.put("is_product_enable",
                    dbUtils.getEncryptStatusString(pkgName, enable == 1 ? true : false));
            values.put("product_version", version);
            Log.d(TAG_DB, "insert product[" + pkgName + "] to set enable[" + enable + "]");
            sqldb.insert("product", null, values);
            sqldb.close();
        } finally {
            sqldb.close();
        }
    }

    /**
     * Picks insert or update by checking for a product row with this package name, then, only when
     * enabling, records YAMATO_VERSION in that row. Example: enabling a new package inserts its
     * row and then stamps yamato_version; disabling an existing one rewrites status and version
     * and leaves yamato_version as it was.
     */
    public synchronized void setEnableProduct2DB(String pkgName, boolean enable, String version) {
        Log.v(TAG_DB, ">>> setEnableProduct2DB enable[" + enable + "]<<<");
        if (false == checkIsDataAlreadyInDBorNot("product", "product_id", pkgName)) {
            // no product info here, create a new
            insertProductEnable2DB(pkgName, enable ? 1 : 0, version);
        } else {
            // has product info here, update it.
            updateProductEnable2DB(pkgName, enable ? 1 : 0, version);
        }

        if (enable) {
            updateYamatoVersion(pkgName, YAMATO_VERSION);
        }
    }

    /**
     * Not synchronized itself; when reached through updateVPNConnectState it runs under that
     * method's lock. Each call adds one vpn_state row.
     */
    public void insertVPNState2DB(int isConn) {
        Log.v(TAG_DB, ">>> insertVPNState2DB isConn[" + isConn + "]<<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("is_vpn_on", isConn);
        sqldb.insert("vpn_state", null, values);
        sqldb.close();
    }

    /**
     * Inserts a product row with only package name and version; the status column is not set here.
     */
    public void insertVPNInfo2DB(String pkgName, String version) {
        Log.v(TAG_DB, ">>> insertVPNInfo2DB pkgName[" + pkgName + "], version[" + version + "]<<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("product_id", pkgName);
        values.put("product_version", version);
        sqldb.insert("product", null, values);
        sqldb.close();
    }

    /**
     * Keeps vpn_state to a single row as long as it is the only writer: an empty table gets one
     * insert, otherwise every existing row is overwritten. checkTableEmpty also answers true when
     * it cannot read, so a failed read leads to an insert.
     */
    public synchronized void updateVPNConnectState(int vpnState) {
        Log.v(TAG_DB, ">>> updateVPNConnectState <<<");
        if (checkTableEmpty("vpn_state")) {
            insertVPNState2DB(vpnState);
        } else {
            updateVPNState2DB(vpnState);
        }
    }

    /**
     * Insert-or-update on the package's product row touching only the version; an existing row
     * keeps its status, mode and feature columns.
     */
    public synchronized void writeVersion2Db(String pkgName, String version) {
        Log.v(TAG_DB, ">>> writeVersion2Db <<<");
        if (false == checkIsDataAlreadyInDBorNot("product", "product_id", pkgName)) {
            insertVPNInfo2DB(pkgName, version);
        } else {
            updatePkgVersion2DB(pkgName, version);
        }
    }

    // ====================================================================================================================
    // =====================================UPDATE========================================================================
    // ====================================================================================================================
    public synchronized void updateProductEnable2DB(String pkgName, int enable, String version) {
        // Overwrites the status string and version of the product row matching pkgName, bound as a
        // parameter; zero rows change when the package has no row. enable counts as true only when
        // it equals 1.
        Log.i("VpnDB", ">>> updateProductEnable2DB isEnable[" + enable + "] <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("is_product_enable",
                    dbUtils.getEncryptStatusString(pkgName, enable == 1 ? true : false));
            values.put("product_version", version);
            sqldb.update("product", values, "product_id = ?",
                    new String[] { String.valueOf(pkgName) });
            sqldb.close();
        } finally {
            sqldb.close();
        }
    }

    /**
     * Sets is_vpn_on on every vpn_state row, since no where clause is given; on an empty table it
     * changes nothing, which is why updateVPNConnectState inserts when the table is empty.
     */
    public synchronized void updateVPNState2DB(int isConn) {
        Log.v(TAG_DB, ">>> updateVPNState2DB <<<");

        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("is_vpn_on", isConn);
            sqldb.update("vpn_state", values, null, null);
            sqldb.close();
        } finally {
            sqldb.close();
        }
    }

    /**
     * Rewrites only product_version of the row matching the package; other columns stay untouched.
     */
    public synchronized void updatePkgVersion2DB(String pkgName, String version) {
        Log.v(TAG_DB, ">>> updatePkgVersion2DB <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("product_version", version);
        sqldb.update("product", values, "product_id = ?",
                new String[] { String.valueOf(pkgName) });
        sqldb.close();
    }

    // ====================================================================================================================
    // =====================================QUERY=========================================================================
    // ====================================================================================================================
    public synchronized boolean getProductEnableFromDB(String pkgName) {
        // Reads the first product row for the package and decodes column 3, the status string,
        // through dbUtils with the package name. Returns false when the database is unavailable,
        // no row matches or the query throws SQLiteException; column 1 is read only for the log
        // line.
        boolean isEnable = false;
        Log.v(TAG_DB, ">>> getProductEnableFromDB pkgName [" + pkgName + "]<<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return false;
        }

        Cursor c = null;
        try {
            String query = "Select * from product where product_id=?";
            c = sqldb.rawQuery(query, new String[] { String.valueOf(pkgName) });
            Log.v(TAG_DB, "getProductEnableFromDB query[" + query + "]");
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String encPkgName = c.getString(1);
                String _isEnable = c.getString(3);
                isEnable = dbUtils.getDecryptStatusString(pkgName, _isEnable);
                Log.v(TAG_DB, " pkg[" + encPkgName + "] enable[" + isEnable + "]");
                c.close();
            } else {
                Log.d(TAG_DB, "getProductEnableFromDB cusor <= 0");
            }
            sqldb.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } finally {
            sqldb.close();
        }
        // Closing again here covers an exception thrown before c.close(), which would otherwise
        // leave the cursor open.
        checkCursorClosed(c);
        return isEnable;
    }

    /**
     * Resolves the owner in two steps: host_id from column 1 of the first vpn_host row, then the
     * product row with that _id through getVpnInfoById.
     */
    public synchronized ProductInfo getVPNOwner() {
        Log.v(TAG_DB, ">>> getCurrentOwner <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return null;
        }

        // Stays -1 when vpn_host is empty or the query fails; getVpnInfoById rejects ids <= 0, so
        // the result is then null.
        int id = -1;
        Cursor c = null;
        try {
            String query = "Select * from vpn_host";
            c = sqldb.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    Log.v(TAG_DB, "Column " + i + " name:" + c.getColumnName(i));
                }
                c.moveToFirst();
                id = c.getInt(1);
                c.close();
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        }
        checkCursorClosed(c);
        sqldb.close();
        return getVpnInfoById(id);
    }

    /**
     * Scans every product row and keeps the enabled one with the highest dotted version; the first
     * enabled row seeds the choice and later rows replace it only when they compare strictly
     * greater. Returns null when the table is empty, the database is unavailable or the query
     * fails.
     */
    public synchronized TmVPNVersionInfo getTopVersionProduct() {
        Log.v(TAG_DB, ">>> geTopVersionProduct <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return null;
        }

        // Returned even when no row is enabled, then holding id 0, null package and version, and
        // enable 0.
        TmVPNVersionInfo info = new TmVPNVersionInfo();
        Cursor c = null;
        try {
            String query = "Select * from product";
            c = sqldb.rawQuery(query, null);
            if (c != null && !c.isClosed()) {
                if (c.getCount() > 0) {
                    Log.d(TAG_DB, "Cursor count:" + c.getCount());

                    c.moveToFirst();
                    int topId = 0;
                    String topPkg = null;
                    String topVersion = null;
                    int topEnable = 0;

                    do {
                        int id = c.getInt(0);
                        String pkg = c.getString(1);
                        String version = c.getString(2);
                        String _isEnable = c.getString(3);
                        // Each row's status is decoded with that row's own package name, matching
                        // how it was written.
                        int isEnable = dbUtils.getDecryptStatusString(pkg, _isEnable) ? 1 : 0;
                        if (isEnable == 1) {
                            if (null == topPkg && null == topVersion) {
                                topId = id;
                                topPkg = pkg;
                                topVersion = version;
                                topEnable = isEnable;
                            } else {
                                // Example: current "2.10.1" against top "2.9" splits into [2,10,1]
                                // and [2,9]; size is 2, part 0 ties at 2, part 1 gives 10 > 9, so
                                // the current row becomes top. Parsing to int is what lets 10 beat
                                // 9, where comparing the strings would not.
                                String[] curVer = version.split("\\.");
                                String[] topVer = topVersion.split("\\.");
                                // Only the shorter length is compared, so "2.1" and "2.1.5" tie on
                                // every compared part and the row already chosen stays top.
                                int size = 0;
                                if (topVer.length >= curVer.length) {
                                    size = curVer.length;
                                } else {
                                    size = topVer.length;
                                }
                                Log.d(TAG_DB, "size: " + size);
                                // The first differing part decides which version is newer
                                for (int i = 0; i < size; i++) {
                                    Log.d(TAG_DB, "curVer[" + i + "]=>" + curVer[i] + " topVer["
                                            + i + "]=>" + topVer[i]);
                                    // A part that is not a plain integer makes parseInt throw
                                    // NumberFormatException. It still reaches the caller, after
                                    // the cursor and database are closed.
                                    int cur = Integer.parseInt(curVer[i]);
                                    int top = Integer.parseInt(topVer[i]);
                                    if (cur > top) {
                                        topId = id;
                                        topPkg = pkg;
                                        topVersion = version;
                                        topEnable = isEnable;
                                        break;
                                    } else if (cur < top) {
                                        break;
                                    }
                                }
                            }
                        }
                    } while (c.moveToNext());

                    info.setId(topId);
                    info.setPkg(topPkg);
                    info.setVersion(topVersion);
                    info.setEnable(topEnable);
                    c.close();
                    sqldb.close();
                    return info;
                } else {
                    checkCursorClosed(c);
                }
            } else {
                Log.d(TAG_DB, "Cursor is null or closed");
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (NumberFormatException ne) {
            // Closed before rethrowing so the caller receiving the exception is not left with an
            // open cursor or database.
            checkCursorClosed(c);
            sqldb.close();
            throw ne;
        }
        checkCursorClosed(c);
        sqldb.close();
        return null;
    }

    /**
     * Builds a ProductInfo for every product row, reading the leading columns by position and
     * product_code and product_features by name. The returned list is created up front, so a
     * missing database or a failure yields an empty or partial list rather than null.
     */
    public synchronized ArrayList<ProductInfo> getProductList() {
        Log.v(TAG_DB, ">>> getProductList <<<");
        ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            Log.v(TAG_DB, "db is null !!!");
            return list;
        }
        Cursor c = null;
        try {
            String query = "Select * from product";
            c = sqldb.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    String pkg = c.getString(1);
                    String version = c.getString(2);
                    String _enable = c.getString(3);
                    ProductInfo info = new ProductInfo();
                    info.productName = pkg;
                    info.version = version;
                    info.isEnable = dbUtils.getDecryptStatusString(pkg, _enable);
                    int isVpnMode = c.getInt(4);
                    // Cloud only for the integer 1; 0 or any other value counts as local.
                    info.isCloudMode = (isVpnMode == 1) ? true : false;
                    info.yamatoVersion = c.getFloat(5);
                    // If either named column is absent, getColumnIndex yields -1 and the read
                    // throws; the generic catch below then returns the rows added before that
                    // point.
                    info.productCode = c.getInt(c.getColumnIndex("product_code"));
                    info.features = c.getInt(c.getColumnIndex("product_features"));
                    list.add(info);
                } while (c.moveToNext());
                c.close();
            }
            checkCursorClosed(c);
            sqldb.close();
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqldb.close();
        }
        checkCursorClosed(c);
        return list;
    }

    public synchronized boolean getVpnState() {
        // Reported as on when no state is recorded or the query fails
        boolean av = true;
        // Reads is_vpn_on from column 1 of the first vpn_state row, mapping 1 to true and any
        // other value to false. A missing database returns false, unlike the default used for an
        // empty table.
        Log.v(TAG_DB, ">>> getVpnState <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return false;
        }

        Cursor c = null;

        try {
            String query = "Select * from vpn_state";

            Log.v(TAG_DB, "query: " + query);
            c = sqldb.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                Log.v(TAG_DB, "cursor.getCount():" + c.getCount());

                int vpnConnect = c.getInt(1);
                av = (1 == vpnConnect) ? true : false;
                c.close();
            } else {
                Log.v(TAG_DB, "cursor is null!");
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        }

        checkCursorClosed(c);
        sqldb.close();
        return av;
    }

    /**
     * Closes only a cursor that is non-null and still open, so calling it after an explicit
     * c.close(), or when the query threw before c was assigned, has no effect.
     */
    private void checkCursorClosed(Cursor c) {
        if (c != null) {
            if (c.isClosed() != true)
                c.close();
        }
    }

    /**
     * Returns the product row with primary key id as a ProductInfo, or null for id <= 0, a missing
     * row, an unavailable database or a failure. productCode and features are not read and stay 0.
     */
    public synchronized ProductInfo getVpnInfoById(int id) {
        Log.v(TAG_DB, ">>> getVpnInfoById id[" + id + "]<<<");
        if (id <= 0)
            return null;
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return null;
        }
        // id is an int, so concatenation puts only a numeric literal into the SQL text.
        String query = "Select * from product where _id=" + id;
        Log.v(TAG_DB, "query: " + query);

        Cursor c = null;
        ProductInfo info = null;
        try {
            c = sqldb.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                info = new ProductInfo();
                Log.d(TAG_DB, "cursor.getCount():" + c.getCount());

                int _id = c.getInt(0);
                String pkg = c.getString(1);
                String version = c.getString(2);
                String isEnable = c.getString(3);
                boolean decEnable = dbUtils.getDecryptStatusString(pkg, isEnable);
                info._id = _id;
                info.productName = pkg;
                info.version = version;
                info.isEnable = decEnable;
                int isVpnMode = c.getInt(4);
                info.isCloudMode = (isVpnMode == 1) ? true : false;
                info.yamatoVersion = c.getFloat(5);
                c.close();
            } else {
                Log.d(TAG_DB, "cursor is null!");
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkCursorClosed(c);
        sqldb.close();
        return info;
    }

    /**
     * Returns id, package and version of the first product row matching pkgName, leaving the
     * enable field unset; null when no row matches or the query fails. The owner-update methods
     * use it to turn a package name into a product _id.
     */
    public synchronized TmVPNVersionInfo getVersionInfoFromDb(String pkgName) {
        Log.v(TAG_DB, ">>> getVersionInfoFromDb : " + pkgName + "<<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return null;
        }
        String query = "Select * from product where product_id=?";

        Cursor c = null;
        TmVPNVersionInfo info = null;
        try {
            c = sqldb.rawQuery(query, new String[] { String.valueOf(pkgName) });
            if (c != null && c.getCount() > 0) {
                info = new TmVPNVersionInfo();
                c.moveToFirst();
                int id = c.getInt(0);
                String pkg = c.getString(1);
                String version = c.getString(2);
                info.setId(id);
                info.setPkg(pkg);
                info.setVersion(version);
                c.close();
                sqldb.close();
                return info;
            }
        } catch (SQLiteException se) {
            Log.d(TAG_DB, "[getVersionInfoFromDb]: " + se.toString());
            se.printStackTrace();
        }

        checkCursorClosed(c);
        sqldb.close();
        return null;
    }

    /**
     * Checks for a row where the named column equals fieldValue. Table and column names go into
     * the SQL text directly, so they must be valid identifiers; only the value is bound. A missing
     * database returns false, which setEnableProduct2DB and writeVersion2Db read as absent and
     * answer with an insert.
     */
    public synchronized boolean checkIsDataAlreadyInDBorNot(String TableName, String dbfield,
            String fieldValue) {
        Log.v(TAG_DB, ">>> checkIsDataAlreadyInDBorNot <<<");
        // Reported as present when the cursor is unusable or the query fails
        boolean status = true;
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return false;
        }
        // These checks only log; neither changes the outcome.
        if (sqldb.isOpen()) {
            Log.v(TAG_DB, ">>> isOpen() <<<");
        } else {
            Log.v(TAG_DB, ">>> isClose() <<<");
        }

        if (sqldb.isReadOnly()) {
            Log.v(TAG_DB, ">>> isReadOnly <<<");
        }

        String query = "Select * from " + TableName + " where " + dbfield + "=?";

        Cursor c = null;
        try {
            c = sqldb.rawQuery(query, new String[] { String.valueOf(fieldValue) });

            if (c != null && !c.isClosed()) {
                Log.d("VpnDB", "cursor.getCount():" + c.getCount());
                if (c.getCount() > 0)
                    status = true;
                else
                    status = false;

                c.close();
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        }

        checkCursorClosed(c);
        sqldb.close();
        return status;
    }

    public synchronized boolean checkFeaturesDataAlready(String TableName, String dbfield,
            String fieldValue, boolean isCloud) {
        // Runs the same lookup as checkIsDataAlreadyInDBorNot; the isCloud argument enters neither
        // the query nor the result.
        Log.v(TAG_DB, ">>> checkIsDataAlreadyInDBorNot <<<");
        // Reported as present when the cursor is unusable or the query fails
        boolean status = true;
        Log.v(TAG_DB, ">>> prepare getReadableDatabase <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return false;
        }
        if (sqldb.isOpen()) {
            Log.v(TAG_DB, ">>> isOpen() <<<");
        } else {
            Log.v(TAG_DB, ">>> isClose() <<<");
        }

        if (sqldb.isReadOnly()) {
            Log.v(TAG_DB, ">>> isReadOnly <<<");
        }

        String query = "Select * from " + TableName + " where " + dbfield + "=?";

        Cursor c = null;
        try {
            c = sqldb.rawQuery(query, new String[] { String.valueOf(fieldValue) });

            if (c != null && !c.isClosed()) {
                Log.d("VpnDB", "cursor.getCount():" + c.getCount());
                if (c.getCount() > 0)
                    status = true;
                else
                    status = false;

                c.close();
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        }

        checkCursorClosed(c);
        sqldb.close();
        return status;
    }

    public synchronized boolean checkTableHasRecords(String TableName) {
        // Scans the whole table only to count its rows. A missing database returns false here, the
        // opposite of the failure default set below.
        Log.v(TAG_DB, ">>> checkTableHasRecords <<<");
        // True when the table is empty, the cursor is unusable or the query fails
        boolean status = true;
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return false;
        }

        String query = "Select * from " + TableName;
        Cursor c = null;
        try {
            c = sqldb.rawQuery(query, null);

            if (c != null && !c.isClosed()) {
                Log.v("VpnDB", "cursor.getCount():" + c.getCount());
                if (c.getCount() <= 0)
                    status = true;
                else
                    status = false;

                c.close();
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        }

        checkCursorClosed(c);
        sqldb.close();
        return status;
    }

    public synchronized boolean checkTableEmpty(String TableName) {
        // Answers true for an empty table and also whenever the database or the query is
        // unavailable, so callers that insert on empty will insert after a failed read.
        Log.v(TAG_DB, ">>> checkTableEmpty <<<");
        boolean empty = true;
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return true;
        }

        String query = "Select * from " + TableName;
        Cursor c = null;
        try {
            c = sqldb.rawQuery(query, null);

            if (c != null && !c.isClosed()) {
                Log.v("VpnDB", "cursor.getCount():" + c.getCount());
                if (c.getCount() > 0) {
                    empty = false;
                }
                c.close();
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        }

        checkCursorClosed(c);
        sqldb.close();
        return empty;
    }

    // ====================================================================================================================
    // ===================================== OTHER ======== ========================================================================
    // ====================================================================================================================
    // Judge the any product enable or not.
    public boolean isAnyProductInUse() {
        // Reads every product and the owner. If the owner's name contains the substring tested
        // below, ignoring case, the result is true once an enabled local-mode product exists;
        // otherwise it is true when any enabled product's name lacks that substring, whatever its
        // mode. Example: with such an owner and products [enabled cloud A, enabled local B], B
        // makes it true; with only A it stays false.
        boolean anyEnabled = false;
        ArrayList<ProductInfo> list = getProductList();
        ProductInfo pinfo = getVPNOwner();
        try {
            String host = null;
            if (null != pinfo) {
                host = pinfo.productName;
            }
            Log.d("YAMATO_1.7", "[isAnyProductInUse] HOST:" + host);
            if (null != list) {
                boolean localHost = false;
                // A null owner, as from an empty vpn_host table, takes the second branch.
                if (null != host && host.toLowerCase().contains("directpass")) {
                    localHost = true;
                }
                for (ProductInfo info : list) {
                    if (localHost) {
                        Log.d("YAMATO_1.7",
                                " [isAnyProductInUse] Local DP Host, just check local mode pkgs");
                        // if local host, only check for local dp
                        // enabled, for cloud dp
                        // DON'T need to check.
                        if (null != info && info.isEnable && !info.isCloudMode) {
                            Log.v(TAG_DB, "product[" + info.productName + "] is enable");
                            anyEnabled = true;
                            break;
                        } else {
                            Log.d("YAMATO_1.7",
                                    "[isAnyProductInUse] pinfo is null, product not enabled or not equal to local mode pkg");
                        }
                    } else {
                        if (null != info && info.isEnable) {
                            // Just ignore check local mode pkg if it is local
                            // mode pkg.
                            if (info.productName.toLowerCase().contains("directpass")) {
                                Log.d("YAMATO_1.7",
                                        "[isAnyProductInUse] skip to check local dp pkg ");
                                continue;
                            }
                            anyEnabled = true;
                        } else {
                            Log.d("YAMATO_1.7",
                                    "[isAnyProductInUse] pinfo is null or product not enabled");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("YAMATO_1.7", " isAnyProductInUse:" + anyEnabled);
        return anyEnabled;
    }

    public synchronized void updateProductCode(String pkgName, int productCode) {
        // Stores the product code on the matching package row; exceptions from the update are
        // printed and swallowed, so the caller gets no signal of failure.
        Log.i("VpnDB", ">>> updateProductCode code[" + productCode + "] <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            Log.d("VpnDB", "[updateProductCode] db is null");
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("product_code", productCode);
            sqldb.update("product", values, "product_id = ?",
                    new String[] { String.valueOf(pkgName) });
            sqldb.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqldb.close();
        }
    }

    public synchronized void updateProductVPNMode(String pkgName, boolean isCloudMode) {
        // ContentValues binds the boolean as 1 or 0, the values the readers compare with 1 and
        // that the is_cloud_mode filters in isCloudVPNEnabled and isLocalVPNEnabled match.
        Log.i("VpnDB", ">>> updateProductVPNMode isCloud[" + isCloudMode + "] <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("is_cloud_mode", isCloudMode);
            sqldb.update("product", values, "product_id = ?",
                    new String[] { String.valueOf(pkgName) });
            sqldb.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqldb.close();
        }
    }

    public synchronized void updateProductMaxBandwidthQuota(float usage) {
    }

    public synchronized void updateProductCurrentBandwidthUsage(float usage) {
    }

    /**
     * Returns 0.0f without reading the database.
     */
    public synchronized float getProductTotalUsageQuota() {
        return 0.0f;
    }

    /**
     * Returns false without reading the database; isAnyVPNModeFeatureEnabled(true) is the method
     * that scans products.
     */
    public synchronized boolean isAnyCloudVPNEnabled() {
        Log.i("VpnDB", ">>> isAnyCloudVPNEnabled <<<");
        return false;
    }

    public synchronized boolean isAnyVPNModeFeatureEnabled(boolean isCloud) {
        // Walks getProductList and stops at the first enabled product whose cloud flag matches
        // isCloud; an empty list gives false.
        boolean isVPNModeEnabled = false;
        Log.i("VpnDB", ">>> isVPNModeEnabled[" + isCloud + "] <<<");
        ArrayList<ProductInfo> list = getProductList();
        for (ProductInfo info : list) {
            if (isCloud) {
                Log.i("VpnDB", "pkgName:" + info.productName + " isCloud:" + info.isCloudMode
                        + ", isEnabled:" + info.isEnable);
                if (info.isCloudMode && info.isEnable) {
                    isVPNModeEnabled = true;
                    break;
                }
            } else {
                if (!info.isCloudMode && info.isEnable) {
                    isVPNModeEnabled = true;
                    break;
                }
            }
        }
        return isVPNModeEnabled;
    }

    public synchronized ArrayList<ProductInfo> getProductListByVPNMode(boolean isCloud) {
        ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
        ArrayList<ProductInfo> all = getProductList();

        // Keeps enabled products whose cloud flag equals isCloud, since XOR is true exactly when
        // the two differ. Example: isCloud true and a local product give false ^ true = true, so
        // that product is skipped.
        for (ProductInfo info : all) {
            if ((info.isCloudMode ^ isCloud) || !info.isEnable) {
                continue;
            } else {
                list.add(info);
            }
        }
        return list;
    }

    public synchronized boolean isCloudVPNEnabled() {
        // Reported as enabled when the cursor is unusable or the query fails
        boolean isCloudVPNEnabled = true;
        // True only when the owner from getVPNOwner has its product row flagged is_cloud_mode=1; a
        // missing owner or database returns false. The owner's _id is queried together with the
        // mode filter, so a zero count means the owner row is not cloud mode.
        Log.i("VpnDB", "[isCloudVPNEnabled] >>> isCloudVPNEnabled <<<");

        ProductInfo owner = getVPNOwner();
        if (owner == null) {
            Log.w("VpnDB", "[isCloudVPNEnabled] owner is null");
            return false;
        }

        int ownerId = owner._id;

        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return false;
        }

        // ownerId comes from an int field, so the concatenated SQL holds only a number.
        String query = "Select * from product where is_cloud_mode=1 AND _id = " + ownerId;

        Cursor c = null;
        try {
            c = sqldb.rawQuery(query, null);
            if (c != null) {
                if (!c.isClosed()) {
                    // Moving the cursor here does not affect the count check that follows.
                    c.moveToFirst();
                    if (c.getCount() > 0) {
                        isCloudVPNEnabled = true;
                    } else {
                        isCloudVPNEnabled = false;
                    }

                    c.close();
                }
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        }
        checkCursorClosed(c);
        sqldb.close();
        return isCloudVPNEnabled;
    }

    public synchronized boolean isLocalVPNEnabled() {
        // Reported as enabled when the cursor is unusable or the query fails
        boolean isEnabled = true;
        // Mirrors isCloudVPNEnabled with is_cloud_mode=0, so for an owner row whose column holds 0
        // or 1, exactly one of the two methods returns true.
        Log.i("VpnDB", "[isLocalVPNEnabled] >>> isLocalVPNEnabled <<<");

        ProductInfo owner = getVPNOwner();
        if (owner == null) {
            Log.w("VpnDB", "[isLocalVPNEnabled] owner is null");
            return false;
        }

        int ownerId = owner._id;

        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return false;
        }

        String query = "Select * from product where is_cloud_mode=0 AND _id = " + ownerId;

        Cursor c = null;
        try {
            c = sqldb.rawQuery(query, null);
            if (c != null) {
                if (!c.isClosed()) {
                    c.moveToFirst();
                    if (c.getCount() >= 1) {
                        isEnabled = true;
                    } else {
                        isEnabled = false;
                    }

                    c.close();
                }
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        }
        checkCursorClosed(c);
        sqldb.close();
        return isEnabled;
    }

    public synchronized ProductInfo getCurrentProductInfo(String pkgName) {
        // Like getVpnInfoById but keyed by package name through a bound parameter; yamatoVersion,
        // productCode and features are not read and keep their defaults.
        Log.v(TAG_DB, ">>> getCurrentProductInfo [" + pkgName + "]<<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            return null;
        }

        String query = "Select * from product where product_id=?";

        Cursor c = null;
        ProductInfo info = null;
        try {
            c = sqldb.rawQuery(query, new String[] { String.valueOf(pkgName) });
            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                info = new ProductInfo();
                Log.d(TAG_DB, "cursor.getCount():" + c.getCount());

                int _id = c.getInt(0);
                String pkg = c.getString(1);
                String version = c.getString(2);
                String isEnable = c.getString(3);
                boolean decEnable = dbUtils.getDecryptStatusString(pkg, isEnable);
                info._id = _id;
                info.productName = pkg;
                info.version = version;
                info.isEnable = decEnable;
                int isVpnMode = c.getInt(4);
                info.isCloudMode = (isVpnMode == 1) ? true : false;
                c.close();
            } else {
                Log.d(TAG_DB, "cursor is null!");
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkCursorClosed(c);
        sqldb.close();
        return info;
    }

    /**
     * Non-static inner class, so each instance holds a reference to the adapter that created it.
     * getProductList, getVpnInfoById and getCurrentProductInfo each fill a different subset of the
     * fields; only getProductList leaves _id at 0, and only it sets productCode and features.
     */
    public class ProductInfo {
        public int _id;
        public String productName;
        public String version;
        public float yamatoVersion;
        public boolean isEnable;
        public boolean isCloudMode;
        public int productCode;
        public int features;
    }

    /**
     * Reached only after an enable write; it matches the row by package name, so if no such row
     * exists the update changes nothing.
     */
    private void updateYamatoVersion(String productId, float version) {
        SQLiteDatabase db = mVpnSqlHelper.getWritableDatabase();
        if (db == null) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("yamato_version", version);
            db.update("product", values, "product_id = ?",
                    new String[] { String.valueOf(productId) });
            db.close();
        } finally {
            db.close();
        }
    }

    /**
     * Delegates schema changes to VpnSqliteHelper.alterTableColumns; not synchronized, so it does
     * not wait for other adapter calls.
     */
    public void alterTableColumn() {
        if (null != mVpnSqlHelper) {
            mVpnSqlHelper.alterTableColumns();
        }
    }

    /**
     * Overwrites yamato_feature in every yamato_features row; with no row present nothing is
     * stored, so a record must exist first, which isCloudFeatuesRecord can check and
     * insertCloudFeature can create.
     */
    public synchronized void updateCloudFeature(int cloudFeatureCode) {
        Log.i("YAMATO_1.5", ">>> updateCloudFeature [" + cloudFeatureCode + "]<<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();

        if (sqldb == null) {
            Log.i("YAMATO_1.5", "[updateCloudFeature] db is null");
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("yamato_feature", cloudFeatureCode);
            sqldb.update("yamato_features", values, null, null);
            sqldb.close();
        } finally {
            sqldb.close();
        }
    }

    /**
     * Adds a row on each call without checking for an existing one; getCloudFeaures reads only the
     * first row.
     */
    public synchronized void insertCloudFeature(int cloudFeatureCode) {
        Log.v("YAMATO_1.5", ">>> insertCloudFeature [" + cloudFeatureCode + "]<<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();

        if (sqldb == null) {
            Log.i("YAMATO_1.5", "[insertCloudFeature] db is null");
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("yamato_feature", cloudFeatureCode);
            sqldb.insert("yamato_features", null, values);
            sqldb.close();
        } finally {
            sqldb.close();
        }
    }

    /**
     * True when yamato_features has at least one row; false on a missing database, an empty table
     * or a failure. It opens a writable handle although it only reads.
     */
    public synchronized boolean isCloudFeatuesRecord() {
        boolean mIsRecord = false;
        Log.v(TAG_DB, ">>> isCloudFeatuesRecord <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();

        if (sqldb == null) {
            return false;
        }

        Cursor c = null;
        try {
            String query = "Select * from yamato_features";
            c = sqldb.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                mIsRecord = true;
                c.close();
            } else {
                Log.v(TAG_DB, "cursor is null!");
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkCursorClosed(c);
        sqldb.close();
        return mIsRecord;
    }

    /**
     * Returns the code in column 1 of the first yamato_features row, or 0 when there is no row, no
     * database or a failure; column 0 is read and discarded.
     */
    public synchronized int getCloudFeaures() {
        int features = 0;
        Log.d("YAMATO_1.5", "getCloudFeatures");
        SQLiteDatabase sqldb = mVpnSqlHelper.getReadableDatabase();
        if (sqldb == null) {
            Log.d("YAMATO_1.5", "getCloudFeatures, sqldb is null, return 0");
            return features;
        }

        Cursor c = null;

        try {
            String query = "Select * from yamato_features";
            c = sqldb.rawQuery(query, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                Log.i("YAMATO_1.5", "cursor.getCount():" + c.getCount());

                c.getInt(0);
                features = c.getInt(1);
                Log.i("YAMATO_1.5", "features:" + features);
                c.close();
            } else {
                Log.v("YAMATO_1.5", "cursor is null!");
            }
        } catch (SQLiteException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkCursorClosed(c);
        sqldb.close();
        return features;
    }

    public synchronized void setEnableProductFeatures2DB(final String pkgName,
            final boolean enable, String version, int productFeatures) {
        // Writes only when enable is true: the existence check picks insert or update, each
        // storing status, version and productFeatures, and yamato_version is stamped afterwards.
        // With enable false the method still runs the lookup but stores nothing.
        Log.v(TAG_DB, ">>> setEnableProductFeatures2DB enable[" + enable + ", productFeatures: "
                + productFeatures + "]<<<");
        boolean checkData = checkFeaturesDataAlready("product", "product_id", pkgName,
                productFeatures > 0);
        if (!enable) {
            productFeatures = 0xFFFFFFFF ^ productFeatures;
        }
        if (enable) {
            if (false == checkData) {
                // no product info here, create a new
                insertProductFeatuesEnable2DB(pkgName, enable ? 1 : 0, version, productFeatures);
            } else {
                // has product info here, update it.
                updateProductFeaturesEnable2DB(pkgName, enable ? 1 : 0, version, productFeatures);
            }
        }
        if (enable) {
            updateYamatoVersion(pkgName, YAMATO_VERSION);
        }
    }

    public synchronized void insertProductFeatuesEnable2DB(final String pkgName, final int enable,
            String version, int featureCode) {
        // Same as insertProductEnable2DB plus product_features; no existence check is made here.
        Log.v(TAG_DB, ">>> insertProductFeatuesEnable2DB <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("product_id", pkgName);
            values.put("is_product_enable",
                    dbUtils.getEncryptStatusString(pkgName, enable == 1 ? true : false));
            values.put("product_version", version);
            values.put("product_features", featureCode);
            sqldb.insert("product", null, values);
            sqldb.close();
        } finally {
            sqldb.close();
        }
    }

    public synchronized void updateProductFeaturesEnable2DB(final String pkgName,
            final int enable, final String version, final int features) {
        // Rewrites status, version and product_features of the matching row in one update; other
        // columns, including yamato_version and is_cloud_mode, are untouched.
        Log.i("VpnDB", ">>> updateProductFeaturesEnable2DB isEnable[" + enable + "] <<<");
        SQLiteDatabase sqldb = mVpnSqlHelper.getWritableDatabase();
        if (sqldb == null) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put("is_product_enable",
                    dbUtils.getEncryptStatusString(pkgName, enable == 1 ? true : false));
            values.put("product_version", version);
            values.put("product_features", features);
            sqldb.update("product", values, "product_id = ?",
                    new String[] { String.valueOf(pkgName) });
            sqldb.close();
        } finally {
            sqldb.close();
        }
    }
}
