/*
 * Static facade that forwards every read, write and delete to one DataMap set by setup.
 * BaseApplication.onCreate calls setup; any call before that fails with a NullPointerException on
 * the null field.
 */
package com.pelsavio.wifiprotection.application;

/**
 *
 * Provide the global data for any places.
 */
public class Global {

    private static DataMap mDatamap;
    /**
     * A later setup call replaces the shared map for all callers.
     */
    public static void setup(DataMap datamap) { Global.mDatamap = datamap; }

    public static <T> void set(DataKey<T> key, T val) {
        mDatamap.set(key, val);
    }
    public static void set(String key, Object val) {
        mDatamap.set(key, val);
    }

    public static <T> T get(DataKey<T> key) {
        return mDatamap.get(key);
    }
    public static <T> T get(String key, Class<T> clazz) {
        return mDatamap.get(key, clazz);
    }
    public static Object get(String key) {
        return mDatamap.get(key);
    }
    public static <T> void del(DataKey<T> key) {
        mDatamap.del(key);
    }
    public static <T> void del(String key) {
        mDatamap.del(key);
    }
}
