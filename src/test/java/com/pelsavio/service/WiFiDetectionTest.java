/*
 * Checks how WiFiDetection rates a network. rate runs it on an SSID, a fixed BSSID and an auth
 * type, and pumps the main looper until its callback hands back a SecurityWiFiResult. The tests
 * then read the encryption code and the risk, success and captive flags. The auth types the tests
 * name open and WEP count as risks, the two secure ones succeed, and a hidden SSID is neither. A
 * Wi-Fi network marked as a captive portal is reported as captive but not fake.
 */
package com.pelsavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.pelsavio.service.WiFiDection.SecurityWiFiResult;
import com.pelsavio.vpn.cloud.utils.SSIDManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class WiFiDetectionTest {
    private static final String BSSID = "02:11:22:33:44:55";

    @Test
    public void encryptionDecidesWhetherANetworkIsARisk() throws Exception {
        // Auth type 50 is the one this test names open: it gives encryption code 0 and a risk, and
        // the run is not counted as successful.
        SecurityWiFiResult open = rate("\"Cafe\"", 50);
        assertEquals(0, open.isWiFiEncrypted);
        assertFalse(open.isSuccessful);
        assertTrue(open.isWiFiRiskWithoutUnknownWiFi);
        // The result is stored as the last detection, for the VPN state handling and the main screen.
        String stored = PreferenceHelper.getInstance(RuntimeEnvironment.getApplication()).getLastWiFiDetectionResult();
        // Both sides go through toJSONObject, so the stored string must round-trip to the same
        // fields as the returned result.
        assertEquals(open.toJSONObject().toString(), SecurityWiFiResult.convertDetectStringtoSecurityWiFiResult(stored).toJSONObject().toString());

        SecurityWiFiResult wep = rate("\"Cafe\"", 51);
        assertEquals(3, wep.isWiFiEncrypted);
        assertTrue(wep.isWiFiRiskWithoutUnknownWiFi);

        for (int secure : new int[]{53, 55}) {  // WPA2, WPA3
            SecurityWiFiResult result = rate("\"Home\"", secure);
            assertEquals(1, result.isWiFiEncrypted);
            assertTrue(result.isSuccessful);
        }
    }

    @Test
    public void aNetworkThatCantBeRatedIsNoRiskOfItsOwn() throws Exception {
        // Without location permission Android hides the SSID.
        SecurityWiFiResult hidden = rate("<unknown ssid>", 50);
        // Code 2 differs from the codes for open (0), WEP (3) and secure (1) networks.
        assertEquals(2, hidden.isWiFiEncrypted);
        assertFalse(hidden.isSuccessful);
        assertFalse(hidden.isWiFiRiskWithoutUnknownWiFi);
    }

    @Test
    public void aCaptivePortalIsFoundFromAndroidsNetworkState() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities portal = ShadowNetworkCapabilities.newInstance();
        shadowOf(portal).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(portal).addCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        // Only networks that already carry the Wi-Fi transport get the replaced capabilities, so
        // the portal flag lands on the Wi-Fi network.
        for (Network network : cm.getAllNetworks()) {
            if (cm.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                shadowOf(cm).setNetworkCapabilities(network, portal);
            }
        }

        SecurityWiFiResult result = rate("\"Hotel\"", 53);
        assertTrue(result.isCaptive);
        // Robolectric's WebView loads no page, so the portal gives no verdict and is not judged fake.
        assertFalse(result.isFakeCaptive);
        assertTrue(result.isSuccessful);
    }

    private static SecurityWiFiResult rate(String ssid, int authType) throws InterruptedException {
        AtomicReference<SecurityWiFiResult> out = new AtomicReference<>();
        new WiFiDetection(out::set).execute(new SSIDManager.WiFiInfoObject(ssid, BSSID, authType));
        // If the callback has not fired within these 20 seconds, out still holds null and rate
        // returns null.
        long end = System.currentTimeMillis() + 20000;  // beyond the portal check's wait
        while (out.get() == null && System.currentTimeMillis() < end) {
            // Idling runs work posted to the main thread, and the short sleep gives other threads
            // time between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return out.get();
    }
}
