package com.pelsavio.service;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pelsavio.mainui.DummyActivity;
import com.pelsavio.service.WiFiDection.DetectionInterface;
import com.pelsavio.service.WiFiDection.SecurityWiFiResult;
import com.pelsavio.util.Log;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.utils.WiFiHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Rates the Wi-Fi network that TMPWPWiFiService hands to execute and gives the SecurityWiFiResult
 * back to the DetectionInterface on the main thread. The result is also stored as the last
 * detection, which the VPN state handling and the main screen read.
 * <ul>
 * <li>isWiFiEncrypted: 0 open (auth type 50), 3 WEP (51), 1 WPA, WPA2, 802.1X or WPA3 (52 to 56),
 * and 2 for a network that can't be rated: its SSID is hidden from the app (no location
 * permission) or its auth type is unknown, also to WiFiHelper.</li>
 * <li>isCaptive: Android found a captive portal on the Wi-Fi network. When a screen of the app is
 * up to load the portal's page in, FakeCaptiveDetectWebViewClient tries a test password on it; a
 * portal that takes it is fake.</li>
 * <li>isSuccessful: the network is on the trust list (by BSSID), or it is encrypted and has no
 * fake portal. isWiFiRiskWithoutUnknownWiFi: not successful, leaving out networks that can't be
 * rated.</li>
 * </ul>
 */
public class WiFiDetection extends AsyncTask<SSIDManager.WiFiInfoObject, Void, SecurityWiFiResult> {
    private static final String TAG = "WiFiDetection";

    /**
     * The connectivity check page; on a captive network the portal answers it with its sign-in
     * page.
     */
    private static final String CAPTIVE_CHECK_URL = "http://connectivitycheck.gstatic.com/generate_204";
    private static final long FAKE_CAPTIVE_TIMEOUT_MS = 10000;

    private final DetectionInterface mDelegate;

    public WiFiDetection(DetectionInterface delegate) {
        mDelegate = delegate;
    }

    @Override
    protected SecurityWiFiResult doInBackground(SSIDManager.WiFiInfoObject... params) {
        Context context = Global.get(AppKeys.KeyAppContext);
        SSIDManager.WiFiInfoObject wifi = params[0];
        SecurityWiFiResult result = new SecurityWiFiResult();
        if (wifi.ssid != null) {
            result.ssid = wifi.ssid;
        }
        if (wifi.bssid != null) {
            result.bssid = wifi.bssid;
        }
        result.checkTime = System.currentTimeMillis();
        // The alarm's check carries no auth type: it is read for the connected network then.
        int authType = wifi.authType;
        if (authType < 50) {
            authType = WiFiHelper.getWiFiAuthType(wifi.bssid, context);
        }
        result.WiFiAuthType = authType;

        if (TextUtils.isEmpty(wifi.ssid) || WifiManager.UNKNOWN_SSID.equals(wifi.ssid)) {
            result.isWiFiEncrypted = 2;
        } else if (authType == 50) {
            result.isWiFiEncrypted = 0;
        } else if (authType == 51) {
            result.isWiFiEncrypted = 3;
        } else if (authType >= 52 && authType <= 56) {
            result.isWiFiEncrypted = 1;
        } else {
            result.isWiFiEncrypted = 2;
        }

        result.isCaptive = isCaptivePortal(context);
        if (result.isCaptive) {
            result.isFakeCaptive = isFakeCaptive(wifi);
        }

        boolean trusted = new SSIDManager(context).isBSSIDExistInTrustList(wifi);
        result.isSuccessful = trusted || (result.isWiFiEncrypted == 1 && !result.isFakeCaptive);
        result.isWiFiRiskWithoutUnknownWiFi = !result.isSuccessful && result.isWiFiEncrypted != 2;

        PreferenceHelper.getInstance(context).setLastWiFiDetectionResult(result.toJSONObject().toString());
        return result;
    }

    @Override
    protected void onPostExecute(SecurityWiFiResult result) {
        mDelegate.processFinish(result);
    }

    private static boolean isCaptivePortal(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A portal's Wi-Fi is not validated, so it need not be the default network.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the portal's page in a WebView of the app's open screen and waits for the client's
     * verdict; with no screen up, or no verdict in time, the portal counts as real.
     */
    private static boolean isFakeCaptive(SSIDManager.WiFiInfoObject wifi) {
        final Activity host = DummyActivity.getInstance() != null ? DummyActivity.getInstance()
                : TMPWPMainActivity.getInstance();
        if (host == null) {
            Log.d(TAG, "no screen to load the portal in");
            return false;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final FakeCaptiveDetectWebViewClient client = new FakeCaptiveDetectWebViewClient();
        client.ssid = wifi.ssid;
        client.bssid = wifi.bssid;
        client.setCheckFakeCaptiveCallback(isFakeCaptive -> done.countDown());
        final WebView[] webView = new WebView[1];
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            webView[0] = new WebView(host);
            webView[0].getSettings().setJavaScriptEnabled(true);
            webView[0].setWebViewClient(client);
            webView[0].loadUrl(CAPTIVE_CHECK_URL);
        });
        try {
            done.await(FAKE_CAPTIVE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        main.post(() -> {
            if (webView[0] != null) {
                webView[0].destroy();
            }
        });
        return client.isResultReady && client.isFakeCaptive;
    }
}
