/*
 * Stand-in for org.strongswan.android.logic.CharonVpnService of the strongSwan Android client (not
 * served). The real service runs the native charon IKEv2 daemon (libcharon, libstrongswan), which no JVM
 * has. This device stand-in negotiates nothing and moves no packets: it takes the start and stop
 * commands its callers send, keeps the connection state in VpnStateService and announces each change
 * with the state broadcasts the VPN services listen to (com.pelsavio.vpn.state.CONNECTING, CONNECTED,
 * DISABLE; to this app only).
 * Commands: "CHARON_VPN_COMMAND" 1 start local, 2 start cloud, 3 stop, 7 stop and kill (local module);
 * "CHARON_VPN_SERVICE_COMMAND" 17 start cloud, 18 start local, 19 stop (cloud service). A cloud start
 * needs "KEY_VPN_GATEWAY".
 * The VPN module's commands (CHARON_VPN_COMMAND) are reported back as the engine does: through the
 * module service's binder (action <package>.SHARE_COMMON_SERVICE), setVpnConnect(connected,
 * "NEW_VPN", error code), 1 for no error, 4 for an unreachable gateway.
 */
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.vpn.common.IRemoteTmVPNService;

public class CharonVpnService extends VpnService {
    private static final String TAG = "CharonVpnService";

    public static final String ACTION_STATE_CONNECTING = "com.pelsavio.vpn.state.CONNECTING";
    public static final String ACTION_STATE_CONNECTED = "com.pelsavio.vpn.state.CONNECTED";
    public static final String ACTION_STATE_DISABLE = "com.pelsavio.vpn.state.DISABLE";

    private static final String KEY_COMMAND = "CHARON_VPN_COMMAND";
    private static final String KEY_SERVICE_COMMAND = "CHARON_VPN_SERVICE_COMMAND";
    private static final String KEY_GATEWAY = "KEY_VPN_GATEWAY";

    /**
     * The real engine re-checks its connection after a network change. The stand-in holds no
     * connection to re-check.
     */
    public static void notifyNetworkChange() {
        Log.d(TAG, "notifyNetworkChange, state " + VpnStateService.currentState());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        int command = intent.getIntExtra(KEY_COMMAND, -1);
        int serviceCommand = intent.getIntExtra(KEY_SERVICE_COMMAND, -1);
        Log.d(TAG, "command " + command + ", service command " + serviceCommand);

        if (command == 1 || serviceCommand == 18) {
            connect();
        } else if (command == 2 || serviceCommand == 17) {
            if (TextUtils.isEmpty(intent.getStringExtra(KEY_GATEWAY))) {
                // The attempt starts and fails, as charon's does without a peer.
                Log.e(TAG, "no gateway to connect to");
                setState(VpnStateService.State.CONNECTING, ACTION_STATE_CONNECTING);
                disconnect();
                reportToModule(command, false, false, 4);
                return START_NOT_STICKY;
            } else {
                connect();
            }
        } else if (command == 3 || command == 7 || serviceCommand == 19) {
            disconnect();
        }
        reportToModule(command, VpnStateService.currentState() == VpnStateService.State.CONNECTED,
                intent.getBooleanExtra("NEW_VPN", false), 1);
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        disconnect();
    }

    private void reportToModule(int command, final boolean connected, final boolean newVpn, final int errorCode) {
        if (command == -1) {
            return;
        }
        Intent module = new Intent(getPackageName() + ".SHARE_COMMON_SERVICE").setPackage(getPackageName());
        bindService(module, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IRemoteTmVPNService service = IRemoteTmVPNService.Stub.asInterface(binder);
                try {
                    if (service != null) {
                        service.setVpnConnect(connected, newVpn, errorCode);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "setVpnConnect: " + e);
                }
                unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }

    private void connect() {
        setState(VpnStateService.State.CONNECTING, ACTION_STATE_CONNECTING);
        setState(VpnStateService.State.CONNECTED, ACTION_STATE_CONNECTED);
    }

    private void disconnect() {
        if (VpnStateService.State.DISABLED != VpnStateService.currentState()) {
            VpnStateService.setState(VpnStateService.State.DISCONNECTING);
        }
        setState(VpnStateService.State.DISABLED, ACTION_STATE_DISABLE);
    }

    private void setState(VpnStateService.State state, String action) {
        VpnStateService.setState(state);
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
