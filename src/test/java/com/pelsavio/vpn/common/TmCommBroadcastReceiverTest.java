/*
 * Tests how the module reacts to ACTION_BOOT_COMPLETED under Robolectric. Each test first stores
 * some state: the VPN mode, the current gateway, the feature mask, or an emptied owner table plus
 * an ASK_LATER broadcast. boot() then sends the broadcast and drains the main looper, so the
 * receiver has finished before anything is checked. nextModuleStart() takes started-service
 * intents off the shadow application's queue until one targets TmVpnCommService. The test then
 * compares the VPN_COMMAND extra that intent carried, or takes null to mean no start happened.
 */
package com.pelsavio.vpn.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.dryamato.helper.FeaturePolicyHelper;
import com.pelsavio.vpn.service.TmVpnCommService;
import com.pelsavio.vpn.service.TmVpnWatchdogService;
import com.pelsavio.vpn.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The VPN module's receiver at boot: it starts the module's service in the mode last used, or
 * asks the product the user put off.
 */
@RunWith(RobolectricTestRunner.class)
public class TmCommBroadcastReceiverTest {
    /**
     * The Robolectric application that gets the broadcasts and records every service start and
     * broadcast the receiver makes.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsTheLocalVpn() {
        certificatesDownloaded();
        PreferenceUtils.setVpnMode(mApp, 1);

        boot();
        assertEquals(1, nextModuleStart().getIntExtra("VPN_COMMAND", -1));
    }

    @Test
    public void bootRestartsTheCloudVpnOnlyForAnAutoRestartFeature() {
        certificatesDownloaded();
        PreferenceUtils.setCurrentVPNGateway(mApp, "gw.vpnservice.example");
        FeaturePolicyHelper features = FeaturePolicyHelper.getInstance(mApp);

        features.setAllFeatures(0x100); // secure apps: the VPN comes on with them, not at boot
        boot();
        // nextModuleStart() consumes the start queue here, so the check after the next boot sees
        // only intents from that boot.
        assertNull(nextModuleStart());

        features.setAllFeatures(0x40); // web threat protection
        boot();
        Intent start = nextModuleStart();
        // The mask is cleared before asserting, so a failing assertion does not leave this feature
        // set on the helper instance for later tests.
        features.setAllFeatures(0);
        assertEquals(2, start.getIntExtra("VPN_COMMAND", -1));
        assertEquals("gw.vpnservice.example", start.getStringExtra("KEY_VPN_GATEWAY"));
    }

    @Test
    public void withoutCertificatesBootAsksTheProductTheUserPutOff() throws Exception {
        // Emptying the owner table and skipping certificatesDownloaded() sends boot down the ask
        // path instead of a service start.
        VpnSqliteAdapter.getInstance(mApp).deleteVPNOwner();
        // The watchdog must exist for its receiver to take ASK_LATER, and the package that
        // broadcast carries is what boot later reports.
        Robolectric.buildService(TmVpnWatchdogService.class).create();
        mApp.sendBroadcast(new Intent("com.pelsavio.vpn.watchdog.ASK_LATER").putExtra("KEY_PRODUCT_PKG", "com.example.product"));
        shadowOf(Looper.getMainLooper()).idle();

        boot();
        Intent ask = null;
        // The disconnected broadcast is polled every 100 ms for up to 5 seconds, and the last
        // matching intent in the list wins.
        for (long end = System.currentTimeMillis() + 5000; ask == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
                if ("com.pelsavio.vpn.ui.VPN_DISCONNECTED".equals(sent.getAction())) {
                    ask = sent;
                }
            }
        }
        assertEquals("com.example.product", ask.getStringExtra("KEY_PRODUCT_PKG"));
        assertEquals("REBOOT", ask.getStringExtra("KEY_VPN_DISCONNECTED_TYPE"));
        // Once the ask has been sent, the ask-later-at-reboot popup flag must be off.
        assertFalse(PreferenceUtils.isAskLaterAtReboot(mApp).isPopup);
        assertNull(nextModuleStart());
    }

    /** What an earlier connection left: the certificates, and the user's consent to the VPN. */
    private void certificatesDownloaded() {
        // A null prepare result makes VpnService.prepare report that the user has already
        // consented.
        ShadowVpnService.setPrepareResult(null);
        // Saves one file per CERT_TYPE value, each with the same content.
        for (YamatoCertManager.CERT_TYPE type : YamatoCertManager.CERT_TYPE.values()) {
            YamatoCertManager.saveYamatoFile(mApp, "certificate", type);
        }
    }

    private void boot() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the receiver's onReceive, and anything it posts there,
        // before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextModuleStart() {
        // Intents that do not match are consumed and dropped, and intents without an explicit
        // component are skipped rather than dereferenced.
        for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && TmVpnCommService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }
}
