/*
 * Stand-in for org.strongswan.android.logic.VpnStateService of the strongSwan Android client (not
 * served). In strongSwan it is the bound service that holds the state of the charon IKEv2 connection;
 * here it holds the state that the CharonVpnService stand-in sets. Members are the ones the code calls:
 * getState(), LocalBinder.getService(), State with getVpnStateFromInt() and isOff().
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class VpnStateService extends Service {
    private static volatile State sState = State.DISABLED;

    private final IBinder mBinder = new LocalBinder();

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        /**
         * Not known to the caller, e.g. when the service holding the state could not be asked.
         */
        STATE_UNKNOWN;

        /**
         * The state whose ordinal is the given number (as sent over AIDL); STATE_UNKNOWN for any
         * other number.
         */
        public static State getVpnStateFromInt(int value) {
            State[] states = values();
            return value >= 0 && value < states.length ? states[value] : STATE_UNKNOWN;
        }

        /**
         * No connection is up or on its way.
         */
        public boolean isOff() {
            return this == DISABLED;
        }
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public State getState() {
        return sState;
    }

    static State currentState() {
        return sState;
    }

    /**
     * Set by the charon engine as its connection changes.
     */
    static void setState(State state) {
        sState = state;
    }
}
