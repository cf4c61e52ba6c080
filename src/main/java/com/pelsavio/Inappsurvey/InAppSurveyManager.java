/*
 * Holds the survey configuration in static fields and persists a trigger date for each of two
 * survey sources (Firebase and PMAC). From these it decides which source is due and runs that
 * source's rule. Setters take JSON link strings and a "free;premium" interval string, and
 * processFirebaseInterval parses the interval string into the public day counts that checkExpire
 * and extendTimerIfNeed use. updateSurveyFrom compares the stored dates with now and sets
 * surveyFrom, which doInAppSurveyRuleInit and extendTimerIfNeed read, so it has to run before
 * them. goInappSurveyManager turns a PMAC message URL into a stored rule dictionary and hands it
 * to InAppSurveyRule. A date at epoch 0 means "no timer" throughout.
 */
package com.pelsavio.Inappsurvey;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.service.PmacMessageReceiver;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main entry to manage survey rules. Callers execute functions in this class, such as
 * </p>1. Set and get configs (links, intervals)
 * </p>2. Set and get local survey triggered dates, calculate expired dates with some intervals
 * </p>3. Do survey rule init
 */
public class InAppSurveyManager {
    /**
     * Source of the survey that is currently due; SurveyTypeNone means neither timer has come due.
     */
    public enum SurveyFrom {
        SurveyTypeFirebase,
        SurveyTypePMAC,
        SurveyTypeNone
    }

    private static final String LOG_TAG = LogInformation.makeLogTag(InAppSurveyManager.class);

    // Survey links, JSON objects keyed by bundle
    private static String firebaseLinkPremium = "";
    private static String firebaseLinkFree = "";
    /**
     * The beta defaults are plain text, not JSON, so getUrlByBundle fails to parse them and
     * getFirebaseUrl returns null until a setter replaces them.
     */
    private static String firebaseLinkPremiumBeta = "FIREBASE_LINK_PREMIUM_BETA";
    private static String firebaseLinkFreeBeta = "FIREBASE_LINK_FREE_BETA";

    /**
     * Expected form is "a:b:c:d;e:f:g:h", a free group then a premium group, each holding first,
     * annual, intermediate and tooltip days in that order.
     */
    private static String firebaseInterval = ""; // survey intervals
    /**
     * Chosen instead of firebaseInterval when the is_beta string resource equals "1".
     */
    private static String firebaseIntervalBeta = ""; // survey intervals for beta

    // Default value for interval parameters
    // Interval for 4 days:
    // 1. 1st triggering interval
    // 2. annual triggering interval
    // 3. intermediate trigging interval
    // 4. tooltips show up interval
    public static int firebaseInterval1stInterval = 90;
    public static int firebaseIntervalAnnualInterval = 360;
    public static int firebaseIntervalIntermediateInterval = 90;
    public static int firebaseIntervalTooltipsShowupInterval = 14;

    /**
     * Filled from the second (premium) group of the interval string; the expiry and extension code
     * below reads the non-premium set.
     */
    public static int firebaseInterval1stIntervalPremium = 90;
    public static int firebaseIntervalAnnualIntervalPremium = 360;
    public static int firebaseIntervalIntermediateIntervalPremium = 90;
    public static int firebaseIntervalTooltipsShowupIntervalPremium = 14;


    /**
     * Written only by updateSurveyFrom. It starts as None, so doInAppSurveyRuleInit does nothing
     * until updateSurveyFrom has run.
     */
    private static SurveyFrom surveyFrom = SurveyFrom.SurveyTypeNone;

    // In debug mode a day lasts a minute and a month lasts a day
    private static boolean DEBUG_INAPP_SURVEY = false;

    /**
     * Null or empty input is ignored, so a blank value keeps the previous setting; the other
     * setters below follow the same rule.
     */
    public static void setFirebaseInterval(String intervals) {
        Log.d("setFirebaseInterval : " + intervals);
        if (intervals != null && intervals.length() != 0) {
            firebaseInterval = intervals;
        }
    }

    public static void setFirebaseIntervalBeta(String intervals) {
        Log.d("setFirebaseInterval : " + intervals);
        if (intervals != null && intervals.length() != 0) {
            firebaseIntervalBeta = intervals;
        }
    }

    public static void setFirebaseLinkPremium(String remoteLink) {
        Log.d("setFirebaseLinkPremium : " + remoteLink);
        if (remoteLink != null && remoteLink.length() != 0) {
            firebaseLinkPremium = remoteLink;
        }
    }

    public static void setFirebaseLinkFree(String remoteLink) {
        Log.d("setFirebaseLinkFree : " + remoteLink);
        if (remoteLink != null && remoteLink.length() != 0) {
            firebaseLinkFree = remoteLink;
        }
    }

    public static void setFirebaseLinkPremiumBeta(String remoteLink) {
        Log.d("setFirebaseLinkPremiumBeta : " + remoteLink);
        if (remoteLink != null && remoteLink.length() != 0) {
            firebaseLinkPremiumBeta = remoteLink;
        }
    }

    public static void setFirebaseLinkFreeBeta(String remoteLink) {
        Log.d("setFirebaseLinkFreeBeta : " + remoteLink);
        if (remoteLink != null && remoteLink.length() != 0) {
            firebaseLinkFreeBeta = remoteLink;
        }
    }

    /**
     * Example: "60:365:30:7;90:360:90:14" sets the free fields to 60, 365, 30, 7 and the premium
     * fields to 90, 360, 90, 14. An empty or unset string leaves every default in place.
     */
    public static void processFirebaseInterval() {
        String str;
        if (!Global.get(AppKeys.KeyAppContext).getString(R.string.is_beta).equals("1")) {
            str = firebaseInterval;
        } else {
            str = firebaseIntervalBeta;
        }

        if (str == null || str.isEmpty()) {
            return;
        }
        try {
            String[] strings = str.split(";");
            // String.split always yields at least one element, so the free group is parsed
            // whenever the string is non-empty.
            if (strings.length > 0) {
                String[] freeStrings = strings[0].split(":");
                // Each group needs four integer fields. Any failure is swallowed by the catch, but
                // fields assigned before it keep their new values: "30:400" sets 1st=30 and
                // annual=400, then the index error leaves intermediate and tooltip unchanged.
                firebaseInterval1stInterval = Integer.valueOf(freeStrings[0]);
                firebaseIntervalAnnualInterval = Integer.valueOf(freeStrings[1]);
                firebaseIntervalIntermediateInterval = Integer.valueOf(freeStrings[2]);
                firebaseIntervalTooltipsShowupInterval = Integer.valueOf(freeStrings[3]);
            }
            // A string without ";" updates only the free values.
            if (strings.length > 1) {
                String[] premiumStrings = strings[1].split(":");
                firebaseInterval1stIntervalPremium = Integer.valueOf(premiumStrings[0]);
                firebaseIntervalAnnualIntervalPremium = Integer.valueOf(premiumStrings[1]);
                firebaseIntervalIntermediateIntervalPremium = Integer.valueOf(premiumStrings[2]);
                firebaseIntervalTooltipsShowupIntervalPremium = Integer.valueOf(premiumStrings[3]);
            }

        } catch (Exception e) {}
    }

    /**
     * bizType "F" (any case) selects the premium link and any other bizType selects the free one.
     * is_beta then picks the beta or release variant, and the chosen JSON is narrowed to one URL
     * or null.
     */
    public static String getFirebaseUrl() {
        String link;
        if (PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).licenseStatus().bizType.equalsIgnoreCase("F")) {
            if (!Global.get(AppKeys.KeyAppContext).getString(R.string.is_beta).equals("1")) {
                link = firebaseLinkPremium;
            } else {
                link = firebaseLinkPremiumBeta;
            }
        } else {
            if (!Global.get(AppKeys.KeyAppContext).getString(R.string.is_beta).equals("1")) {
                link = firebaseLinkFree;
            } else {
                link = firebaseLinkFreeBeta;
            }
        }
        Log.d("getFirebaseUrl original url= : ", link);
        return getUrlByBundle(link);
    }

    /**
     * Example: with '{"nabu":"u1","jp":"u2"}', release type 1 gives "u2" and any other type gives
     * "u1". JSON lacking the bundle key falls back to "nabu". A string that is empty or not JSON,
     * or that has neither key, gives null.
     */
    private static String getUrlByBundle(String jsonString) {
        Log.d("getUrlByBundle url=" + jsonString);

        String bundle = (GlobalConstraints.getConsumerReleaseType() == 1) ?
                "jp" : "nabu";

        if (jsonString != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                Log.d("getUrlByBundle jsonObj=" + jsonObj);
                // has() is checked first because getString throws on a missing key, and that would
                // skip the "nabu" fallback.
                String url = jsonObj.has(bundle) ? jsonObj.getString(bundle) : null;
                if (url == null) {
                    Log.d("No mapping build use nabu by default");
                    url = jsonObj.getString("nabu");
                }
                Log.d("getUrlByBundle = " + url);
                return url;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the value from the last updateSurveyFrom run and does not recompute it.
     */
    public static SurveyFrom getCurrentSurveyType() {
        Log.d("getCurrentSurveyType : " + surveyFrom);
        return surveyFrom;
    }

    /**
     * Eight checks run in order and a later match overwrites an earlier one, so their order
     * matters. ascending is false whenever either date is null or 0, so a check that involves an
     * unset timer never matches. Example: fb = now-10d and pmac = now-5d match only check 3,
     * giving Firebase, the earlier due date. With the dates swapped, only check 5 matches and
     * gives PMAC. Equal past dates match no check and stay None.
     */
    public static void updateSurveyFrom() {
        Date now = Calendar.getInstance().getTime();
        Date firebaseDate = getTimer(SurveyFrom.SurveyTypeFirebase);
        Date pmacDate = getTimer(SurveyFrom.SurveyTypePMAC);
        Log.d("updateSurveyFrom now = " + now);
        Log.d("updateSurveyFrom fb = " + firebaseDate);
        Log.d("updateSurveyFrom pmac = " + pmacDate);

        // Reset first so a result from an earlier call cannot survive when no check matches.
        surveyFrom = SurveyFrom.SurveyTypeNone;
        // Checks 1 and 2 cover the case where only one timer is set and that timer is already
        // past.
        if ((pmacDate == null || pmacDate.getTime() == 0) && ascending(firebaseDate, now)) {
            Log.d("updateSurveyFrom match 1");
            surveyFrom = SurveyFrom.SurveyTypeFirebase;
        }
        if ((firebaseDate == null || firebaseDate.getTime() == 0) && ascending(pmacDate, now)) {
            Log.d("updateSurveyFrom match 2");
            surveyFrom = SurveyFrom.SurveyTypePMAC;
        }
        // Checks 3 and 5: both timers are past, and the source with the earlier date wins.
        if (ascending(firebaseDate, pmacDate)) { // fbdate < pmacdate
            if (ascending(pmacDate, now)) { // now > pmacdate
                Log.d("updateSurveyFrom match 3");
                surveyFrom = SurveyFrom.SurveyTypeFirebase;
            }
        }
        // Checks 4 and 6: one timer is past and the other still lies ahead, so the past one wins.
        if (ascending(firebaseDate, now)) { // now > fbdate
            if (ascending(now, pmacDate)) { // pmacdate > now
                Log.d("updateSurveyFrom match 4");
                surveyFrom = SurveyFrom.SurveyTypeFirebase;
            }
        }
        if (ascending(pmacDate, firebaseDate)) { // pmacdate < fbdate
            if (ascending(firebaseDate, now)) { // now > fbdate
                Log.d("updateSurveyFrom match 5");
                surveyFrom = SurveyFrom.SurveyTypePMAC;
            }
        }
        if (ascending(pmacDate, now)) { // pmacdate < now
            if (ascending(now, firebaseDate)) { // fbdate > now
                Log.d("updateSurveyFrom match 6");
                surveyFrom = SurveyFrom.SurveyTypePMAC;
            }
        }
        // Checks 7 and 8: both timers lie ahead, which reaffirms None.
        if (ascending(now, firebaseDate)) { // fbdate > now
            if (ascending(firebaseDate, pmacDate)) { // pmacdate > fbdate
                Log.d("updateSurveyFrom match 7");
                surveyFrom = SurveyFrom.SurveyTypeNone;
            }
        }
        if (ascending(now, pmacDate)) { // pmacdate > now
            if (ascending(pmacDate, firebaseDate)) { // fbdate > pmacdate
                Log.d("updateSurveyFrom match 8");
                surveyFrom = SurveyFrom.SurveyTypeNone;
            }
        }

        if (surveyFrom == SurveyFrom.SurveyTypePMAC) {
            Log.d("[Survey] updateSurveyFrom: SurveyTypePMAC");
        } else if (surveyFrom == SurveyFrom.SurveyTypeFirebase) {
            Log.d("[Survey] updateSurveyFrom: SurveyTypeFirebase");
        } else {
            Log.d("[Survey] updateSurveyFrom: SurveyTypeNone");
        }
    }

    /**
     * Reads the persisted date on every call; SurveyTypeNone returns null.
     */
    public static Date getTimer(SurveyFrom from) {
        if (SurveyFrom.SurveyTypeFirebase == from) {
            Log.d("getTimer SurveyTypeFirebase : " + TMPWPPrefUtils.getSurveyFirebaseTriggerDate(Global.get(AppKeys.KeyAppContext)));
            return TMPWPPrefUtils.getSurveyFirebaseTriggerDate(Global.get(AppKeys.KeyAppContext));
        } else if (SurveyFrom.SurveyTypePMAC == from) {
            Log.d("getTimer SurveyTypePMAC : " + TMPWPPrefUtils.getSurveyPmacTriggerDate(Global.get(AppKeys.KeyAppContext)));
            return TMPWPPrefUtils.getSurveyPmacTriggerDate(Global.get(AppKeys.KeyAppContext));
        }
        return null;
    }

    /**
     * Persists the date for the given source; SurveyTypeNone stores nothing. Passing new Date(0)
     * marks that source as unset for every check in this class.
     */
    public static void setTimer(SurveyFrom from, Date date) {
        if (SurveyFrom.SurveyTypeFirebase == from) {
            TMPWPPrefUtils.saveSurveyFirebaseTriggerDate(Global.get(AppKeys.KeyAppContext), date);
            Log.d("[Survey] setTimer for firebase on date=" + date);
        } else if (SurveyFrom.SurveyTypePMAC == from) {
            TMPWPPrefUtils.saveSurveyPmacTriggerDate(Global.get(AppKeys.KeyAppContext), date);
            Log.d("[Survey] setTimer for pmac on date=" + date);
        }
    }

    /**
     * Pmac related functions are below this line
     */
    public static void goInappSurveyManager(Context context, PmacMessageReceiver.PmacMessage pmacMessage) {
        // Builds a rule from the message URL. It strips "?id=" and splits the rest on "#". A
        // segment without "=" becomes "url"; any other segment becomes key=value, with both sides
        // URL-decoded. Example: "a#SurveyRuleID=B2#Delay=3" gives
        // {"url":"a","SurveyRuleID":"B2","Delay":"3"}. In "k=v=w" the value is w, because the last
        // piece is taken.
        Log.d(LOG_TAG, "goInappSurveyManager");
        PreferenceHelper prefHelper = PreferenceHelper.getInstance(context);

        JSONObject jo;
        String url = pmacMessage.url;
        url = url.replace("?id=", "");

        String[] arr = url.split("#");

        jo = new JSONObject();
        try {
            for (String temp : arr) {
                String[] splits = temp.split("=");
                if (!temp.contains("=")) {
                    String key = "";
                    try {
                        // A UTF-8 decode is used, and the raw text is kept if that charset is
                        // reported unsupported.
                        key = URLDecoder.decode(splits[splits.length - 1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        key = splits[splits.length - 1];
                    }
                    jo.put("url", key);
                } else {
                    String key = "";
                    try {
                        key = URLDecoder.decode(splits[0], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        key = splits[0];
                    }

                    String value = "";
                    try {
                        value = URLDecoder.decode(splits[splits.length - 1], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        value = splits[splits.length - 1];
                    }
                    jo.put(key, value);
                }
            }
            Log.d(LOG_TAG, "queryStringMap:" + jo.toString());
            // Missing keys default to an empty string. With no SurveyRuleID the id is "", which is
            // still stored but matches no rule below.
            String surveyRuleID = "";
            if (jo.has("SurveyRuleID")) {
                surveyRuleID = jo.getString("SurveyRuleID");
                Log.d(LOG_TAG, "SurveyRuleID:" + surveyRuleID);
            }

            String delay = "";
            if (jo.has("Delay")) {
                delay = jo.getString("Delay");
                Log.d(LOG_TAG, "Delay:" + delay);
            }
            String duration = "";
            if (jo.has("Duration")) {
                duration = jo.getString("Duration");
                Log.d(LOG_TAG, "Duration:" + duration);
            }
            String time = "";
            if (jo.has("Time")) {
                time = jo.getString("Time");
                Log.d(LOG_TAG, "Time:" + time);
            }

            String server_url = "";
            if (jo.has("url")) {
                server_url = jo.getString("url");
                Log.d(LOG_TAG, "ServerUrl:" + server_url);
            }

            // get last one.
            if (null != prefHelper.getSurveyRuleDic()) {
                // If the stored rule already has this id, the method returns before anything is
                // cleared, so a repeated message keeps the progress of the current rule.
                JSONObject rule = prefHelper.getSurveyRuleDic();
                if (rule != null && rule.has("kSurveyRuleID")) {
                    String mSurveyRuleID = rule.getString("kSurveyRuleID");
                    if (mSurveyRuleID.equals(surveyRuleID)) {
                        return;
                    }
                }
            }

            // Clears the previous rule's counters and dates in "NETWORK_PREF" before storing the
            // new rule, so they do not carry over. Each remove is committed on its own,
            // synchronously.
            SharedPreferences prefs = Global.get(AppKeys.KeyAppContext).getSharedPreferences("NETWORK_PREF", context.MODE_PRIVATE);
            prefs.edit().remove("Survey_R1_Day30").commit();
            prefs.edit().remove("SurveyRuleIsExpired_B2").commit();
            // clear all survey preference;
            prefs.edit().remove("SurveyRuleOpenAPPTims_B4").commit();
            prefs.edit().remove("SurveyRuleBeginDate_B4").commit();
            prefs.edit().remove("SurveyRuleBuyIAP_B6").commit();
            prefs.edit().remove("SurveyTriggerDate").commit();

            // The new rule starts as not yet shown, not pending display and entering for the first
            // time; the InAppSurveyRule methods receive this object.
            JSONObject jsonObjectSurveyRule = new JSONObject();

            jsonObjectSurveyRule.put("kSurveyRuleID", surveyRuleID);
            jsonObjectSurveyRule.put("kSurveyRuleTime", time);
            jsonObjectSurveyRule.put("kSurveyRuleDuration", duration);
            jsonObjectSurveyRule.put("kSurveyRuleDelay", delay);
            jsonObjectSurveyRule.put("kSurveyRuleUrl", server_url);
            jsonObjectSurveyRule.put("kSurveyRulePopupAlready", false);
            jsonObjectSurveyRule.put("kSurveyRulePopupNeedShow", false);
            jsonObjectSurveyRule.put("kSurveyRuleEnterRuleFirstTime", true);
            // set Rule ID,
            prefHelper.setSurveyRuleDic(jsonObjectSurveyRule);
            // clear DoLater for new one
            TMPWPPrefUtils.saveSurveyNeedDoLater(Global.get(AppKeys.KeyAppContext), false);

            // Only ids B1 to B6 are evaluated and reported with a "SurveyTargets" event; any other
            // id is stored but triggers nothing.
            if (surveyRuleID.equals("B1")) {
                InAppSurveyRule.B1(jsonObjectSurveyRule);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            } else if (surveyRuleID.equals("B2")) {
                InAppSurveyRule.B2(jsonObjectSurveyRule);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            } else if (surveyRuleID.equals("B3")) {
                InAppSurveyRule.B3(jsonObjectSurveyRule);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            } else if (surveyRuleID.equals("B4")) {
                InAppSurveyRule.B4(jsonObjectSurveyRule);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            } else if (surveyRuleID.equals("B5")) {
                InAppSurveyRule.B5(jsonObjectSurveyRule);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            } else if (surveyRuleID.equals("B6")) {
                InAppSurveyRule.B6(jsonObjectSurveyRule);
                EventHelper.getInstanse().sendSurveyEvent("SurveyTargets");
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Acts only when the current type is Firebase. It tries the Firebase rule first and evaluates
     * the stored PMAC rule only if the Firebase rule did not run. When the current type is PMAC or
     * None, nothing runs here.
     */
    public static void doInAppSurveyRuleInit(Context context) {
        Log.d(LOG_TAG, "doInAppSurveyRuleInit");
        if (SurveyFrom.SurveyTypeFirebase == InAppSurveyManager.getCurrentSurveyType()) {
            if (!performFirebaseRule()) {
                performPmacRule(context);
            }
        }
    }

    /**
     * Rule for pmac survey
     */
    private static void performPmacRule(Context context) {
        // Re-evaluates the stored PMAC rule unless its popup flag is already true. A rule without
        // that flag or id makes getBoolean or getString throw, the catch swallows it, and nothing
        // runs.
        PreferenceHelper prefHelper = PreferenceHelper.getInstance(context);
        try {
            if (null != prefHelper.getSurveyRuleDic()) {
                JSONObject rule = prefHelper.getSurveyRuleDic();
                if (rule != null && !rule.getBoolean("kSurveyRulePopupAlready")) {
                    String surveyRuleId = rule.getString("kSurveyRuleID");
                    Log.d(LOG_TAG, "SURVEY_RULE_POPUP_ALREADY false");
                    if (surveyRuleId.equals("B1")) {
                        InAppSurveyRule.B1(rule);
                    } else if (surveyRuleId.equals("B2")) {
                        InAppSurveyRule.B2(rule);
                    } else if (surveyRuleId.equals("B3")) {
                        InAppSurveyRule.B3(rule);
                    } else if (surveyRuleId.equals("B4")) {
                        InAppSurveyRule.B4(rule);
                    } else if (surveyRuleId.equals("B5")) {
                        InAppSurveyRule.B5(rule);
                    } else if (surveyRuleId.equals("B6")) {
                        InAppSurveyRule.B6(rule);
                    }
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * Returns true only after FirebaseRule1 runs, which requires a non-empty URL and a Firebase
     * rule dictionary whose popup flag is false. Any exception, including a missing dictionary or
     * flag, returns false so the caller falls back to PMAC.
     */
    private static boolean performFirebaseRule() {
        String url = getFirebaseUrl();
        Log.d("performFirebaseRule " + url);
        Log.d("performFirebaseRule fireDate " + getTimer(SurveyFrom.SurveyTypeFirebase));
        try {
            if (url != null && url.length() != 0 && !url.isEmpty() && !PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getFirebaseSurveyRuleDic().getBoolean("kSurveyRuleFirebasePopupAlready")) {
                InAppSurveyRule.FirebaseRule1();
                return true;
            }
        } catch (Exception e) {
            Log.d("performFirebaseRule with exception " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Strict order: equal dates, a null date or an epoch-0 date return false in both directions.
     * For example, ascending(d, d) is false.
     */
    private static boolean ascending(Date from, Date to) {
        if (from == null || to == null || from.getTime() == 0 || to.getTime() == 0) return false;
        return to.after(from);
    }

    /**
     * Compares exact instants, not calendar days. Date.compareTo yields -1, 0 or 1, so callers
     * test == 1 to mean "from is strictly later".
     */
    public static int compareOneDay(Date from, Date to) {
        return from.compareTo(to);
    }

    /**
     * Each expiry is the trigger date plus the tooltip interval (14 days by default). Once
     * Firebase expires, the expired count alternates the new timer: count 0 sets now +
     * intermediate (90) and stores count 1; count 1 sets now + annual (360) and stores count 0.
     * Either way the do-later and popup flags are cleared so the survey can show again. An expired
     * PMAC timer moves to now + 12 months.
     */
    public static void checkExpire() {
        Date fbDate = getTimer(SurveyFrom.SurveyTypeFirebase);
        Date fbExpiredDate = getDateAfterDays(fbDate, firebaseIntervalTooltipsShowupInterval); // expired date
        Date pmacDate = getTimer(SurveyFrom.SurveyTypePMAC);
        Date pmacExpiredDate = getDateAfterDays(pmacDate, firebaseIntervalTooltipsShowupInterval); // expired date
        Date now = Calendar.getInstance().getTime();
        if (fbDate != null && fbDate.getTime() > 0) {
            Date fb = fbExpiredDate;
            if (compareOneDay(now, fb) == 1) { // fb < now
                // A count other than 0 or 1 leaves the timer where it is, but the flags below are
                // still reset.
                int count = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getFirebaseExpiredCount();
                // should change fb timer
                if (count == 0) { // intermediateInterval
                    PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setFirebaseExpiredCount(1);
                    extendTimerWithDay(SurveyFrom.SurveyTypeFirebase, firebaseIntervalIntermediateInterval);
                    Log.d("[Survey] extendTimer for firebase due to expired 1st time days=" + firebaseIntervalIntermediateInterval);
                } else if (count == 1) { // annualInterval
                    PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setFirebaseExpiredCount(0);
                    extendTimerWithDay(SurveyFrom.SurveyTypeFirebase, firebaseIntervalAnnualInterval);
                    Log.d("[Survey] extendTimer for firebase due to expired 2nd time days=" + firebaseIntervalAnnualInterval);
                }
                JSONObject jsonObject = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getFirebaseSurveyRuleDic();
                try {
                    TMPWPPrefUtils.saveSurveyNeedDoLater(Global.get(AppKeys.KeyAppContext), false);
                    jsonObject.put("kSurveyRuleFirebasePopupAlready", false);
                    PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setFirebaseSurveyRuleDic(jsonObject);
                } catch (Exception e) {}
            }
        }

        // In normal mode 12 months is 360 days, because getDateAfterMonths counts 30-day months.
        if (pmacDate != null && pmacDate.getTime() > 0) {
            Date pmac = pmacExpiredDate;
            if (compareOneDay(now, pmac) == 1) { // pmac < now
                TMPWPPrefUtils.saveSurveyNeedDoLater(Global.get(AppKeys.KeyAppContext), false);
                extendTimerWithMonth(SurveyFrom.SurveyTypePMAC, 12);
            }
        }

        if (pmacDate != null && pmacDate.getTime() != 0) {
            Log.d("[Survey] checkExpire pmac=" + pmacDate + " expired on=" + pmacExpiredDate);
        }
        if (fbDate != null && fbDate.getTime() != 0) {
            Log.d("[Survey] checkExpire fb=" + fbDate + " expired on=" + fbExpiredDate);
        }
        Log.d("[Survey] checkExpire now=" + now);
    }

    /**
     * For bizType "F" the date is stored only when no timer exists yet, so a running schedule is
     * not restarted. Any other bizType stores epoch 0, which disables the Firebase timer for
     * updateSurveyFrom and the extend methods.
     */
    public static void setSurveyFirebaseTime(Date date) {
        Log.d("setSurveyFirebaseTime " + date);
        String bizType = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).licenseStatus().bizType;
        Log.d("setSurveyFirebaseTime bizType = " + bizType);
        if (bizType.equalsIgnoreCase("F")) {
            if (getTimer(SurveyFrom.SurveyTypeFirebase) == null || getTimer(SurveyFrom.SurveyTypeFirebase).getTime() == 0) {
                setTimer(SurveyFrom.SurveyTypeFirebase, date);
            }
        } else {
            setTimer(SurveyFrom.SurveyTypeFirebase, new Date(0));
        }
    }

    /**
     * A month is 30 days, so 12 gives 360 days. In debug mode a month is one day of seconds, so 12
     * gives 12 days.
     */
    public static Date getDateAfterMonths(Date date, int month) {
        if (DEBUG_INAPP_SURVEY) {
            return getDateAfterSecs(date, month * 24 * 60 * 60);
        } else {
            return getDateAfterDays(date, month * 30);
        }
    }

    /**
     * A day is 1440 minutes, converted to seconds next, so 90 days gives 7,776,000 s. day * 86400
     * has to fit an int, which limits day to 24,855. In debug mode a day is 60 s.
     */
    public static Date getDateAfterDays(Date date, int day) {
        if (DEBUG_INAPP_SURVEY) {
            return getDateAfterSecs(date, day * 60);
        } else {
            return getDateAfterMins(date, day * 1440);
        }
    }

    public static Date getDateAfterMins(Date date, int min) {
        return getDateAfterSecs(date, min * 60);
    }

    /**
     * Adds exact seconds to the instant through a Calendar, so the result does not depend on month
     * lengths.
     */
    public static Date getDateAfterSecs(Date date, int sec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, sec);
        return calendar.getTime();
    }

    /**
     * The new date counts from now, not from the old timer. A stored timer of 0 is left untouched
     * so a disabled source stays disabled.
     */
    public static void extendTimerWithDay(SurveyFrom from, int day) {
        Date date;
        if (SurveyFrom.SurveyTypeFirebase.equals(from)) {
            if (getTimer(SurveyFrom.SurveyTypeFirebase).getTime() == 0) {
                Log.d("[Survey] extendTimer for fb = 0, skip this");
                return;
            }
            date = getDateAfterDays(Calendar.getInstance().getTime(), day);
            setTimer(SurveyFrom.SurveyTypeFirebase, date);
            Log.d("[Survey] extendTimer for firebase " + day + " days on " + getTimer(SurveyFrom.SurveyTypeFirebase));
        } else if (SurveyFrom.SurveyTypePMAC == from) {
            if (getTimer(SurveyFrom.SurveyTypePMAC).getTime() == 0) {
                Log.d("[Survey] extendTimer for pmac = 0, skip this");
                return;
            }
            date = getDateAfterDays(Calendar.getInstance().getTime(), day);
            setTimer(SurveyFrom.SurveyTypePMAC, date);
            Log.d("[Survey] extendTimer for pmac " + day + " days on " + getTimer(SurveyFrom.SurveyTypePMAC));
        }
    }

    /**
     * Same as extendTimerWithDay but counts 30-day months from now.
     */
    public static void extendTimerWithMonth(SurveyFrom from, int month) {
        Date date;
        if (SurveyFrom.SurveyTypeFirebase.equals(from)) {
            if (getTimer(SurveyFrom.SurveyTypeFirebase).getTime() == 0) {
                Log.d("[Survey] extendTimer for fb = 0, skip this");
                return;
            }
            date = getDateAfterMonths(Calendar.getInstance().getTime(), month);
            setTimer(SurveyFrom.SurveyTypeFirebase, date);
            Log.d("[Survey] extendTimer for firebase " + month + " months on " + getTimer(SurveyFrom.SurveyTypeFirebase));
        } else if (SurveyFrom.SurveyTypePMAC == from) {
            if (getTimer(SurveyFrom.SurveyTypePMAC).getTime() == 0) {
                Log.d("[Survey] extendTimer for pmac = 0, skip this");
                return;
            }
            date = getDateAfterMonths(Calendar.getInstance().getTime(), month);
            setTimer(SurveyFrom.SurveyTypePMAC, date);
            Log.d("[Survey] extendTimer for pmac " + month + " months on " + getTimer(SurveyFrom.SurveyTypePMAC));
        }
    }

    /**
     * If the firebase survey is current and the pmac timer falls within 3 months,
     * pend the pmac timer for 3 months.
     * If the pmac survey is current and the firebase timer falls within the intermediate interval,
     * pend the firebase timer for the intermediate interval.
     */
    public static void extendTimerIfNeed() {
        // Relies on surveyFrom from the last updateSurveyFrom. "Within" means earlier than now
        // plus the window, which includes dates already past. Example: Firebase is current and
        // PMAC is due in 40 days; now + 90 days is later, so PMAC moves to now + 90 days. An
        // epoch-0 PMAC date also counts as within, but extendTimerWithMonth skips it.
        Log.d("[Survey] extendTimerIfNeed");
        Date fbDate = getTimer(SurveyFrom.SurveyTypeFirebase);
        Date pmacDate = getTimer(SurveyFrom.SurveyTypePMAC);
        Date now = Calendar.getInstance().getTime();
        // The Firebase window reuses the intermediate interval (90 days by default).
        int daysToNextRound = firebaseIntervalIntermediateInterval;
        if (SurveyFrom.SurveyTypeFirebase.equals(InAppSurveyManager.getCurrentSurveyType())) {
            if (isWithInMonths(now, pmacDate, 3)) {
                extendTimerWithMonth(SurveyFrom.SurveyTypePMAC, 3);
                Log.d("[Survey] extendTimerIfNeed for PMAC due to Firebase within " + 3 + " months");
            }
        }

        if (SurveyFrom.SurveyTypePMAC.equals(InAppSurveyManager.getCurrentSurveyType())) {
            if (isWithInDays(now, fbDate, daysToNextRound)) {
                extendTimerWithDay(SurveyFrom.SurveyTypeFirebase, daysToNextRound);
                Log.d("[Survey] extendTimerIfNeed for Firebase due to PMAC within " + daysToNextRound + " days");
            }
        }
    }

    /**
     * True when date lies strictly before now + months, so past dates and epoch 0 return true.
     */
    private static boolean isWithInMonths(Date now, Date date, int months) {
        Date after = getDateAfterMonths(now, months);
        return compareOneDay(after, date) == 1;
    }

    /**
     * In debug mode the window is a fixed 2 months (2 debug days) and the days argument is not
     * used.
     */
    private static boolean isWithInDays(Date now, Date date, int days) {
        if (DEBUG_INAPP_SURVEY) {
            Date after = getDateAfterMonths(now, 2);
            return compareOneDay(after, date) == 1;
        } else {
            Date after = getDateAfterDays(now, days);
            return compareOneDay(after, date) == 1;
        }
    }
}
