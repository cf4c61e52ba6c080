/*
 * Base activity that starts and binds the shared VPN communication service, then registers a
 * callback with it over the remote interface. onCreate starts the service and binds it. When the
 * binder arrives, any callback already handed to registerTmCommServiceCallback is registered, so
 * callers may register before or after the connection. stopVpn and onDestroy both unbind, and
 * mIsBound keeps them from doing it twice.
 */
package com.pelsavio.vpn.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelsavio.vpn.service.TmVpnCommService;

public class TmActivity extends Activity {

    public interface VpnServiceListener {
        void vpnServiceReady();
    }

    protected IRemoteTmVPNService mRemoteVpnService = null;
    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw binder into the remote interface; every remote call in this class
            // goes through this field.
            mRemoteVpnService = IRemoteTmVPNService.Stub.asInterface(service);
            // Registers a callback that was supplied before the connection finished.
            if (vpncb != null) {
                registerCallback(vpncb);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    protected boolean mIsBound;
    protected TmVPNServiceCallback vpncb;

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        startCommonService();
    }

    @Override
    protected void onDestroy() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void updateTmCommVersion(TmVPNVersionInfo versionInfo) {
    }

    protected void startVpn() {
    }

    /**
     * The callback is kept even when the service is not ready, so onServiceConnected can register
     * it later.
     */
    public void registerTmCommServiceCallback(TmVPNServiceCallback cb) {
        vpncb = cb;
        if (mRemoteVpnService != null) {
            registerCallback(vpncb);
        } else {
            Log.e("TmActivity", "RemoteVpnService is not ready or null");
        }
    }

    private void startCommonService() {

        try {
            Intent intent = new Intent(this, TmVpnCommService.class);
            // Starting the service before binding keeps it running after this activity unbinds.
            startService(intent);
            Intent serviceIntent = new Intent("com.tm.com.SHARE_COMMON_SERVICE");
            serviceIntent.setClass(this, TmVpnCommService.class);
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void registerCallback(TmVPNServiceCallback cb) {
        if (mRemoteVpnService == null) {
            Log.e("TmActivity", "remoteVpnService is null");
            return;
        }

        try {
            Log.e("TmActivity", "RegisterCallback");
            // Registers under the runtime class name, so each subclass is told apart; stopVpn
            // compares ownership against the same name.
            mRemoteVpnService.register(getClass().getName(), cb);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    protected void stopVpn() {
        if (mIsBound)
            unbindService(mConnection);

        try {
            // Only the activity that currently owns the VPN clears the owner and stops the
            // service; any other activity just unbinds.
            if (mRemoteVpnService != null && mRemoteVpnService.getCurrentVpnServiceOwner() != null && mRemoteVpnService.getCurrentVpnServiceOwner().equals(getClass().getName())) {
                Intent intent = new Intent(this, TmVpnCommService.class);
                mRemoteVpnService.setVpnServiceOwner(null);
                stopService(intent);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Clearing both fields keeps onDestroy from unbinding a second time.
        mRemoteVpnService = null;
        mIsBound = false;
    }
}
