package com.pelsavio.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings and counters kept in one SharedPreferences file. setContext must run before
 * any other call; the application does it first thing in onCreate, and receivers and screens that
 * may start in a fresh process do it again themselves. Only the application context is kept.
 */
public class SharedFileControl {
    private static final String PREF_NAME = "SharedFileControl";

    /**
     * The license package in use, stored by name.
     */
    public enum LICENSE_PACKAGE {
        PWP,
        SSS_P,
        SSS_S
    }

    private static final String KEY_APP_LAUNCH_TIMES = "APP_LAUNCH_TIMES";
    private static final String KEY_AUTO_FEEDBACK_CACHE_JSON = "AUTO_FEEDBACK_CACHE_JSON";
    private static final String KEY_AUTO_SWITCH_REGION = "AUTO_SWITCH_REGION";
    private static final String KEY_NEED_HIGHLIGHT_AUTO_REGION = "NEED_HIGHLIGHT_AUTO_REGION";
    private static final String KEY_SHOW_SWITCH_REGION = "SHOW_SWITCH_REGION";
    private static final String KEY_CREDENTIAL_LIST = "CREDENTIAL_LIST";
    private static final String KEY_EASY_ACTIVATION = "EASY_ACTIVATION";
    private static final String KEY_FEEDBACK_CLICK_URL = "FEEDBACK_CLICK_URL";
    private static final String KEY_FEEDBACK_VIEW_URL = "FEEDBACK_VIEW_URL";
    private static final String KEY_HELP_IMPROVE_TMPWP = "HELP_IMPROVE_TMPWP";
    private static final String KEY_GDPR_NOTIFY_EXPIRE = "GDPR_NOTIFY_EXPIRE_NEED_SHOW";
    private static final String KEY_GDPR_NOTIFY_SURVEY = "GDPR_NOTIFY_SURVEY_NEED_SHOW";
    private static final String KEY_LAST_APP_LOCATION_PERMISSION = "LAST_APP_LOCATION_PERMISSION";
    private static final String KEY_LAST_LOCATION_SERVICE_PERMISSION = "LAST_LOCATION_SERVICE_PERMISSION";
    private static final String KEY_LAST_VPN_PERMISSION = "LAST_VPN_PERMISSION";
    private static final String KEY_APPLIED_PERMISSION_PREFIX = "APPLIED_PERMISSION_";
    private static final String KEY_NEED_SHOW_PERMISSION_PAGE = "NEED_SHOW_PERMISSION_PAGE";
    private static final String KEY_LAST_VERSION = "LAST_VERSION";
    private static final String KEY_MANUALLY_ON_VPN_TIMES = "MANUALLY_ON_VPN_TIMES";
    private static final String KEY_CLOSE_RATING_BAR_TIMES = "CLOSE_RATING_BAR_TIMES";
    private static final String KEY_CLOSE_RATING_DIALOG_TIMES = "CLOSE_RATING_DIALOG_TIMES";
    private static final String KEY_SHOW_RATING_BAR = "SHOW_RATING_BAR";
    private static final String KEY_SHOW_RATING_DIALOG = "SHOW_RATING_DIALOG";
    private static final String KEY_NEED_SHOW_EXPIRE_SOON = "NEED_SHOW_EXPIRE_SOON";
    private static final String KEY_NEED_SHOW_EXPIRED = "NEED_SHOW_EXPIRED";
    private static final String KEY_SHOW_CROSS_PROMOTION_NEVER_POPUP = "SHOW_CROSS_PROMOTION_NEVER_POPUP";
    private static final String KEY_SHOW_CROSS_PROMOTION_TIME = "SHOW_CROSS_PROMOTION_TIME";
    private static final String KEY_SKIP_CROSS_PROMOTION_COUNT = "SKIP_CROSS_PROMOTION_COUNT";
    private static final String KEY_WIFI_POST_UID = "WIFI_POST_UID";
    private static final String KEY_WIFI_POSTED_LIST = "WIFI_POSTED_LIST";
    private static final String KEY_WIFI_TEMP_SAVE_POST_LIST = "WIFI_TEMP_SAVE_POST_LIST";
    private static final String KEY_IAP_COMPLETED_PREFIX = "IAP_COMPLETED_";
    private static final String KEY_IAP_QUERY_RESULT = "IAP_QUERY_RESULT";
    private static final String KEY_LICENSE_IN_USE = "LICENSE_IN_USE";
    private static final String KEY_TMMS_ENTER_SYS_SETTING = "TMMS_ENTER_SYS_SETTING";

    private static Context sContext;

    public static void setContext(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        sContext = appContext != null ? appContext : context;
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(String key, String value) {
        // A null value removes the entry, so the getter falls back to its default.
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value).apply();
        }
    }

    // ---- launch and version ----

    public static int getAppLaunchTimes() {
        return prefs().getInt(KEY_APP_LAUNCH_TIMES, 0);
    }

    public static void setAppLaunchTimes(int times) {
        prefs().edit().putInt(KEY_APP_LAUNCH_TIMES, times).apply();
    }

    /**
     * "" until a version has been stored, so the first launch counts as a version change.
     */
    public static String getLastVersion() {
        return prefs().getString(KEY_LAST_VERSION, "");
    }

    public static void setLastVersion(String version) {
        putString(KEY_LAST_VERSION, version);
    }

    // ---- auto feedback ----

    /**
     * Null when no upload waits for a retry.
     */
    public static String getAutoFeedbackCacheJson() {
        return prefs().getString(KEY_AUTO_FEEDBACK_CACHE_JSON, null);
    }

    public static void setAutoFeedbackCacheJson(String json) {
        putString(KEY_AUTO_FEEDBACK_CACHE_JSON, json);
    }

    /**
     * The user's choice to share usage data and logs. On until the user turns it off in Settings.
     */
    public static boolean getHelpImproveTMPWP() {
        return prefs().getBoolean(KEY_HELP_IMPROVE_TMPWP, true);
    }

    public static void setHelpImproveTMPWP(Boolean enable) {
        prefs().edit().putBoolean(KEY_HELP_IMPROVE_TMPWP, enable != null && enable).apply();
    }

    // ---- server region ----

    public static boolean getAutoSwitchRegion() {
        return prefs().getBoolean(KEY_AUTO_SWITCH_REGION, false);
    }

    public static void setAutoSwitchRegion(boolean enable) {
        prefs().edit().putBoolean(KEY_AUTO_SWITCH_REGION, enable).apply();
    }

    public static void setNeedHighlightAutoRegion(boolean need) {
        prefs().edit().putBoolean(KEY_NEED_HIGHLIGHT_AUTO_REGION, need).apply();
    }

    public static void setShowSwitchRegion(boolean show) {
        prefs().edit().putBoolean(KEY_SHOW_SWITCH_REGION, show).apply();
    }

    // ---- sign-in ----

    /**
     * The cached credential list as JSON text; null when nothing is cached.
     */
    public static String getCredentiaList() {
        return prefs().getString(KEY_CREDENTIAL_LIST, null);
    }

    public static void setCredentiaList(String json) {
        putString(KEY_CREDENTIAL_LIST, json);
    }

    /**
     * The access token an install link carried (install referrer "access_token"). While one is
     * stored the launch goes straight to the main screen; "" when none.
     */
    public static String getEasyActivation() {
        return prefs().getString(KEY_EASY_ACTIVATION, "");
    }

    public static void setEasyAccessToken(String token) {
        putString(KEY_EASY_ACTIVATION, token);
    }

    // ---- PMAC feedback urls ----

    /**
     * "" when there is nothing to report; callers compare with "".
     */
    public static String getFeedbackClickUrl() {
        return prefs().getString(KEY_FEEDBACK_CLICK_URL, "");
    }

    public static void setFeedbackClickUrl(String url) {
        prefs().edit().putString(KEY_FEEDBACK_CLICK_URL, url == null ? "" : url).apply();
    }

    public static String getFeedbackViewUrl() {
        return prefs().getString(KEY_FEEDBACK_VIEW_URL, "");
    }

    public static void setFeedbackViewUrl(String url) {
        prefs().edit().putString(KEY_FEEDBACK_VIEW_URL, url == null ? "" : url).apply();
    }

    // ---- notification settings ----

    public static boolean isGDPRNotifyExpireNeedShow() {
        return prefs().getBoolean(KEY_GDPR_NOTIFY_EXPIRE, true);
    }

    public static void setGDPRNotifyExpireNeedShow(boolean show) {
        prefs().edit().putBoolean(KEY_GDPR_NOTIFY_EXPIRE, show).apply();
    }

    public static boolean iskGDPRNotifySurveyNeedShow() {
        return prefs().getBoolean(KEY_GDPR_NOTIFY_SURVEY, true);
    }

    public static void setkGDPRNotifySurveyNeedShow(boolean show) {
        prefs().edit().putBoolean(KEY_GDPR_NOTIFY_SURVEY, show).apply();
    }

    // ---- permissions ----

    /**
     * 0: not allowed, 1: only while using the app, 2: all the time (see Permission).
     */
    public static int getLastAppLocationPermission() {
        return prefs().getInt(KEY_LAST_APP_LOCATION_PERMISSION, 0);
    }

    public static void setLastAppLocationPermission(int level) {
        prefs().edit().putInt(KEY_LAST_APP_LOCATION_PERMISSION, level).apply();
    }

    public static Boolean getLastLocationServicePermission() {
        return prefs().getBoolean(KEY_LAST_LOCATION_SERVICE_PERMISSION, false);
    }

    public static void setLastLocationServicePermission(boolean allowed) {
        prefs().edit().putBoolean(KEY_LAST_LOCATION_SERVICE_PERMISSION, allowed).apply();
    }

    public static boolean getLastVPNPermission() {
        return prefs().getBoolean(KEY_LAST_VPN_PERMISSION, false);
    }

    public static void setLastVPNPermission(boolean allowed) {
        prefs().edit().putBoolean(KEY_LAST_VPN_PERMISSION, allowed).apply();
    }

    /**
     * Records that the app has asked for this permission at least once.
     */
    public static void setAppliedPermission(String permission) {
        prefs().edit().putBoolean(KEY_APPLIED_PERMISSION_PREFIX + permission, true).apply();
    }

    public static void setNeedShowPermissionPage(boolean show) {
        prefs().edit().putBoolean(KEY_NEED_SHOW_PERMISSION_PAGE, show).apply();
    }

    public static void setTMMSEnterSysSetting(boolean entered) {
        prefs().edit().putBoolean(KEY_TMMS_ENTER_SYS_SETTING, entered).apply();
    }

    // ---- rating and cross promotion ----

    public static int getManuallyOnVPNTimes() {
        return prefs().getInt(KEY_MANUALLY_ON_VPN_TIMES, 0);
    }

    public static void setManuallyOnVPNTimes(int times) {
        prefs().edit().putInt(KEY_MANUALLY_ON_VPN_TIMES, times).apply();
    }

    public static void setCloseRatingBarTimes(int times) {
        prefs().edit().putInt(KEY_CLOSE_RATING_BAR_TIMES, times).apply();
    }

    public static void setCloseRatingDialogTimes(int times) {
        prefs().edit().putInt(KEY_CLOSE_RATING_DIALOG_TIMES, times).apply();
    }

    /**
     * True from a version change until the rating footer has been shown once.
     */
    public static boolean getShowRatingBar() {
        return prefs().getBoolean(KEY_SHOW_RATING_BAR, true);
    }

    public static void setShowRatingBar(boolean show) {
        prefs().edit().putBoolean(KEY_SHOW_RATING_BAR, show).apply();
    }

    public static boolean getShowRatingDialog() {
        return prefs().getBoolean(KEY_SHOW_RATING_DIALOG, true);
    }

    public static void setShowRatingDialog(boolean show) {
        prefs().edit().putBoolean(KEY_SHOW_RATING_DIALOG, show).apply();
    }

    public static boolean getShowCrossPromotionNeverPopup() {
        return prefs().getBoolean(KEY_SHOW_CROSS_PROMOTION_NEVER_POPUP, false);
    }

    public static void setShowCrossPromotionNeverPopup(boolean never) {
        prefs().edit().putBoolean(KEY_SHOW_CROSS_PROMOTION_NEVER_POPUP, never).apply();
    }

    /**
     * Long.MAX_VALUE until a skipped promotion sets the next time, the same value PopupManager
     * resets it to, so the main-page trigger waits for that.
     */
    public static long getShowCrossPromotionTime() {
        return prefs().getLong(KEY_SHOW_CROSS_PROMOTION_TIME, Long.MAX_VALUE);
    }

    public static void setShowCrossPromotionTime(long time) {
        prefs().edit().putLong(KEY_SHOW_CROSS_PROMOTION_TIME, time).apply();
    }

    public static int getSkipCrossPromotionCount() {
        return prefs().getInt(KEY_SKIP_CROSS_PROMOTION_COUNT, 0);
    }

    public static void setSkipCrossPromotionCount(int count) {
        prefs().edit().putInt(KEY_SKIP_CROSS_PROMOTION_COUNT, count).apply();
    }

    // ---- license ----

    /**
     * The expiry notices start out wanted; SetLicenseRequest turns them on again for each new
     * license.
     */
    public static boolean getNeedShowExpireSoon() {
        return prefs().getBoolean(KEY_NEED_SHOW_EXPIRE_SOON, true);
    }

    public static void setNeedShowExpireSoon(boolean show) {
        prefs().edit().putBoolean(KEY_NEED_SHOW_EXPIRE_SOON, show).apply();
    }

    public static void setNeedShowExpired(boolean show) {
        prefs().edit().putBoolean(KEY_NEED_SHOW_EXPIRED, show).apply();
    }

    public static void setLicenseInUse(LICENSE_PACKAGE licensePackage) {
        putString(KEY_LICENSE_IN_USE, licensePackage == null ? null : licensePackage.name());
    }

    /**
     * Per product type (BillingClient.ProductType). True unless a purchase of that type is under
     * way, so a fresh install has no purchase pending.
     */
    public static boolean isIapCompleted(String productType) {
        return prefs().getBoolean(KEY_IAP_COMPLETED_PREFIX + productType, true);
    }

    public static void setIapCompleted(String productType, boolean completed) {
        // commit: the flag must be on disk before the purchase flow leaves the app.
        prefs().edit().putBoolean(KEY_IAP_COMPLETED_PREFIX + productType, completed).commit();
    }

    public static boolean isIapQueryResult() {
        return prefs().getBoolean(KEY_IAP_QUERY_RESULT, false);
    }

    public static void setIsIapQueryResult(boolean result) {
        prefs().edit().putBoolean(KEY_IAP_QUERY_RESULT, result).apply();
    }

    // ---- Wi-Fi information posts ----

    /**
     * "" until PostWiFiInformationRequest stores its id.
     */
    public static String getWiFiPostUID() {
        return prefs().getString(KEY_WIFI_POST_UID, "");
    }

    public static void setWiFiPostUID(String uid) {
        prefs().edit().putString(KEY_WIFI_POST_UID, uid == null ? "" : uid).apply();
    }

    /**
     * JSON text of the networks already posted; "" when none.
     */
    public static String getWiFiPostedList() {
        return prefs().getString(KEY_WIFI_POSTED_LIST, "");
    }

    public static void setWiFiPostedList(String json) {
        prefs().edit().putString(KEY_WIFI_POSTED_LIST, json == null ? "" : json).apply();
    }

    /**
     * JSON text of the networks waiting to be posted; "" when none.
     */
    public static String getWiFiTempSavePostList() {
        return prefs().getString(KEY_WIFI_TEMP_SAVE_POST_LIST, "");
    }

    public static void setWiFiTempSavePostList(String json) {
        prefs().edit().putString(KEY_WIFI_TEMP_SAVE_POST_LIST, json == null ? "" : json).apply();
    }
}
