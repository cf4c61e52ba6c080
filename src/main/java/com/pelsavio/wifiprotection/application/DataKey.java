/*
 * A typed string key for DataMap with an optional default value. get casts a stored object to V
 * without checking, so a stored value of the wrong type fails only where the caller uses the
 * result.
 */
package com.pelsavio.wifiprotection.application;

/**
 *
 * The key is used to access values in the DataMap.
 */
public class DataKey<V> {
    private String mKey;
    private V mDefault;

    public DataKey(String key) {
        this(key, null);
    }
    public DataKey(String key, V defaultvalue) {
        mKey = key;
        mDefault = defaultvalue;
    }

    String getKey() { return mKey; }
    V getDefault() { return mDefault; }

    @Override
    public String toString() {
        return mKey;
    }

    @SuppressWarnings("unchecked")
    V get(Object o) {
        return (V)o;
    }
}
