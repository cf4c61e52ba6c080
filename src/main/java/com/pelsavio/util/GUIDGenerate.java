package com.pelsavio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's GUID: a random UUID made on first use and kept in the app's preferences, so the
 * same id is returned until the app's data is cleared.
 */
public class GUIDGenerate {
    private static final String TAG = "GUIDGenerate";
    private static final String PREF_NAME = "GUID_PREF";
    private static final String KEY_GUID = "GUID";

    private static String sGuid;

    public static synchronized String guidGenerate(Context context) {
        if (sGuid == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            sGuid = prefs.getString(KEY_GUID, null);
            if (sGuid == null) {
                sGuid = UUID.randomUUID().toString();
                // commit: the id must be on disk before anything is sent with it.
                prefs.edit().putString(KEY_GUID, sGuid).commit();
                Log.d(TAG, "new GUID made");
            }
        }
        return sGuid;
    }
}
