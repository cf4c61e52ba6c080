/*
 * Parcelable record of a product's id, package name, version and enabled flag, carried across
 * processes in an Android Parcel. writeToParcel and CREATOR.createFromParcel must use the same
 * field order: int, string, string, int. Changing one without the other shifts every later field.
 */
package com.pelsavio.vpn.common;

import android.os.Parcel;
import android.os.Parcelable;

public class TmVPNVersionInfo implements Parcelable {
    private int    id         = 0;
    private String pkg        = null;
    private String version    = null;
    /**
     * The enabled flag is kept as an int rather than a boolean and travels with writeInt.
     */
    private int isEnabled = 0;

    public static final Parcelable.Creator<TmVPNVersionInfo> CREATOR = new Parcelable.Creator<TmVPNVersionInfo>() {
        @Override
        public TmVPNVersionInfo createFromParcel(Parcel in) {
            int productId = in.readInt();
            String productPkgName = in.readString();
            String productVersion = in.readString();
            int isUserEnabled = in.readInt();
            TmVPNVersionInfo versionInfo = new TmVPNVersionInfo();
            versionInfo.setId(productId);
            versionInfo.setPkg(productPkgName);
            versionInfo.setVersion(productVersion);
            versionInfo.setEnable(isUserEnabled);
            return versionInfo;
        }

        @Override
        public TmVPNVersionInfo[] newArray(int size) {
            return new TmVPNVersionInfo[size];
        }
    };


    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(id);
        dest.writeString(pkg);
        dest.writeString(version);
        dest.writeInt(isEnabled);
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setPkg(String productPkg) {
        this.pkg = productPkg;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPkg() {
        return pkg;
    }

    public String getVersion() {
        return version;
    }

    public void setEnable(int mEnable) {
        this.isEnabled = mEnable;
    }

    public int isEnable() {
        return isEnabled;
    }
}
