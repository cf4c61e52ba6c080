/*
 * Holds a Wi-Fi network's SSID and BSSID and can be passed in a Parcel or through Java
 * serialization. Both strings are written in the order ssid then bssid, and the Parcel constructor
 * reads them back in that order for CREATOR. Equality compares only ssid, so two access points of
 * one network with different BSSIDs count as equal.
 */
package com.pelsavio.vpn.dryamato.wifimanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SimpleWifiInfo implements Serializable, Parcelable {
    public String ssid;
    public String bssid;

    public SimpleWifiInfo(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    /**
     * The read order must match writeToParcel, or ssid and bssid come back swapped.
     */
    public SimpleWifiInfo(Parcel in) {
        this.ssid = in.readString();
        this.bssid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ssid);
        dest.writeString(this.bssid);
    }

    @Override
    public boolean equals(Object obj) {
        // bssid is ignored. A null ssid on this object throws NullPointerException.
        if ((obj instanceof SimpleWifiInfo) && this.ssid.equals(((SimpleWifiInfo) obj).ssid)) {
            return true;
        } else {
            return false;
        }
    }

    public static final Creator<SimpleWifiInfo> CREATOR = new Creator<SimpleWifiInfo>() {
        @Override
        public SimpleWifiInfo createFromParcel(Parcel source) {
            return new SimpleWifiInfo(source);
        }

        @Override
        public SimpleWifiInfo[] newArray(int size) {
            return new SimpleWifiInfo[size];
        }
    };
}
