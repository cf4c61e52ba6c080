/*
 * Keeps a running byte total for each package name in a static map, shared by all callers through
 * a lazily created singleton. Each update first broadcasts ACTION_DATA_TRAFFIC with the package,
 * size, type and uid, then adds the size to that package's entry. When enough has accumulated
 * since the last save, the whole map is written to the private file DATA_USED. getInstance must be
 * called with a Context before update, because broadcasts and file access go through the stored
 * context.
 */
package com.pelsavio.vpn.demo.datausage;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.util.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class PackageDataUsageInfo {
    static PackageDataUsageInfo instance = null;
    private static final String USED_USED_INFO_FILE = "DATA_USED";
    private static final String USED_SAVED_INFO_FILE = "DATA_SAVED";
    /**
     * Keyed by package name. On each update an existing entry is swapped for a new DataInfo
     * instead of being changed in place.
     */
    static ConcurrentHashMap<String, DataInfo> pkgDataInfo = new ConcurrentHashMap<String, DataInfo>();
    static Context context;
    public final static String ACTION_DATA_TRAFFIC = "action_data_traffic";
    public final static String ACTION_PACKAGE_POLICY = "action_package_policy";
    public final static String KEY_TRAFFIC_PACKAGE = "traffic_package";
    public final static String KEY_TRAFFIC_TYPE = "traffic_type";
    public final static String KEY_TRAFFIC_USED = "traffic_used";
    public final static String KEY_TRAFFIC_NETWORK_TYPE = "traffic_traffic_network_type";
    public final static String KEY_TRAFFIC_PKG_UID = "traffic_pkg_uid";
    public final static String KEY_PACKAGE_POLICY_TYPE = "package_policy_type";

    public static synchronized PackageDataUsageInfo getInstance(Context ctx) {
        if (instance == null) {
            Log.d("POC_UI", "instance is null, create new one!!");
            instance = new PackageDataUsageInfo();
        }
        // Replaced on every call, so broadcasts and file access use the most recent caller's
        // context.
        context = ctx;
        return instance;
    }

    /**
     * Returns 0 for a package that update has never seen; otherwise returns the unboxed running
     * total.
     */
    public long getTrafficUsedByPkg(String pkgName) {
        long ret = 0;
        if (pkgDataInfo.containsKey(pkgName)) {
            DataInfo d = pkgDataInfo.get(pkgName);
            ret = d.currentTotal;
        } else {
            Log.e("POC_UI", "pkgDataInfo is null or key not found : " + pkgName);
            ret = 0;
        }
        return ret;
    }

    public synchronized void update(int uid, String pkg, int size, int type){
        Intent intent = new Intent(ACTION_DATA_TRAFFIC);
        intent.putExtra(KEY_TRAFFIC_PACKAGE, pkg);
        intent.putExtra(KEY_TRAFFIC_USED, size);
        intent.putExtra(KEY_TRAFFIC_TYPE, type);
        intent.putExtra(KEY_TRAFFIC_PKG_UID, uid);
        context.sendBroadcast(intent);

        if ( pkgDataInfo.containsKey(pkg) ) {
            Log.d("POC_UI","update traffic 1");
            DataInfo d = pkgDataInfo.get(pkg);
            Log.d("POC_UI","size:" + size + " dinfo.currentTotal:" + d.currentTotal);
            // The replacement entry carries only the two totals; currentSize and type stay at 0.
            long temp = size + d.currentTotal;
            DataInfo dinfo = new DataInfo();
            dinfo.currentTotal = temp;
            // persist once more than 2,000,000 bytes accumulated since the last save
            if (d.currentTotal - d.previousRecordTotal > 2000000) {
                // The check uses the total from before this call's size is added, and the old
                // entry is written while it is still in the map, so the file lags by this call's
                // size. Example: recorded total 1,500 and old total 2,001,501 differ by 2,000,001,
                // so 2,001,501 becomes the recorded total and is saved.
                d.previousRecordTotal = d.currentTotal;
                writeSerialzieObj(pkgDataInfo);
            }
            dinfo.previousRecordTotal = d.previousRecordTotal;
            Log.d("POC_UI", "update traffic pkg:" + pkg + " used:" + dinfo.currentTotal);
            pkgDataInfo.replace(pkg, dinfo);
        } else {
            Log.d("POC_UI","update traffic 2");
            // A package's first sighting sets both totals to the size and writes nothing to disk;
            // the entry reaches the file at the next save of the whole map.
            DataInfo dd = new DataInfo();
            dd.currentSize = size;
            dd.currentTotal = dd.previousRecordTotal = (long) size;
            pkgDataInfo.put(pkg, dd);
        }
    }

    static class DataInfo implements Serializable {
        public int currentSize;
        public Long currentTotal;
        public int type;

        public Long previousRecordTotal;
    }

    /**
     * Returns null on any failure, including a missing file.
     */
    private static ConcurrentHashMap<String,DataInfo> readDeserializeObj() {
        ConcurrentHashMap<String,DataInfo> dataInfos = null;
        try {
            FileInputStream fin = context.openFileInput(USED_USED_INFO_FILE);
            ObjectInputStream ois = new ObjectInputStream(fin);
            dataInfos = (ConcurrentHashMap<String,DataInfo>) ois.readObject();
            fin.close();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataInfos;
    }

    /**
     * MODE_PRIVATE replaces the file's previous contents with the full current map.
     */
    private static void writeSerialzieObj(ConcurrentHashMap<String,DataInfo> pkgDataInfo_tmp) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(USED_USED_INFO_FILE, context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(pkgDataInfo_tmp);
            oos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(fos);
        }
    }

}
