package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;

/**
 * Base of the helpers that call the VPN gateway's API with the device's client certificate.
 */
public class YamatoBackendHelper {
    protected Context context;

    public YamatoBackendHelper(Context context) {
        this.context = context;
    }
}
