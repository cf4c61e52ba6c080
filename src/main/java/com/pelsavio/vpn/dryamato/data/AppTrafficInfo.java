package com.pelsavio.vpn.dryamato.data;

import android.content.pm.ApplicationInfo;

import java.io.Serializable;

/**
 * One launchable app's received bytes, as AppTrafficManager keeps them (serialized to its files;
 * the ApplicationInfo is not written).
 */
public class AppTrafficInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public int uid;
    public long dataUsage;
    public String appName;
    public transient ApplicationInfo appInfo;
}
