/*
 * Typed DataKey constants under which the application Context and Resources are stored in the
 * global DataMap.
 */
package com.pelsavio.wifiprotection.application;

import android.content.Context;
import android.content.res.Resources;

public interface AppKeys {

    DataKey<Context> KeyAppContext = new DataKey<>("TMPWP_APP_CONTEXT");
    DataKey<Resources> KeyAppResources = new DataKey<>("TMPWP_RESOURCE");
}
