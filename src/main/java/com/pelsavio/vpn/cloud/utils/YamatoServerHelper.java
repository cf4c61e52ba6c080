/*
 * Sends per-product feature switches (web threat protection, anti-tracking, ad blocking and
 * compression) to the current VPN gateway through FeatureAPIHelper, and remembers the last value
 * that succeeded. Each setter follows the same path. It refuses when the certificates checked by
 * YamatoCertManager are missing, and returns true early if the cached flag already matches.
 * Otherwise it sends a one-entry map of feature key to "1" or "0", for a single product ID, to the
 * gateway stored in preferences. The cached flags are static, so every instance in the process
 * shares them, and they change only when updateFeatures reports success.
 */
package com.pelsavio.vpn.cloud.utils;

import android.content.Context;
import android.util.Log;

import com.pelsavio.vpn.dryamato.helper.FeatureAPIHelper;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class YamatoServerHelper {
    private static final String TAG = "YamatoServer";

    public static final String WTP = "wtp";
    public static final String COMPRESSION = "compression";
    public static final String AD_BLOCKING = "adblocking";
    public static final String DP = "directpass";
    public static final String ANTI_TRACKING = "antitracking";

    /**
     * Last successfully sent states. They start as false, so before any successful update a
     * request to disable a feature returns true without contacting the server.
     */
    private static boolean wtpStatus;
    private static boolean compressionStatus;
    private static boolean adBlockStatus;
    private static boolean antiTrackingStatus;
    /**
     * Gateway that the last successful WTP update was sent to; it is null until the first success.
     */
    private static String wtpGateway;

    /**
     * Enable or Disable Web threat protection
     * @param context application context
     * @param pelsavioProductID Trend Micro Product ID
     * @param isEnabled True: enabled False: disabled
     */
    public boolean setEnableWTP(Context context, int pelsavioProductID, boolean isEnabled) {
        Log.d(TAG, "setEnableWTP id:" + pelsavioProductID + ", enabled:" + isEnabled);

        // Without certificates no request is made and the cache is left as it is, so the call
        // reports failure.
        if (!isCertExist(context)) {
            Log.d(TAG, "Certs doesn't exist");
            return false;
        }

        // WTP is the only feature whose cache is tied to a gateway, so the same value is sent
        // again after the gateway changes. Example: enabled on gateway A, then setEnableWTP(true)
        // while on gateway B sends a new request.
        if (wtpGateway != null && wtpGateway.equals(PreferenceUtils.getCurrentVPNGateway(context))
                && wtpStatus == isEnabled) {
            Log.d(TAG, "the same status==> wtp:" + wtpStatus + ", isEnabled:" + isEnabled);
            return true;
        }

        HashMap<String, String> map = new HashMap<>();
        // The flag goes out as a string: "1" for enabled and "0" for disabled.
        map.put(WTP, String.valueOf(isEnabled ? 1:0));

        FeatureAPIHelper apiHelper = new FeatureAPIHelper(context);
        ArrayList<String> productID = new ArrayList<>();
        productID.add(String.valueOf(pelsavioProductID));

        // The gateway is read from preferences here and again below, so the cached gateway matches
        // the request only if the preference does not change during the call.
        boolean ret = apiHelper.updateFeatures(productID, map, "1234", PreferenceUtils.getCurrentVPNGateway(context));
        if (ret) {
            // The cache changes only on success, so after a failed call the next request with the
            // same value is sent again.
            wtpStatus = isEnabled;
            wtpGateway = PreferenceUtils.getCurrentVPNGateway(context);
        }
        return ret;
    }

    /**
     * Enable or Disable Anti-Tracking
     * @param context application context
     * @param pelsavioProductID Trend Micro Product ID
     * @param isEnabled True: enabled False: disabled
     */
    public boolean setEnableAntiTracking(Context context, int pelsavioProductID, boolean isEnabled) {
        Log.d(TAG, "setEnableAntiTracking id:" + pelsavioProductID + ", enabled:" + isEnabled);
        if (!isCertExist(context)) {
            Log.d(TAG, "Certs doesn't exist");
            return false;
        }

        // Unlike the WTP check, this cache ignores the gateway, so switching gateways does not
        // resend an unchanged value.
        if (antiTrackingStatus == isEnabled) {
            Log.d(TAG, "the same status==> antiTracking:" + antiTrackingStatus + ", isEnabled:" + isEnabled);
            return true;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put(ANTI_TRACKING, String.valueOf(isEnabled ? 1:0));

        FeatureAPIHelper apiHelper = new FeatureAPIHelper(context);
        ArrayList<String> productID = new ArrayList<>();
        productID.add(String.valueOf(pelsavioProductID));

        boolean ret = apiHelper.updateFeatures(productID, map, "1234", PreferenceUtils.getCurrentVPNGateway(context));
        if (ret) {
            antiTrackingStatus = isEnabled;
        }
        return ret;
    }

    /**
     * Enable or Disable Ad-Block
     * @param context application context
     * @param pelsavioProductID Trend Micro Product ID
     * @param isEnabled True: enabled False: disabled
     */
    public boolean setEnableADBlock(Context context, int pelsavioProductID, boolean isEnabled) {
        Log.d(TAG, "setEnableADBlock id:" + pelsavioProductID + ", enabled:" + isEnabled);
        if (!isCertExist(context)) {
            Log.d(TAG, "Certs doesn't exist");
            return false;
        }

        // Same gateway-independent cache check as anti-tracking: a repeated value returns true
        // without a request.
        if (adBlockStatus == isEnabled) {
            Log.d(TAG, "the same status==> adBlockStatus:" + adBlockStatus + ", isEnabled:" + isEnabled);
            return true;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put(AD_BLOCKING, String.valueOf(isEnabled ? 1:0));

        FeatureAPIHelper apiHelper = new FeatureAPIHelper(context);
        ArrayList<String> productID = new ArrayList<>();
        productID.add(String.valueOf(pelsavioProductID));

        boolean ret = apiHelper.updateFeatures(productID, map, "1234", PreferenceUtils.getCurrentVPNGateway(context));
        if (ret) {
            adBlockStatus = isEnabled;
        }
        return ret;
    }

    /**
     * Enable or Disable Compression
     * @param context application context
     * @param pelsavioProductID Trend Micro Product ID
     * @param isEnabled True: enabled False: disabled
     */
    public boolean setEnableCompression(Context context, int pelsavioProductID, boolean isEnabled) {
        Log.d(TAG, "setEnableCompression id:" + pelsavioProductID + ", enabled:" + isEnabled);
        if (!isCertExist(context)) {
            Log.d(TAG, "Certs doesn't exist");
            return false;
        }

        // Same gateway-independent cache check; compression is resent only when the requested
        // value differs from the last success.
        if (compressionStatus == isEnabled) {
            Log.d(TAG, "the same status==> compressionStatus:" + compressionStatus + ", isEnabled:" + isEnabled);
            return true;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put(COMPRESSION, String.valueOf(isEnabled ? 1:0));

        FeatureAPIHelper apiHelper = new FeatureAPIHelper(context);
        ArrayList<String> productID = new ArrayList<>();
        productID.add(String.valueOf(pelsavioProductID));

        boolean ret = apiHelper.updateFeatures(productID, map, "1234", PreferenceUtils.getCurrentVPNGateway(context));
        if (ret) {
            compressionStatus = isEnabled;
        }
        return ret;
    }

    /**
     * Delegates to YamatoCertManager, which checks by the app's package name that all required
     * certificates are present.
     */
    private boolean isCertExist(Context context) {
        return YamatoCertManager.isAllCertsExistByPkgName(context);
    }
}
