/*
 * Handles the two outcomes of a conversion-data request. On success, each key of the received data
 * is copied into the shared params map, overwriting any existing key. The map is then saved and
 * passed to AppsFlyerLib.access$8300. On failure, and only if AppsFlyerLib.attributionListener is
 * set, the map is saved as it stands and the error goes to that listener.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements u2c9.ConversionDataListener {
    private AppsFlyerLib appsFlyerLib;
    private Map params;
    private WeakReference contextRef;

    AppsFlyerLib$3(AppsFlyerLib lib, Map map, WeakReference reference) {
        this.appsFlyerLib = lib;
        this.params = map;
        this.contextRef = reference;
    }

    @Override
    public final void onConversionDataSuccess(Map<String, String> conversionData) {
        Iterator<String> keys = conversionData.keySet().iterator();
        while(keys.hasNext()) {
            String key = keys.next();
            this.params.put(key, conversionData.get(key));
        }

        this.saveAttribution(this.params);
        AppsFlyerLib.access$8300(this.params);
    }

    @Override
    public final void onConversionDataFail(String error) {
        if(AppsFlyerLib.attributionListener != null) {
            this.saveAttribution(this.params);
            AppsFlyerLib.attributionListener.onAttributionFailure(error);
        }
    }

    /**
     * Stores the map as a JSON string under deeplinkAttribution, and skips the write when the
     * weakly held Context has been collected.
     */
    private void saveAttribution(Map<String, String> attribution) {
        Context context = (Context)this.contextRef.get();
        if(context != null) {
            String json = new JSONObject(attribution).toString();
            AppsFlyerLib.storeValue(context, "deeplinkAttribution", json);
        }
    }
}
