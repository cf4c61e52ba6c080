/*
 * Tests the Wi-Fi protection service from end to end, using Robolectric shadows in place of the
 * phone's network, alarms, notifications and job threads. Most tests put the phone on a network
 * with joinWiFi and accept the EULA with startAfterEula, which builds and runs every service that
 * was asked to start. They then drive the main looper and the JobHost shadow with runUntil until a
 * notification, a broadcast or a job result appears. Other tests reach the service directly:
 * through reflection, through its repeating alarm, or through VPN state broadcasts whose effect is
 * read back from the protection content provider. The EULA flag outlives each test, so tearDown
 * clears it.
 */
package com.pelsavio.wifiprotection.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelsavio.provider.ProtectionMetaData;
import com.pelsavio.service.JobHost;
import com.pelsavio.service.JobStore;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.ServiceConfig;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The Wi-Fi protection path as the app runs it: MainReceiver starts the services after the EULA,
 * WiFiStateService reports the Wi-Fi that Robolectric's shadows put the phone on, and
 * TMPWPWiFiService rates it and acts. No full licence is held, as for a new user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class TMPWPWiFiServiceTest {
    /**
     * One BSSID is used for the connection info, the scan result and the trust entry, so all three
     * name the same access point.
     */
    private static final String BSSID = "02:11:22:33:44:55";
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Recent Android versions hide the connected SSID and the scan results from apps that lack
        // location permission, so the permissions are granted before anything runs.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** PreferenceHelper keeps its first context for the whole run, so the EULA's answer would outlive the test. */
    @After
    public void tearDown() {
        PreferenceHelper.getInstance(mApp).setEulaAccepted(false);
    }

    @Test
    public void joiningAnOpenNetworkWithoutAFullLicenceShowsTheIssueNotification() throws Exception {
        // The network is set before the services start. joinWiFi's connectivity broadcast is
        // sticky, so receivers that register later still get it.
        joinWiFi("CafeFree", "[ESS]", WifiInfo.SECURITY_TYPE_OPEN);
        startAfterEula();

        // runUntil stops after 30 seconds of wall time and returns false, so a missing
        // notification fails the assertion instead of hanging the test.
        assertTrue(runUntil(() -> notification() != null));
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).contains("security issues"));
        // Drains every service start recorded during the run and checks that none of them targeted
        // the cloud VPN service.
        for (Intent started = shadowOf(mApp).getNextStartedService(); started != null;
             started = shadowOf(mApp).getNextStartedService()) {
            assertFalse(YamatoCloudVpnService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void aTrustedNetworkIsLeftAlone() throws Exception {
        // The SSID is written in quotes, the form WifiInfo.getSSID returns for a UTF-8 name. It is
        // paired with the same BSSID that joinWiFi uses.
        new SSIDManager(mApp).addTrustBSSID(new SSIDManager.WiFiInfoObject("\"CafeFree\"", BSSID, 50));
        joinWiFi("CafeFree", "[ESS]", WifiInfo.SECURITY_TYPE_OPEN);
        startAfterEula();

        // Waits for the check's finish broadcast rather than for a notification, so the absence
        // asserted below is observed after the check has run, not before it starts.
        assertTrue(runUntil(this::checkFinished));
        assertNull(notification());
    }

    @Test
    public void theAlwaysOnListTakesAnUnratedNetworkOnTheVpnPath() throws Exception {
        // Quoted, like the trusted SSID above, to match the form WifiInfo reports.
        new SSIDManager(mApp).addAlwaysOnSSID("\"Office\"");
        // No scan result: its security can't be rated, so off the list nothing would happen.
        joinWiFi("Office", null, WifiInfo.SECURITY_TYPE_UNKNOWN);
        startAfterEula();

        // Without a full licence the VPN path ends in the issue notification, not in a VPN.
        assertTrue(runUntil(() -> notification() != null));
    }

    @Test
    public void theChosenProtocolReachesTheVpnStart() throws Exception {
        // The choice as Settings stores it. The try begins behind the licence check, at the VPN
        // start that doInvokeVPN reaches once the licence and the certificates are there.
        TMPWPPrefUtils.setProtocolType(mApp, "VPN_CLOUD_TYPE_OVPN");
        // The service is only created, without the EULA path, so the VPN start below is the only
        // work under test.
        TMPWPWiFiService service = Robolectric.buildService(TMPWPWiFiService.class).create().get();
        // startVPN is not public, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(service, "startVPN");

        Intent vpn;
        // Skips earlier service starts until the one whose command extra is 2. If no such start
        // exists, vpn ends as null and the next assertion throws.
        do {
            vpn = shadowOf(mApp).getNextStartedService();
        } while (vpn != null && vpn.getIntExtra("com.pelsavio.cloud.vpn.command.INTENT", 0) != 2);
        assertEquals(YamatoCloudVpnService.class.getName(), vpn.getComponent().getClassName());
        // The protocol string stored in preferences must arrive unchanged in the VPN start's
        // extras.
        assertEquals("VPN_CLOUD_TYPE_OVPN", vpn.getStringExtra("KEY_VPN_CLOUD_TYPE"));
    }

    @Test
    public void theTwoMinuteAlarmChecksTheWiFiAgain() throws Exception {
        joinWiFi("CafeFree", "[ESS]", WifiInfo.SECURITY_TYPE_OPEN);
        // Creating the service is enough to schedule its repeating check, so no EULA or service
        // start is needed here.
        Robolectric.buildService(TMPWPWiFiService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm check = alarms.peekNextScheduledAlarm();
        // 120000 ms is the two-minute repeat interval.
        assertEquals(120000, check.getIntervalMs());

        // Firing delivers the alarm's PendingIntent. Because the network is open and no full
        // licence is held, the check ends in the issue notification.
        alarms.fireAlarm(check);
        assertTrue(runUntil(() -> notification() != null));
    }

    @Test
    public void theVpnStateReachesTheProtectionProvider() {
        Robolectric.buildService(TMPWPWiFiService.class).create();
        // The provider stores the flag encrypted, so each expected value is built with the same
        // TmEncrypt call and mode 1 rather than compared as plain text.
        vpnState(17);
        assertEquals(TmEncrypt.encryptStr("1", 1), protectionFlag());
        vpnState(18);
        assertEquals(TmEncrypt.encryptStr("0", 1), protectionFlag());
    }

    @Test
    public void aJobQueuedWithoutNetworkRunsWhenTheNetworkReturns() throws Exception {
        StubServers.start();
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the account query below is parked in WAITNETWORK status instead
        // of running.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The returned job ID is what the store is later checked for, once the job has run.
        String jobID = NetworkJobManager.getInstance(mApp).QueryAccountInfoByConsumerAccountID(true, "c0ffee", "token");
        JobStore store = JobStore.getInstance(mApp);
        assertTrue(JobHost.runUntil(() -> !store.getAllMemoryJobForStatus(ServiceConfig.STATUS_WAITNETWORK).isEmpty(), 10000));

        // Joining any Wi-Fi gives the phone an active network again, which is the condition the
        // parked job waits for.
        joinWiFi("Home", "[WPA2-PSK-CCMP][ESS]", WifiInfo.SECURITY_TYPE_PSK);
        startAfterEula();
        // The job leaves the store once it has run. The account it fetched from the stub servers
        // is then in the preferences.
        assertTrue(runUntil(() -> !store.hasJob(jobID)));
        assertEquals("c0ffee@account.example", PreferenceHelper.getInstance(mApp).account());
    }

    /** Puts the phone on a Wi-Fi network, as Android reports it, with the given scan capabilities (null: not scanned). */
    private void joinWiFi(String ssid, String capabilities, int securityType) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected TYPE_WIFI NetworkInfo makes ConnectivityManager report an active Wi-Fi
        // network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(BSSID);
        // setCurrentSecurityType is not public API, so it is set through reflection.
        ReflectionHelpers.callInstanceMethod(info, "setCurrentSecurityType", ClassParameter.from(int.class, securityType));
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        // A null capabilities string means an empty scan list, leaving nothing to rate the
        // network's security from. The last two arguments are the scan's signal level and
        // frequency.
        shadowOf(wifi).setScanResults(capabilities == null ? Collections.emptyList() : Collections.singletonList(
                ShadowScanResult.newInstance(ssid, BSSID, capabilities, -50, 2412)));
        // A sticky broadcast stays available, so receivers registered after this call still get
        // it.
        mApp.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The EULA's end, then Android's part: the services MainReceiver starts are created. */
    private void startAfterEula() {
        // The flag is set before the broadcast, so the receiver finds the EULA accepted when it
        // handles EULA_FINISH.
        PreferenceHelper.getInstance(mApp).setEulaAccepted(true);
        // setPackage limits delivery to this app's own receivers, and the category must match the
        // one the receiver expects.
        mApp.sendBroadcast(new Intent("com.pelsavio.wifiprotection.EULA_FINISH")
                .addCategory(mApp.getPackageName()).setPackage(mApp.getPackageName()));
        // Running the main looper delivers the broadcast, and the receiver's service starts are
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService calls, so each one is built and run here. Starts
        // made by these services join the same queue and are drained by this loop as well.
        for (Intent started = shadowOf(mApp).getNextStartedService(); started != null;
             started = shadowOf(mApp).getNextStartedService()) {
            try {
                // create then startCommand runs onCreate and onStartCommand with flags 0 and start
                // ID 1, handing the service its starting intent.
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A recorded start naming a class that cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    private void vpnState(int state) {
        Bundle details = new Bundle();
        // The details bundle carries a protocol value of 1. The empty retry bundle gives the
        // receiver every extra it reads.
        details.putInt("VPN_PROTOCOL", 1);
        mApp.sendBroadcast(new Intent("com.pelsavio.vpn.cloud.VPN_STATE_ACTION").setPackage(mApp.getPackageName())
                .putExtra("VPN_STATE", state).putExtra("VPN_DETAILS", details).putExtra("VPN_RETRY_INFO", new Bundle()));
        // The broadcast is handled only when the main looper runs, so the flag is in the provider
        // once this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String protectionFlag() {
        try (Cursor c = mApp.getContentResolver().query(ProtectionMetaData.CONTENT_URI,
                new String[]{ProtectionMetaData.PrivateTable.CONTENT}, null, null, null)) {
            // Exactly one row is expected; a missing or duplicated flag fails here before its
            // value is read.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The issue notification is looked up by ID 784 on the shadow NotificationManager. null
        // means it has not been posted.
        return shadowOf(nm).getNotification(784);
    }

    private boolean checkFinished() {
        // The shadow application keeps every broadcast sent, so a finish broadcast sent before
        // this call still counts.
        return shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> TMPWPWiFiService.WIFI_CHECK_FINISH.equals(i.getAction()));
    }

    /** Runs the main looper, its clock with it, and the job host, while the app works. */
    private static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time, separate from the looper's shadow clock, which idleFor
        // advances.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Advancing the shadow clock 100 ms per round lets delayed messages and alarms come
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Runs the job work that JobHost has queued.
            JobHost.deliver();
            // The short sleep gives background threads real time to finish between rounds.
            Thread.sleep(20);
        }
        return true;
    }
}
