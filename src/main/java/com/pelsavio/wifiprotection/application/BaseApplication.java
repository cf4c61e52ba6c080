/*
 * On startup, builds a map through the overridable newMap, wraps it in a DataMap, and registers it
 * with Global. It then stores the application Context and Resources under the AppKeys entries.
 */
package com.pelsavio.wifiprotection.application;

import androidx.multidex.MultiDexApplication;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Map<String, Object> global = newMap();
        initGlobal(new DataMap(global));
    }

    protected Map<String, Object> newMap() { return new HashMap<>(); }

    protected void initGlobal(DataMap datamap) {
        // setup runs before the two writes, so Global reads see these same entries.
        Global.setup(datamap);
        datamap.set(AppKeys.KeyAppContext, getApplicationContext());
        datamap.set(AppKeys.KeyAppResources, getApplicationContext().getResources());
    }
}
