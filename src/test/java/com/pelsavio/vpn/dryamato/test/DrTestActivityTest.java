/*
 * Drives the START VPN menu item of DrTestActivity against StubServers under the ServiceHost
 * shadow. setUp starts the servers and sets the device ID, storage permission and VPN consent. It
 * stores server 0 with its gateway, opens the activity and waits for mTmVpnService to be bound.
 * Finally it registers a handler on the TmVPNFrag fragment that records each message's what. One
 * test expects result 0, a connection to the stored gateway and a P12 file kept for it; the other
 * stops the servers and expects result 1 and no connection.
 */
package com.pelsavio.vpn.dryamato.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.pelsavio.service.ServiceHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.dryamato.DrYamatoVpnFragment;
import com.pelsavio.vpn.dryamatotest.R;
import com.pelsavio.vpn.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud VPN test screen: its menu's START VPN has the gateway stand-in issue the device's
 * certificates and starts the VPN through the module's service and the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class DrTestActivityTest {
    private static final String GATEWAY = "dev.vpn-service.example";
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so appends from the handler and reads in the wait conditions can
     * interleave.
     */
    private final List<Integer> mResults = new CopyOnWriteArrayList<>();
    private DrTestActivity mActivity;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // The device: its ID, storage allowed to the app, the app's VPN consented to.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c7e3b9d20f468");
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A null prepare result means no VPN consent dialog is needed.
        ShadowVpnService.setPrepareResult(null);
        // The gateway picked in the server list.
        PreferenceUtils.setVpnServer(mApp, 0);
        PreferenceUtils.setVpnServerKey(mApp, 0, GATEWAY);

        mActivity = Robolectric.setupActivity(DrTestActivity.class);
        // The activity binds to the module's service after it starts, and the test allows up to 10
        // s for the binding.
        assertTrue(ServiceHost.runUntil(() -> mActivity.mTmVpnService != null, 10000));
        // The certificate download's results, as a product hears them from the fragment.
        ((DrYamatoVpnFragment) mActivity.getFragmentManager().findFragmentByTag("TmVPNFrag"))
                .registerHandler(new Handler(Looper.getMainLooper(), msg -> mResults.add(msg.what)));
    }

    @Test
    public void startVpnGetsTheDeviceCertificatesAndConnectsToThePickedGateway() throws Exception {
        shadowOf(mActivity).clickMenuItem(R.id.menu_start_vpn);

        assertTrue(ServiceHost.runUntil(() -> isConnected(), 30000));
        // The first message is the certificate download's result, and 0 goes with a successful
        // connection.
        assertEquals(0, (int) mResults.get(0));
        assertEquals(GATEWAY, mActivity.mTmVpnService.getGateway());
        assertTrue(YamatoCertManager.isCertFileExist(mApp, GATEWAY, YamatoCertManager.CERT_TYPE.P12_FILE));
    }

    @Test
    public void startVpnWithTheGatewayUnreachableReportsTheTokenFailureAndStaysOff() throws Exception {
        // With the servers down the token request fails, and the finally block starts them again
        // for later tests.
        StubServers.stop();
        try {
            shadowOf(mActivity).clickMenuItem(R.id.menu_start_vpn);

            assertTrue(ServiceHost.runUntil(() -> !mResults.isEmpty(), 30000));
            assertEquals(1, (int) mResults.get(0));
            assertFalse(isConnected());
        } finally {
            StubServers.start();
        }
    }

    private boolean isConnected() {
        try {
            return mActivity.mTmVpnService.isVpnConnected();
        } catch (Exception e) {
            // Wrapped in an unchecked error so the lambdas given to runUntil can call it without a
            // checked exception.
            throw new AssertionError(e);
        }
    }
}
