/*
 * Holds one region's config and its last known state, and passes backend state updates on to a
 * listener that TunnelManager.toggle sets. setLastConnectTime and isExpired form a separate time
 * check based on a 15-minute window after the last connect.
 */
package com.wireguard.android.model;

import com.pelsavio.vpn.utils.Log;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.concurrent.TimeUnit;

public class YamatoTunnel implements Tunnel {

    private static final String TAG = "YamatoTunnel";

    private String name;
    private TunnelManager manager;
    private Config config;
    private State state;
    private long lastConnectTime;
    private long expireTime;

    public interface StateChangeListener {
        void onStateChange(final State state);
    }

    private StateChangeListener stateChangeListener;

    public YamatoTunnel(final TunnelManager manager,
                        final String name,
                        final Config config,
                        final State state) {
        this.manager = manager;
        this.name = name;
        this.config = config;
        this.state = state;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onStateChange(State newState) {
        Log.d(TAG, "onStateChange: " + newState);
        this.state = newState;
        // The state is stored even when no listener is set.
        if (stateChangeListener != null) stateChangeListener.onStateChange(state);
    }

    public void setLastConnectTime(long time) {
        this.lastConnectTime = time;
        expireTime = time + TimeUnit.MINUTES.toMillis(15);
    }

    public boolean isExpired() {
        long deltaInMillis = System.currentTimeMillis() - expireTime;
        // Example: after a connect at time t, expireTime is t + 15 min; toMinutes truncates, so
        // this first returns true at t + 28 min, when the delta reaches 13 whole minutes, and
        // before expireTime the delta is negative and the result is false.
        return TimeUnit.MILLISECONDS.toMinutes(deltaInMillis) > 12; // more than 12 minutes past expireTime
    }

    public Config getConfig() {
        return config;
    }

    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }
}
