/*
 * Stand-in for com.wireguard.android.backend.GoBackend of com.wireguard.android:tunnel (served), whose
 * real class drives the native wireguard-go library (libwg-go.so) that no JVM has; the build leaves the
 * AAR's GoBackend classes out. This device stand-in moves no packets: it keeps which tunnel is up with
 * which config and tells the tunnel of each change, as the real backend does. One tunnel at a time,
 * as there.
 */
package com.wireguard.android.backend;

import android.content.Context;
import android.util.Log;

import com.wireguard.config.Config;

import java.util.Collections;
import java.util.Set;

public final class GoBackend implements Backend {
    private static final String TAG = "WireGuard/GoBackend";

    private final Context context;
    private Tunnel currentTunnel;
    private Config currentConfig;

    public GoBackend(final Context context) {
        this.context = context;
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        return currentTunnel != null ? Collections.singleton(currentTunnel.getName()) : Collections.emptySet();
    }

    @Override
    public synchronized Tunnel.State getState(final Tunnel tunnel) {
        return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /**
     * No traffic passes the stand-in, so the counters stay empty.
     */
    @Override
    public Statistics getStatistics(final Tunnel tunnel) {
        return new Statistics();
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    /**
     * TOGGLE turns the tunnel up when it is down and down when it is up. Bringing a tunnel up
     * takes down the one that ran before, with its own state change.
     */
    @Override
    public synchronized Tunnel.State setState(final Tunnel tunnel, Tunnel.State state, final Config config) throws Exception {
        final Tunnel.State originalState = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) {
            state = originalState == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == originalState && tunnel == currentTunnel && config == currentConfig) {
            return originalState;
        }
        if (state == Tunnel.State.UP) {
            if (config == null) {
                throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
            }
            if (currentTunnel != null && currentTunnel != tunnel) {
                final Tunnel previous = currentTunnel;
                currentTunnel = null;
                currentConfig = null;
                previous.onStateChange(Tunnel.State.DOWN);
            }
            currentTunnel = tunnel;
            currentConfig = config;
            Log.i(TAG, "Tunnel " + tunnel.getName() + " up, excluded applications " + config.getInterface().getExcludedApplications());
        } else if (tunnel == currentTunnel) {
            currentTunnel = null;
            currentConfig = null;
            Log.i(TAG, "Tunnel " + tunnel.getName() + " down");
        }
        tunnel.onStateChange(state);
        return state;
    }
}
