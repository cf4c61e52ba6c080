/*
 * Turns a region name into a WireGuard tunnel and tracks the one tunnel last toggled. A static
 * region-to-FQDN map, filled from a JSON gateway file in app storage, supplies the host used when
 * no valid local config exists. toggle gets a tunnel, optionally adds excluded apps to its
 * interface, and asks the backend to toggle it. turnDown stops the stored tunnel. Backend
 * callbacks reach state subscribers through the tunnel's listener, except while toggle or turnDown
 * is calling the backend.
 */
package com.wireguard.android.model;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelsavio.vpn.cloud.model.response.RespGateWayList;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.android.configstore.ConfigStore;
import com.wireguard.config.Attribute;
import com.wireguard.config.Config;
import com.wireguard.config.Interface;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class TunnelManager {

    private static final String TAG = "TunnelManager";

    /**
     * Shared by all instances and filled only by loadGatewayList; entries are added or
     * overwritten, never removed.
     */
    private static final Map<String, String> MAP_WG_REGION_FQDN = new ArrayMap<>();

    private Context context;
    private ConfigStore configStore;
    private Backend backend;
    private YamatoTunnel runningTunnel;
    /**
     * True while toggle or turnDown is inside a backend call; the listener drops states then.
     */
    private final AtomicBoolean manualToggle = new AtomicBoolean(false);
    private YamatoTunnel.StateChangeListener stateChangeListener;

    private final Observable<Tunnel.State> stateObservable;

    public TunnelManager(final Context context,
                         final Backend backend,
                         final ConfigStore configStore) {
        this.context = context;
        this.backend = backend;
        this.configStore = configStore;

        // Each subscription replaces stateChangeListener with one that forwards to that
        // subscriber's emitter, and toggle attaches whichever listener is current, so a caller
        // must subscribe before toggle to receive that tunnel's state changes.
        stateObservable = Observable.create(emitter -> {
            stateChangeListener = state -> {
                if (!manualToggle.get()) emitter.onNext(state);
            };
        });
    }

    public Observable<YamatoTunnel> getTunnel(String region) {
        Log.d(TAG, "getTunnel name: " + region);

        // A null config, from expiry, a missing file or a parse error, sends the request to this
        // region's gateway FQDN.
        Config config = configStore.load(region);

        if (config != null) {
            Log.d(TAG, "config: " + config.toString());
            return Observable.just(new YamatoTunnel(this, region, config, Tunnel.State.DOWN));
        } else {
            Log.d(TAG, "loadFromRemote: " + MAP_WG_REGION_FQDN.get(region));
            return configStore.loadFromRemote(region, MAP_WG_REGION_FQDN.get(region))
                    .map(c -> new YamatoTunnel(this, region, c, Tunnel.State.DOWN));
        }
    }

    public Observable<Tunnel.State> toggle(String region) {
        return getTunnel(region).map(tunnel -> {
            // Recorded before setState, so turnDown and getRunningTunnel see this tunnel even if
            // the backend call throws.
            this.runningTunnel = tunnel;
            runningTunnel.setStateChangeListener(stateChangeListener);

            Config config = tunnel.getConfig();

            if (PreferenceUtils.isSplitTunnelingEnabled(context)) {
                Set<String> apps = PreferenceUtils.getExcludedApps(context);
                if (!apps.isEmpty()) {
                    // Excluded apps are added by exporting the interface to wg-quick lines,
                    // appending one ExcludedApplications line with the joined package names, and
                    // parsing the lines back; the peers go unchanged into a rebuilt Config.
                    String[] wgQuickString = config.getInterface().toWgQuickString().split("\n");
                    List<String> lines = new ArrayList<>(Arrays.asList(wgQuickString));
                    lines.add("ExcludedApplications = " + Attribute.join(apps));
                    Interface iface = Interface.parse(lines);

                    Log.d(TAG, "toggle: " + iface.toWgQuickString());

                    Config.Builder builder = new Config.Builder();
                    builder.addPeers(config.getPeers());
                    builder.setInterface(iface);

                    config = builder.build();
                }
            }

            // The split-tunnel config goes only to the backend; the tunnel object keeps its
            // original config.
            // Mutes forwarded state callbacks while the backend changes state; the flag is cleared
            // once setState returns or throws.
            manualToggle.set(true);
            try {
                return backend.setState(tunnel, Tunnel.State.TOGGLE, config);
            } finally {
                manualToggle.set(false);
            }
        });
    }

    /**
     * Returns DOWN without a backend call when no tunnel is stored; otherwise the stored tunnel is
     * cleared only after setState returns.
     */
    public Tunnel.State turnDown() throws Exception {
        manualToggle.set(true);
        try {
            Tunnel.State state = Tunnel.State.DOWN;
            if (runningTunnel != null) {
                state = backend.setState(runningTunnel, Tunnel.State.DOWN, null);
                runningTunnel = null;
            }
            return state;
        } finally {
            manualToggle.set(false);
        }
    }

    public Tunnel getRunningTunnel() {
        return runningTunnel;
    }

    public boolean isRegionSupported(String region) {
        Log.d(TAG, "isRegionSupported region: " + region);
        return MAP_WG_REGION_FQDN.containsKey(region);
    }

    /**
     * Replaces the contents of the private file wggw with the gateway list as JSON and marks the
     * list refreshed, so the next loadGatewayList reads it even if the map is already filled.
     */
    public static void addWGGatewayList(Context context, RespGateWayList list) {
        FileOutputStream outputStream;
        final String fileName = "wggw";
        try {
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) {
                Log.d(TAG, "addWGGatewayList: create wggw file: " + file.createNewFile());
            }
            outputStream = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String jString = gson.toJson(list.gatewayLists, List.class);
            outputStream.write(jString.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
            outputStream.close();

            PreferenceUtils.setWGListRefreshed(context, true);
        } catch (IOException e) {
            Log.e(TAG, "addWGGatewayList: " + e.getMessage(), e);
        }
    }

    public static void loadGatewayList(Context context) {
        Log.d(TAG, "loadGatewayList");

        // Skips reading when the map already has entries and no new list has been marked
        // refreshed; an empty map always triggers a read.
        if (!MAP_WG_REGION_FQDN.isEmpty() && !PreferenceUtils.isWGListRefreshed(context)) {
            return;
        }

        final String fileName = "wggw";
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            Log.d(TAG, "Gateway file not exists");
            return;
        }

        try (FileReader fr = new FileReader(file)) {
            // The TypeToken keeps the generic element type so that Gson builds Gateway objects
            // rather than plain maps.
            Type listType = new TypeToken<ArrayList<RespGateWayList.Gateway>>(){}.getType();
            List<RespGateWayList.Gateway> gateways = new Gson().fromJson(fr, listType);
            // Gson returns null for an empty file, which leaves the map unchanged.
            if (gateways != null) {
                for (RespGateWayList.Gateway gateway : gateways) {
                    MAP_WG_REGION_FQDN.put(gateway.name, gateway.fqdn);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "addWGGatewayList: " + e.getMessage(), e);
        }
    }

    public Observable<Tunnel.State> getStateObservable() {
        return stateObservable;
    }
}
