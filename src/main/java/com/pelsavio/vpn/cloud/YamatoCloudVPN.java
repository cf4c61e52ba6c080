/*
 * Binds the app to its own remote VPN service and reports to callbacks whether the VPN is
 * connected, along with its state. getStatus drops any existing binding and then binds again.
 * Android completes the binding asynchronously, so fresh values normally arrive through
 * mConnection's onServiceConnected, which queries the remote service and notifies both callbacks.
 * All state is held in static fields shared by every caller: the bound flag, the remote proxy, the
 * last connected flag and two callbacks. The fragment callback is cleared once it has been
 * delivered.
 */
package com.pelsavio.vpn.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PermissionUtils;

import org.strongswan.android.logic.VpnStateService;

public class YamatoCloudVPN {
    private static final String TAG = "YamatoCloudVPN";

    private static boolean isBound;    //first bind cloud service success or not
    /**
     * Last connected flag, written only in getStatus; it starts false and is what gets reported
     * when binding fails.
     */
    private static boolean mVpn;
    private static boolean mProduct;

    public interface VPNCallback {
        void result(boolean vpn, VpnStateService.State state);
    }


    /**
     * Kept across calls and notified on every connection, whereas callbackFragment is set to null
     * after it is notified.
     */
    private static VPNCallback callback;
    private static VPNCallback callbackFragment;

    //remote service
    protected static YamatoCloudVPNRemoteService mRemoteVpnService;
    protected static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder iInterface) {
            Log.d(TAG, "onServiceConnected");

            mRemoteVpnService = YamatoCloudVPNRemoteService.Stub.asInterface(iInterface);
            isBound = true;

            boolean vpn = false;
            VpnStateService.State state = VpnStateService.State.STATE_UNKNOWN;
            if (mRemoteVpnService != null) {
                try {
                    vpn = mRemoteVpnService.isVpnConnected();
                    // If either remote call throws, the callbacks still run with vpn false or
                    // STATE_UNKNOWN, whichever has not yet been overwritten.
                    state = VpnStateService.State.getVpnStateFromInt(mRemoteVpnService.getState());
                    Log.d(TAG, "[onServiceConnected] mRemoteVpnService not null, vpn: " + vpn + ", state: " + state);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "[onServiceConnected] mRemoteVpnService IS NULL.....");
            }

            if (callback != null) {
                Log.d(TAG, "onServiceConnected [GET VPN STATUS] vpn:" + vpn);
                callback.result(vpn, state);
            }

            if (callbackFragment != null) {
                callbackFragment.result(vpn, state);
                callbackFragment = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected");
            // Android calls this when the service process is lost, not on unbindService, so
            // unBindService resets isBound itself.
            isBound = false;
            mRemoteVpnService = null;
        }
    };

    
    private static boolean bindService(Context context, String packageName) {
        Log.i(TAG, "bindService:" + packageName );
        boolean ret = false;
        try {
            // The action is derived from the package name, so "com.example" becomes
            // "com.example.YAMATO_CLOUD_VPN_SERVICE".
            Intent targetIntent = new Intent(packageName+".YAMATO_CLOUD_VPN_SERVICE");
            targetIntent.putExtra("TYPE", TAG);
            // Android has rejected implicit intents passed to bindService since version 5.0, so
            // the intent is resolved into an explicit one first.
            Intent intent = PermissionUtils.createExplicitFromImplicitIntent(context, targetIntent);
            // Binding through the application context keeps it independent of the calling
            // activity's lifetime; a SecurityException leaves ret false.
            ret = context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bind result:" + ret);
        }catch (SecurityException e){
            Log.e(TAG, e.toString());
        }
        return ret;
    }

    private static void unBindService(Context context) {
        Log.d(TAG, "unBindService");
        try {
            // Only unbinds after a connection has delivered a proxy; a bind still waiting for
            // onServiceConnected is left as it is.
            if (mConnection != null && mRemoteVpnService != null) {
                context.getApplicationContext().unbindService(mConnection);
                isBound = false;
            }
        }catch (SecurityException e){
            Log.e(TAG, e.toString());
        }
    }

    public static synchronized void setFragmentCallback(VPNCallback callbackFragment) {
        YamatoCloudVPN.callbackFragment = callbackFragment;
    }

    /**
     * Returns before any fresh result exists; callers receive values through their callback,
     * either from this method or later from onServiceConnected.
     */
    public static synchronized void getStatus(Context context, VPNCallback callback) {
        YamatoCloudVPN.callback = callback;
        VpnStateService.State state = VpnStateService.State.STATE_UNKNOWN;
        boolean bindResult = false;

        //unbind first
        if (isBound) {
            Log.d(TAG, "prepare unbind service");
            unBindService(context);
            isBound = false;
        } else {
            Log.d(TAG, "already unbind service");
        }

        {
            try {
                bindResult = bindService(context, context.getPackageName());

                if (bindResult) {
                    isBound = true;
                    // bindService returns before onServiceConnected runs, so on a first bind the
                    // proxy is still null here.
                    if (mRemoteVpnService != null) {
                        mVpn = mRemoteVpnService.isVpnConnected();
                        state = VpnStateService.State.getVpnStateFromInt(mRemoteVpnService.getState());
                        Log.d(TAG, "mRemoteVpnService not null, vpn:" + mVpn + ", state: " + state);
                    } else {
                        Log.d(TAG, "mRemoteVpnService is null, wait...");
                        if (callbackFragment != null) {
                            Log.d(TAG, "return vpn is false");
                            // The fragment callback receives mVpn and STATE_UNKNOWN now but is not
                            // cleared, so onServiceConnected notifies it a second time.
                            callbackFragment.result(mVpn, state);
                        }
                    }
                } else {
                    Log.d(TAG, "bind VPN fails");
                }
            }catch (Exception e ){
                e.printStackTrace();
            }
        }

        // Binding failed, so no onServiceConnected will follow; the stored mVpn and STATE_UNKNOWN
        // are reported straight away.
        if (!bindResult) {
            if (callback != null) {
                Log.d(TAG, "[GET STATUS] vpn:" + mVpn + ", product: " + mProduct);
                callback.result(mVpn, state);
            }
            if (callbackFragment != null) {
                callbackFragment.result(mVpn, state);
                callbackFragment = null;
            }
        }
    }

}
