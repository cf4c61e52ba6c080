/*
 * Callbacks for obtaining a tunnel descriptor, protecting sockets, reporting state, and setting
 * routes, the local address and DNS servers.
 */
package org.alrolin.android;

import android.os.ParcelFileDescriptor;

public interface IOvpnAndroidAPI {
    ParcelFileDescriptor openTun();

    boolean protect(int socket);

    void updateStateToUser(String state, String logmessage);

    String getTunStatus();

    void addRoute(String dest, String mask, String gw, String device);

    void setLocalIP(String cidr, String ifconfig_local, int mtu, String mode);

    void addDNS(String addr);
}
