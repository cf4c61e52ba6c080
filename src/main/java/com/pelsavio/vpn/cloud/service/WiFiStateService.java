/*
 * Runs as a foreground service that listens for the system connectivity broadcast, collapses
 * bursts of it with RxJava and re-broadcasts an app-specific network-state intent. onCreate posts
 * the foreground notification. It then builds an Observable whose subscribe step wraps its emitter
 * in the receiver, and registers that receiver only after that. On M and later, each throttled
 * tick reads the active network, compares it with the state kept in the current* fields, and sends
 * an intent only when the transport, the capabilities or the Wi-Fi identity changed. The static
 * managers set by initManager are shared by every static helper, so they must be set before any
 * broadcast is built.
 */
package com.pelsavio.vpn.cloud.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.utils.Log;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Service that watches connectivity changes and broadcasts the current network state.
 */
public class WiFiStateService extends Service {
    private static final String TAG = "WiFiStateService";

    /**
     * Keys of CAPABILITIES and TRANSPORT; the same strings are what currentCapabilities and
     * currentTransports hold and what the change logs print.
     */
    private static final String INTERNET = "internet";
    private static final String VALID = "valid";
    private static final String WIFI = "wifi";
    private static final String CELLULAR = "cellular";

    /**
     * Action and extra keys of the outgoing intent; NETWORK_TYPE carries one of the three
     * EXTRA_NETWORK_* codes below.
     */
    private static final String ACTION_NETWORK_STATE_CHANGE = "com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION";
    private static final String EXTRA_NETWORK_STATE_WIFI_CONNECTIVITY = "com.pelsavio.vpn.cloud.NETWORK_WIFI_CONNECTIVITY";
    private static final String EXTRA_NETWORK_STATE_MOBILE_CONNECTIVITY = "com.pelsavio.vpn.cloud.NETWORK_MOBILE_CONNECTIVITY";
    private static final String EXTRA_NETWORK_STATE_TYPE = "com.pelsavio.vpn.cloud.NETWORK_TYPE";
    private static final int EXTRA_NETWORK_WIFI = 1;
    private static final int EXTRA_NETWORK_MOBILE = 2;
    private static final int EXTRA_NETWORK_NONE = 3;

    private static final String EXTRA_NETWORK_WIFI_BSSID = "WIFI_DETAIL_STATE_BSSID";
    private static final String EXTRA_NETWORK_WIFI_SSID = "WIFI_DETAIL_STATE_SSID";
    private static final String EXTRA_NETWORK_WIFI_AUTH_TYPE = "WIFI_DETAIL_AUTH_TYPE";

    /**
     * Values stored under WIFI_DETAIL_AUTH_TYPE by getWiFiAuthType: AUTH_NONE when no scan result
     * matches the BSSID, AUTH_NO_PWD when one matches but its capabilities name none of the
     * checked schemes.
     */
    private static final int EXTRA_WIFI_AUTH_NONE = 49;
    private static final int EXTRA_WIFI_AUTH_NO_PWD = 50;
    private static final int EXTRA_WIFI_AUTH_WEP = 51;
    private static final int EXTRA_WIFI_AUTH_WPA = 52;
    private static final int EXTRA_WIFI_AUTH_WPA2 = 53;
    private static final int EXTRA_WIFI_AUTH_802_1X = 54;
    private static final int EXTRA_WIFI_AUTH_WPA_WPA2 = 56;

    /**
     * Map each key to the framework constant tested for it, so getNewCapabilities and
     * getNewTransport can loop over keys instead of naming constants.
     */
    private static final Map<String, Integer> CAPABILITIES = new ArrayMap<>();
    private static final Map<String, Integer> TRANSPORT = new ArrayMap<>();

    static {
        CAPABILITIES.put(INTERNET, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // On API 22 and below only the internet key exists, so capability maps there have a single
        // entry.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // After android M. Network is valid means can access actual network.
            CAPABILITIES.put(VALID, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        TRANSPORT.put(WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        TRANSPORT.put(CELLULAR, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Last state a tick accepted. It starts empty, while getNewCapabilities always returns one
     * entry per key, so the first tick with an active network always counts as changed and
     * broadcasts.
     */
    private Map<String, Boolean> currentCapabilities = new ArrayMap<>();
    private Set<String> currentTransports = new ArraySet<>();
    private String currentSSID = "";
    private String currentBSSID = "";
    /**
     * Subscription to the throttled stream; disposing it in onDestroy stops the handler from
     * running after the service is gone.
     */
    private Disposable disposable;

    /**
     * Receives the connectivity change broadcasts and feeds them to the emitter.
     */
    private WifiBroadcastReceiver broadcastReceiver;

    /**
     * Static so the static helpers and NetworkCallback can use them; both are null until
     * initManager runs.
     */
    private static ConnectivityManager connManager;
    private static WifiManager wifiManager;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        initManager(this);

        // Tapping the notification opens this app's system details screen.
        Intent appDetailIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        appDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Below R the PendingIntent is mutable with FLAG_UPDATE_CURRENT; from R on it is
        // FLAG_IMMUTABLE.
        PendingIntent appDetailPendingIntent = PendingIntent.getActivity(this, 0,
                appDetailIntent, Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);

        // Channels exist only from O on, so the icon, text and channel are set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setSmallIcon(R.drawable.ico_notifi_5)
                    .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                    .setColor(Color.parseColor("#EC2027"))
                    .setContentTitle(getString(R.string.app_name) + " is running")
                    .setContentText("Tap for more information or to stop the app.")
                    .setContentIntent(appDetailPendingIntent);

            // The same id is given to the channel and the builder; creating a channel that already
            // exists leaves it in place.
            String channelId = "id";
            NotificationChannel channel = new NotificationChannel(channelId, "WiFi State Service",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            builder.setChannelId(channelId);

            notificationManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // A service launched through start() (startForegroundService) must call startForeground
        // soon after, or the system stops it.
        startForeground(1, notification);

        // Observable.create runs this lambda synchronously when subscribe is called, so
        // broadcastReceiver is already set when registerReceiver runs below; registering first
        // would pass null.
        disposable = Observable.<Long>create(emitter -> {
                    broadcastReceiver = new WifiBroadcastReceiver(emitter);
                })
                .throttleLast(2, TimeUnit.SECONDS)
                .subscribe(after -> {
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    Log.d(TAG, "[CONNECTIVITY_ACTION] " + after + " " + networkInfo);
                    // Before M there is no per-network capability query, so every tick broadcasts
                    // the legacy state without comparing it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        if (networkInfo != null) {
                            // getType() returns the legacy TYPE_* value that
                            // sendConnectivityBroadcast compares against.
                            sendConnectivityBroadcast(this, networkInfo.isConnected(), networkInfo.getType());
                        } else {
                            sendConnectivityBroadcast(this, false, -1);
                        }
                    } else {
                        Network network = connManager.getActiveNetwork();

                        if (network != null) {
                            NetworkCapabilities capabilities = connManager.getNetworkCapabilities(network);
                            if (capabilities != null) {
                                Log.v(TAG, "NetworkCapabilities: " + capabilities);
                            }
                            // capabilities check
                            Map<String, Boolean> newCapabilities = getNewCapabilities(capabilities);
                            Set<String> newTransport = getNewTransport(capabilities);
                            String newSSID, newBSSID;
                            // SSID and BSSID are read only when Wi-Fi is among the transports;
                            // otherwise both become empty.
                            if (newTransport.contains(WIFI)) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                if (wifiInfo != null) {
                                    newSSID = wifiInfo.getSSID();
                                    newBSSID = wifiInfo.getBSSID();
                                } else {
                                    newSSID = "";
                                    newBSSID = "";
                                }
                            } else {
                                newSSID = "";
                                newBSSID = "";
                            }

                            // Content comparison: moving from Wi-Fi to cellular gives {cellular}
                            // versus {wifi}, so transportChanged is true.
                            boolean transportChanged = !newTransport.equals(currentTransports);
                            boolean capabilityChanged = !newCapabilities.equals(currentCapabilities);
                            // Counts only while on Wi-Fi, so a cellular network never flags a
                            // change because of a stale SSID.
                            boolean wifiChanged = newTransport.contains(WIFI)
                                    && (!TextUtils.equals(newSSID, currentSSID)
                                    || !TextUtils.equals(newBSSID, currentBSSID));

                            if (transportChanged) {
                                Log.d(TAG, "transport changed: " + newTransport);
                                currentTransports = newTransport;
                                // Clearing the stored Wi-Fi identity means that rejoining the same
                                // access point later is detected as a change.
                                if (!newTransport.contains(WIFI)) {
                                    currentSSID = "";
                                    currentBSSID = "";
                                }
                            }
                            if (capabilityChanged) {
                                Log.d(TAG, "capabilities changed: " + newCapabilities);
                                currentCapabilities = newCapabilities;
                            }
                            if (wifiChanged) {
                                Log.d(TAG, "wifi changed: " + newSSID);
                                currentSSID = newSSID;
                                currentBSSID = newBSSID;
                            }

                            // Wi-Fi wins when both transports are present. TRANSPORT_WIFI (1) and
                            // TRANSPORT_CELLULAR (0) have the same values as
                            // ConnectivityManager.TYPE_WIFI and TYPE_MOBILE, so
                            // sendConnectivityBroadcast matches them.
                            if (transportChanged || capabilityChanged || wifiChanged) {
                                int type = -1;
                                if (currentTransports.contains(WIFI)) {
                                    type = NetworkCapabilities.TRANSPORT_WIFI;
                                } else if (currentTransports.contains(CELLULAR)) {
                                    type = NetworkCapabilities.TRANSPORT_CELLULAR;
                                }

                                // Connectivity comes from the legacy NetworkInfo, not from the
                                // VALID capability compared above.
                                boolean connected = networkInfo != null && networkInfo.isConnected();
                                sendConnectivityBroadcast(this, connected, type);
                            }
                        } else {
                            // Resetting to the null-capability state makes the next network that
                            // appears differ. This branch has no change check, so every tick
                            // without a network broadcasts again.
                            currentCapabilities = getNewCapabilities(null);
                            currentTransports = getNewTransport(null);
                            currentSSID = "";
                            currentBSSID = "";
                            sendConnectivityBroadcast(this, false, -1);
                        }
                    }
                }, error -> Log.e(TAG, "Error received: " + error.getMessage(), error));

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dispose first so that no queued tick runs while the receiver is being removed.
        disposable.dispose();
        unregisterReceiver(broadcastReceiver);
    }

    private static void initManager(Context context) {
        connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        // WifiManager is taken from the application context, not from the service.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(WIFI_SERVICE);
    }

    /**
     * Returns one entry per CAPABILITIES key, false when capabilities is null or lacks it.
     * Example: a validated network on M+ gives {internet=true, valid=true}.
     */
    private static Map<String, Boolean> getNewCapabilities(@Nullable NetworkCapabilities capabilities) {
        Map<String, Boolean> newCapabilities = new ArrayMap<>();
        Set<String> keys = CAPABILITIES.keySet();
        for (String key : keys) {
            boolean hasCapability = capabilities != null && capabilities.hasCapability(CAPABILITIES.get(key));
            newCapabilities.put(key, hasCapability);
        }
        return newCapabilities;
    }

    /**
     * Adds only the keys whose transport is present; an empty set means neither Wi-Fi nor
     * cellular.
     */
    private static Set<String> getNewTransport(@Nullable NetworkCapabilities capabilities) {
        Set<String> newTransport = new ArraySet<>();
        if (capabilities != null) {
            Set<String> keys = TRANSPORT.keySet();
            for (String key : keys) {
                if (capabilities.hasTransport(TRANSPORT.get(key))) {
                    newTransport.add(key);
                }
            }
        }
        return newTransport;
    }

    /**
     * A type other than TYPE_WIFI, TYPE_MOBILE or -1 sends the action with no extras. Only the
     * Wi-Fi case reads wifiManager, so initManager must have run before then.
     */
    private static void sendConnectivityBroadcast(Context context, boolean connectivity, int type) {
        Log.d(TAG, "sendConnectivityBroadcast: connectivity:" + connectivity + " type:" + type);
        Intent brodIntent = new Intent(ACTION_NETWORK_STATE_CHANGE);

        // Example: (true, TYPE_WIFI) puts NETWORK_WIFI_CONNECTIVITY=true,
        // NETWORK_TYPE=EXTRA_NETWORK_WIFI and the Wi-Fi details.
        if (type == ConnectivityManager.TYPE_WIFI) {
            brodIntent.putExtra(EXTRA_NETWORK_STATE_WIFI_CONNECTIVITY, connectivity);
            brodIntent.putExtra(EXTRA_NETWORK_STATE_TYPE, EXTRA_NETWORK_WIFI);
            addExtraWifiInfo(context, wifiManager, brodIntent);
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            brodIntent.putExtra(EXTRA_NETWORK_STATE_MOBILE_CONNECTIVITY, connectivity);
            brodIntent.putExtra(EXTRA_NETWORK_STATE_TYPE, EXTRA_NETWORK_MOBILE);
        } else if (type == -1) {
            brodIntent.putExtra(EXTRA_NETWORK_STATE_TYPE, EXTRA_NETWORK_NONE);
        }
        context.sendBroadcast(brodIntent);
    }

    private static void addExtraWifiInfo(@NonNull Context ctx, @NonNull WifiManager wifiManager,
                                         Intent intent) {
        String bssid = "";
        String ssid = "";

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // SSID and the scan-based auth type are added only when coarse location is granted;
        // otherwise SSID stays empty and no auth-type extra is set.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            bssid = wifiInfo.getBSSID();
            ssid = wifiInfo.getSSID();

            // The auth type is looked up by BSSID among the current scan results.
            intent.putExtra(EXTRA_NETWORK_WIFI_AUTH_TYPE, getWiFiAuthType(wifiManager, bssid));
        } else {
            bssid = wifiInfo.getBSSID();
        }

        intent.putExtra(EXTRA_NETWORK_WIFI_BSSID, bssid);
        intent.putExtra(EXTRA_NETWORK_WIFI_SSID, ssid);

    }

    /**
     * Finds the scan result whose BSSID matches and classifies its capabilities string
     * case-insensitively; an empty BSSID or no match returns AUTH_NONE.
     */
    private static int getWiFiAuthType(@NonNull WifiManager wifiManager, String bssid) {
        List<ScanResult> wifiList = wifiManager.getScanResults();
        if (wifiList != null && !TextUtils.isEmpty(bssid)) {
            for (ScanResult wifi : wifiList) {
                if (TextUtils.equals(bssid, wifi.BSSID)) {
                    String capabilities = wifi.capabilities;
                    // Check order decides overlaps: WEP is tested first, then WPA2, then WPA, then
                    // EAP.
                    if (capabilities.toUpperCase().contains("WEP")) {
                        Log.d(TAG, "Wifi WEP");
                        return EXTRA_WIFI_AUTH_WEP;
                    } else if (capabilities.toUpperCase().contains("WPA2")) {
                        // "[WPA-PSK-CCMP][WPA2-PSK-CCMP]" contains both WPA2 and "WPA-", so it
                        // returns WPA_WPA2. "[WPA2-PSK-CCMP]" alone returns WPA2, because "WPA2-"
                        // does not contain "WPA-".
                        if (capabilities.toUpperCase().contains("WPA-")) {
                            Log.d(TAG, "Wifi WPA-WPA2");
                            return EXTRA_WIFI_AUTH_WPA_WPA2;
                        }
                        Log.d(TAG, "Wifi WAP2");
                        return EXTRA_WIFI_AUTH_WPA2;
                    } else if (capabilities.toUpperCase().contains("WPA")) {
                        Log.d(TAG, "Wifi WAP");
                        return EXTRA_WIFI_AUTH_WPA;
                    } else if (capabilities.toUpperCase().contains("EAP")) {
                        Log.d(TAG, "Wifi EAP");
                        return EXTRA_WIFI_AUTH_802_1X;
                    } else {
                        Log.d(TAG, "Wifi NO PWD");
                        return EXTRA_WIFI_AUTH_NO_PWD;
                    }
                }
            }
        }
        return EXTRA_WIFI_AUTH_NONE;
    }

    /**
     * Starts the service in foreground mode, which commits onCreate to calling startForeground.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WiFiStateService.class);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Receives the connectivity change broadcast and emits the time it arrived.
     */
    private static class WifiBroadcastReceiver extends BroadcastReceiver {
        /**
         * The emitter of the Observable built in onCreate; events go through it into the throttled
         * stream.
         */
        private final ObservableEmitter<Long> emitter;

        public WifiBroadcastReceiver(ObservableEmitter<Long> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored, although only CONNECTIVITY_ACTION is registered.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // The timestamp is used only for logging; the handler reads the network state
                // itself.
                long after = System.currentTimeMillis();
                Log.v(TAG, "onReceive: " + after);
                emitter.onNext(after);
            }
        }

    }

    /**
     * Network callback that broadcasts when a validated Wi-Fi or cellular network appears.
     */
    private static class NetworkCallback extends ConnectivityManager.NetworkCallback {
        private final Context context;
        /**
         * Last type this callback broadcast, so repeated capability updates for the same network
         * don't resend.
         */
        private int networkType = -1;

        public NetworkCallback(Context context) {
            // The application context is kept, so the callback does not hold the context it was
            // created with.
            this.context = context.getApplicationContext();
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.d(TAG, "onAvailable: " + network);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            super.onCapabilitiesChanged(network, capabilities);
            Log.d(TAG, "onCapabilitiesChanged: " + capabilities);

            // Only validated networks trigger a broadcast; capability updates before validation
            // are ignored.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    if (networkType != EXTRA_NETWORK_WIFI) {
                        networkType = EXTRA_NETWORK_WIFI;
                        sendConnectivityBroadcast(context, true, ConnectivityManager.TYPE_WIFI);
                    }
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    if (networkType != EXTRA_NETWORK_WIFI) {
                        networkType = EXTRA_NETWORK_MOBILE;
                        sendConnectivityBroadcast(context, true, ConnectivityManager.TYPE_MOBILE);
                    }
                }
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.d(TAG, "onLost: " + network);
            // Resets the last type without broadcasting, so the next validated network broadcasts
            // again.
            networkType = EXTRA_NETWORK_NONE;
        }
    }

}
