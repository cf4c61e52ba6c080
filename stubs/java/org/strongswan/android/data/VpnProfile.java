/*
 * Stand-in for org.strongswan.android.data.VpnProfile of the strongSwan Android client (not served): the
 * data of one IKEv2 connection. Holds the members the code uses, including the fields this product's
 * copy of the class adds (isMuMode, productType, regionList, secret).
 */
package org.strongswan.android.data;

import java.util.List;

public class VpnProfile {
    public boolean isMuMode;
    public int productType;
    public List<String> regionList;
    public String secret;

    private long mId = -1;
    private String mName;
    private String mGateway;
    private String mUsername;
    private String mPassword;
    private String mCertificateAlias;
    private VpnType mVpnType;

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /** A profile shows as its name, e.g. in a list of profiles. */
    @Override
    public String toString() {
        return mName;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getCertificateAlias() {
        return mCertificateAlias;
    }

    public void setCertificateAlias(String alias) {
        mCertificateAlias = alias;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public void setVpnType(VpnType type) {
        mVpnType = type;
    }
}
