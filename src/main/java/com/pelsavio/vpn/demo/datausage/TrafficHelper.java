/*
 * Tracks bytes used per package, separately for wifi and mobile, in two static maps keyed by
 * package name, each mirrored to its own private file. A map is loaded from its file only when it
 * is empty in memory. An update writes the whole map back when the package is new, when its saved
 * total is zero, or once more than 1,000,000 bytes have built up since the last save. Wifi updates
 * run on a new thread under the TrafficHelper class lock, which the wifi loads in the getters and
 * forceUpdate also take; mobile updates run on the caller's thread. Callers can read per-network
 * totals, a combined total, or a merged map of all packages.
 */
package com.pelsavio.vpn.demo.datausage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelsavio.util.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TrafficHelper {

    private static TrafficHelper helper;
    private final static String USED_USED_INFO_WIFI_FILE = "traffic_used_wifi";
    private final static String USED_USED_INFO_MOBIILE_FILE = "traffic_used_mobile";
    private static HashMap<String,Integer> notifyMapper = new HashMap<String,Integer>();
    private static HashMap<String,String> appInfo = new HashMap<String,String>();
    /**
     * Never null after a load, because readDeserializeObj falls back to an empty map; an empty map
     * triggers another read on the next access.
     */
    private static ConcurrentHashMap<String, TrafficData> mapperWifiObj = new ConcurrentHashMap<String,TrafficData>();
    private static ConcurrentHashMap<String, TrafficData> mapperMobileObj = new ConcurrentHashMap<String,TrafficData>();

    private static Context context;
    private static PackageManager pm;

    /**
     * Not synchronized. The context and package manager are replaced on every call, so file access
     * uses the latest caller's context.
     */
    public static TrafficHelper getInstance(Context ctx) {
        if (helper == null) {
            helper = new TrafficHelper();
        }
        context = ctx;
        pm = context.getPackageManager();
        return helper;
    }



    /**
     * Returns at once. Each call starts its own thread, so updates for the same package may be
     * applied in any order, though the class lock keeps each update from interleaving with
     * another.
     */
    public void updateWifi(final int uid, final String pkg, final int size) {
        // wifi traffic is recorded on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (TrafficHelper.class) {
                    if (mapperWifiObj.size() <= 0) {
                        mapperWifiObj = readDeserializeObj(true);
                    }
                    if (mapperWifiObj.containsKey(pkg)) {
                        TrafficData obj = mapperWifiObj.get(pkg);
                        obj.uid = uid;
                        obj.currentTotal += (long) size;
                        // Saves when more than 1,000,000 bytes have built up or nothing has been
                        // saved yet. Example: saved 5,000,000 and current 5,999,000; adding 2,000
                        // gives 6,001,000, a gap of 1,001,000, so savedTotal becomes 6,001,000 and
                        // the map is written.
                        if (obj.currentTotal - obj.savedTotal > 1000000 || obj.savedTotal == 0L) {
                            obj.savedTotal = obj.currentTotal;
                            writeSerialzieObj(mapperWifiObj, true);
                        }
                        // The changed object is already in the map, so this put only stores the
                        // same entry again.
                        mapperWifiObj.put(pkg, obj);
                    } else {
                        TrafficData obj = new TrafficData();
                        obj.uid = uid;
                        obj.currentTotal = size;
                        obj.savedTotal = size;
                        mapperWifiObj.put(pkg, obj);
                        // A new package is written to the file straight away, without waiting for
                        // the threshold.
                        writeSerialzieObj(mapperWifiObj, true);
                    }
                }
            }
        }).start();
    }

    /**
     * Same accounting as updateWifi, but done synchronously on the caller's thread and without
     * taking the class lock.
     */
    public void updateMobile(final int uid, final String pkg, final int size) {
        if (mapperMobileObj.size() <= 0) {
            mapperMobileObj = readDeserializeObj(false);
        }
        if (mapperMobileObj.containsKey(pkg)) {
            TrafficData obj = mapperMobileObj.get(pkg);
            obj.uid = uid;
            obj.currentTotal += (long) size;
            if (obj.currentTotal - obj.savedTotal > 1000000 || obj.savedTotal == 0L) {
                obj.savedTotal = obj.currentTotal;
                writeSerialzieObj(mapperMobileObj, false);
            }
            mapperMobileObj.put(pkg, obj);
        } else {
            TrafficData obj = new TrafficData();
            obj.uid = uid;
            obj.currentTotal = size;
            obj.savedTotal = size;
            mapperMobileObj.put(pkg, obj);
            writeSerialzieObj(mapperMobileObj, false);
        }
    }

    /**
     * Adds currentTotal from both maps, counting a missing package as 0; 3,000 wifi bytes and 500
     * mobile bytes return 3,500.
     */
    public long getTotalTrafficUsedByPackage(String pkgName) {
        long wifiUsed = 0L;
        long mobileUsed = 0L;
        long totle = 0L;

        synchronized (TrafficHelper.class) {
            if(mapperWifiObj.size() <= 0){
                mapperWifiObj = readDeserializeObj(true);
            }
        }
        if (mapperWifiObj.containsKey(pkgName)) {
            wifiUsed = mapperWifiObj.get(pkgName).currentTotal;
        }
        Log.d("POC_UI", "wifi traffic: " + wifiUsed);
        totle += wifiUsed;

        if(mapperMobileObj.size()<=0){
            mapperMobileObj = readDeserializeObj(false);
        }
        if (mapperMobileObj.containsKey(pkgName)) {
            mobileUsed = mapperMobileObj.get(pkgName).currentTotal;
            totle += mobileUsed;
        }
        Log.d("POC_UI", "mobile traffic: " + mobileUsed);
        Log.d("POC_UI", "total traffic: " + totle);
        return totle;
    }

    public long getWifiUsedByPackage(String pkgName){
        long wifiUsed = 0L;
        synchronized (TrafficHelper.class) {
            if(mapperWifiObj.size() <= 0){
                mapperWifiObj = readDeserializeObj(true);
            }
        }
        if (mapperWifiObj.containsKey(pkgName)) {
            wifiUsed = mapperWifiObj.get(pkgName).currentTotal;
        }
        Log.d("POC_UI", "wifi traffic: " + wifiUsed);
        return wifiUsed;
    }

    public long getMobileUsedByPackage(String pkgName){
        long mobileUsed = 0L;
        if(mapperMobileObj.size()<=0){
            mapperMobileObj = readDeserializeObj(false);
        }
        if (mapperMobileObj.containsKey(pkgName)) {
            mobileUsed += mapperMobileObj.get(pkgName).currentTotal;
        }
        Log.d("POC_UI", "mobile traffic: " + mobileUsed);
        return mobileUsed;
    }



    /**
     * Any failure, such as the file not existing yet or holding unreadable data, yields a new
     * empty map instead of null.
     */
    private ConcurrentHashMap<String,TrafficData> readDeserializeObj(boolean isWifi) {
        ConcurrentHashMap<String,TrafficData> dataInfos = null;
        String fileName = isWifi?USED_USED_INFO_WIFI_FILE:USED_USED_INFO_MOBIILE_FILE;
        FileInputStream fin = null;
        try {
            fin = context.openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fin);
            dataInfos = (ConcurrentHashMap<String, TrafficData>) ois.readObject();
            fin.close();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
            dataInfos = new ConcurrentHashMap<String, TrafficData>();
            Log.d("MAPPER",e.toString());
        } finally {
            Utils.closeQuietly(fin);
        }
        return dataInfos;
    }


    /**
     * Replaces the file with the full map. A failure is only logged and is not reported to the
     * caller.
     */
    private void writeSerialzieObj(ConcurrentHashMap<String, TrafficData> data, boolean isWifi) {
        String fileName = isWifi?USED_USED_INFO_WIFI_FILE:USED_USED_INFO_MOBIILE_FILE;
        try {
            FileOutputStream fos = context.openFileOutput(fileName,
                    context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(data);

            oos.flush();
            oos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("MAPPER",">>>> " + e.toString());
        }
    }

    /**
     * Sets traffic_type on the package's entry in each map that has it, then writes both files
     * even when neither map has the package.
     */
    public void forceUpdate(String pkg, int type) {
        synchronized (TrafficHelper.class) {
            if(mapperWifiObj.size() <= 0){
                mapperWifiObj = readDeserializeObj(true);
            }
            if (mapperWifiObj.containsKey(pkg)) {
                TrafficData t1 = mapperWifiObj.get(pkg);
                t1.traffic_type = type;
                mapperWifiObj.put(pkg, t1);
            }
            writeSerialzieObj(mapperWifiObj, true);
        }

        if(mapperMobileObj.size()<=0){
            mapperMobileObj = readDeserializeObj(false);
        }
        if (mapperMobileObj.containsKey(pkg)) {
            TrafficData t2 = mapperMobileObj.get(pkg);
            t2.traffic_type = type;
            mapperMobileObj.put(pkg, t2);
        }
        writeSerialzieObj(mapperMobileObj, false);
    }



    /**
     * Returns the live static map, not a copy. It can still be empty if nothing has loaded it yet.
     */
    public ConcurrentHashMap<String,TrafficData> getWifiMapper(){
        return mapperWifiObj;
    }

    public ConcurrentHashMap<String,TrafficData> getMobileMapper(){
        return mapperMobileObj;
    }

    /**
     * Builds a new map from what is in memory only, without loading any file. Wifi entries go in
     * as the same objects. A package found in both maps gets a new TrafficData whose currentTotal
     * is the sum (1,000 plus 250 gives 1,250), with traffic_type, uid and appName taken from the
     * mobile entry and savedTotal left unset.
     */
    public ConcurrentHashMap<String,TrafficData> getAggreateMapper(){
        ConcurrentHashMap<String,TrafficData> aggregateMobj = new ConcurrentHashMap<>();
        if(mapperWifiObj!=null && mapperWifiObj.size()>0){
            Set wifiSet = mapperWifiObj.keySet();
            for (Object obj : wifiSet){
                String pkgName = (String) obj;
                aggregateMobj.put(pkgName, mapperWifiObj.get(pkgName));
            }
        }
        Log.d("MAPPER","wifiMapper size:" + mapperWifiObj.size());
        if(mapperMobileObj!=null && mapperMobileObj.size()>0){
            Set mobileSet = mapperMobileObj.keySet();
            for(Object obj : mobileSet){
                String pkgName = (String)obj;
                Log.d("MAPPER","mobile key:" + pkgName);
                if(aggregateMobj.containsKey(pkgName)){
                    Log.d("MAPPER","mobile key exist:" + pkgName);
                    TrafficData oldObj = aggregateMobj.get(pkgName);
                    TrafficData newObj = mapperMobileObj.get(pkgName);
                    TrafficData temp = new TrafficData();
                    temp.currentTotal = oldObj.currentTotal + newObj.currentTotal;
                    temp.traffic_type = newObj.traffic_type;
                    temp.uid = newObj.uid;
                    temp.appName = newObj.appName;
                    aggregateMobj.put(pkgName, temp);
                }else{
                    Log.d("MAPPER", "mobile key don't exist:" + pkgName);
                    if(mapperMobileObj.get(pkgName) != null){
                        Log.d("MAPPER","put obj to new mobile mapper:" + pkgName);
                        aggregateMobj.put(pkgName, mapperMobileObj.get(pkgName));
                    }else{
                        Log.d("MAPPER", "obj is null from mobile mapper key:" + pkgName);
                    }
                }
            }
        }
        Log.d("MAPPER","mobileMapper size:" + mapperMobileObj.size());
        return aggregateMobj;
    }

    /**
     * Kept only in memory and never written to a file; a later call for the same package replaces
     * its type.
     */
    public void updateNotify(String pkg, int type){
        notifyMapper.put(pkg,type);
    }

    public HashMap<String,Integer> getNotifyMapper(){
        return notifyMapper;
    }

}
