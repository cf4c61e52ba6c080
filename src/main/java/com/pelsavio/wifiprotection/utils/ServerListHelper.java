/*
 * Keeps the mapping between data-center codes and display names and builds the server lists shown
 * to the user. init must run before the other methods, because the name maps start empty and
 * conversions return null for unknown keys. detectRecommendServers probes each eligible gateway on
 * a shared four-thread pool with NetworkHelper. It waits up to about twenty seconds for the
 * results, then picks two recommendations, either by locale default or by measured latency, and
 * records the chosen code in preferences.
 */
package com.pelsavio.wifiprotection.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.pelsavio.model.Server;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.us.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServerListHelper {
    /**
     * Code to display name, and the reverse map from name to code; both are static and are filled
     * by init.
     */
    public static Map<String, String> mDcNameMap = new ArrayMap<>();
    static Map<String, String> mDcReverseNameMap = new ArrayMap<>();

    private static final int PING_TIMEOUT = 500;
    private static final String TAG = "ServerListHelper";
    /**
     * Fixed pool of four threads with an unbounded queue, shared by every detection run; extra
     * probes wait in the queue.
     */
    private static final Executor executor = new ThreadPoolExecutor(
            4, 4,
            60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * The maps are rebuilt when reset is set or when either map is empty. Codes and names are
     * paired by index up to the shorter array, and a repeated name keeps the code of its last
     * occurrence.
     */
    public static void init(Context context, boolean reset) {
        if (reset) {
            mDcNameMap.clear();
            mDcReverseNameMap.clear();
        }
        if (mDcNameMap.isEmpty() || mDcReverseNameMap.isEmpty()) {

            String[] codes = context.getResources().getStringArray(R.array.server_code);
            String[] names = context.getResources().getStringArray(R.array.server_name);
            mDcNameMap.clear();
            mDcReverseNameMap.clear();
            int count = Math.min(codes.length, names.length);
            for (int i = 0; i < count; i++) {
                mDcNameMap.put(codes[i], names[i]);
                mDcReverseNameMap.put(names[i], codes[i]);
            }
        }
    }

    /**
     * Returns "" for a null or empty name and null for a name that is not in the map.
     */
    public static String convertName2Code(String name) {
        if (!TextUtils.isEmpty(name))
            return mDcReverseNameMap.get(name);
        return "";
    }

    public static String convertCode2Name(String dc) {
        if (!TextUtils.isEmpty(dc))
            return mDcNameMap.get(dc);
        return "";
    }

    /**
     * Codes without a display name are listed under the code itself. The list is sorted by name
     * with the default locale's Collator. As a side effect, the manual gateway from preferences is
     * stored as the current VPN gateway.
     */
    public static List<Server> parseServerList(Context context, Set<String> dcGatewayList) {
        List<Server> mServerList = new ArrayList<>();
        DCAlphabeticalCmp dcAlphabeticalCmp = new DCAlphabeticalCmp();

        for (String dcCode : dcGatewayList) {
            String dcName = dcCode;
            if (mDcNameMap.containsKey(dcCode)) {
                dcName = mDcNameMap.get(dcCode);
            }
            mServerList.add(new Server(dcCode, dcName));
        }
        Collections.sort(mServerList, dcAlphabeticalCmp);
        PreferenceUtils.setCurrentVPNGateway(context, PreferenceHelper.getInstance(context).getManualGateway());
        return mServerList;
    }

    /**
     * Orders servers whose getMaintained() is false before those where it is true.
     */
    public static class MaintenanceCmp implements Comparator<Server> {
        @Override
        public int compare (Server s1, Server s2) {
            if( s1.getMaintained() && s2.getMaintained())
                return 0;

            return (Boolean.compare(s1.getMaintained(), s2.getMaintained()));
        }
    }



    static class DCAlphabeticalCmp implements Comparator<Server> {
        private final Collator collator = Collator.getInstance(Locale.getDefault());

        @Override
        public int compare(Server e1, Server e2) {
            return collator.compare(e1.getServerName(), e2.getServerName());
        }
    }

    /**
     * Ascending latency, so gateways whose probes all failed (Long.MAX_VALUE) sort last.
     */
    static class DCLatencyCmp implements Comparator<DCListPriority> {
        @Override
        public int compare(DCListPriority e1, DCListPriority e2) {
            return Long.compare(e1.dcLatency, e2.dcLatency);
        }
    }

    private static class DCListPriority {
        String dcName;
        String dcFullName;
        String dcGateway;
        long dcLatency;
    }

    /**
     * Returns one or two display names, the first being the primary pick. Any exception falls back
     * to the default name alone; this includes having fewer than two probe results, where get(1)
     * throws.
     */
    public static ArrayList<String> detectRecommendServers(Context context, Map<String, String> dcGatewayList, Set<String> unMaintainedServers) {
        // gen recommend, default on the top
        String locale = context.getResources().getConfiguration().locale.toString().toUpperCase();
        ArrayList<String> mRecommendServers = new ArrayList<>();
        String defaultServerName = getDefaultRecommendServer(context);
        // True when the locale contains AU, NZ, SG, MY or TW; then the locale default is kept
        // first and only the second slot comes from the probes.
        boolean fastestLatency = !needsSpeedTest(
                context.getResources().getConfiguration().locale.toString().toUpperCase());
        String logStr = String.format("locale %s default recommend %s", locale, defaultServerName);
        Log.d(TAG, logStr);
        try {
            NetworkHelper networkHelper = new NetworkHelper();
            Log.d(TAG, "start detectRecommendServer");
            final List<DCListPriority> latencyServerList = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ?
                    Collections.synchronizedList(new ArrayList<>()) : new CopyOnWriteArrayList<>();
            List<String> servers = new ArrayList<>(dcGatewayList.keySet());
            // Holds the best and second-best latency in ms so far, both starting at PING_TIMEOUT.
            List<Integer> fastest = new ArrayList<>(Arrays.asList(PING_TIMEOUT, PING_TIMEOUT));
            for (int i = 0; i < servers.size(); i++) {
                String dcCode = servers.get(i);
                String dcGateway = dcGatewayList.get(dcCode);
                // Unmaintained gateways and the default server are not probed.
                if (unMaintainedServers.contains(dcCode) || dcCode.equals(ServerListHelper.convertName2Code(defaultServerName)))
                    continue;
                executor.execute(() -> {
                    DCListPriority dcListPriority = new DCListPriority();
                    int timeout;
                    // Each probe uses the current second-best latency as its connect timeout, so
                    // later probes give up on gateways slower than two already seen.
                    synchronized (fastest) {
                        timeout = fastest.get(1);
                    }
                    dcListPriority.dcLatency = networkHelper.tcping(dcGateway, 443, timeout);
                    // Nanoseconds to whole milliseconds, e.g. 35,000,000 becomes 35.
                    int latency = (int) (dcListPriority.dcLatency / 1000000L);
                    synchronized (fastest) {
                        Log.d(TAG, "fastest == " + fastest.get(0) + ", " + fastest.get(1));
                        // Example: with [80, 120], a 50 ms result gives [50, 80] and a 100 ms
                        // result gives [80, 100].
                        if (latency < fastest.get(0)) {
                            fastest.set(1, fastest.get(0));
                            fastest.set(0, latency);
                        } else if (latency < fastest.get(1)) {
                            fastest.set(1, latency);
                        }
                    }
                    dcListPriority.dcName = dcCode;
                    dcListPriority.dcFullName = ServerListHelper.mDcNameMap.get(dcListPriority.dcName);
                    dcListPriority.dcGateway = dcGateway;
                    latencyServerList.add(dcListPriority);
                    Log.d(TAG, "detectRecommendServer::node: " + dcListPriority.dcFullName +
                            ", LAG: " + TimeUnit.NANOSECONDS.toMillis(dcListPriority.dcLatency));
                });
            }
            int retryTime = 20;
            // Polls once a second, at most 20 times, until every probed gateway has reported. The
            // expected count excludes unmaintained servers and the skipped default; for example,
            // 10 gateways with 2 unmaintained wait for 7 results.
            while (retryTime > 0 && latencyServerList.size() < (dcGatewayList.size() - unMaintainedServers.size() - 1)) {

                try {
                    Log.d(TAG, String.format("wait for gateway list check latency: (%d/%d)",
                            latencyServerList.size(), dcGatewayList.size() - unMaintainedServers.size() - 1));

                    Thread.sleep(1000);
                    retryTime--;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Aborts probes still running so their sockets are released; queued tasks may still
            // add entries afterwards.
            networkHelper.closeAllTcpSockets();
            Collections.sort(latencyServerList, new DCLatencyCmp());
            // In the locale-default branch the default code is stored as last recommended;
            // otherwise the fastest gateway's code is stored.
            if (fastestLatency) {
                PreferenceHelper.getInstance(context).setLastRecommendServer(ServerListHelper.convertName2Code(defaultServerName));

                mRecommendServers.add(defaultServerName);
                if (defaultServerName.equals(latencyServerList.get(0).dcFullName)) {
                    mRecommendServers.add(latencyServerList.get(1).dcFullName);
                } else {
                    mRecommendServers.add(latencyServerList.get(0).dcFullName);
                }
            } else {
                mRecommendServers.add(latencyServerList.get(0).dcFullName);
                mRecommendServers.add(latencyServerList.get(1).dcFullName);
                PreferenceHelper.getInstance(context).setLastRecommendServer(latencyServerList.get(0).dcName);
            }
        } catch (Exception e) {
            Log.e(TAG, "detectRecommendServer fail: " + e.getMessage());
            mRecommendServers.add(defaultServerName);
            e.printStackTrace();
        }

        Log.d(TAG, String.format("recommend:" + mRecommendServers.toString()));
        return mRecommendServers;
    }

    /**
     * A JP build with a "jp" entry always gets that server. Locales that need a speed test reuse
     * the last stored recommendation, and the others map through getRecommendedByLocale. The
     * result is null when the looked-up code has no name.
     */
    public static String getDefaultRecommendServer(Context context) {
        String locale = context.getResources().getConfiguration().locale.toString().toUpperCase();
        if (GlobalConstraints.isJPBuild() && mDcNameMap.containsKey("jp")) {
            return mDcNameMap.get("jp");
        }
        if (needsSpeedTest(locale)) {
            return mDcNameMap.get(PreferenceHelper.getInstance(context).getLastRecommendServer());
        } else {
            return mDcNameMap.get(getRecommendedByLocale(locale));
        }
    }

    /**
     * Substring match on the upper-cased locale string, e.g. "EN_AU" contains "AU" and returns
     * false.
     */
    private static boolean needsSpeedTest(String locale) {
        return !locale.contains("AU") &&
                !locale.contains("NZ") &&
                !locale.contains("SG") &&
                !locale.contains("MY") &&
                !locale.contains("TW");
    }

    /**
     * Checks run in order, so the first match wins; MY shares the "sg" server. Returns "" when
     * nothing matches.
     */
    private static String getRecommendedByLocale(String locale) {
        if (locale.toUpperCase().contains("AU")) {
            return "au";
        } else if (locale.toUpperCase().contains("NZ")) {
            return "nz";
        } else if (locale.toUpperCase().contains("SG") ||
                locale.toUpperCase().contains("MY")) {
            return "sg";
        } else if (locale.toUpperCase().contains("TW")) {
            return "tw";
        }
        return "";
    }
}
