/*
 * Turns a feature bitmask into the map of string flags sent to the server, and decides whether
 * server-side compression applies.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;

import com.pelsavio.vpn.dryamato.wifimanager.YamatoWifiManager;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.HashMap;

public class FeatureGatherer {
    public static final String DP = "directpass";
    public static final String COMPRESSION = "compression";
    public static final String AD_BLOCKING = "adblocking";
    public static final String ANTI_TRACKING = "antitracking";
    public static final String WTP = "wtp";

    /**
     * Each flag is "1" or "0" from one bit: directpass 8, adblocking 0x10, antitracking 0x20, wtp
     * 0x40. Compression instead holds the saved image compression level, or "0" when off, and uses
     * bit 2 only through shouldEnableServerCompress. For example 0x58 gives directpass 1,
     * adblocking 1, antitracking 0 and wtp 1.
     */
    public static HashMap<String, String> composeServerFeatures(Context context, int featureCode) {
        int dp = ((featureCode & 8)>0)?1:0;
        int compression = shouldEnableServerCompress(context, (featureCode & 2) != 0) ? PreferenceUtils.getImageCompressionLevel(context):0;
        int adBlocking = ((featureCode & 0x10) > 0) ? 1 : 0;
        int antiTracking = ((featureCode & 0x20) > 0) ? 1 : 0;
        int wtp = ((featureCode & 0x40) > 0) ? 1 : 0;
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(DP, String.valueOf(dp));
        map.put(COMPRESSION, String.valueOf(compression));
        map.put(AD_BLOCKING, String.valueOf(adBlocking));
        map.put(ANTI_TRACKING, String.valueOf(antiTracking));
        map.put(WTP, String.valueOf(wtp));
        return map;
    }

    // Server compression is on when the compress preference is set,
    // or when the client asks for it and the current network type is 4.
    public static boolean shouldEnableServerCompress(Context context, boolean shouldEnableWithClientNetworkType) {
        return PreferenceUtils.getCompress(context) || (shouldEnableWithClientNetworkType && (YamatoWifiManager.getCurrentNetworkType(false) == 4));
    }
}
