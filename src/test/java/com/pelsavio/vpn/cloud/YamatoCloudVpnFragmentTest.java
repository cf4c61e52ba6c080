/*
 * Runs YamatoCloudVpnFragment's IPsec start end to end. start attaches the fragment to a fresh
 * activity, records its state callbacks and starts the cloud VPN with a built profile. runUntil
 * pumps the main looper and hands each started service its start command. A v3 profile with
 * StubServers running must reach broadcast VPN state 17, with certificates stored and the
 * profile's gateway passed to YamatoCloudVpnService. An older profile must report callback state
 * 20, log error 553648134 and broadcast no VPN state.
 */
package com.pelsavio.vpn.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.pelsavio.stubs.StubServers;
import com.pelsavio.vpn.cloud.service.YamatoCloudVPNRemoteService;
import com.pelsavio.vpn.cloud.service.YamatoCloudVpnService;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The IPsec path of the VPN module's fragment: the device's certificates from the VPN cloud, then
 * the cloud VPN service with the profile's gateway, which strongSwan's charon (a device stand-in)
 * connects.
 */
@RunWith(RobolectricTestRunner.class)
public class YamatoCloudVpnFragmentTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Services created by runUntil, keyed by class name; each is built once per test, so later
     * start commands reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * States from vpnServiceStateChange, in the order they arrive.
     */
    private final List<Integer> mStates = new ArrayList<>();

    @Test
    public void ipsecConnectsWithTheDownloadedCertificates() throws Exception {
        StubServers.start();
        YamatoCloudVpnFragment fragment = start(profile(true));

        // lastVpnState reads the broadcast state, while state 20 is checked in the callback list.
        assertTrue(runUntil(() -> lastVpnState() == 17));
        assertNotNull(fragment.certExpirationDate(mApp));
        // getIntent gives the intent of the last start command runUntil handed to the service.
        Intent started = mServices.get(YamatoCloudVpnService.class.getName()).getIntent();
        assertEquals("gw.vpnservice.example", started.getStringExtra("KEY_VPN_GATEWAY"));
        // The callback never reported state 20, the state the failure test waits for.
        assertFalse(mStates.contains(20));
    }

    @Test
    public void aFailedCertificateDownloadReportsItsErrorAndStartsNoVpn() throws Exception {
        // The older profile fetches its certificates from its gateway, which can't be reached here.
        start(profile(false));

        assertTrue(runUntil(() -> mStates.contains(20)));
        // The error code is matched only as text inside a log message under that tag.
        assertTrue(ShadowLog.getLogsForTag("VpnErrorHandler").stream().anyMatch(log -> log.msg.contains("553648134")));
        // No VPN was started: the cloud VPN service reported no state.
        assertEquals(-1, lastVpnState());
    }

    private static YamatoVPNProfile profile(boolean v3) {
        YamatoVPNProfile profile = new YamatoVPNProfile();
        profile.isV3Profile = v3;
        profile.productType = 4;
        profile.deviceId = "device-1";
        profile.account = "user@account.example";
        profile.regionList = Collections.singletonList("jp");
        profile.cloudType = YamatoVPNProfile.VPN_CLOUD_TYPE_IPSEC;
        profile.setGateway("gw.vpnservice.example");
        return profile;
    }

    private YamatoCloudVpnFragment start(YamatoVPNProfile profile) {
        // The user allowed this app's VPN before.
        ShadowVpnService.setPrepareResult(null);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        YamatoCloudVpnFragment fragment = new YamatoCloudVpnFragment();
        // commitNow adds the fragment synchronously, so it is attached before the calls that
        // follow.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "vpn").commitNow();
        // tmVpnServiceReady is ignored, and only state changes are recorded.
        fragment.registerVPNStateCallback(new YamatoCloudVPNStateCb() {
            @Override
            public void tmVpnServiceReady(YamatoCloudVPNRemoteService service) {
            }

            @Override
            public void vpnServiceStateChange(int state) {
                mStates.add(state);
            }
        });
        // The start call must return 0 before any waiting begins.
        assertEquals(0, fragment.startCloudVpnService(profile, 0, 0));
        return fragment;
    }

    private int lastVpnState() {
        int state = -1;
        // Scans every broadcast in send order, so the last VPN_STATE_ACTION wins; -1 remains when
        // there is none.
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.pelsavio.vpn.cloud.VPN_STATE_ACTION".equals(intent.getAction())) {
                state = intent.getIntExtra("VPN_STATE", -1);
            }
        }
        return state;
    }

    /** Runs the main looper and, as Android does, each service the app starts. */
    private boolean runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // done is checked before each pass, so a condition that already holds returns at once
        // without idling.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started = shadowOf(mApp).getNextStartedService(); started != null;
                 started = shadowOf(mApp).getNextStartedService()) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> service = mServices.get(name);
                if (service == null) {
                    // A service is built with its first start intent and created once; later
                    // starts only call startCommand.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                    mServices.put(name, service);
                }
                // Every start uses start ID 1.
                service.withIntent(started).startCommand(0, 1);
            }
            // The pause gives threads other than the main looper time to progress before the next
            // check.
            Thread.sleep(20);
        }
        return true;
    }
}
