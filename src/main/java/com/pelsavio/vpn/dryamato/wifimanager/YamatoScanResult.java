package com.pelsavio.vpn.dryamato.wifimanager;

import android.net.wifi.ScanResult;

/**
 * A Wi-Fi network found by a scan, and whether the device is connected to it (1) or not (0).
 */
public class YamatoScanResult {
    private final ScanResult mScanResult;
    private int mConnectionStatus = 0;

    public YamatoScanResult(ScanResult scanResult) {
        mScanResult = scanResult;
    }

    public ScanResult getScanResult() {
        return mScanResult;
    }

    public int getConnectionStatus() {
        return mConnectionStatus;
    }

    public void setConnectionStatus(int status) {
        mConnectionStatus = status;
    }
}
