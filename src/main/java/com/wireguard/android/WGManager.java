/*
 * Wraps a WireGuard tunnel manager and Go backend behind Observables whose results arrive on the
 * Android main thread. The constructor builds the backend and a tunnel manager with a file-backed
 * config store, then loads the region gateway list. toggle and stop do their backend work on
 * RxJava's single shared thread, so they run one after another. The reachability probe runs on the
 * io pool. State changes that toggle and stop did not cause reach callers through
 * getStateObservable.
 */
package com.wireguard.android;

import android.content.Context;

import com.pelsavio.vpn.utils.Log;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.configstore.FileConfigStore;
import com.wireguard.android.model.TunnelManager;
import com.wireguard.android.model.YamatoTunnel;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Optional;

public class WGManager {
    private static final String TAG = "WGManager";
    private static final int RETRY_COUNT = 3;

    private TunnelManager tunnelManager;
    private Backend backend;

    /**
     * Any failure here is only logged, which leaves tunnelManager null.
     */
    public WGManager(Context context) {
        try {
            backend = new GoBackend(context);
            tunnelManager = new TunnelManager(context, backend, new FileConfigStore(context));
            TunnelManager.loadGatewayList(context);
        } catch (Exception e) {
            Log.d(TAG, "init: " + e.getMessage());
        }
    }

    public Observable<Tunnel.State> toggle(String name) {
        return tunnelManager.toggle(name)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits the state that turnDown returns and does not complete; an exception from turnDown
     * reaches the subscriber as onError through create.
     */
    public Observable<Tunnel.State> stop() {
        return Observable.<Tunnel.State>create(emitter -> emitter.onNext(tunnelManager.turnDown()))
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Boolean> isServerReachable() {
        // Each subscription has its own budget of three attempts and stops probing once it is
        // disposed, so other checks are not affected.
        return Observable.<Boolean>create(emitter -> {
                    // Probes whichever tunnel the last toggle stored; after stop it is null and
                    // the error branch below runs.
                    YamatoTunnel tunnel = (YamatoTunnel) tunnelManager.getRunningTunnel();
                    if (tunnel != null) {
                        List<Peer> peers = tunnel.getConfig().getPeers();
                        if (peers.size() > 0) {
                            boolean isReachable = false;
                            // Only the first peer's endpoint is probed; if it has none, nothing is
                            // emitted at all.
                            Optional<InetEndpoint> endpoint = peers.get(0).getEndpoint();
                            if (endpoint.isPresent()) {
                                // A host that fails to resolve throws here, and create turns that
                                // into onError.
                                InetAddress addr = InetAddress.getByName(endpoint.get().getHost());
                                int attempts = RETRY_COUNT;
                                // With RETRY_COUNT 3 the post-decrement runs the body with
                                // attempts at 3, 2 and 1, so there are at most three probes of up
                                // to 2500 ms each, about 7.5 seconds in the worst case.
                                while (attempts-- > 0 && !emitter.isDisposed()) {
                                    try {
                                        if (!addr.isReachable(2500)) {
                                            Log.d(TAG, addr + " timeout");
                                        } else {
                                            isReachable = true;
                                            Log.d(TAG, addr + " reachable");
                                            break;
                                        }
                                    } catch (IOException e) {
                                        Log.d(TAG, addr + " timeout: " + e.getMessage());
                                    }
                                }
                                // Emitted once after the loop, true if any probe succeeded; the
                                // stream never completes.
                                emitter.onNext(isReachable);
                            }
                        } else {
                            emitter.onError(new RuntimeException("peers empty"));
                        }
                    } else {
                        emitter.onError(new RuntimeException("running tunnel null"));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public boolean isRegionSupport(String name) {
        return tunnelManager.isRegionSupported(name);
    }

    public Observable<Tunnel.State> getStateObservable() {
        // Returns an empty stream when construction left tunnelManager null.
        return  tunnelManager != null ? tunnelManager.getStateObservable() : Observable.empty();
    }
}
