/*
 * Static accessors for the app's persisted VPN settings, kept in SharedPreferences. Most values
 * live in one file named CURRENT_GATEWAY, opened afresh on each call with MODE_MULTI_PROCESS,
 * either through vpnPreferences or directly with the same name and mode. The cert and template
 * obtain times go to the package's default preferences file instead. Writers differ: those using
 * commit block until the value is on disk, while those using apply return at once and write in the
 * background, though readers in the same process see the new value immediately. Product type and
 * the built-in development stage come from string resources.
 */
package com.pelsavio.vpn.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.data.AskReboot;
import com.pelsavio.vpn.dryamatotest.R;

import java.util.HashSet;
import java.util.Set;

public class PreferenceUtils {

    private static final String TAG = "PreferenceUtils";
    /**
     * This is the name of the preferences file, not a key. The gateway, device id, region, flags
     * and every other stored value except the obtain times are kept in it.
     */
    private static final String VPN_CURRENT_GATEWAY = "CURRENT_GATEWAY";

    private static final String VPN_SERVER_GATEWAY_KEY = "VPN_SERVER_GATEWAY_KEY";
    private static final String VPN_SERVER_CERT_PWD_KEY = "VPN_SERVER_CERT_PWD_KEY";
    private static final String PREF_CLOUD_TYPE = "PREF_CLOUD_TYPE";
    /**
     * Key of the region string read by getCurrentRegion and getOvpnGatewayRegion.
     */
    private static final String PWP_CURRENT_GATEWAY = "PWP_CURRENT_GATEWAY";
    /**
     * Public key of the string set read by getExcludedApps and written by setExcludedApps.
     */
    public static final String EXCLUDED_APPS = "EXCLUDED_APPS";
    private static final String SPLIT_TUNNELING = "SPLIT_TUNNELING";
    private static final String WG_REFRESHED = "WG_REFRESHED";
    public static final String AD_BLOCK = "AD_BLOCK";
    public static final String AD_BLOCK_CHANGED = "AD_BLOCK_CHANGED";

    public static void setCurrentVPNGateway(Context context, String gateway) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY,Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VPN_SERVER_GATEWAY_KEY, gateway);
        // commit, unlike apply, finishes the disk write before returning, so another process that
        // reopens the file afterwards sees the new gateway.
        editor.commit();
    }

    public static String getCurrentVPNGateway(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        // Null until setCurrentVPNGateway has stored a value.
        return preferences.getString(VPN_SERVER_GATEWAY_KEY, null);
    }


    /**
     * Stored in the same CURRENT_GATEWAY file as the gateway; getCurrentDeviceId returns null
     * until setCurrentDeviceId has run.
     */
    private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";

    public static String getCurrentDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        String name = preferences.getString(KEY_DEVICE_ID,null);
        return name;
    }

    public static void setCurrentDeviceId(Context context, String deviceId) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_DEVICE_ID, deviceId);
        editor.commit();
    }


    public static String getCloudType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        String name = preferences.getString(PREF_CLOUD_TYPE,null);
        // Logs each value read, including null when no cloud type was ever stored.
        Log.d(TAG, "[getCloudType] name: " + name);
        return name;
    }

    public static void setCloudType(Context context, String cloud) {
        Log.d(TAG, "[setCloudType] name: " + cloud);
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        // apply returns before the disk write, so a process that reloads the file right away may
        // still see the previous cloud type.
        preferences.edit().putString(PREF_CLOUD_TYPE,cloud).apply();
    }

    public static void setCertPwd(Context context, String certPwd) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(VPN_SERVER_CERT_PWD_KEY, certPwd);
        editor.commit();
    }

    /**
     * Returns null until setCertPwd has stored a value.
     */
    public static String getCertPwd(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        String name = preferences.getString(VPN_SERVER_CERT_PWD_KEY,null);
        return name;
    }

    /**
     * Read from the string resource product_type, not from preferences.
     */
    public static String getProductType(Context context) {
        return context.getString(R.string.product_type);
    }

    public enum DEVELOPMENT_STAGE {
        UNDEFINED,
        ALPHA,
        BETA,
        PRODUCTION
    }

    public static DEVELOPMENT_STAGE getDevelopmentStage(Context context) {
        // A stage chosen with setDevelopmentStage wins over the built-in one.
        String stage = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS)
                .getString(DEVELOPMENT_STAGE_KEY, null);
        // valueOf needs an exact constant name. setDevelopmentStage stores name(), so a value
        // saved there reads back as the same stage; any other string throws
        // IllegalArgumentException.
        if (stage != null) {
            return DEVELOPMENT_STAGE.valueOf(stage);
        }
        // The resource must parse as an integer, or NumberFormatException is thrown. For example,
        // 2 gives ALPHA, while 0 or 4 gives UNDEFINED.
        switch (Integer.parseInt(context.getString(R.string.development_stage))) {
            case 1:
                return DEVELOPMENT_STAGE.BETA;
            case 2:
                return DEVELOPMENT_STAGE.ALPHA;
            case 3:
                return DEVELOPMENT_STAGE.PRODUCTION;
            default:
                return DEVELOPMENT_STAGE.UNDEFINED;
        }
    }

    public static long getCertFileObtainTime(Context context, YamatoCertManager.CERT_TYPE type) {
        // The enum's toString() becomes the key suffix, so this overload and the String one read
        // the same entry.
        return getCertFileObtainTime(context, type.toString());
    }

    /**
     * Reads the default preferences file, not CURRENT_GATEWAY, and returns 0 when the time was
     * never set. For a type T the key is CERT_FILE_OBTAIN_TIME_TYPE_T.
     */
    public static long getCertFileObtainTime(Context context, String type) {
        SharedPreferences preferences =
                context.getSharedPreferences(getDefaultSharedPreferencesName(context),
                        Context.MODE_MULTI_PROCESS);

        return preferences.getLong("CERT_FILE_OBTAIN_TIME_TYPE_" + type, 0);
    }

    public static void setCertFileObtainTime(Context context, YamatoCertManager.CERT_TYPE type, long time) {
        SharedPreferences preferences =
                context.getSharedPreferences(getDefaultSharedPreferencesName(context),
                        Context.MODE_MULTI_PROCESS);
        Log.d(TAG, "setCertFileObtainTime (" + type.toString() + "): " + time);

        // Uses apply, so the time reaches disk only after this returns.
        preferences.edit().putLong("CERT_FILE_OBTAIN_TIME_TYPE_" + type.toString(), time)
                .apply();
    }

    public static void setTemplateObtainTime(Context context, YamatoCertManager.TEMPLATE_TYPE type, String templateID,
            long time) {
        SharedPreferences preferences =
                context.getSharedPreferences(getDefaultSharedPreferencesName(context),
                        Context.MODE_MULTI_PROCESS);
        Log.d(TAG, "setTemplateObtainTime (" + type.toString() + "): " + time);

        // Uses the same prefix as the cert times, with templateID appended right after the type:
        // type T and templateID 7 give CERT_FILE_OBTAIN_TIME_TYPE_T7. The String overload of
        // getCertFileObtainTime reads that entry when passed T7.
        preferences.edit().putLong("CERT_FILE_OBTAIN_TIME_TYPE_" + type + templateID, time)
                .apply();
    }

    public static String getCurrentRegion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        // Falls back to uswest when no region was stored.
        return preferences.getString(PWP_CURRENT_GATEWAY,"uswest");
    }

    public static void setCurrentRegion(Context context, String region) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        preferences.edit().putString(PWP_CURRENT_GATEWAY,region).apply();
    }

    public static Set<String> getExcludedApps(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        // The default is a new empty HashSet. Under getStringSet's contract the returned set must
        // not be changed in place; a modified copy goes back through setExcludedApps.
        return preferences.getStringSet(EXCLUDED_APPS, new HashSet<>());
    }

    public static void setExcludedApps(Context context, Set<String> appPackages) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        // The given set replaces the stored one as a whole.
        preferences.edit().putStringSet(EXCLUDED_APPS, appPackages).apply();
    }

    public static boolean isSplitTunnelingEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        // Stays off until setSplitTunnelingState(true).
        return preferences.getBoolean(SPLIT_TUNNELING, false);
    }

    public static void setSplitTunnelingState(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        preferences.edit().putBoolean(SPLIT_TUNNELING, state).apply();
    }

    // Reading a refreshed state consumes it.
    public static boolean isWGListRefreshed(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        boolean state = preferences.getBoolean(WG_REFRESHED, false);
        // Reading true clears the flag through apply, so it is false in memory at once. A second
        // call returns false unless setWGListRefreshed(true) ran in between.
        if (state)
            setWGListRefreshed(context, false);

        return state;
    }

    public static void setWGListRefreshed(Context context, boolean state) {
        Log.d(TAG, "setWGListRefreshed: " + state);
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        preferences.edit().putBoolean(WG_REFRESHED, state).apply();
    }


    /**
     * This is the name PreferenceManager.getDefaultSharedPreferences uses, e.g.
     * com.example.app_preferences for package com.example.app, so both reach the same file.
     */
    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public static boolean isAdBlockEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        return preferences.getBoolean(AD_BLOCK, false);
    }

    public static void setAdBlock(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        // Uses commit, so the new state is on disk before another process reopens the file.
        preferences.edit().putBoolean(AD_BLOCK, state).commit();
    }

    public static boolean isAdBlockChanged(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        // Unlike isWGListRefreshed, reading does not clear this flag; it stays true until
        // setAdBlockChanged(false).
        return preferences.getBoolean(AD_BLOCK_CHANGED, false);
    }

    public static void setAdBlockChanged(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
        preferences.edit().putBoolean(AD_BLOCK_CHANGED, state).commit();
    }

    // ---- the VPN module's test and demo screens ----
    private static final String VPN_SERVER = "VPN_SERVER";
    /**
     * The row index is appended to this prefix: row 2 is stored under VPN_SERVER_KEY_2.
     */
    private static final String VPN_SERVER_KEY = "VPN_SERVER_KEY_";
    private static final String AUTO_RESTART = "AUTO_RESTART";

    /**
     * The row picked in the demo screens' gateway list (0 unless set), and the gateway kept for each
     * row ("" unless set).
     */
    public static int getVpnServer(Context context) {
        return vpnPreferences(context).getInt(VPN_SERVER, 0);
    }

    public static void setVpnServer(Context context, int index) {
        vpnPreferences(context).edit().putInt(VPN_SERVER, index).commit();
    }

    public static String getVpnServerKey(Context context, int index) {
        return vpnPreferences(context).getString(VPN_SERVER_KEY + index, "");
    }

    public static void setVpnServerKey(Context context, int index, String gateway) {
        // Each row's gateway is a separate key, so writing one row leaves the other rows
        // untouched.
        vpnPreferences(context).edit().putString(VPN_SERVER_KEY + index, gateway).commit();
    }

    public static boolean isAutoRestart(Context context) {
        return vpnPreferences(context).getBoolean(AUTO_RESTART, false);
    }

    public static void setAutoRestart(Context context, boolean enable) {
        // Auto restart is off until set.
        vpnPreferences(context).edit().putBoolean(AUTO_RESTART, enable).commit();
    }

    /**
     * The white list switch of the module's test screen, under the key it names.
     */
    public static boolean isWhiteListEnablePreferences(Context context, String key) {
        // The caller chooses the key, and it shares the file with every other setting here. A key
        // equal to one of the key constants would read and overwrite that value.
        return vpnPreferences(context).getBoolean(key, false);
    }

    public static void saveWhiteListEnablePreferences(Context context, String key, boolean enable) {
        vpnPreferences(context).edit().putBoolean(key, enable).commit();
    }

    // ---- VPN module (TmVpnCommService and its helpers) ----
    private static final String VPN_MODE = "VPN_MODE";
    private static final String VPN_NAME = "VPN_NAME";
    private static final String POLICY_VERSION = "POLICY_VERSION";
    private static final String COMPRESSION = "COMPRESSION";
    private static final String IMAGE_COMPRESSION_LEVEL = "IMAGE_COMPRESSION_LEVEL";
    private static final String ASK_REBOOT_POPUP = "ASK_REBOOT_POPUP";
    private static final String ASK_REBOOT_PKG = "ASK_REBOOT_PKG";
    private static final String IPSEC_GATEWAY = "IPSEC_GATEWAY";
    /**
     * Also read by getDevelopmentStage earlier in the class; as a compile-time constant it can be
     * used before this declaration.
     */
    private static final String DEVELOPMENT_STAGE_KEY = "DEVELOPMENT_STAGE";

    /**
     * Uses the same file name and mode as the direct getSharedPreferences calls above, so both
     * groups of accessors see the same values.
     */
    private static SharedPreferences vpnPreferences(Context context) {
        return context.getSharedPreferences(VPN_CURRENT_GATEWAY, Context.MODE_MULTI_PROCESS);
    }

    /**
     * 0 cloud (the default), 1 local.
     */
    public static int getVpnMode(Context context) {
        return vpnPreferences(context).getInt(VPN_MODE, 0);
    }

    public static void setVpnMode(Context context, int mode) {
        // Uses commit, so the mode is on disk before this returns; any int is stored as given.
        vpnPreferences(context).edit().putInt(VPN_MODE, mode).commit();
    }

    public static String getVpnName(Context context) {
        // Returns null until setVpnName has run.
        return vpnPreferences(context).getString(VPN_NAME, null);
    }

    public static void setVpnName(Context context, String name) {
        vpnPreferences(context).edit().putString(VPN_NAME, name).commit();
    }

    /**
     * The Version of the policy list last applied; null before the first one.
     */
    public static String getPolicyVersion(Context context) {
        return vpnPreferences(context).getString(POLICY_VERSION, null);
    }

    public static void setPolicyVersion(Context context, String version) {
        vpnPreferences(context).edit().putString(POLICY_VERSION, version).commit();
    }

    /**
     * Data compression asked for by the user, whatever the network.
     */
    public static boolean getCompress(Context context) {
        // Returns false until setCompression(true).
        return vpnPreferences(context).getBoolean(COMPRESSION, false);
    }

    public static void setCompression(Context context, boolean enable) {
        vpnPreferences(context).edit().putBoolean(COMPRESSION, enable).commit();
    }

    /**
     * The image compression level the gateway applies when compression is on; 1 unless set.
     */
    public static int getImageCompressionLevel(Context context) {
        return vpnPreferences(context).getInt(IMAGE_COMPRESSION_LEVEL, 1);
    }

    /**
     * Builds a new AskReboot on each call from two keys. isPopup defaults to false and pkgName to
     * null, so an unset state gives false and null.
     */
    public static AskReboot isAskLaterAtReboot(Context context) {
        AskReboot askReboot = new AskReboot();
        askReboot.isPopup = vpnPreferences(context).getBoolean(ASK_REBOOT_POPUP, false);
        askReboot.pkgName = vpnPreferences(context).getString(ASK_REBOOT_PKG, null);
        return askReboot;
    }

    public static void setAskLaterAtReboot(Context context, AskReboot askReboot) {
        // Both fields go through one editor and one commit, so the popup flag and the package name
        // are written together.
        vpnPreferences(context).edit().putBoolean(ASK_REBOOT_POPUP, askReboot.isPopup)
                .putString(ASK_REBOOT_PKG, askReboot.pkgName).commit();
    }

    /**
     * Whether the user installed the CA named by key (e.g. "CA_STORE") as a trusted certificate.
     */
    public static void saveCAPreferences(Context context, String key, boolean isAdded) {
        // Keyed by the caller's string in the shared file, like the white list switches; the value
        // is false until saved.
        vpnPreferences(context).edit().putBoolean(key, isAdded).commit();
    }

    public static boolean isAddCAInPreferences(Context context, String key) {
        return vpnPreferences(context).getBoolean(key, false);
    }

    /**
     * The region of the OpenVPN gateways: the region picked in the server list.
     */
    public static String getOvpnGatewayRegion(Context context) {
        // Delegates to getCurrentRegion, so it shares the PWP_CURRENT_GATEWAY key and its uswest
        // default.
        return getCurrentRegion(context);
    }

    /**
     * The IPsec gateway picked for the cloud VPN; null until one is set.
     */
    public static String getIPSecGateway(Context context) {
        return vpnPreferences(context).getString(IPSEC_GATEWAY, null);
    }

    public static void setIPSecGateway(Context context, String gateway) {
        vpnPreferences(context).edit().putString(IPSEC_GATEWAY, gateway).commit();
    }

    public static void setDevelopmentStage(Context context, DEVELOPMENT_STAGE stage) {
        // Stores stage.name(), which getDevelopmentStage turns back into the stage with valueOf;
        // once set, it wins over the development_stage resource. A null stage throws
        // NullPointerException here.
        vpnPreferences(context).edit().putString(DEVELOPMENT_STAGE_KEY, stage.name()).commit();
    }
}
