/*
 * Decides whether an in-app survey should pop up, with one static check per rule that reads a rule
 * dictionary (JSON) plus app state such as license status and the dates, counters and flags kept
 * in the "NETWORK_PREF" shared preferences. When a B check fires, it sets kSurveyRulePopupNeedShow
 * to true and saves the dictionary through PreferenceHelper. It then sends any pending feedback
 * view URL once and pushes the PMAC survey timer to at least the current time. Rules that keep
 * state (B1, B2, B4, B6) record it on their first evaluation and read it on later calls, so
 * repeated calls are what advance them; B4, for example, counts one app open per call. A
 * JSONException ends any B check with false, while FirebaseRule1 turns every exception into false.
 */
package com.pelsavio.Inappsurvey;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppSurveyRule {

    private static final String LOG_TAG = LogInformation.makeLogTag(InAppSurveyRule.class);

    /**
     * Works on the separate Firebase rule dictionary and its own "already" flag. It returns true,
     * and saves kSurveyRuleFirebasePopupNeedShow as true, whenever compareOneDay(now, Firebase
     * trigger date) gives any value other than -1. A missing key or any other exception is logged
     * and yields false.
     */
    public static Boolean FirebaseRule1() {

        Boolean value = false;

        try {

            JSONObject surveyRuleDic = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).getFirebaseSurveyRuleDic();

            Boolean SURVEY_RULE_FIREBASE_POPUP_ALREADY = surveyRuleDic.getBoolean("kSurveyRuleFirebasePopupAlready");

            if (SURVEY_RULE_FIREBASE_POPUP_ALREADY) {
                return false;
            }

            // Only when a Firebase timer exists with a nonzero time and a popup is already pending
            // is kSurveyFirebaseTriggerDateNeedUpdate set to false and saved. This happens before
            // the day comparison below.
            if (InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase) != null) {
                if (InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase).getTime() != 0) {
                    Boolean SURVEY_RULE_FIREBASE_POPUP_NEED_SHOW = surveyRuleDic.getBoolean("kSurveyRuleFirebasePopupNeedShow");
                    if (SURVEY_RULE_FIREBASE_POPUP_NEED_SHOW) {
                        surveyRuleDic = surveyRuleDic.put("kSurveyFirebaseTriggerDateNeedUpdate", false);
                        PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setFirebaseSurveyRuleDic(surveyRuleDic);
                    }
                }
            }

            Date SURVEY_FIREBASE_TRIGGER_DATE = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypeFirebase);
            Log.d("FirebaseRule1 " + SURVEY_FIREBASE_TRIGGER_DATE);

            // Only the exact result -1 leaves the flag untouched. Any other result, such as 0 or
            // 1, marks the popup and returns true.
            int daysDifference = InAppSurveyManager.compareOneDay(Calendar.getInstance().getTime(), SURVEY_FIREBASE_TRIGGER_DATE);

            if (daysDifference != -1) {
                surveyRuleDic = surveyRuleDic.put("kSurveyRuleFirebasePopupNeedShow", true);
                PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext)).setFirebaseSurveyRuleDic(surveyRuleDic);

                value = true;
                return value;
            }

            return value;

        } catch (Exception e) {
            Log.d("FirebaseRule1 with exception " + e);
            e.printStackTrace();
            return false;
        }

    }

    // Unexpired full license: survey once the duration (days) and then the delay (hours) have passed
    public static Boolean B1(JSONObject surveyRuleDic){
        Log.e(LOG_TAG,"B1");
        try {
            // Delay and duration are kept as strings and parsed with Integer.valueOf further down.
            // Non-numeric text throws NumberFormatException, which the JSONException handler does
            // not catch.
            String SurveyRuleDelay = surveyRuleDic.getString("kSurveyRuleDelay");
            String SurveyRuleDuration = surveyRuleDic.getString("kSurveyRuleDuration");
            String SurveyRuleTime = surveyRuleDic.getString("kSurveyRuleTime");
            Boolean SurveyRulePopupAlready = surveyRuleDic.getBoolean("kSurveyRulePopupAlready");
            NetworkJobManager networkJobManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            // This preference file holds the per-rule state shared across calls: deadlines as
            // formatted text, B4's counter and begin time, and the B2 and B6 flags.
            SharedPreferences pref = Global.get(AppKeys.KeyAppContext).getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);


            //check Already or not
            if (SurveyRulePopupAlready) {
                Log.e(LOG_TAG,"SurveyRulePopupAlready");
                return false;
            }

            //check isFullLicense or not
            if(!networkJobManager.isUnexpiredFullLicense()){
                Log.e(LOG_TAG,"no FullLicense");
                return false;
            }

            //check Duration
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The duration deadline is fixed only on the first call that gets this far, as that
            // moment plus kSurveyRuleDuration days. For example, "30" gives a deadline 30 days
            // later. Later calls reuse the stored text even if the rule's duration changes.
            if (!pref.contains("Survey_R1_Day30")) {
                String date = dateFormat.format(new Date());
                Calendar c1 = Calendar.getInstance();
                try {
                    // Formatting and re-parsing the current time drops the milliseconds, so c1
                    // matches the stored text exactly. If parsing fails, c1 keeps the full current
                    // time.
                    c1.setTime(dateFormat.parse(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c1.add(Calendar.DATE, Integer.valueOf(SurveyRuleDuration));
                date = dateFormat.format(c1.getTime());
                pref.edit().putString("Survey_R1_Day30", date).commit();
                Log.e(LOG_TAG,"put duration");
            }
            // An empty or unparsable stored value leaves isPopup false, so the rule keeps
            // returning false.
            String durationStr = pref.getString("Survey_R1_Day30", "");
            boolean isPopup = false;
            try {
                Date durationDate = dateFormat.parse(durationStr);
                // after() is strict, so at the exact deadline second the check still fails. It
                // passes from the next second on.
                isPopup = (new Date()).after(durationDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (isPopup) {
                Log.e(LOG_TAG,"B1 duration ok");
            } else
            {
                Log.e(LOG_TAG,"B1 duration too before");
                return false;
            }

            //Check trigger time
            if (!pref.contains("SurveyTriggerDate")) {
                String date = dateFormat.format(new Date());
                Calendar c1 = Calendar.getInstance();
                try {
                    c1.setTime(dateFormat.parse(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                c1.add(Calendar.HOUR, Integer.valueOf(SurveyRuleDelay));
                date = dateFormat.format(c1.getTime());
                // An alarm is scheduled for the same instant so the reminder notification appears
                // even if no check runs then. It uses c1's full millisecond time, while the stored
                // text is cut to the second.
                SurveyNotificationPublisher.setInappSurveyNotification(Global.get(AppKeys.KeyAppContext),c1.getTimeInMillis());
                pref.edit().putString("SurveyTriggerDate", date).commit();
                Log.e(LOG_TAG,"put SURVEY_TRIGGER_DATE");
            }
            String triggerTimeStr = pref.getString("SurveyTriggerDate", "");
            isPopup = false;
            try {
                Date triggerTime = dateFormat.parse(triggerTimeStr);
                isPopup = (new Date()).after(triggerTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (isPopup) {
                // The dictionary passed in is changed in place and then saved, so the caller's
                // object also carries the flag.
                surveyRuleDic.put("kSurveyRulePopupNeedShow", true);
                preferenceHelper.setSurveyRuleDic(surveyRuleDic);
                Log.e(LOG_TAG,"show survey");
                // Clearing the URL right after sending it means it goes out at most once, even if
                // several rules fire.
                if(!SharedFileControl.getFeedbackViewUrl().equals("")){
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl(SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }

                // Moves the PMAC timer to max(stored time, now): a future timer is kept, and a
                // past one moves to now. This expects getTimer to return a date for the PMAC type.
                Date PMAC_SURVEY_TRIGGER_DATE = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                PMAC_SURVEY_TRIGGER_DATE = new Date(Math.max(PMAC_SURVEY_TRIGGER_DATE.getTime(), Calendar.getInstance().getTime().getTime()));
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, PMAC_SURVEY_TRIGGER_DATE);

                return  true;
            } else {
                Log.e(LOG_TAG,"B1 kSurveyTriggerDate time too before");
                return false;
            }

        }catch(JSONException je) {
            return false;
        }
    }


    // Survey once the license expires, if it was not expired when the rule was first entered
    public static Boolean B2(JSONObject surveyRuleDic){
        Log.e(LOG_TAG,"B2");
        try {

            // On the first evaluation, the license's expired state at that moment is saved as
            // SurveyRuleIsExpired_B2. The flag is then cleared and saved so the snapshot is taken
            // only once.
            Boolean enterRuleFirstTime = surveyRuleDic.getBoolean("kSurveyRuleEnterRuleFirstTime");
            Boolean SurveyRulePopupAlready = surveyRuleDic.getBoolean("kSurveyRulePopupAlready");
            SharedPreferences pref = Global.get(AppKeys.KeyAppContext).getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));

            //check Already or not
            if (SurveyRulePopupAlready) {
                Log.e(LOG_TAG,"SurveyRulePopupAlready");
                return false;
            }

            if (enterRuleFirstTime) {
                pref.edit().putBoolean("SurveyRuleIsExpired_B2", LicenseManager.isExpired(Global.get(AppKeys.KeyAppContext))).commit();
                surveyRuleDic.put("kSurveyRuleEnterRuleFirstTime", false);
                preferenceHelper.setSurveyRuleDic(surveyRuleDic);
            }

            // Fires only on a change from not expired at the snapshot to expired now. If the
            // license was already expired when first seen, the rule never fires. A missing
            // snapshot defaults to true, which also blocks it.
            if (!pref.getBoolean("SurveyRuleIsExpired_B2", true) && LicenseManager.isExpired(Global.get(AppKeys.KeyAppContext))) {
                surveyRuleDic.put("kSurveyRulePopupNeedShow", true);
                preferenceHelper.setSurveyRuleDic(surveyRuleDic);
                Log.e(LOG_TAG,"show survey");
                if(!SharedFileControl.getFeedbackViewUrl().equals("")){
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl(SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }

                Date PMAC_SURVEY_TRIGGER_DATE = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                PMAC_SURVEY_TRIGGER_DATE = new Date(Math.max(PMAC_SURVEY_TRIGGER_DATE.getTime(), Calendar.getInstance().getTime().getTime()));
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, PMAC_SURVEY_TRIGGER_DATE);
                return  true;
            } else {
                return false;
            }

        }catch(JSONException je) {
            return false;
        }
    }

    // Expired license: survey once the delay (hours, compared in whole days) has passed since expiry
    public static Boolean B3(JSONObject surveyRuleDic){
        Log.e(LOG_TAG,"B3");
        try {

            String SurveyRuleDelay = surveyRuleDic.getString("kSurveyRuleDelay");
            Boolean SurveyRulePopupAlready = surveyRuleDic.getBoolean("kSurveyRulePopupAlready");
            NetworkJobManager networkJobManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));

            // Parsed before the "already" check, so a non-numeric delay throws
            // NumberFormatException even after the survey has been shown.
            int delayHour = Integer.parseInt(SurveyRuleDelay);

            //check Already or not
            if (SurveyRulePopupAlready) {
                Log.e(LOG_TAG,"SurveyRulePopupAlready");
                return false;
            }

            boolean isExpired = LicenseManager.isExpired(Global.get(AppKeys.KeyAppContext));
            if (!isExpired) {
                Log.e(LOG_TAG,"not expired");
                return false;
            }

            // Elapsed time is the current epoch milliseconds minus the expiry date's. Code after
            // this expects getExpireDate to return a date.
            Date expireDate = LicenseManager.getExpireDate(Global.get(AppKeys.KeyAppContext), networkJobManager);
            Long timenow = new Date().getTime();
            Long timeexpired = expireDate.getTime();
            Long tMillis = timenow - timeexpired;

            // whole days since expiry
            Long now_day = (long)((tMillis / (1000L * 60 * 60 * 24)));
            if (now_day >= (delayHour / 24)) {

                surveyRuleDic.put("kSurveyRulePopupNeedShow", true);
                preferenceHelper.setSurveyRuleDic(surveyRuleDic);
                Log.e(LOG_TAG,"show survey");
                if(!SharedFileControl.getFeedbackViewUrl().equals("")){
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl(SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }

                Date PMAC_SURVEY_TRIGGER_DATE = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                PMAC_SURVEY_TRIGGER_DATE = new Date(Math.max(PMAC_SURVEY_TRIGGER_DATE.getTime(), Calendar.getInstance().getTime().getTime()));
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, PMAC_SURVEY_TRIGGER_DATE);
                return  true;
            } else {
                Log.e(LOG_TAG,"time not yet");
                return false;
            }

        }catch(JSONException je) {
            return false;
        }
    }

    // Unexpired full license: survey once the app was opened often enough within the duration (hours)
    public static Boolean B4(JSONObject surveyRuleDic){
        Log.e(LOG_TAG,"B4");
        try {

            String SurveyRuleDuration = surveyRuleDic.getString("kSurveyRuleDuration");
            String SurveyRuleTime = surveyRuleDic.getString("kSurveyRuleTime");
            Boolean SurveyRulePopupAlready = surveyRuleDic.getBoolean("kSurveyRulePopupAlready");
            Boolean SurveyRuleEnterRuleFirstTime = surveyRuleDic.getBoolean("kSurveyRuleEnterRuleFirstTime");

            NetworkJobManager networkJobManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
            SharedPreferences pref = Global.get(AppKeys.KeyAppContext).getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));

            //check Already or not
            if (SurveyRulePopupAlready) {
                Log.e(LOG_TAG,"SurveyRulePopupAlready");
                return false;
            }

            //check isFullLicense or not
            if(!networkJobManager.isUnexpiredFullLicense()){
                Log.e(LOG_TAG,"no isFullLicense");
                return false;
            }

            // On first entry, the open counter is reset to 0 and the window's start is set to now.
            // Clearing the flag keeps that same window on later calls.
            if (SurveyRuleEnterRuleFirstTime)
            {
                Log.e(LOG_TAG,"SurveyRuleEnterRuleFirstTime");

                //Zero OpenAPPTims
                pref.edit().putInt("SurveyRuleOpenAPPTims_B4", 0).commit();
                pref.edit().putLong("SurveyRuleBeginDate_B4", new Date().getTime()).commit();
                surveyRuleDic.put("kSurveyRuleEnterRuleFirstTime", false);
                preferenceHelper.setSurveyRuleDic(surveyRuleDic);

            }

            //check Duration
            long beginDate = pref.getLong("SurveyRuleBeginDate_B4", 0);
            // The duration is in hours: "72" adds 72 × 3,600,000 = 259,200,000 ms to the begin
            // time. Once that moment passes, the rule returns false on every later call.
            long targetDate = beginDate + (Long.parseLong(SurveyRuleDuration) * 60 * 60 * 1000);
            Log.e(LOG_TAG,"beginDate" + String.valueOf(beginDate));
            Log.e(LOG_TAG,"TargetDate" + String.valueOf(targetDate));
            if (new Date().getTime() > targetDate)
            {
                Log.e(LOG_TAG,"time not match");
                return false;
            }

            //check Time reach
            int Count = pref.getInt("SurveyRuleOpenAPPTims_B4", 0) + 1;
            int TargetCount = Integer.parseInt(SurveyRuleTime);
            Log.e(LOG_TAG,"count" + String.valueOf(Count));

            if (Count >= TargetCount) {

                surveyRuleDic.put("kSurveyRulePopupNeedShow", true);
                preferenceHelper.setSurveyRuleDic(surveyRuleDic);
                Log.e(LOG_TAG,"show survey");
                if(!SharedFileControl.getFeedbackViewUrl().equals("")){
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl(SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }

                Date PMAC_SURVEY_TRIGGER_DATE = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                PMAC_SURVEY_TRIGGER_DATE = new Date(Math.max(PMAC_SURVEY_TRIGGER_DATE.getTime(), Calendar.getInstance().getTime().getTime()));
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, PMAC_SURVEY_TRIGGER_DATE);
                return  true;
            } else {

                //store count
                pref.edit().putInt("SurveyRuleOpenAPPTims_B4", Count).commit();

                Log.e(LOG_TAG,"count not yet");
                return false;
            }

        }catch(JSONException je) {
            Log.e(LOG_TAG,je.toString());
            return false;
        }
    }


    // Trial license: survey right away
    public static Boolean B5(JSONObject surveyRuleDic){
        Log.e(LOG_TAG,"B5");
        try {
            Boolean SurveyRulePopupAlready = surveyRuleDic.getBoolean("kSurveyRulePopupAlready");
            NetworkJobManager networkJobManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));

            //check Already or not
            if (SurveyRulePopupAlready) {
                Log.e(LOG_TAG,"SurveyRulePopupAlready");
                return false;
            }

            // No stored state is used: the rule fires on the first call where isTrial() is true
            // and the survey has not yet popped.
            if (networkJobManager.isTrial()) {

                surveyRuleDic.put("kSurveyRulePopupNeedShow", true);
                preferenceHelper.setSurveyRuleDic(surveyRuleDic);
                Log.e(LOG_TAG,"show survey");
                if(!SharedFileControl.getFeedbackViewUrl().equals("")){
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl(SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }

                Date PMAC_SURVEY_TRIGGER_DATE = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                PMAC_SURVEY_TRIGGER_DATE = new Date(Math.max(PMAC_SURVEY_TRIGGER_DATE.getTime(), Calendar.getInstance().getTime().getTime()));
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, PMAC_SURVEY_TRIGGER_DATE);
                return  true;
            } else {
                return false;
            }

        }catch(JSONException je) {
            return false;
        }
    }


    // Survey once the in-app purchase flag has been set
    public static Boolean B6(JSONObject surveyRuleDic){
        Log.e(LOG_TAG,"B6");
        try {

            Boolean SurveyRulePopupAlready = surveyRuleDic.getBoolean("kSurveyRulePopupAlready");
            Boolean SurveyRuleEnterRuleFirstTime = surveyRuleDic.getBoolean("kSurveyRuleEnterRuleFirstTime");
            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(Global.get(AppKeys.KeyAppContext));
            SharedPreferences pref = Global.get(AppKeys.KeyAppContext).getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);

            // First entry resets SurveyRuleBuyIAP_B6 to false, so a purchase flag set before the
            // rule started does not count. Unlike the other rules, this runs before the "already"
            // check.
            if (SurveyRuleEnterRuleFirstTime)
            {
                pref.edit().putBoolean("SurveyRuleBuyIAP_B6", false).commit();
                surveyRuleDic.put("kSurveyRuleEnterRuleFirstTime", false);
                preferenceHelper.setSurveyRuleDic(surveyRuleDic);
            }

            //check Already or not
            if (SurveyRulePopupAlready) {
                Log.e(LOG_TAG,"SurveyRulePopupAlready");
                return false;
            }

            // Nothing in this method sets the flag to true; it is only read here, and a missing
            // key reads as false.
            if (pref.getBoolean("SurveyRuleBuyIAP_B6", false)) {
                surveyRuleDic.put("kSurveyRulePopupNeedShow", true);
                preferenceHelper.setSurveyRuleDic(surveyRuleDic);
                Log.e(LOG_TAG,"show survey");
                if(!SharedFileControl.getFeedbackViewUrl().equals("")){
                    NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext)).sendResponseUrl(SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }

                Date PMAC_SURVEY_TRIGGER_DATE = InAppSurveyManager.getTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC);
                PMAC_SURVEY_TRIGGER_DATE = new Date(Math.max(PMAC_SURVEY_TRIGGER_DATE.getTime(), Calendar.getInstance().getTime().getTime()));
                InAppSurveyManager.setTimer(InAppSurveyManager.SurveyFrom.SurveyTypePMAC, PMAC_SURVEY_TRIGGER_DATE);
                return  true;
            } else {
                return false;
            }

        }catch(JSONException je) {
            return false;
        }

    }


    /**
     * Logs the rule name and always returns true, without reading or writing any survey state.
     */
    public static Boolean A1(String ruleName){
        Log.e(LOG_TAG,"wwwwwww");
        Log.e(LOG_TAG,ruleName);
        return true;
    }

}
