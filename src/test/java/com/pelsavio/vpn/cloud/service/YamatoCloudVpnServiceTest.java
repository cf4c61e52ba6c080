/*
 * Runs YamatoCloudVpnService through its start and stop commands. command builds the intent as
 * TMPWPWiFiService sends it, creates the service on the first call and reuses it after that;
 * runUntil idles the main looper until a broadcast state is reached. Each test then reads the
 * VPN_STATE_ACTION broadcast history, the VPNStateEvents this instance gets from EventBus, the
 * protection flag row in ProtectionMetaData and notification 784. The WireGuard test also reads
 * the backend's tunnel and config by reflection. setUp starts StubServers, resets the Retrofit
 * singleton, registers with EventBus and creates TMPWPWiFiService; tearDown unregisters.
 */
package com.pelsavio.vpn.cloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.pelsavio.provider.ProtectionMetaData;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.event.VPNStateEvent;
import com.pelsavio.wifiprotection.service.TMPWPWiFiService;
import com.wireguard.android.backend.Backend;
import com.wireguard.config.Config;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cloud VPN service started as TMPWPWiFiService starts it once the licence check let it
 * (command 2 with a cloud type, command 3), against the VPN cloud stand-in; the app's Wi-Fi
 * service takes the state it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class YamatoCloudVpnServiceTest {
    /**
     * Package put in the split-tunnelling exclusions, expected back in the WireGuard interface
     * config.
     */
    private static final String MAIL = "com.example.mail";
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * VPN states from VPNStateEvent, in the order EventBus delivers them.
     */
    private final List<Integer> mEvents = new ArrayList<>();
    /**
     * Created by the first command call and kept, so the stop command reaches the same service
     * instance.
     */
    private ServiceController<YamatoCloudVpnService> mVpn;

    @Before
    public void setUp() {
        StubServers.start();
        // The singleton keeps the context of the first caller, an earlier test's application.
        ReflectionHelpers.setStaticField(RetrofitYamatoTaskImpl.class, "mInstance", null);
        EventBus.getDefault().register(this);
        // The Wi-Fi service is only built and created here, never started.
        Robolectric.buildService(TMPWPWiFiService.class).create();
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is process-wide, so unregistering keeps this instance from
        // receiving a later test's events.
        EventBus.getDefault().unregister(this);
        // Starts the servers again after a test that stopped them, such as
        // aFailedCertificateDownloadEndsDisconnected.
        StubServers.start();
    }

    @Subscribe
    public void onVPNStateEvent(VPNStateEvent event) {
        // Under @Subscribe's default thread mode, the event arrives on the thread that posted it.
        mEvents.add(event.getVpnState());
    }

    @Test
    public void wireGuardConnectsWithTheGatewaysTemplateAndDisconnects() throws Exception {
        PreferenceUtils.setCurrentVPNGateway(mApp, "jp");
        PreferenceUtils.setSplitTunnelingState(mApp, true);
        PreferenceUtils.setExcludedApps(mApp, Collections.singleton(MAIL));
        PreferenceUtils.setAdBlock(mApp, true);
        // With the changed mark set, the start is expected to send the ad-block setting, as
        // checked through FEATURE_UPDATE_ACTION below.
        PreferenceUtils.setAdBlockChanged(mApp, true);

        command(2, "VPN_CLOUD_TYPE_WG");
        assertTrue(runUntil(() -> lastState() == 17));
        // mWGManager and its backend are private fields, so they are reached by reflection.
        Backend device = ReflectionHelpers.getField(ReflectionHelpers.getField(mVpn.get(), "mWGManager"), "backend");
        // The tunnel is named after the region set as the current gateway.
        assertEquals(Collections.singleton("jp"), device.getRunningTunnelNames());
        Config config = ReflectionHelpers.getField(device, "currentConfig");
        // The first peer's endpoint is the host for region jp.
        assertEquals("jp.wg.cloud.example", config.getPeers().get(0).getEndpoint().get().getHost());
        assertEquals(Collections.singleton(MAIL), config.getInterface().getExcludedApplications());
        // The flag is stored encrypted, so it is compared with TmEncrypt's output for "1" rather
        // than with plain text.
        assertEquals(TmEncrypt.encryptStr("1", 1), protectionFlag());
        // Exactly one event, state 17, has arrived by this point.
        assertEquals(Collections.singletonList(17), mEvents);
        assertNotNull(notification());
        // The changed ad-block setting went to the cloud on the way.
        Intent feature = broadcast("com.pelsavio.vpn.cloud.FEATURE_UPDATE_ACTION");
        assertTrue(feature.getBooleanExtra("success", false) && feature.getBooleanExtra("enabled", false));
        // Sending the setting clears the changed mark.
        assertFalse(PreferenceUtils.isAdBlockChanged(mApp));

        // Command 3 with no cloud type is the stop command.
        command(3, null);
        assertTrue(runUntil(() -> lastState() == 18));
        assertTrue(device.getRunningTunnelNames().isEmpty());
        assertEquals(TmEncrypt.encryptStr("0", 1), protectionFlag());
        assertEquals(18, (int) mEvents.get(mEvents.size() - 1));
        // null means notification 784 is no longer posted.
        assertNull(notification());
    }

    @Test
    public void smartTakesOpenVpnWhereTheRegionHasNoWireGuardGateway() throws Exception {
        PreferenceUtils.setCurrentVPNGateway(mApp, "sg");
        command(2, "VPN_CLOUD_TYPE_SMART");
        // Region sg has no WireGuard gateway, and the test waits for state 18 after the OpenVPN
        // attempt.
        assertTrue(runUntil(() -> lastState() == 18));
        // The region's OpenVPN profile came from the cloud and went to the binary with the
        // device's certificates; the binary is the device's, which this host lacks, so the engine
        // fails as the code reports it.
        String config = YamatoCertManager.readFile(mApp, new File(mApp.getCacheDir(), "android.conf").getPath());
        assertTrue(config.contains("remote sg.ovpn.cloud.example 1194"));
        // The certificate is written inline in PEM form, and no YMT_CLT_KEY text remains in the
        // file.
        assertTrue(config.contains("<cert>\n-----BEGIN CERTIFICATE-----") && !config.contains("YMT_CLT_KEY"));
        Intent last = broadcast("com.pelsavio.vpn.cloud.VPN_STATE_ACTION");
        // Error code 2 and protocol 2 are the values broadcast when the OpenVPN start fails.
        assertEquals(2, last.getIntExtra("VPN_ERROR_CODE", -1));
        assertEquals(2, last.getBundleExtra("VPN_DETAILS").getInt("VPN_PROTOCOL"));
        assertFalse(states().contains(17));
    }

    @Test
    public void aFailedCertificateDownloadEndsDisconnected() throws Exception {
        // With the servers stopped, the certificate download cannot complete.
        StubServers.stop();
        command(2, "VPN_CLOUD_TYPE_WG");
        assertTrue(runUntil(() -> lastState() == 18));
        // Error code 3 here, where the OpenVPN failure above gives 2.
        assertEquals(3, broadcast("com.pelsavio.vpn.cloud.VPN_STATE_ACTION").getIntExtra("VPN_ERROR_CODE", -1));
        assertFalse(YamatoCertManager.isAllCertsExistByPkgName(mApp));
        assertEquals(TmEncrypt.encryptStr("0", 1), protectionFlag());
    }

    /** The start command, as TMPWPWiFiService.startVPN and stopVPN send it. */
    private void command(int command, String cloudType) {
        Intent intent = new Intent(mApp, YamatoCloudVpnService.class)
                .putExtra("com.pelsavio.cloud.vpn.command.INTENT", command).putExtra("KEY_DEVICE_ID", "device-1");
        // The stop command carries no cloud type.
        if (cloudType != null) {
            intent.putExtra("KEY_VPN_CLOUD_TYPE", cloudType);
        }
        if (mVpn == null) {
            mVpn = Robolectric.buildService(YamatoCloudVpnService.class, intent).create();
        }
        // Every start uses start ID 1.
        mVpn.withIntent(intent).startCommand(0, 1);
    }

    private Intent broadcast(String action) {
        // Returns the last broadcast with this action, or null if none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.pelsavio.vpn.cloud.VPN_STATE_ACTION".equals(intent.getAction())) {
                // A state broadcast without the extra counts as -1.
                states.add(intent.getIntExtra("VPN_STATE", -1));
            }
        }
        return states;
    }

    private int lastState() {
        List<Integer> states = states();
        // -1 when no state broadcast has been sent yet.
        return states.isEmpty() ? -1 : states.get(states.size() - 1);
    }

    private String protectionFlag() {
        try (Cursor c = mApp.getContentResolver().query(ProtectionMetaData.CONTENT_URI,
                new String[]{ProtectionMetaData.PrivateTable.CONTENT}, null, null, null)) {
            // Relies on the table holding a row; the CONTENT column of the first row is the flag.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private Notification notification() {
        // getNotification gives null once the notification has been cancelled.
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(784);
    }

    /**
     * Unlike the fragment test's runUntil, this one does not hand started services their commands,
     * since command delivers them to the VPN service directly.
     */
    private static boolean runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return true;
    }
}
