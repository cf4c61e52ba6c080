/*
 * Runs as a sticky foreground service that listens for network, alarm and VPN-state broadcasts and
 * decides when to start or stop the cloud VPN. The two-minute alarm and network-change broadcasts
 * both reach WiFiStateReceiver, which records the current network in obj and stops a connected VPN
 * when the SSID changes. On Wi-Fi it then runs a delayed WiFiDetection whose result can lead
 * through doInvokeVPN and certificateCheckBeforeStartVpn to startVPN. VPN-state broadcasts update
 * the static isVPNConnected flag, the protection row in the content provider, telemetry events and
 * notifications. The static isScanning flag keeps one scan in flight, an hourly timer clears it,
 * and connectTimestamp drops start or stop requests that come within a millisecond of each other.
 */
package com.pelsavio.wifiprotection.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.mainui.DummyActivity;
import com.pelsavio.provider.ProtectionMetaData;
import com.pelsavio.service.NetworkCommunicationService;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.ServiceConfig;
import com.pelsavio.service.WiFiDection.DetectionInterface;
import com.pelsavio.service.WiFiDection.SecurityWiFiResult;
import com.pelsavio.service.WiFiDetection;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.Permission;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.YamatoCloudVPN;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.event.VPNStateEvent;
import com.pelsavio.wifiprotection.notification.NotificationHandler;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;
import com.pelsavio.wifiprotection.utils.WiFiHelper;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class TMPWPWiFiService extends Service {

    private static final String TAG = TMPWPWiFiService.class.getSimpleName();

    /**
     * Set only by the VPN-state broadcasts (true on state 17, false on state 18). The receiver
     * reads it to decide whether a scan may run and whether a network change should stop the VPN,
     * and doInvokeVPN reads it too. It is static, so other classes can read it without a reference
     * to the service.
     */
    public static boolean isVPNConnected = false;
    /**
     * Channel ID of the low-importance channel that carries the foreground notification on Android
     * O and later.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10000";

    /**
     * The network last seen by the receiver. It is set in onCreate and again on each network or
     * alarm broadcast. Its SSID is compared with the next broadcast's SSID, it feeds the default
     * network type, and its fields fill the telemetry bundle sent by startVPN.
     */
    private SSIDManager.WiFiInfoObject obj;

    /**
     * Time of the last start or stop request that passed the throttle check in doInvokeVPN and
     * stopVPN. Because it is static and shared by both, a stop followed within a millisecond by a
     * start lets only the first one through.
     */
    private static long connectTimestamp = 0;

    private WiFiStateReceiver receiver;

    /**
     * Minimum gap in milliseconds between two accepted start or stop requests. The check is
     * strictly greater than, so a gap of 0 or 1 ms is rejected and 2 ms or more is accepted.
     */
    private static final long ONE = 1;

    /**
     * Broadcast sent when a scan ends, both after the mobile-data delay and after a Wi-Fi
     * detection result.
     */
    public static final String WIFI_CHECK_FINISH = "com.pelsavio.wifiprotection.service.WIFI_CHECK_FINISH";
    /**
     * True from the moment a scan is scheduled until its result is handled. A second network or
     * alarm broadcast in that window skips its scan. It is static and is also reset by the hourly
     * timer task.
     */
    private static boolean isScanning = false;
    /**
     * Holds the certificate and gateway download chain started by certificateCheckBeforeStartVpn,
     * so onDestroy can drop that work when the service stops.
     */
    private CompositeDisposable mDisposables = new CompositeDisposable();

    private NetworkJobManager njm;
    private RetrofitYamatoTaskImpl retrofitYamatoTask;
    private PreferenceHelper mPreHelper;
    private String deviceId;
    /**
     * Carries the VPN_MSG text from a state-19 or state-18 broadcast into the next disconnect
     * telemetry event. It is cleared after that event is sent, so an old message is not reported
     * twice.
     */
    private String msgDetail;
    private Timer mTimer;

    /**
     * The first run fires at once, then it repeats every hour. If a scan's result never arrives,
     * or the callback returns early, isScanning would stay true; the next hourly run clears it so
     * scans can start again.
     */
    private void setTimerTask() {
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e("reset scanning");
                isScanning = false;
            }
        }, 0, 60 * 60 * 1000);//every hour
    }

    public TMPWPWiFiService() {}

    @Override
    public void onCreate() {
        // The timer starts before anything else. onDestroy cancels it, so it has to exist before
        // the receiver that depends on the scan flag is registered.
        super.onCreate();

        mTimer = new Timer();
        setTimerTask();

        njm = NetworkJobManager.getInstance(getApplicationContext());
        retrofitYamatoTask = RetrofitYamatoTaskImpl.get(this);
        mPreHelper = PreferenceHelper.getInstance(this);
        // The device ID is read once here and used as both IDs in the certificate download and
        // gateway list requests.
        deviceId = mPreHelper.uid();

        // Tapping the foreground notification opens this app's system details page, not the app
        // itself.
        Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, settingIntent, Utils.updatePendingIntentFlag(0));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        // Channels exist only from Android O. On older releases the builder is used without icon,
        // text or content intent, and a bare notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setSmallIcon(R.drawable.ico_notifi_5)
                    .setColor(getResources().getColor(R.color.notification_icon_bg))
                    .setContentTitle(Utils.getStringWithProductName(this, R.string.foreground_service_notification_title))
                    .setContentText(getString(R.string.foreground_service_notification_content))
                    .setContentIntent(pendingIntent);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name) + " Service", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);

            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Promotes the service to foreground with notification ID 1. This must happen soon after a
        // foreground start, or the system stops the service.
        startForeground(1, builder.build());

        // Seeds obj before any broadcast arrives. The first network broadcast then has a previous
        // SSID to compare with, and alarm broadcasts without a network-type extra still get a type
        // from getDefaultNetworkType.
        this.obj = WiFiHelper.getCurrentWiFi(this);

        // Armed before the receiver is registered. The first alarm is set for the current elapsed
        // time, so it can fire almost at once; it is handled as long as the receiver is registered
        // by the time it is delivered.
        setCheckAlarm();

        receiver = new WiFiStateReceiver();
        IntentFilter filter = new IntentFilter();
        String[] actions = {"com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION", "com.pelsavio.vpn.cloud.VPN_STATE_ACTION",
                "com.pelsavio.vpn.cloud.FEATURE_UPDATE_ACTION", "com.pelsavio.vpn.cloud.VPN_SMART_SWITCH",
                "com.pelsavio.alarm.check.wifi"};
        for (String action : actions) {
            filter.addAction(action);
        }
        // Registered on the application context and removed in onDestroy with the same context and
        // receiver instance.
        BroadcastReceiverHelper.registerReceiverCompat(getApplicationContext(), receiver, filter, false);

        // Reports an active session each time the service is created, which includes a restart
        // after the system kills it.
        new TelemetryCollector.ParamBuilder(this, "session", "active").setBasicInfo().send();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        // START_STICKY makes the system recreate the service after it is killed for memory.
        // onCreate then runs again and re-arms the alarm, timer and receiver.
        return START_STICKY;
    }

    /**
     * Clears pending download work, unregisters the receiver and stops the hourly reset. The
     * repeating alarm is not cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDisposables.clear();
        BroadcastReceiverHelper.unregisterReceiverCompat(getApplicationContext(), receiver);
        mTimer.cancel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start the service.
        return null;
    }

    private void setCheckAlarm() {
        // Repeating alarm that triggers the periodic Wi-Fi check every two minutes
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The package restriction delivers the alarm broadcast only to receivers in this app.
        Intent i = new Intent("com.pelsavio.alarm.check.wifi");
        i.setPackage(getPackageName());
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0. When the
        // service is recreated, the new alarm takes the old one's place and no second one is
        // added.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i,
                Utils.updatePendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));

        // ELAPSED_REALTIME does not wake the device, so alarms that come due while it sleeps are
        // delivered when it next wakes.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
                120000L, pendingIntent);
    }

    /**
     * Handles five actions. Network-state and alarm broadcasts run the scan logic, VPN-state
     * broadcasts track the VPN and raise notifications, and feature-update and smart-switch
     * broadcasts only send telemetry.
     */
    private class WiFiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            Log.d(TAG, "WiFiStateReceiver onReceive, action: " + action);
            Bundle extras = intent.getExtras();
            Log.d(TAG, "WiFiStateReceiver onReceive, extras:" + Utils.dumpBundle2String(extras));

            // Only the network-state broadcast, and only when the network is usable, queues the
            // recovery job. The same broadcast then falls through to the scan logic below.
            if (action.equals("com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION") && Utils.isNetAvailable(context)) {
                // The network is back: the network jobs that wait for it run again.
                NetworkCommunicationService.enqueueWork(context, new Intent(ServiceConfig.JOB_RECOVERY_NETWORK_INTENT));
            }

            if (action.equals("com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION") ||
                    action.equals("com.pelsavio.alarm.check.wifi")) {

                InAppSurveyManager.updateSurveyFrom();
                // The survey rules and the permission-change notification (ID 785) run only while
                // the main screen is not in the foreground.
                if (!TMPWPApplication.isTMPWPMainInForeground) {
                    InAppSurveyManager.doInAppSurveyRuleInit(getApplicationContext());
                    if (Permission.checkPermissionChange(TMPWPWiFiService.this, false)) {
                        NotificationHandler.sendNormalNotification(context,
                                785,
                                getString(R.string.permission_notification_title),
                                getString(R.string.permission_notification_desc),
                                "OPEN_APP_PERMISSION_EVENT");
                    }
                }

                SSIDManager ssiDmanager = new SSIDManager(context);

                // Despite its name, this holds the previous network's SSID, not its BSSID.
                // shouldDisconnectVPNOnNetworkChange compares it with the new SSID. It starts as
                // an empty string, so with no previous network any new non-empty SSID counts as a
                // change.
                String bssid_prev = "";
                if (TMPWPWiFiService.this.obj != null) {
                    bssid_prev = TMPWPWiFiService.this.obj.ssid;
                }

                // Alarm broadcasts carry no network type, so the type is taken from the last obj.
                // For example, after a Wi-Fi broadcast obj is not mobile, so an alarm resolves to
                // 1 and re-runs the Wi-Fi check.
                int NetworkType = intent.getIntExtra("com.pelsavio.vpn.cloud.NETWORK_TYPE", getDefaultNetworkType());
                // Marks checks triggered by the periodic alarm. Only these consult the other VPN
                // provider in doInvokeVPN, so a regular check does not start this VPN while that
                // one is on.
                final boolean isRegularCheck = "com.pelsavio.alarm.check.wifi".equals(action);

                // Mobile data: no detection runs. obj becomes the mobile placeholder, and after a
                // short delay the VPN is stopped and the scan is reported as finished.
                if (NetworkType == 2) {
                    Log.d(TAG, "Connectivity == MOBILE");
                    obj = SSIDManager.WiFiInfoObject.getMobileInfoObject();

                    // Uses the SSID held before obj was replaced, so moving from Wi-Fi to mobile
                    // while connected stops the VPN and removes the Wi-Fi notification 784.
                    if (shouldDisconnectVPNOnNetworkChange(action, bssid_prev, obj.ssid)) {
                        stopVPN();
                        NotificationHandler.cancelNotification(context, 784);
                    }

                    // A periodic alarm while the VPN is up does nothing more; a network change
                    // always goes on.
                    if (!isVPNConnected || action.equals("com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION")) {
                        if (!TMPWPApplication.isTMPWPMainInForeground) {
                            Log.d(TAG, "start scan");

                            // DummyActivity is started only when neither it nor the main activity
                            // has a live instance, so repeated broadcasts do not stack copies of
                            // it.
                            if (TMPWPMainActivity.getInstance() == null &&
                                    DummyActivity.getInstance() == null) {
                                Intent dmyIntent = new Intent(TMPWPWiFiService.this, DummyActivity.class);
                                dmyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                dmyIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                dmyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                startActivity(dmyIntent);
                            }

                            // The flag is set before posting, so any broadcast arriving during the
                            // 1.2 s delay skips its own scan. The posted task clears it.
                            if (!isScanning) {
                                isScanning = true;
                                new android.os.Handler().postDelayed(
                                        () -> {
                                            Log.d(TAG, "Connectivity == GoMobileDetection");
                                            // This stop happens 1.2 s after the switch. It is
                                            // throttled by connectTimestamp and skipped while the
                                            // main screen is in front.
                                            stopVPN();
                                            sendBroadcast(new Intent(WIFI_CHECK_FINISH));
                                            isScanning = false;
                                        },
                                        1200);
                            } else {
                                Log.e("is scanning. no again");
                            }
                        } else {
                            Log.d(TAG, "App in foreground, not scan");
                        }
                    }
                } else if (NetworkType == 1) {
                    Log.d(TAG, "Connectivity == WIFI");

                    // The Wi-Fi details come from the broadcast extras. An alarm broadcast has
                    // none of them, so its SSID and BSSID are null and are filled below from
                    // WifiManager.
                    String bssid = intent.getStringExtra("WIFI_DETAIL_STATE_BSSID");
                    String ssid = intent.getStringExtra("WIFI_DETAIL_STATE_SSID");
                    int authType = intent.getIntExtra("WIFI_DETAIL_AUTH_TYPE", -1);
                    obj = new SSIDManager.WiFiInfoObject(ssid, bssid, authType);

                    // If either extra is missing, both values are replaced from the current
                    // connection info. The platform's SSID may be wrapped in quotes, unlike the
                    // broadcast value.
                    if (obj.ssid == null || obj.bssid == null) {
                        WifiManager wim = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wi = wim.getConnectionInfo();
                        obj.ssid = wi.getSSID();
                        obj.bssid = wi.getBSSID();
                    }
                    Log.d(TAG, "previous ssid: " + bssid_prev + ", bssid: " + obj.bssid +
                            ", ssid:" + obj.ssid + ", auth: " + authType);

                    if (shouldDisconnectVPNOnNetworkChange(action, bssid_prev, obj.ssid)) {
                        stopVPN();
                        NotificationHandler.cancelNotification(context, 784);
                    }

                    // Same gate as the mobile branch: periodic checks are skipped while the VPN is
                    // connected, and network changes always rescan.
                    if (!isVPNConnected || action.equals("com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION")) {

                        if (!TMPWPApplication.isTMPWPMainInForeground) {
                            Log.d(TAG, "start scan");
                            if (TMPWPMainActivity.getInstance() == null &&
                                    DummyActivity.getInstance() == null) {
                                Intent dmyIntent = new Intent(TMPWPWiFiService.this, DummyActivity.class);
                                dmyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                dmyIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                dmyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                startActivity(dmyIntent);
                            }

                            // The detection callback decides what happens for this network.
                            // Captive portals with no internet get a notification and a stop.
                            // Networks that pass stop the VPN, then restart it if the SSID is in
                            // the always-on list. Networks with issues start the VPN if the SSID
                            // is listed, if one-time protection was granted for that SSID, or if
                            // auto protection is on; otherwise a warning is shown.
                            WiFiDetection asyncTask = new WiFiDetection(new DetectionInterface() {
                                @Override
                                public void processFinish(SecurityWiFiResult output) {

                                    // Returning here skips the finish broadcast and the flag
                                    // reset. isScanning then stays true until the hourly timer
                                    // task clears it.
                                    if (obj == null) {
                                        return;
                                    }

                                    Log.e(TAG, output.toString());

                                    final Bundle bundle = new Bundle();
                                    if (output.ssid != null) {
                                        bundle.putString("ssid", output.ssid);
                                    }
                                    if (output.bssid != null) {
                                        bundle.putString("bssid", output.bssid);
                                    }

                                    // isSecure is reported as "1" when the detection found no
                                    // issue and "0" otherwise.
                                    if(output.isSuccessful) {
                                        bundle.putString("isSecure", "1");
                                    } else {
                                        bundle.putString("isSecure", "0");
                                    }
                                    EventHelper.getInstanse().sendEvent("EV_WiFi_Connect", bundle);

                                    // Captive portals are handled first, but only while the
                                    // network is still unusable. Once the portal lets traffic
                                    // through, the result falls to the branches below.
                                    if (output.isCaptive && !Utils.isNetAvailable(context)) {
                                        Log.d(TAG, "isCaptive");
                                        String siteMsg = getString(R.string.notification_no_internet);

                                        NotificationHandler.sendBSSIDNotification(context,
                                                784,
                                                siteMsg,
                                                obj,
                                                "",
                                                "");
                                        stopVPN();
                                    } else if (output.isSuccessful) {
                                        Log.d(TAG, "WiFi No issue");
                                        // The VPN is stopped first even when an always-on restart
                                        // follows. The throttle and the off-state check in
                                        // doInvokeVPN decide whether a start goes through straight
                                        // after.
                                        stopVPN();

                                        // SSIDs whose encryption value is 2 are the ones shown as
                                        // unidentified Wi-Fi elsewhere, and they never trigger the
                                        // always-on restart.
                                        if (output.ssid != null && output.isWiFiEncrypted != 2) {
                                            boolean isSSIDExistInAlwaysOnList = ssiDmanager.isSSIDExistInAlwaysOnList(output.ssid);
                                            if (isSSIDExistInAlwaysOnList) {
                                                // A manually paused SSID is left unprotected.
                                                // Otherwise any one-time protection setting is
                                                // cleared before the always-on VPN starts.
                                                if (!TextUtils.equals(output.ssid, TMPWPApplication.PAUSED_SSID)) {
                                                    TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");
                                                    doInvokeVPN(isRegularCheck, output);
                                                } else {
                                                    Log.d(TAG, "current ssid " + TMPWPApplication.PAUSED_SSID + " manually paused");
                                                }
                                            }
                                        }

                                        NotificationHandler.cancelNotification(context, 784);
                                    } else {
                                        Log.d(TAG, "WiFi have issue");

                                        // The same always-on list is checked here for networks
                                        // that have issues.
                                        boolean isSSIDExistInUntrustList = ssiDmanager.isSSIDExistInAlwaysOnList(output.ssid);

                                        if (isSSIDExistInUntrustList) {
                                            Log.d(TAG, "isSSIDExistInUntrustList");
                                            if (!TextUtils.equals(output.ssid, TMPWPApplication.PAUSED_SSID)) {
                                                TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");
                                                doInvokeVPN(isRegularCheck, output);
                                            } else {
                                                Log.d(TAG, "current ssid " + TMPWPApplication.PAUSED_SSID + " manually paused");
                                            }
                                        } else {
                                            // One-time protection applies only to the SSID it was
                                            // granted for. It also needs the main screen in the
                                            // background and the VPN off. It is not cleared here,
                                            // so it stays in force for later checks of that SSID.
                                            if (TMPWPPrefUtils.getOnetimeProtection(context) &&
                                                    TMPWPPrefUtils.getOnetimeProtectionSSID(context).equals(output.ssid)) {

                                                if (!TMPWPApplication.isTMPWPMainInForeground &&
                                                        !isVPNConnected) {
                                                    doInvokeVPN(isRegularCheck, output);
                                                }
                                            } else {
                                                // Risks the detection marks as coming only from an
                                                // unknown network take neither the auto-start nor
                                                // the warning path. Nothing is done for them.
                                                if (output.isWiFiRiskWithoutUnknownWiFi) {
                                                    // With auto protection on, the VPN starts unless the
                                                    // SSID is paused. With it off, the user only gets
                                                    // the issue notification 784.
                                                    if (TMPWPPrefUtils.getSettingsAutoWiFiProtection(TMPWPWiFiService.this)) {
                                                        if (!TextUtils.equals(output.ssid, TMPWPApplication.PAUSED_SSID)) {
                                                            Log.e("getSettingsAutoWiFiProtection");
                                                            TMPWPPrefUtils.setOnetimeProtection(context, false, "", "");
                                                            doInvokeVPN(isRegularCheck, output);
                                                        } else {
                                                            Log.d(TAG, "auto vpn on, but current ssid " + TMPWPApplication.PAUSED_SSID + " manually paused");
                                                        }
                                                    } else {
                                                        Log.d(TAG, "getSettingsAutoWiFiProtectionOff");
                                                        notifyWifiIssue(context);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Stored after every result except the early return, including
                                    // captive ones. The flag is cleared last, so a new scan cannot
                                    // start before this result is recorded.
                                    PreferenceHelper.getInstance(context).setLastSecureSSIDForNotification(output.ssid);
                                    sendBroadcast(new Intent(WIFI_CHECK_FINISH));
                                    isScanning = false;
                                }
                            });
                            if (!isScanning) {
                                isScanning = true;
                                new android.os.Handler().postDelayed(
                                        () -> {
                                            Log.d(TAG, "Connectivity == GoWiFiDetection");
                                            // The detection runs on the obj held when the delay
                                            // ends. A network change within that second therefore
                                            // scans the newer network.
                                            asyncTask.execute(obj);
                                        },
                                        1000);
                            } else {
                                Log.d(TAG, "is scanning. no again");
                            }
                        } else {
                            Log.d(TAG, "App in foreground, not scan");
                        }
                    }
                } else {
                    Log.d(TAG, "network info type: " + NetworkType);
                }
            } else if (action.equals("com.pelsavio.vpn.cloud.VPN_STATE_ACTION")) {
                int state = intent.getIntExtra("VPN_STATE", -1);
                int errCode = intent.getIntExtra("VPN_ERROR_CODE", -1);
                Bundle details = intent.getBundleExtra("VPN_DETAILS");
                String regionName = intent.getStringExtra("VPN_REGION");
                Bundle retryInfo = intent.getBundleExtra("VPN_RETRY_INFO");

                Log.d(TAG, "VPN_STATE_ACTION: " + state);
                Log.d(TAG, "VPN_ERROR_CODE: " + errCode);
                Log.d(TAG, "VPN_DETAILS: " + Utils.dumpBundle2String(details));
                // The last stored detection result drives both the usage event type and the
                // notification text. An empty string means no detection is stored, and both paths
                // check for that before reading the BSSID.
                final String preLastWiFiDetectionResultString = PreferenceHelper.getInstance(context).getLastWiFiDetectionResult();
                SecurityWiFiResult lastW = SecurityWiFiResult.convertDetectStringtoSecurityWiFiResult(preLastWiFiDetectionResultString);

                // Connected: flags and provider state are updated first, then telemetry, then a
                // notification about the network that led to the connection, unless the main
                // screen is showing.
                if (state == 17) {
                    // connected
                    isVPNConnected = true;
                    boolean switchRegion = intent.getBooleanExtra("VPN_IS_SWITCH_REGION", false);
                    EventBus.getDefault().post(new VPNStateEvent().setVpnState(17));

                    // Writes "1" into the shared protection row so readers of the provider see
                    // protection as on.
                    updateProtectionEnableForTMMS("1");

                    // details is read here without a null check, so a connected broadcast must
                    // carry the VPN_DETAILS bundle.
                    EventHelper.sendVPNConnectedEvent(context, regionName, TMPWPApplication.VPN_METHOD,
                            details.getInt("VPN_PROTOCOL", -1), retryInfo);

                    Log.d(TAG, "VPN_CONNECTED");
                    if (switchRegion) {
                        SharedFileControl.setShowSwitchRegion(true);
                    }

                    if (!preLastWiFiDetectionResultString.equals("") && !lastW.bssid.equals("")) {
                        SSIDManager.WiFiInfoObject infoObject = new SSIDManager.WiFiInfoObject();
                        infoObject.bssid = lastW.bssid;
                        infoObject.ssid = lastW.ssid;

                        // The usage type is picked in a fixed order. A passing network is
                        // "Manually". A failing one is labelled by encryption value 0, then value
                        // 3, then the SSL-strip flag, then the fake-captive flag, then always-on
                        // list membership, else "Manually". For example, a failed result with
                        // value 3 and the SSL-strip flag set is reported as "WeakPassword".
                        final Bundle bundle = new Bundle();
                        if (lastW.isSuccessful) {
                            bundle.putString("type", "Manually");
                        } else {
                            if (lastW.isWiFiEncrypted == 0) {
                                bundle.putString("type", "NoPassword");
                            } else if (lastW.isWiFiEncrypted == 3) {
                                bundle.putString("type", "WeakPassword");
                            } else if (lastW.isSSLStrip) {
                                bundle.putString("type", "SSLPinning");
                            } else if (lastW.isFakeCaptive) {
                                bundle.putString("type", "FakeCaptive");
                            } else {
                                if (new SSIDManager(getApplicationContext()).isSSIDExistInAlwaysOnList(infoObject.ssid)) {
                                    bundle.putString("type", "NonTrustList");
                                } else {
                                    bundle.putString("type", "Manually");
                                }
                            }
                        }
                        EventHelper.getInstanse().sendEvent("EV_VPN_Usage", bundle);
                    }
                    
                    if (!TMPWPApplication.isTMPWPMainInForeground) {
                        if (preLastWiFiDetectionResultString.equals("")) {
                            Log.e("LastWiFiDetectionResultString empty");
                        } else {
                            Log.e("LastWiFiDetectionResultString: " + preLastWiFiDetectionResultString);

                            if (!lastW.bssid.equals("")) {
                                Log.e(lastW.toString());

                                String SSID = lastW.ssid;
                                SSIDManager.WiFiInfoObject info = new SSIDManager.WiFiInfoObject();
                                info.bssid = lastW.bssid;
                                info.ssid = lastW.ssid;

                                // For encryption value 2 the user sees the unidentified Wi-Fi
                                // label in place of the SSID text.
                                if (lastW.isWiFiEncrypted == 2) {
                                    SSID = getString(R.string.unidentified_wifi);
                                }

                                // Both texts go out under notification ID 784, replacing any
                                // earlier Wi-Fi notification rather than adding a new one.
                                if (lastW.isSuccessful) {
                                    Log.d(TAG, "Send Notification when auto connected VPN no issue");
                                    String siteMsg = getString(R.string.notification_connect_vpn_and_always_on_wifi_no_issue);

                                    NotificationHandler.sendBSSIDNotification(context,
                                            784,
                                            siteMsg,
                                            info,
                                            "",
                                            "");

                                } else {
                                    Log.d(TAG, "Send Notification when auto connected VPN have issue");
                                    String siteMsg = getString(R.string.notification_connect_vpn_and_always_on_wifi_have_issue,
                                            SSID);

                                    NotificationHandler.sendBSSIDNotification(context,
                                            784,
                                            siteMsg,
                                            info,
                                            "",
                                            "");
                                }
                            } else {
                                Log.e( "LastWiFiDetectionResultString bssid empty");
                            }
                        }
                    }
                } else if (state == 18) {
                    // disconnected
                    String tempmsgDetail = details.getString("VPN_MSG");
                    if (!TextUtils.isEmpty(tempmsgDetail)) {
                        msgDetail = tempmsgDetail;
                    }
                    isVPNConnected = false;
                    // The main screen follows the VPN off as it follows it on.
                    EventBus.getDefault().post(new VPNStateEvent().setVpnState(18));
                    // Writes "0" into the shared protection row.
                    updateProtectionEnableForTMMS("0");

                    EventHelper.sendVPNDisconnectedEvent(context, regionName, errCode, msgDetail, retryInfo);
                    msgDetail = null;
                    Log.e("VPN_DISCONNECTED");

                    if (!TMPWPApplication.isTMPWPMainInForeground) {
                        // An error code of 1 skips the failure notification. Every other code,
                        // including the default -1 when the extra is missing, counts as a failed
                        // connection.
                        if (errCode != 1) {
                            Log.e("VPN_DISCONNECTED have Problem");
                            if (preLastWiFiDetectionResultString.equals("")) {
                                Log.e("LastWiFiDetectionResultString empty");
                            } else {
                                Log.e("LastWiFiDetectionResultString: " + preLastWiFiDetectionResultString);

                                if (!lastW.bssid.equals("")) {
                                    String SSID = lastW.ssid;
                                    SSIDManager.WiFiInfoObject info = new SSIDManager.WiFiInfoObject();
                                    info.bssid = lastW.bssid;
                                    info.ssid = lastW.ssid;

                                    if (lastW.isWiFiEncrypted == 2) {
                                        SSID = getString(R.string.unidentified_wifi);
                                    }

                                    // The causes are checked in order: SSL strip, then blocked
                                    // IPSec port, then a generic failure. The first two offer a
                                    // button with the network-settings action.
                                    if (lastW.isSSLStrip) {
                                        Log.e("Send Notification when can not connected VPN, isSSLStrip ");
                                        String siteMsg = getString(R.string.notification_connect_vpn_fail_and_mitm,
                                                SSID);

                                        NotificationHandler.sendBSSIDNotification(context,
                                                784,
                                                siteMsg,
                                                info,
                                                getString(R.string.notification_connect_vpn_fail_network_btn),
                                                "notification_action_go_to_network_setting");
                                    } else if (lastW.isIPSecPort) {
                                        Log.e("Send Notification when can not connected VPN, isIPSecPort ");
                                        String siteMsg = getString(R.string.notification_connect_vpn_fail_and_port_block);

                                        NotificationHandler.sendBSSIDNotification(context,
                                                784,
                                                siteMsg,
                                                info,
                                                getString(R.string.notification_connect_vpn_fail_network_btn),
                                                "notification_action_go_to_network_setting");
                                    } else {
                                        Log.e("Send Notification when can not connected VPN");
                                        String siteMsg = getString(R.string.notification_connect_vpn_fail);

                                        NotificationHandler.sendBSSIDNotification(context,
                                                784,
                                                siteMsg,
                                                info,
                                                "",
                                                "");
                                    }
                                }
                            }
                        }
                    }
                } else if (state == 19) {
                    // Keeps the message for the next disconnect event and resets the shared VPN
                    // method value.
                    String tempmsgDetail = details.getString("VPN_MSG");
                    if (!TextUtils.isEmpty(tempmsgDetail)) {
                        msgDetail = tempmsgDetail;
                    }
                    TMPWPApplication.VPN_METHOD = 0x7FFFFFFF;
                } else if (state == 20) {
                    int protocolType = details.getInt("VPN_PROTOCOL", -1);
                    // Reports the intended connection with the current network object and the
                    // protocol from details, which must be present.
                    EventHelper.sendVPNIntendedEvent(context, obj, TMPWPApplication.VPN_METHOD, protocolType, retryInfo);
                } else {
                    // Any other state, including a missing one (-1), marks protection as off.
                    updateProtectionEnableForTMMS("0");
                }
            } else if (action.equals("com.pelsavio.vpn.cloud.FEATURE_UPDATE_ACTION")) {
                String feature = intent.getStringExtra("feature");
                boolean enabled = intent.getBooleanExtra("enabled", false);
                boolean success = intent.getBooleanExtra("success", false);
                String err = intent.getStringExtra("errMsg");

                // A missing error message is sent as an empty string, so the event always has a
                // Message value.
                if (err == null) {
                    err = "";
                }

                final Bundle bundle = new Bundle();
                bundle.putString("feature", feature);
                bundle.putBoolean("enabled", enabled);
                bundle.putBoolean("success", success);
                bundle.putString("Message", err);

                Log.d(TAG, "FEATURE_UPDATE_ACTION: " + feature + " " + Boolean.toString(enabled));
                Log.d(TAG, "FEATURE_UPDATE_SUCCESS: " + success);
                Log.d(TAG, "FEATURE_UPDATE_MSG: " + err);

                EventHelper.getInstanse().sendEvent("EV_WiFi_VPN_Feature_Update", bundle);
            } else if (TextUtils.equals("com.pelsavio.vpn.cloud.VPN_SMART_SWITCH", action)) {
                int protocolType = intent.getIntExtra("VPN_PROTOCOL", -1);
                Log.d(TAG, "switch to: " + Utils.runningType2String(protocolType));
                EventHelper.getInstanse().sendEvent("EV_Smart_Switch_Protocol");
            }
        }
    }

    /**
     * Shows notification 784 about detected Wi-Fi issues for the current obj, with no action
     * button. It is used when auto protection is off and when the license check in doInvokeVPN
     * fails.
     */
    private void notifyWifiIssue(Context context) {
        NotificationHandler.sendBSSIDNotification(context,
                784,
                getString(R.string.notification_detected_wifi_security_issues,
                getString(R.string.app_name)),
                obj,
                null, null);
    }

    /**
     * Saves the protection state as an encrypted string in the app's protection table, updating
     * the row or creating it. The query that follows only logs how many rows exist.
     */
    private void updateProtectionEnableForTMMS(String state) {
        Log.e(TAG, "updateProtectionEnable");
        ContentValues values = new ContentValues();
        // The value passed is the encrypted string. For "1" and "0" the length argument is 1.
        values.put("ProtectionEnable",
                TmEncrypt.encryptStr(state, state.length()));

        // The table starts empty, so the first write adds the row that later writes update.
        if (getContentResolver().update(ProtectionMetaData.CONTENT_URI, values, null, null) == 0) {
            getContentResolver().insert(ProtectionMetaData.CONTENT_URI, values);
        }
        // The cursor is read only to log the row count and to step through the rows; no value is
        // used.
        Cursor c = getContentResolver().query(
                ProtectionMetaData.CONTENT_URI, new String[]{"ProtectionEnable"}, null, null, null);

        int count = c.getCount();
        Log.e("ProtectionEnableCount", String.valueOf(count));

        while (c.moveToNext()) {
            Log.e(TAG, "ProtectionEnableForTMMS");
        }
        c.close();
    }

    /**
     * Starts the VPN only when all gates pass: a full unexpired license, a usable BSSID, the main
     * screen in the background, and the throttle window. Then, on a worker thread, the VPN must be
     * reported off and, for periodic checks, the other VPN must not be enabled. An expired license
     * shows the issue notification instead.
     */
    private void doInvokeVPN(final boolean regularCheck, final SecurityWiFiResult output) {

        if (!LicenseManager.isUnexpiredFullLicense(this)) {
            Log.d(TAG, "doInvokeVPN: license expired");
            notifyWifiIssue(this);
            return;
        }

        // A null BSSID or the all-zero placeholder address is treated as unknown Wi-Fi, and no VPN
        // is started for it.
        if ((output.bssid == null) || (output.bssid.equals("02:00:00:00:00:00"))) {
            Log.d("doInvokeVPN on unknown Wi-Fi, skip it");
            return;
        }

        if (!TMPWPApplication.isTMPWPMainInForeground) {
            long now = System.currentTimeMillis();
            Log.d("connectTimestamp:", String.valueOf(connectTimestamp));
            Log.d("now:", String.valueOf(now));
            // Shares the timestamp with stopVPN. For example, a stop accepted at 5000 ms followed
            // by a start at 5001 ms gives a gap of 1, which is not greater than ONE, so the start
            // is dropped.
            if (now - connectTimestamp > ONE) {
                connectTimestamp = now;

                // The status query and the provider scan in isTMMSVPNEnabled run on a new thread
                // so they stay off the receiver's thread.
                new Thread(() -> YamatoCloudVPN.getStatus(this, (success, state) -> {
                    Log.d(TAG, "getStatus: " + String.valueOf(state));

                    boolean vpnCheck = true;
                    if (regularCheck) {
                        vpnCheck = !isTMMSVPNEnabled(this);
                    }

                    // Foreground state is checked again because the user may have opened the main
                    // screen while the status was being fetched.
                    if (state.isOff() && vpnCheck && !TMPWPApplication.isTMPWPMainInForeground) {
                        certificateCheckBeforeStartVpn();
                    }
                })).start();
                Log.e(TAG, "doInvokeVPN!!");
            } else {
                Log.d(TAG, "doInvokeVPN But two events are too closed");
            }
            Log.d(TAG, "doInvokeVPN ... main activity is in background");
        } else {
            Log.d(TAG, "don't doInvokeVPN ... main activity running");
        }
    }

    /**
     * Starts the VPN at once when all certificates are present. Otherwise it clears the
     * certificate files and chains three network steps: the service invocation, the certificate
     * chain download and the gateway list. The VPN starts only if the last step succeeds. Any
     * failed step throws, which skips the later steps and reports an unsuccessful gateway-list
     * event.
     */
    private void certificateCheckBeforeStartVpn() {
        Log.d(TAG, "certificateCheckBeforeStartVpn");

        if (!YamatoCertManager.isAllCertsReady(this)) {
            Log.d(TAG, "certificateCheckBeforeStartVpn not ready");
            EventHelper.getInstanse().sendEvent("EV_Cert_Not_Ready");
            // The old files are cleared first so a partial set cannot stay behind next to the new
            // download.
            YamatoCertManager.clearAllFiles(this);
            Disposable d = njm.invokeMavenV2(false, TAG)
                    .flatMap(success -> {
                        if (!success) {
                            throw new RuntimeException("Invoke maven failed");
                        }

                        Log.d(TAG, "need download cert for " + deviceId);
                        return this.retrofitYamatoTask.startDownloadCertsChain(deviceId, deviceId, GlobalConstraints.isJPBuild());
                    })
                    .flatMap(success -> {
                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("success", success);
                        EventHelper.getInstanse().sendEvent("EV_Cert_Download", bundle);

                        if (!success) {
                            throw new RuntimeException("Failed to download certs");
                        }

                        Log.d(TAG, "get gatewayList for " + deviceId);
                        return this.retrofitYamatoTask.getGatewayList(deviceId, deviceId);
                    })
                    .subscribe(result -> {
                        Log.d(TAG, "certificateCheckBeforeStartVpn: " + result.message);
                        final Bundle bundle = new Bundle();
                        bundle.putString("message", result.message);
                        bundle.putBoolean("success", result.isSuccessful());
                        EventHelper.getInstanse().sendEvent("EV_Get_GatewayList", bundle);

                        if (result.isSuccessful()) {
                            startVPN();
                        }
                    }, throwable -> {
                        Log.e(TAG, "certificateCheckBeforeStartVpn: " + throwable.getMessage(), throwable);
                        final Bundle bundle = new Bundle();
                        bundle.putString("message", throwable.getMessage());
                        bundle.putBoolean("success", false);
                        EventHelper.getInstanse().sendEvent("EV_Get_GatewayList", bundle);
                    });
            // Tracked so onDestroy can clear the chain. Results arriving after that no longer call
            // startVPN.
            mDisposables.add(d);
        } else {
            Log.d(TAG, "certificateCheckBeforeStartVpn ready -> startVPN");

            startVPN();
        }
    }

    /**
     * Asks the cloud VPN service to start by sending it an intent, then sends an "Auto_ON_VPN"
     * event about the current network. The VPN state that follows arrives later through the
     * VPN-state broadcast.
     */
    private void startVPN() {
        // The prepare result is only logged. This method does not act on it when user consent is
        // still needed.
        Log.d(TAG, "prepare: " + VpnService.prepare(getApplicationContext()));
        Log.d(TAG, "... startVPN");

        Intent vpnIntent = new Intent(this, YamatoCloudVpnService.class);

        Bundle extras = new Bundle();
        // command 2: start
        extras.putInt("com.pelsavio.cloud.vpn.command.INTENT", 2);

        // One build type always uses the smart cloud type; other builds use the protocol saved in
        // preferences.
        if (GlobalConstraints.isJPBuild()) {
            extras.putString("KEY_VPN_CLOUD_TYPE", "VPN_CLOUD_TYPE_SMART");
        } else {
            extras.putString("KEY_VPN_CLOUD_TYPE", TMPWPPrefUtils.getProtocolType(this));
        }
        extras.putString("KEY_DEVICE_ID", PreferenceHelper.getInstance(this).uid());

        vpnIntent.putExtras(extras);

        Utils.startServiceWrapper(this, vpnIntent);

        Bundle rrvBundle = new Bundle();
        rrvBundle.putString("name", "Auto_ON_VPN");

        if (this.obj != null) {
            if (this.obj.ssid != null) {
                rrvBundle.putString("ssid", this.obj.ssid);
            }
            if (this.obj.bssid != null) {
                rrvBundle.putString("bssid", this.obj.bssid);
            }

            boolean isSecure = false;
            // isSecure is reported as "1" only for authType 50. Any other value, including the -1
            // default when the broadcast lacks it, is reported as "0".
            if (this.obj.authType == 50) {
                isSecure = true;
            }

            if(isSecure) {
                rrvBundle.putString("isSecure", "1");
            } else {
                rrvBundle.putString("isSecure", "0");
            }
        }
        EventHelper.getInstanse().sendEvent("EV_WiFi_Connect", rrvBundle);
    }

    /**
     * Asks the cloud VPN service to stop, but only when the main screen is in the background, the
     * throttle window has passed, and the status call reports the VPN enabled. Otherwise it does
     * nothing.
     */
    private void stopVPN() {
        if (!TMPWPApplication.isTMPWPMainInForeground) {
            long now = System.currentTimeMillis();
            if (now - connectTimestamp > ONE) {
                connectTimestamp = now;

                // Unlike doInvokeVPN, this status call is made on the calling thread, not a new
                // one.
                YamatoCloudVPN.getStatus(this, (vpnEnabled, state) -> {
                    Log.d(TAG, "stopVPN, vpn state: " + vpnEnabled);
                    if (vpnEnabled) {
                        Bundle extras = new Bundle();
                        // command 3: stop
                        extras.putInt("com.pelsavio.cloud.vpn.command.INTENT", 3);

                        Intent stopIntent = new Intent(TMPWPWiFiService.this, YamatoCloudVpnService.class);
                        stopIntent.putExtras(extras);

                        Utils.startServiceWrapper(TMPWPWiFiService.this, stopIntent);

                        Log.d(TAG, "STOP VPN SERVICE");
                    }
                });
            } else {
                Log.d(TAG, "...stopVPN But two events are too closed");
            }
            Log.d(TAG, " stop ... main activity is in background");
        } else {
            Log.d(TAG, " don't stop ... main activity running");
        }
    }

    /**
     * True only for a network-state broadcast while the VPN is connected and the SSID differs.
     * TextUtils.equals treats two nulls as equal. For example, "Home" to "Cafe" gives true; an
     * alarm broadcast or "Home" to "Home" gives false.
     */
    private boolean shouldDisconnectVPNOnNetworkChange(final String action,
            final String prevSsid, final String currSsid) {
        return "com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION".equals(action) && isVPNConnected &&
                !TextUtils.equals(prevSsid, currSsid);
    }

    /**
     * Falls back to unknown when no network has been recorded. In that case neither scan branch
     * runs and the receiver only logs the type.
     */
    private int getDefaultNetworkType() {
        // 1: Wi-Fi, 2: mobile, 3: unknown
        return (this.obj == null) ? 3 :
                (this.obj.isMobile() ? 2 :
                        1);
    }

    /**
     * Scans every installed package for a provider whose authority contains the marker and ends in
     * ".provider.vpn". It queries that provider's vpnstate path and reads the first row that has a
     * vpn_state column. "1" means enabled. When several providers match, the last one read
     * decides. Any exception leaves the result false.
     */
    public static boolean isTMMSVPNEnabled(final Context context) {
        final String URI_SUFFIX = ".provider.vpn";
        boolean vpnEnabled = false;
        try {
            for (PackageInfo info : context.getPackageManager()
                    .getInstalledPackages(PackageManager.GET_PROVIDERS)) {
                if (info.providers == null) {
                    continue;
                }
                for (ProviderInfo p : info.providers) {
                    if (p.authority == null || !p.authority.contains("tmmspersonal")) {
                        continue;
                    }
                    if (p.authority.endsWith(URI_SUFFIX)) {
                        String uriString = "content://" + p.authority + "/vpnstate";
                        Uri uri = Uri.parse(uriString);
                        // The query may return null, for example when the provider is not
                        // reachable. Such providers are skipped and do not change the result.
                        Cursor cursor = context.getContentResolver().query(uri, null, null, null,
                                null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                final int VPNSTATE_COLUMN_INDEX = cursor.getColumnIndex("vpn_state");
                                if (VPNSTATE_COLUMN_INDEX < 0) {
                                    continue;
                                }
                                String vpnState = cursor.getString(VPNSTATE_COLUMN_INDEX);
                                Log.d(TAG, "get " + uri + ": " + vpnState);
                                vpnEnabled = "1".equals(vpnState);
                                // Only the first row with the column is read for each provider.
                                break;
                            }
                            cursor.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get vpn status error", e);
        }

        Log.d(TAG, "isTMMSVPNEnabled: " + vpnEnabled);
        return vpnEnabled;
    }
}
