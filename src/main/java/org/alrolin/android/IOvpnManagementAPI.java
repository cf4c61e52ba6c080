/*
 * Control calls for a running VPN, plus the constant mBytecountInterval of 2.
 */
package org.alrolin.android;

public interface IOvpnManagementAPI {
    void networkChange();
    boolean stopVPN();
    void pause();
    void resume();

    int mBytecountInterval = 2;
}
