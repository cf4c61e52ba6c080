/*
 * Stores and reads app settings as key/value pairs in one SharedPreferences file, opened with
 * MODE_MULTI_PROCESS so that each call checks whether the file changed since it was loaded. The
 * settings are a one-time protection flag with its two network identifiers, protection and
 * auto-protection flags, a notification flag, two survey trigger dates, a survey deferral flag, a
 * popup URL, a rule start timestamp and a protocol name. Every getter reopens the file and falls
 * back to a fixed default when its key is absent, so no setup call is needed first. Dates are kept
 * as epoch milliseconds.
 */
package com.pelsavio.wifiprotection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Internal Utilities class to manage preference.
 */

public class TMPWPPrefUtils {
    private static final String TAG = "PreferenceUtils";

    // Common Preference File
    private final static String TMPWP_PREF = "TMPWP_PREF_SETTINGS";

    // Data Preference Key
    private final static String PREF_KEY_IS_ONETIME_PROTECTION = "PREF_KEY_IS_ONETIME_PROTECTION";
    private final static String PREF_KEY_IS_ONETIME_PROTECTION_SSID = "PREF_KEY_IS_ONETIME_PROTECTION_SSID";
    private final static String PREF_KEY_IS_ONETIME_PROTECTION_BSSID = "PREF_KEY_IS_ONETIME_PROTECTION_BSSID";

    /**
     * Only the deprecated getSettingsWiFiProtection reads this key, and no method in this class
     * writes it.
     */
    private final static String PREF_KEY_IS_PROTECTION_ENABLED = "PREF_KEY_IS_PROTECTION_ENABLED";
    private final static String PREF_KEY_IS_AUTO_PROTECTION_ENABLED = "PREF_KEY_IS_AUTO_PROTECTION_ENABLED";

    private final static String PREF_KEY_IS_PRIVATE_NOTIFICATION_ENABLED = "PREF_KEY_IS_PRIVATE_NOTIFICATION_ENABLED";

    private final static String PREF_KEY_SURVEY_PMAC_TRIGGER_DATE = "PREF_KEY_SURVEY_PMAC_TRIGGER_DATE";
    private final static String PREF_KEY_SURVEY_FIREBASE_TRIGGER_DATE = "PREF_KEY_SURVEY_FIREBASE_TRIGGER_DATE";

    private final static String PREF_KEY_SURVEY_NEED_DO_LATER = "PREF_KEY_SURVEY_NEED_DO_LATER";
    private final static String PREF_KEY_SURVEY_URL_FOR_POPUP = "PREF_KEY_SURVEY_URL_FOR_POPUP";

    private final static String PREF_KEY_PROTOCOL_TYPE = "PREF_KEY_PROTOCOL_TYPE";

    public static void saveSurveyFirebaseTriggerDate (Context context, Date value) {
        // commit preference

        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        // Converting to epoch milliseconds means a null Date throws a NullPointerException here,
        // before anything is written.
        editor.putLong(PREF_KEY_SURVEY_FIREBASE_TRIGGER_DATE, value.getTime());
        // commit writes to disk synchronously on the calling thread, and its boolean success
        // result is ignored.
        editor.commit();
    }

    public static void saveSurveyPmacTriggerDate (Context context, Date value) {
        // commit preference
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREF_KEY_SURVEY_PMAC_TRIGGER_DATE, value.getTime());
        editor.commit();
    }

    public static void saveSettingPrivateWifiNotification(Context context, boolean enable ) {
        // commit preference

        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_KEY_IS_PRIVATE_NOTIFICATION_ENABLED, enable);
        editor.commit();
    }

    /**
     * Writes the flag and both identifiers through one editor and one commit, so a reader never
     * sees a new flag paired with an old SSID or BSSID.
     */
    public static void setOnetimeProtection(Context context, boolean enable, String ssid, String bssid) {
        // commit preference

        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_KEY_IS_ONETIME_PROTECTION, enable);
        // On Android, putString with a null value removes the key, so a later read falls back to
        // that getter's default.
        editor.putString(PREF_KEY_IS_ONETIME_PROTECTION_SSID, ssid);
        editor.putString(PREF_KEY_IS_ONETIME_PROTECTION_BSSID, bssid);
        editor.commit();
    }

    public static Date getSurveyFirebaseTriggerDate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // If no date was ever saved, the default 0 yields new Date(0), the epoch, which compares
        // as earlier than any real trigger date.
        long value = settings.getLong(PREF_KEY_SURVEY_FIREBASE_TRIGGER_DATE, 0);
        return new Date(value);
    }

    public static Date getSurveyPmacTriggerDate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        long value = settings.getLong(PREF_KEY_SURVEY_PMAC_TRIGGER_DATE, 0);
        return new Date(value);
    }

    public static boolean getSettingPrivateWifiNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);

        // The default is true, so notifications count as enabled until
        // saveSettingPrivateWifiNotification stores false.
        boolean result = settings.getBoolean(PREF_KEY_IS_PRIVATE_NOTIFICATION_ENABLED, true);
        return result;
    }

    @Deprecated
    public static boolean getSettingsWiFiProtection(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // The default is true when the key is absent.
        boolean result = settings.getBoolean(PREF_KEY_IS_PROTECTION_ENABLED, true);
        return result;
    }

    public static boolean getOnetimeProtection(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // The default is false, so one-time protection is off until setOnetimeProtection stores
        // true.
        boolean result = settings.getBoolean(PREF_KEY_IS_ONETIME_PROTECTION, false);
        return result;
    }

    public static String getOnetimeProtectionSSID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // An absent SSID comes back as an empty string, while the BSSID getter below returns null
        // for the same case, so callers must handle the two differently.
        String result = settings.getString(PREF_KEY_IS_ONETIME_PROTECTION_SSID, "");
        return result;
    }

    public static String getOnetimeProtectionBSSID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        String result = settings.getString(PREF_KEY_IS_ONETIME_PROTECTION_BSSID, null);
        return result;
    }

    public static void saveSurveyNeedDoLater(Context context, boolean enable ){
        // commit preference

        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_KEY_SURVEY_NEED_DO_LATER, enable);
        editor.commit();
    }

    public static boolean getSurveyNeedDoLater(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // The default is false, meaning no deferred survey is pending until one is saved.
        boolean result = settings.getBoolean(PREF_KEY_SURVEY_NEED_DO_LATER, false);
        return result;
    }

    public static void saveSurveyUrlforPopup(Context context, String url ){
        // commit preference

        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_KEY_SURVEY_URL_FOR_POPUP, url);
        editor.commit();
    }

    public static String getSurveyUrlforPopup(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // The default is an empty string, so callers can test emptiness without a null check.
        String result = settings.getString(PREF_KEY_SURVEY_URL_FOR_POPUP, "");
        return result;
    }

    public static void set_Survey_B4_RULE_BEGIN_DATE(Context context, Long value) {
        // commit preference

        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        // This key is a literal rather than one of the constants above, so the setter and
        // get_Survey_B4_RULE_BEGIN_DATE must keep the identical string. A null Long throws a
        // NullPointerException when it is unboxed for putLong.
        editor.putLong("SurveyRuleBeginDate_B4",value);
        editor.commit();
    }

    public static Long get_Survey_B4_RULE_BEGIN_DATE(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // getLong returns a primitive that is boxed here, so the result is never null and is 0
        // when nothing was stored.
        Long result = settings.getLong("SurveyRuleBeginDate_B4", 0);
        return result;
    }

    public static boolean getSettingsAutoWiFiProtection(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // The default is false, so auto protection stays off until saveSettingAutoWiFiProtection
        // stores true.
        boolean result = settings.getBoolean(PREF_KEY_IS_AUTO_PROTECTION_ENABLED, false);
        return result;
    }

    public static void saveSettingAutoWiFiProtection(Context context, boolean bool) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean(PREF_KEY_IS_AUTO_PROTECTION_ENABLED, bool);
        editor.commit();
    }


    public static String getProtocolType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // When no protocol has been saved, this returns "VPN_CLOUD_TYPE_SMART".
        String protocol_name = settings.getString(PREF_KEY_PROTOCOL_TYPE, "VPN_CLOUD_TYPE_SMART");
        return protocol_name;
    }

    public static void setProtocolType(Context context, String protocol_name) {
        SharedPreferences settings = context.getSharedPreferences(TMPWP_PREF, Context.MODE_MULTI_PROCESS);
        // Unlike the other setters, apply updates the in-memory values at once but writes to disk
        // in the background, so this method returns before the write finishes and reports no
        // failure.
        settings.edit().putString(PREF_KEY_PROTOCOL_TYPE, protocol_name).apply();
    }
}
