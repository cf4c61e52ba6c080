/*
 * Wraps a string-keyed map and reads, writes and deletes entries through either a DataKey or a raw
 * string name. Typed reads fall back to the key's default and store a non-null default into the
 * map on the first miss.
 */
package com.pelsavio.wifiprotection.application;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Host a map as data container and offer utility methods to handle the data.
 */
public class DataMap {

    protected Map<String, Object> mData;

    public DataMap() {
        this(new HashMap<>());
    }
    public DataMap(Map<String, Object> map) {
        mData = map;
    }

    public <T> T get(DataKey<T> key)
    {
        Object o = mData.get(key.getKey());
        // A stored null and a missing entry are handled the same way.
        if (o == null) {
            T defaultvalue = key.getDefault();
            if (defaultvalue != null) {
                mData.put(key.toString(), defaultvalue);
            }
            return defaultvalue;
        }

        return key.get(o);
    }

    public Object get(String key) {
        return mData.get(key);
    }

    /**
     * clazz is not used; the result type comes only from the caller's inferred T, and the
     * temporary key has no default.
     */
    public <T> T get(String key, Class<T> clazz) {
        return get(new DataKey<T>(key));
    }

    public <T> void set(DataKey<T> key, T val)
    {
        mData.put(key.getKey(), val);
    }
    public <T> void set(String key, T val)
    {
        mData.put(key, val);
    }

    public void del(DataKey<?> key) { mData.remove(key.getKey()); }
    public void del(String key) { mData.remove(key); }

    /**
     * Takes the other map's backing storage rather than copying it, so later writes through either
     * DataMap appear in both.
     */
    public void own(DataMap dataMap) {
        mData = dataMap.mData;
    }
}
