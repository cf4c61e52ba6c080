/*
 * Watches per-app traffic in the background and compares it with saved quotas. A receiver
 * registered in onCreate takes "action_data_traffic" intents, classifies the active network and
 * adds the reported bytes to TrafficHelper's Wi-Fi or mobile totals. A HandlerThread started in
 * onCreate waits 30 seconds, then runs checkAction every 20 seconds. Each check compares every
 * package's aggregate total with the quota and policy type that the detail activity writes to the
 * "DATA" preferences. The notify mapper, shared through TrafficHelper, limits each package to one
 * alert until its flag goes back to 0, and policy type 2 also broadcasts "action_package_policy"
 * so the package can be blocked.
 */
package com.pelsavio.vpn.demo.datausage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.vpn.dryamatotest.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DataUsageService extends Service
{

    /**
     * Codes returned by getNetWorkType. The receiver counts traffic only for WAP, 2G, 3G and
     * Wi-Fi, so a report that arrives under NETWORKTYPE_INVALID is dropped.
     */
    public static final int NETWORKTYPE_INVALID = 0;
    public static final int NETWORKTYPE_WAP = 1;
    public static final int NETWORKTYPE_2G = 2;
    public static final int NETWORKTYPE_3G = 3;
    public static final int NETWORKTYPE_WIFI = 4;
    /**
     * Passed to alert only to pick the notification wording; they are separate from the stored
     * policy types 1 and 2 that checkAction tests.
     */
    private static final int ALERT_TYPE_OVER_QUOTA_NOTIFICATION = 1;
    private static final int ALERT_TYPE_OVER_QUOTA_BLOCK_NOTIFICATION = 2;

    /**
     * Name of the preferences file that holds quotas under the package name and policy types under
     * the package name plus "_type"; the detail activity reads and writes the same file.
     */
    private static final String data = "DATA";
    /**
     * Message codes for mHandler: START arms the first check and LOOPER runs checkAction.
     */
    static final int START = 0;
    static final int LOOPER = 1;
    /**
     * Bound to the HandlerThread's looper in runLooper, so checkAction runs off the main thread;
     * onDestroy quits that looper through it.
     */
    Handler mHandler = null;
    private DataUsageReceiver dataUsageRecv;
    private SharedPreferences settings;

    /**
     * Counts each traffic report against the network the device is on when the broadcast arrives.
     */
    private class DataUsageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            int netType = getNetWorkType(context);

            if (action.equals("action_data_traffic")) {
                String pkg = intent.getStringExtra("traffic_package");
                // Missing extras default to 0, so a report without "traffic_used" adds nothing and
                // one without a uid is stored under uid 0.
                int used = intent.getIntExtra("traffic_used", 0);
                int type = intent.getIntExtra("traffic_type", 0);
                int uid = intent.getIntExtra("traffic_pkg_uid", 0);
                Log.d("POC_UI", "Recv PKG:" + pkg + " used:" + used + " network type:" + netType);

                // Example: a report of 4096 bytes goes to the Wi-Fi totals while on Wi-Fi and to
                // the mobile totals on 3G; with no connected network the type is 0 and the report
                // is dropped.
                if (netType == NETWORKTYPE_WIFI) {
                    TrafficHelper.getInstance(context).updateWifi(uid, pkg, used);
                }
                else if (netType == NETWORKTYPE_3G || netType == NETWORKTYPE_2G || netType == NETWORKTYPE_WAP) {
                    TrafficHelper.getInstance(context).updateMobile(uid, pkg, used);
                }
            }
        }
    }


    @Override
    public IBinder onBind(final Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The receiver is registered before runLooper starts the checks, so reports are counted
        // from the service's start.
        dataUsageRecv = new DataUsageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_data_traffic");
        BroadcastReceiverHelper.registerReceiverCompat(this, dataUsageRecv, filter, false);
        runLooper();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Both steps undo onCreate: the receiver is released, and quitting the looper ends the
        // HandlerThread and drops any pending LOOPER message.
        unregisterReceiver(dataUsageRecv);
        mHandler.getLooper().quit();
    }

    /**
     * Classifies the active network by its type name. No connected network, or one that is neither
     * Wi-Fi nor mobile, gives NETWORKTYPE_INVALID. On mobile, the default proxy host and then the
     * radio technology choose between WAP, 3G and 2G.
     */
    public static int getNetWorkType(Context context)
    {

        int mNetWorkType = NETWORKTYPE_INVALID;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            String type = networkInfo.getTypeName();

            if (type.equalsIgnoreCase("WIFI")) {
                mNetWorkType = NETWORKTYPE_WIFI;
            }
            else if (type.equalsIgnoreCase("MOBILE")) {
                String proxyHost = Proxy.getDefaultHost();
                // isCMWAP is true when the proxy host is empty, and the WAP code is chosen only
                // when it is false, that is when a default proxy host is set.
                boolean isCMWAP = TextUtils.isEmpty(proxyHost);

                if (!isCMWAP) {
                    mNetWorkType = NETWORKTYPE_WAP;
                }
                else {
                    mNetWorkType = isFastMobileNetwork(context) ? NETWORKTYPE_3G : NETWORKTYPE_2G;
                }
            }
        }

        return mNetWorkType;
    }

    /**
     * Maps the radio technology to fast (true) or slow (false). The EV-DO, HSPA-family, UMTS,
     * eHRPD and LTE codes count as fast, and any code not listed, including unknown, counts as
     * slow.
     */
    private static boolean isFastMobileNetwork(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
                // Unknown
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return false;
        }
    }

    /**
     * Starts a HandlerThread and posts START. START only schedules the first LOOPER 30 seconds
     * later, and from then on each checkAction reposts LOOPER after 20 seconds, so one check is
     * pending at a time.
     */
    private void runLooper()
    {
        HandlerThread mLooperWatchDog = new HandlerThread("HandlerThread");
        mLooperWatchDog.start();

        mHandler = new Handler(mLooperWatchDog.getLooper()) {
            @Override
            public void handleMessage(final Message msg)
            {
                switch (msg.what) {
                    case LOOPER: {
                        checkAction();
                    }
                    break;
                    case START: {
                        sendEmptyMessageDelayed(LOOPER, 30000);
                    }
                    break;
                }
            }
        };
        mHandler.sendEmptyMessage(START);
    }

    /**
     * Stored policy type for a package, 0 when unset. Types 1 (notify) and 2 (block) are the ones
     * checkAction acts on.
     */
    public int readType(String Package)
    {
        settings = getSharedPreferences(data, 0);
        return settings.getInt(Package + "_type", 0);
    }

    /**
     * Quota in bytes for a package, 0 when unset, so a package with a policy but no quota is over
     * quota as soon as its total is above 0.
     */
    public long readQuota(String Package)
    {
        settings = getSharedPreferences(data, 0);
        return settings.getLong(Package, 0);
    }

    /**
     * Walks the aggregate totals once per pass. The ConcurrentHashMap lets the receiver keep
     * updating totals while this pass runs on the handler thread.
     */
    private void checkAction()
    {
        Log.d("DETAIL", "checkAction");
        ConcurrentHashMap<String, TrafficData> mapper = TrafficHelper.getInstance(getApplicationContext()).getAggreateMapper();
        Log.d("DETAIL", "mapper size: " + mapper.size());
        HashMap<String, Integer> iMap = TrafficHelper.getInstance(getApplicationContext()).getNotifyMapper();

        Iterator it = mapper.keySet().iterator();
        String key;

        while (it.hasNext()) {
            key = ((String) it.next());
            // A package seen for the first time starts with notify flag 0, meaning no alert has
            // been shown yet under its current policy.
            if (!iMap.containsKey(key)) {
                iMap.put(key, 0);
            }

            Log.d("DETAIL", "key:" + key);
            TrafficData data = mapper.get(key);
            int type = readType(key);

            // Type 1 only notifies. Example: quota 1000, currentTotal 1500 and flag 0 give one
            // over-quota notification and set the flag to 1, so later passes stay silent until the
            // detail activity resets the flag.
            if (type == 1) {
                Log.d("DETAIL", "get pkg: " + key + " curr usage:" + data.currentTotal);
                long readed = readQuota(key);

                if (data.currentTotal > readed) {
                    if (iMap.get(key) == 0) {
                        Log.e("MAPPER", " over quota notification");
                        alert(key, ALERT_TYPE_OVER_QUOTA_NOTIFICATION);
                        iMap.put(key, 1);
                    }
                }
            }
            else if (type == 2) {
                long readed = readQuota(key);

                // Type 2 also broadcasts the package, its policy type and its uid as
                // "action_package_policy", again once per flag reset. A total equal to the quota
                // does not count as over.
                if (data.currentTotal > readed) {
                    Log.e("MAPPER", " over quota send block policy");
                    if (iMap.get(key) == 0) {
                        alert(key, ALERT_TYPE_OVER_QUOTA_BLOCK_NOTIFICATION);
                        Intent intent = new Intent("action_package_policy");
                        intent.putExtra("traffic_package", key);
                        intent.putExtra("package_policy_type", type);
                        intent.putExtra("traffic_pkg_uid", data.uid);
                        getApplicationContext().sendBroadcast(intent);
                        iMap.put(key, 1);
                    }
                }
                else {
                    Log.d("MAPPER", " NOT over quota");
                }
            }
            else {
                Log.d("MAPPER", "policy type:" + type);
            }
        }

        // Reposting at the end keeps the 20-second cycle going; an exception earlier in the pass
        // would skip this line and stop the checks.
        mHandler.sendEmptyMessageDelayed(LOOPER, 20000);
    }

    /**
     * Posts an auto-cancelling notification whose tap starts this service again. The fixed id 1
     * makes each alert replace the previous one. The later setDefaults call replaces the first,
     * which leaves lights and sound.
     */
    private void alert(String pkg, int which)
    {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        Intent resumeIntent = new Intent(getApplicationContext(), DataUsageService.class);
        PendingIntent pendingResumeIntent = PendingIntent.getService(getApplicationContext(), 0, resumeIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        String info = which == ALERT_TYPE_OVER_QUOTA_BLOCK_NOTIFICATION ? "Over Quota Block notification" : "Over Quota Notification";
        String content = "You have already exceed the quota usage on " + pkg;

        if (which == ALERT_TYPE_OVER_QUOTA_BLOCK_NOTIFICATION) {
            content = "Your traffic is blocked";
        }

        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.data_saver).setTicker(info)
                .setContentTitle("Policy Notification").setContentText(content).setDefaults(Notification.DEFAULT_LIGHTS |
                Notification.DEFAULT_SOUND)
                .setContentIntent(pendingResumeIntent).setContentInfo("Info");

        ((NotificationManager) (getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)))
                .notify(1, builder.build());
    }
}
