/*
 * Sends Google Analytics screen views and events from one background worker thread. setContext
 * must run first: it stores the application context and starts TrackerThread, which takes
 * Runnables from a blocking queue and runs them one at a time in order. trackActivityStart and the
 * public trackEvent overloads check the user's opt-in preference and gaEnabled, turn an activity
 * name or integer category into GA strings, and queue a task. Inside that task, getTracker creates
 * the shared Tracker on first use and rewrites seven custom dimensions on the reused event and
 * screen-view builders just before each hit is sent.
 */
package com.pelsavio.tracker;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds only static members and has a private constructor, so callers use the class directly and
 * never create an instance.
 */
@Deprecated
public class GaTracker {

    public static final String LOG_TAG = LogInformation.makeLogTag(GaTracker.class);

    /**
     * Set once by setContext and read by every other method, so any call made before setContext
     * passes null to GoogleAnalytics and the helper classes.
     */
    private static Context gaContext;

    /**
     * Integer category codes passed to the public trackEvent overloads; getCategoryName turns them
     * into the GA category strings below, and a code it does not match makes the event be dropped.
     * Codes run from 1 to 29, with 27 defined further down beside IPSEC_Block.
     */
    public static int TabChanged = 1;
    public static int Customize = 2;
    public static int ButtonClick = 3;
    public static int TriggerLaunch = 4;
    public static int InstallEvent = 5;
    public static int RealTimeScan = 6;
    public static int AccountAction = 7;
    public static int PurchaseTmms = 8;
    public static int PurchaseLP = 9;
    public static int E2eF1 = 10;
    public static int E2eF2 = 11;
    public static int E2eF3 = 12;
    public static int Iap = 13;
    public static int Wrs = 14;
    public static int Noti = 15;
    public static int VPN = 16;
    public static int Public_Wifi_VPN = 17;
    public static int Private_Wifi_VPN = 18;
    /**
     * Category names for codes 17 and 18; unlike codes 1 to 16, getCategoryName returns these with
     * no auto flag check.
     */
    public static String Public_Wifi_VPN_Name = "Public_Wifi_ConnectVPN";
    public static String Private_Wifi_VPN_Name = "Private_Wifi_ConnectVPN";
    public static int Trust_Wifi = 19;
    public static int UnTrust_Wifi = 20;
    public static String Trust_Wifi_Name = "Trust_WiFi";
    public static String UnTrust_Wifi_Name = "UnTrust_WiFi";

    public static int IPSEC_Block = 21;
    public static String IPSEC_Block_Name = "IPSEC_Block";

    public static int IPSEC_Block_Captive = 27;
    public static String IPSEC_Block_Captive_Name = "IPSecBlocked_Captive_WiFi";

    public static int InAppSurvey = 22;
    public static String InAppSurvey_Name = "InAppSurvey_launch";

    public static int WiFiConnected = 23;
    public static String WiFiConnected_Name = "WiFi_connected";

    public static int RatingPopup = 24;
    public static String RatingPopup_Name = "Rating_Popup";

    public static int RatingBar = 25;
    public static String RatingBar_Name = "Rating_Bar";

    public static int LicenseTransfer = 26;
    public static String LicenseTransfer_Name = "License_Transfer";

    public static int SSO = 28;
    public static String SSO_Name = "SSO";

    public static int WiFiCheck = 29;
    public static String WiFiCheck_Name = "WiFiCheck";

    /**
     * GA category strings returned for codes 1 to 16; Noti (15) maps to Notification, not to a
     * constant of its own.
     */
    public static String TABCHANGED = "TabChanged";
    public static String CUSTOMIZE = "Customize";
    public static String BUTTONCLICK = "ButtonClick";
    public static String TRIGGERLAUNCH = "TriggerLaunch";
    public static String INSTALLEVENT = "InstallEvent";
    public static String REALTIMESCAN = "RealTimeScan";
    public static String ACCOUNTACTION = "TMAccountAction";
    public static String PURCHASETMMS = "PurchaseTmms";
    public static String PURCHASELP = "PurchaseLP";
    public static String E2EF1 = "E2E_F1";
    public static String E2EF2 = "E2E_F2";
    public static String E2EF3 = "E2E_F3";
    public static String IAP = "IAP";
    public static String WRS = "WRS";
    public static String VPN_NAME = "VPN_Action";
    public static String Launcher = "Launcher";
    public static String Notification = "Notification";

    /**
     * Public trigger-source strings for callers to pass as action names or labels.
     */
    public static String TriggerFromLauncher = "TriggerFromLauncher";
    public static String TriggerFromRTScan = "RealTimeScan_Ntn";
    public static String TriggerFromCallBlocked = "CallBlocked_Ntn";
    public static String TriggerFromTextBlocked = "TextBlocked_Ntn";
    public static String TriggerFromExpiredAlert = "ExpiredAlert_Ntn";
    public static String TriggerFromPromotionNtn = "Promotion_Ntn";
    public static String TriggerFromUpdate = "Update_Ntn";
    public static String TriggerFromOngoing = "Ongoing_Ntn";
    public static String TriggerFromManualScan = "ManualScan_Ntn";
    public static String TriggerFromLDP = "LDPNotLogin_Ntn";
    public static String TriggerFromLowBattery = "LowBattery_Ntn";
    public static String TriggerFromLowMemory = "LowMemory_Ntn";
    public static String TriggerFromBatteryMemory = "BatteryMemory_Ntn";
    public static String TriggerFromPermissionCheck = "PermissionCheck_Ntn";
    public static String TriggerFromNewIAP = "NewIAPCheck_Ntn";

    /**
     * Pieces that setCustomVar joins with underscores into the license dimension, for example
     * "paid_gk_valid" or "trial_expired".
     */
    private static String LICENSE_PAID = "paid";
    private static String LICENSE_FREE = "trial";
    private static String LICENSE_GK = "gk";
    private static String LICENSE_SA = "standalone";
    private static String LICENSE_VALID = "valid";
    private static String LICENSE_EXPIRE = "expired";

    public static String LABEL_RT_GPBLOCKER = "RtBeforeInstallScan";
    public static String LABEL_RT_SCAN = "RtAfterInstallScan";

    /**
     * Created and started at most once, by the first setContext call that gets a non-null context.
     */
    private static TrackerThread trackerThread;
    /**
     * Master switch: when false, queueToTrackerThreadIfEnabled drops tasks and isTrackingEnabled
     * returns false.
     */
    private static boolean gaEnabled = true;
    private static boolean gaDebug = false;
    /**
     * Applied to the GoogleAnalytics singleton through setDryRun by the task that
     * initializeTracker queues.
     */
    private static boolean gaDryRun = false;
    private int gaDispatchPeriod = 60;
    private int gaSampleRate = 100;
    private boolean gaAnonymizeIp = false;

    /**
     * Per-feature switches read by getCategoryName for codes 1 to 16 and by trackActivityStart at
     * run time; codes 17 and above have no switch.
     */
    private static boolean autoActivityTracking = true;
    private static boolean autoTabChangedTracking = true;
    private static boolean autoButtonClickTracking = true;
    private static boolean autoCustomizeTracking = true;
    private static boolean autoTriggerLaunchTracking = true;
    private static boolean autoInstallEventTracking = true;
    private static boolean autoRealTimeScanTracking = true;
    private static boolean autoAccountActionTracking = true;
    private static boolean autoPurchaseTmmsTracking = true;
    private static boolean autoPurchaseLPTracking = true;
    private static boolean autoLicenseTransferTracking = true;
    private static boolean autoIapTracking = true;
    private static boolean autoIapWrs = true;
    private static boolean autoNoti = true;
    private static boolean autoVPN = true;

    public static boolean sessionNeeded = true;
    /**
     * Maps simple activity names to GA screen paths. An activity missing here gets no screen view
     * from trackActivityStart, and doTrackEvent then uses its raw name as the action.
     */
    private static Map<String, String> activityNameMap = new HashMap<>();
    static {
        activityNameMap.put("TMPWPMainActivity", "/C_Main");
        activityNameMap.put("SettingsActivity", "/C_Main/Settings");
        activityNameMap.put("Login", "/C_Main/Login");
        activityNameMap.put("ExtendProtection", "/C_Main/ExtendProtection");
        activityNameMap.put("TransferLicenseList", "/C_Main/TransferLicenseList");
        activityNameMap.put("TrustWiFiList", "/C_Main/TrustWiFiList");
        activityNameMap.put("UnTrustWiFiList", "/C_Main/UnTrustWiFiList");
        activityNameMap.put("AboutPageActivity", "/C_Main/AboutPage");
        activityNameMap.put("HelpActivity", "/C_Main/HelpPage");
        activityNameMap.put("SsoLoginPage", "/C_Main/SsoLoginPage");
        activityNameMap.put("EulaAgreementActivity", "/C_Main/EulaAgreementPage");
        activityNameMap.put("ThirdPartyLicenseActivity", "/C_Main/ThirdPartyLicensePage");
        activityNameMap.put("CreateAccountBaseInfoPageActivity", "/C_Main/CreateAccount");
        activityNameMap.put("PasswordCheckActivity", "/C_Main/PasswordCheckActivity");
    }

    /**
     * Created on first use by initTracker.
     */
    private static Tracker mTracker = null;
    /**
     * One builder of each kind is reused for every hit, so any field left on it carries into the
     * next hit until overwritten; this is why trackScreen clears the campaign parameters after
     * sending.
     */
    private static HitBuilders.EventBuilder mEventBuilder = null;
    private static HitBuilders.ScreenViewBuilder mScreenViewBuilder = null;
    /**
     * Unbounded, so add never blocks the caller; tasks queued before setContext starts the thread
     * wait until it does.
     */
    private static final LinkedBlockingQueue<Runnable> trackerQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Taken by producers around each add to the queue.
     */
    private static Object lock = new Object();

    /**
     * Creates the shared event builder on the first call and returns that same instance on every
     * later call.
     */
    private static HitBuilders.EventBuilder getEventBuilder() {
        if (mEventBuilder == null) {
            mEventBuilder = new HitBuilders.EventBuilder();
        }
        return mEventBuilder;
    }

    /**
     * Creates the shared screen-view builder on the first call and returns that same instance on
     * every later call.
     */
    private static HitBuilders.ScreenViewBuilder getScreenViewBuilder() {
        if (mScreenViewBuilder == null) {
            mScreenViewBuilder = new HitBuilders.ScreenViewBuilder();
        }
        return mScreenViewBuilder;
    }

    private GaTracker() {

    }

    /**
     * Custom dimension slots written by setCustomVar; the same index is used on both builders, so
     * events and screen views carry the same values in each slot.
     */
    private static final int DIMEN_INDEX_PID = 1;
    private static final int DIMEN_INDEX_VID = 2;
    private static final int DIMEN_INDEX_VER = 3;
    private static final int DIMEN_INDEX_LICENSE = 4;
    private static final int DIMEN_INDEX_GUID = 5;
    private static final int DIMEN_INDEX_LABEL2 = 6;
    private static final int DIMEN_INDEX_LABEL3 = 7;

    /**
     * Builds the tracker from the R.xml.analytics configuration, enables advertising-ID
     * collection, sets the app version and calls initializeTracker. Because initializeTracker
     * queues its settings instead of running them here, they take effect only after the current
     * queued task finishes.
     */
    private static void initTracker() {
        if (mTracker == null) {
            // use application settings.
            mTracker = GoogleAnalytics.getInstance(gaContext).newTracker(R.xml.analytics);
            mTracker.enableAdvertisingIdCollection(true);// android advertising id Service
            mTracker.setAppVersion(String.valueOf(VersionInfo.getFullVerString()));
            initializeTracker();
        }
    }

    /**
     * Each call reruns setCustomVar, so pid, vid, license and guid are read again at send time;
     * trackScreen calls this three or four times per screen view.
     */
    private static Tracker getTracker(String label2, String label3) {
        initTracker();
        setCustomVar(label2, label3);
        return mTracker;
    }

    /**
     * Puts the screen name on the shared tracker, sends one screen view (with campaign parameters
     * parsed from uri when one is given), then clears the name to "" so it does not stay on the
     * tracker for later hits.
     */
    public static void trackScreen(final String screenName, final Uri uri) {
        // A null name sends nothing and leaves the tracker untouched.
        if (screenName == null) {
            return;
        }
        getTracker(null, null).setScreenName(screenName);
        if (uri != null) {
            Log.v(LOG_TAG,"campaign " + uri.toString());
            getTracker(null, null).send(getScreenViewBuilder().setCampaignParamsFromUrl(uri.toString()).build());
            // Clears campaign parameters on the reused builder so the next screen view does not
            // repeat this campaign.
            getScreenViewBuilder().setCampaignParamsFromUrl("");
        } else {
            getTracker(null, null).send(getScreenViewBuilder().build());
        }

        getTracker(null, null).setScreenName("");
    }

    public static boolean isEnabled() {
        return gaEnabled;
    }

    /**
     * Queues a task that sets the dry-run flag from gaDryRun and sets the GA logger level to 0 on
     * the GoogleAnalytics singleton.
     */
    private static void initializeTracker() {
        GaTracker.queueToTrackerThreadIfEnabled(new Runnable() {
            public void run() {
                GoogleAnalytics.getInstance(gaContext).setDryRun(gaDryRun);
                GoogleAnalytics.getInstance(gaContext).getLogger().setLogLevel(0);
            }
        });
    }

    /**
     * Set application context.
     *
     * @param context Input context
     */
    public static void setContext(Context context) {
        // Only the first call that gets a non-null context has any effect; later calls are ignored
        // even if they pass a different context. A null first call logs an error and leaves
        // gaContext null, so a later call can still set it.
        if (gaContext == null) {
            // Context cannot be null.
            if (context == null) {
                Log.e(LOG_TAG, "Context cannot be null");
                return;
            }

            // Get application context.
            gaContext = context.getApplicationContext();

            // Starts the single worker thread alongside the first stored context, so queued tasks
            // begin to run only after this point.
            if (trackerThread == null) {
                trackerThread = new TrackerThread();
                trackerThread.start();
            }
        }
    }

    /**
     * Same as the two-argument version with no campaign URI.
     */
    public static void trackActivityStart(final String activityName) {
        trackActivityStart(activityName, null);
    }

    /**
     * Reads the opt-in preference on the caller's thread, then queues the work.
     * autoActivityTracking and the activity lookup are read later, when the task runs on the
     * worker thread.
     */
    public static void trackActivityStart(final String activityName, final Uri uri) {
        Log.e(LOG_TAG, "trackActivityStart");
        // Hands SharedFileControl the stored context before the preference is read; before
        // setContext has run, this context is null.
        SharedFileControl.setContext(gaContext);
        // When the user has not opted in, nothing is queued and no screen view is sent.
        if(!SharedFileControl.getHelpImproveTMPWP()){
            return;
        }
        GaTracker.queueToTrackerThreadIfEnabled(new Runnable() {
            @Override
            public void run() {
                if (GaTracker.autoActivityTracking) {
                    String name = GaTracker.getActivityName(activityName);
                    // Names missing from activityNameMap produce no hit; with gaDebug set, the
                    // skip is logged.
                    if (!TextUtils.isEmpty(name)) {
                        Log.e(LOG_TAG,"trackScreen");
                        trackScreen(name, uri);
                    } else {
                        if (gaDebug) {
                            Log.e(LOG_TAG, "page: " + activityName + " is not in tracked page list");
                        }
                    }

                    if (gaDebug) {
                        Log.v(LOG_TAG, "In Page, pagename = " + GaTracker.getActivityName(activityName));
                    }
                }
            }
        });
    }

    /**
     * Collects pid, vid, version, license and guid, and writes them plus label2 and label3 into
     * the same seven dimension slots on both shared builders. Empty pid, vid, license or guid
     * values become the literal text "null"; label2 and label3 are written as given, even when
     * null.
     */
    private static void setCustomVar(String label2, String label3) {

        String vid = PreferenceHelper.getInstance(gaContext).vid();
        if (TextUtils.isEmpty(vid)) {
            vid = "null";
        }
        String pid = NetworkJobManager.getInstance(gaContext).pid();
        if (TextUtils.isEmpty(pid)) {
            pid = "null";
        }

        StringBuffer sbLicense = new StringBuffer();
        NetworkJobManager manager = NetworkJobManager.getInstance(gaContext);
        // If no manager is returned, the buffer stays empty, and the check below turns the license
        // into "null".
        if (manager != null) {
            // Trace: a trial that has not expired gives "trial_valid"; a paid GK code that has
            // expired gives "paid_" + "gk" + "_" + "expired", that is "paid_gk_expired"; any other
            // paid code gives "paid_standalone_…".
            if (manager.isTrial()) {
                sbLicense.append(LICENSE_FREE);
            } else {
                sbLicense.append(LICENSE_PAID);
                sbLicense.append("_");
                if (manager.getActivateCodeType() == NetworkJobManager.ActivateCodeType.GK) {
                    sbLicense.append(LICENSE_GK);
                } else {
                    sbLicense.append(LICENSE_SA);
                }
            }
            sbLicense.append("_");
            if (LicenseManager.isExpired(gaContext)) {
                sbLicense.append(LICENSE_EXPIRE);
            } else {
                sbLicense.append(LICENSE_VALID);
            }
        }

        String license = sbLicense.toString();

        if (TextUtils.isEmpty(license)) {
            license = "null";
        }

        String guid = GUIDGenerate.guidGenerate(gaContext);
        if (TextUtils.isEmpty(guid)) {
            guid = "null";
        }

        // Not replaced with "null" when empty, unlike the other dimension values.
        String ver = String.valueOf(VersionInfo.getFullVerString());

        if (gaDebug) {
            Log.v(LOG_TAG, "setCustomVar, pid = " + pid + ", vid = " + vid + ", version = " + ver + ", license = " + license +
                    ", guid = " + guid);
        }

        // Event tracking
        getEventBuilder().setCustomDimension(DIMEN_INDEX_PID, pid)
                .setCustomDimension(DIMEN_INDEX_VID, vid)
                .setCustomDimension(DIMEN_INDEX_VER, ver)
                .setCustomDimension(DIMEN_INDEX_LICENSE, license)
                .setCustomDimension(DIMEN_INDEX_GUID, guid)
                .setCustomDimension(DIMEN_INDEX_LABEL2, label2)
                .setCustomDimension(DIMEN_INDEX_LABEL3, label3);

        // Screen tracking
        getScreenViewBuilder().setCustomDimension(DIMEN_INDEX_PID, pid)
                .setCustomDimension(DIMEN_INDEX_VID, vid)
                .setCustomDimension(DIMEN_INDEX_VER, ver)
                .setCustomDimension(DIMEN_INDEX_LICENSE, license)
                .setCustomDimension(DIMEN_INDEX_GUID, guid)
                .setCustomDimension(DIMEN_INDEX_LABEL2, label2)
                .setCustomDimension(DIMEN_INDEX_LABEL3, label3);
    }

    /**
     * Exact key lookup in activityNameMap; an unknown or null name returns null.
     */
    private static String getActivityName(String activityName) {
        if (activityNameMap.containsKey(activityName)) {
            String returnName = activityNameMap.get(activityName);
            return returnName;
        }
        return null;
    }

    /**
     * Queues the send. getTracker runs inside the task, so the custom dimensions reflect state at
     * send time on the worker thread, not at call time.
     */
    private static void trackEvent(final String category, final String action,
                                   final String label, final String label2, final String label3, final int value) {
        GaTracker.queueToTrackerThreadIfEnabled(new Runnable() {
            @Override
            public void run() {
                getTracker(label2, label3).send(getEventBuilder().setCategory(category).setAction(action)
                        .setLabel(label).setValue(value).build());
            }
        });
    }

    /**
     * The category argument is not read; the result depends only on gaEnabled and the user's
     * opt-in preference.
     */
    private static boolean isTrackingEnabled(final int category) {
        SharedFileControl.setContext(gaContext);
        return gaEnabled && SharedFileControl.getHelpImproveTMPWP();
    }

    /**
     * Codes 1 to 16 return a name only while their auto flag is true, and E2eF1 through E2eF3
     * share autoLicenseTransferTracking. Codes 17 to 29 always map to a name. Any other code
     * returns null. For example, 13 with autoIapTracking true returns "IAP"; with the flag false
     * it returns null and the event is dropped.
     */
    private static String getCategoryName(final int category) {
        if ((category == TabChanged) && autoTabChangedTracking) {
            return GaTracker.TABCHANGED;
        }

        if ((category == Customize) && autoCustomizeTracking) {
            return GaTracker.CUSTOMIZE;
        }

        if ((category == ButtonClick) && autoButtonClickTracking) {
            return GaTracker.BUTTONCLICK;
        }

        if ((category == TriggerLaunch) && autoTriggerLaunchTracking) {
            return GaTracker.TRIGGERLAUNCH;
        }

        if ((category == InstallEvent) && autoInstallEventTracking) {
            return GaTracker.INSTALLEVENT;
        }

        if ((category == RealTimeScan) && autoRealTimeScanTracking) {
            return GaTracker.REALTIMESCAN;
        }

        if ((category == AccountAction) && autoAccountActionTracking) {
            return GaTracker.ACCOUNTACTION;
        }

        if ((category == PurchaseTmms) && autoPurchaseTmmsTracking) {
            return GaTracker.PURCHASETMMS;
        }

        if ((category == PurchaseLP) && autoPurchaseLPTracking) {
            return GaTracker.PURCHASELP;
        }

        if ((category == E2eF1) && autoLicenseTransferTracking) {
            return GaTracker.E2EF1;
        }

        if ((category == E2eF2) && autoLicenseTransferTracking) {
            return GaTracker.E2EF2;
        }

        if ((category == E2eF3) && autoLicenseTransferTracking) {
            return GaTracker.E2EF3;
        }

        if ((category == Iap) && autoIapTracking) {
            return GaTracker.IAP;
        }

        if ((category == Wrs) && autoIapWrs) {
            return GaTracker.WRS;
        }

        if ((category == Noti) && autoNoti) {
            return GaTracker.Notification;
        }

        if ((category == VPN) && autoVPN) {
            return GaTracker.VPN_NAME;
        }

        if (category == Public_Wifi_VPN) {
            return GaTracker.Public_Wifi_VPN_Name;
        }

        if (category == Private_Wifi_VPN) {
            return GaTracker.Private_Wifi_VPN_Name;
        }

        if (category == Trust_Wifi) {
            return GaTracker.Trust_Wifi_Name;
        }

        if (category == UnTrust_Wifi) {
            return GaTracker.UnTrust_Wifi_Name;
        }

        if (category == IPSEC_Block) {
            return GaTracker.IPSEC_Block_Name;
        }

        if (category == InAppSurvey) {
            return GaTracker.InAppSurvey_Name;
        }

        if (category == WiFiConnected) {
            return GaTracker.WiFiConnected_Name;
        }

        if (category == RatingPopup) {
            return GaTracker.RatingPopup_Name;
        }

        if (category == RatingBar) {
            return GaTracker.RatingBar_Name;
        }

        if (category == LicenseTransfer) {
            return GaTracker.LicenseTransfer_Name;
        }

        if (category == IPSEC_Block_Captive) {
            return GaTracker.IPSEC_Block_Captive_Name;
        }

        if (category == SSO) {
            return GaTracker.SSO_Name;
        }

        if (category == WiFiCheck) {
            return GaTracker.WiFiCheck_Name;
        }

        // No match: doTrackEvent and doTrackEventNew treat this null as a signal to send nothing.
        return null;
    }

    /**
     * Drops the event when the category does not resolve. Otherwise it uses the screen path as the
     * action when the activity name is mapped, and the raw name when it is not: "SettingsActivity"
     * becomes "/C_Main/Settings", while "Foo" stays "Foo".
     */
    private static void doTrackEvent(final int category, final String activityName, final String label,
                                     final String label2, final String label3, final int value) {
        String categoryName = getCategoryName(category);
        if (TextUtils.isEmpty(categoryName)) {
            return;
        }
        String action = getActivityName(activityName);
        if (TextUtils.isEmpty(action)) {
            action = activityName;
        }

        if (gaDebug) {
            StringBuilder sbLog = new StringBuilder();
            sbLog.append("In Event, ").append("category = ").append(categoryName).append(", action = ").append(action);
            if (!TextUtils.isEmpty(label)) {
                sbLog.append(", label1 = ").append(label);
            }
            if (!TextUtils.isEmpty(label2)) {
                sbLog.append(", label2 = ").append(label2);
            }
            if (!TextUtils.isEmpty(label3)) {
                sbLog.append(", label3 = ").append(label3);
            }
            Log.v(LOG_TAG, sbLog.toString());
        }

        trackEvent(categoryName, action, label, label2, label3, value);
    }

    /**
     * Same as doTrackEvent, except that actionName is sent exactly as given with no
     * activityNameMap lookup.
     */
    private static void doTrackEventNew(final int category, final String actionName, final String label,
                                        final String label2, final String label3, final int value) {
        String categoryName = getCategoryName(category);
        if (TextUtils.isEmpty(categoryName)) {
            return;
        }
        String action = actionName;

        if (gaDebug) {
            StringBuilder sbLog = new StringBuilder();
            sbLog.append("In Event, ").append("category = ").append(categoryName).append(", action = ").append(action);
            if (!TextUtils.isEmpty(label)) {
                sbLog.append(", label1 = ").append(label);
            }
            if (!TextUtils.isEmpty(label2)) {
                sbLog.append(", label2 = ").append(label2);
            }
            if (!TextUtils.isEmpty(label3)) {
                sbLog.append(", label3 = ").append(label3);
            }
            Log.v(LOG_TAG, sbLog.toString());
        }

        trackEvent(categoryName, action, label, label2, label3, value);
    }

    /**
     * The context argument is not read; the call relies on the context stored by setContext. Both
     * extra labels are sent as null.
     */
    public static void trackEventNew(Context context, final int category, final String actionName,
                                     final String label, final int value) {
        if (isTrackingEnabled(category)) {
            doTrackEventNew(category, actionName, label, null, null, value);
        }
    }

    /**
     * Sends with label2 and label3 set to null, after the same opt-in and gaEnabled check as the
     * other overloads.
     */
    public static void trackEvent(Context context, final int category, final String activityName, final String label,
                                  final int value) {
        if (isTrackingEnabled(category)) {
            doTrackEvent(category, activityName, label, null, null, value);
        }
    }

    /**
     * Sends with label3 set to null, after the same opt-in and gaEnabled check as the other
     * overloads.
     */
    public static void trackEvent(Context context, final int category, final String activityName, final String label,
                                  final String label2, final int value) {
        if (isTrackingEnabled(category)) {
            doTrackEvent(category, activityName, label, label2, null, value);
        }
    }

    /**
     * Passes all three labels through, after the same opt-in and gaEnabled check as the other
     * overloads.
     */
    public static void trackEvent(Context context, final int category, final String activityName, final String label,
                                  final String label2, final String label3, final int value) {
        if (isTrackingEnabled(category)) {
            doTrackEvent(category, activityName, label, label2, label3, value);
        }
    }

    /**
     * When gaEnabled is false, the task is discarded without any log message.
     */
    private static void queueToTrackerThreadIfEnabled(Runnable r) {
        if (gaEnabled) {
            synchronized (lock) {
                trackerQueue.add(r);
            }
        }
    }

    /**
     * Runs queued tasks one after another on a single thread, so hits go out in the order they
     * were queued and the shared builders are used by one task at a time.
     */
    private static class TrackerThread extends Thread {
        TrackerThread() {
            super("TrackerThread");
        }

        public void run() {
            Runnable r;
            while (true) {
                try {
                    // Blocks until a task is available; an interrupt is logged and the loop waits
                    // again, because only InterruptedException is caught inside the loop.
                    r = trackerQueue.take();
                    r.run();
                } catch (InterruptedException e) {
                    Log.i(LOG_TAG, e.toString());
                }
            }
        }
    }
}
