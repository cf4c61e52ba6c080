/*
 * Drives each survey rule by handing a rule string to InAppSurveyManager.goInappSurveyManager,
 * then calls the matching InAppSurveyRule method and reads the stored rule dictionary from
 * PreferenceHelper to see whether kSurveyRulePopupNeedShow was set. The licence and the keys the
 * rules keep in NETWORK_PREF are written directly, so a test can put a trigger past its threshold
 * without waiting for real time to pass.
 */
package com.pelsavio.Inappsurvey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PmacMessageReceiver;
import com.pelsavio.service.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The PMAC survey rules: a survey message starts one (InAppSurveyManager), and the rule marks the
 * survey to be shown once its trigger is met.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppSurveyRuleTest {

    /**
     * Seconds in a day, because licence() adds it to a Unix time in seconds: 30 * DAY is 2,592,000
     * seconds.
     */
    private static final long DAY = 24 * 3600;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write keys here, such as the B4 begin date or the B6 purchase flag, to put a rule
     * into a chosen state before calling it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);

    /** PreferenceHelper outlives each test's application: no rule is left from an earlier test. */
    @Before
    public void noRuleYet() {
        PreferenceHelper.getInstance(app).setSurveyRuleDic(new JSONObject());
    }

    /** Hands the rule to the app as a PMAC survey message does, and returns the stored rule. */
    private JSONObject start(String rule) {
        // The rule text follows the SurveyRuleID= marker inside the URL, its parameters also
        // joined by '#', and the text after the rule becomes kSurveyRuleUrl, as the first B2 test
        // checks.
        InAppSurveyManager.goInappSurveyManager(app, PmacMessageReceiver.PmacMessage.parseJson(
                "{\"URL\":\"?id=SurveyRuleID=" + rule + "#https://survey.example/s1\"}"));
        return PreferenceHelper.getInstance(app).getSurveyRuleDic();
    }

    private boolean needShow() throws Exception {
        // JSONObject.getBoolean throws JSONException when the key is absent, hence the throws
        // clause.
        return PreferenceHelper.getInstance(app).getSurveyRuleDic().getBoolean("kSurveyRulePopupNeedShow");
    }

    /** A full licence as the licence server's answer stores it, ending in the given seconds. */
    private void licence(long secondsLeft) {
        // Expiry in Unix seconds; a negative secondsLeft puts it in the past, so -3600 gives a
        // licence that ended an hour ago.
        long expire = System.currentTimeMillis() / 1000 + secondsLeft;
        // The seventh field is kept in step with the expiry: "30" for a live licence, "0" for an
        // ended one.
        PreferenceHelper.getInstance(app).setLicenseStatus(new NetworkJobManager.LicenseInformation("id", "key", "1",
                "F", String.valueOf(expire), "N", secondsLeft > 0 ? "30" : "0", "", ""));
    }

    /** The alarm that posts the survey notification; the licence sets alarms of its own. */
    private ShadowAlarmManager.ScheduledAlarm surveyAlarm() {
        // Keeps only the alarm whose PendingIntent targets SurveyNotificationPublisher and returns
        // null when none is scheduled, which the first check in the R1 test relies on.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> SurveyNotificationPublisher.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .findFirst().orElse(null);
    }

    @Test
    public void b2FiresWhenTheLicenceExpiresAfterTheRuleStarted() throws Exception {
        // The rule starts while 30 days are left, so B2 stays false until the licence is replaced
        // by one that ended an hour ago.
        licence(30 * DAY);
        JSONObject rule = start("B2");
        assertEquals("https://survey.example/s1", rule.getString("kSurveyRuleUrl"));
        assertFalse(InAppSurveyRule.B2(rule));

        licence(-3600);
        assertTrue(InAppSurveyRule.B2(rule));
        assertTrue(needShow());
    }

    @Test
    public void b2NeverFiresForALicenceThatHadExpiredBefore() throws Exception {
        // The licence has already ended when the rule starts, so its expiry does not come after
        // the start and B2 never fires.
        licence(-3600);
        assertFalse(InAppSurveyRule.B2(start("B2")));
        assertFalse(needShow());
    }

    @Test
    public void b4FiresOnTheNthOpeningWithinTheDuration() throws Exception {
        licence(30 * DAY);
        JSONObject rule = start("B4#Duration=72#Time=3");
        // With Time=3, the test expects the first B4 call to return false and the second to fire,
        // both well inside the 72-hour Duration.
        assertFalse(InAppSurveyRule.B4(rule));
        assertTrue(InAppSurveyRule.B4(rule));
        assertTrue(needShow());
    }

    @Test
    public void b4StopsCountingOnceTheDurationIsOver() throws Exception {
        licence(30 * DAY);
        JSONObject rule = start("B4#Duration=72#Time=2");
        // Moving the begin date back 73 hours, one past Duration=72, closes the window, so this
        // opening is not counted even though Time=2.
        prefs.edit().putLong("SurveyRuleBeginDate_B4", System.currentTimeMillis() - 73 * 3600 * 1000L).commit();
        assertFalse(InAppSurveyRule.B4(rule));
        assertFalse(needShow());
    }

    @Test
    public void b6FiresOnlyForAPurchaseMadeAfterTheRuleStarted() throws Exception {
        // A purchase flag already set before the rule starts must not count: right after start()
        // the popup is not due.
        prefs.edit().putBoolean("SurveyRuleBuyIAP_B6", true).commit();
        JSONObject rule = start("B6");
        assertFalse(needShow());

        // Set again after start(), the flag stands for a purchase made while the rule runs, and B6
        // fires.
        prefs.edit().putBoolean("SurveyRuleBuyIAP_B6", true).commit();
        assertTrue(InAppSurveyRule.B6(rule));
        assertTrue(needShow());
    }

    @Test
    public void r1WaitsThirtyDaysThenSetsTheSurveyNotificationForAfterTheDelay() throws Exception {
        // Delay=2 and Duration=30; while the 30-day wait still runs, no survey alarm is scheduled.
        licence(60 * DAY);
        JSONObject rule = start("B1#Delay=2#Duration=30");
        assertNull(surveyAlarm());

        // The 30 days have passed: the survey is due after the delay, and its notification is set for then.
        prefs.edit().putString("Survey_R1_Day30", "2000-01-01 00:00:00").commit();
        // The Survey_R1_Day30 date written just above lies long in the past, so this call
        // schedules the notification but still returns false, because the survey date has not been
        // reached.
        assertFalse(InAppSurveyRule.B1(rule));
        // Delay=2 is taken as hours: the alarm must fall within a minute of now plus 7,200,000 ms.
        long inTwoHours = System.currentTimeMillis() + 2 * 3600 * 1000L;
        assertTrue(Math.abs(surveyAlarm().getTriggerAtMs() - inTwoHours) < 60_000);
        // Runs the publisher by hand, as the alarm would, and expects a notification with id 358
        // to be posted.
        new SurveyNotificationPublisher().onReceive(app, new Intent(app, SurveyNotificationPublisher.class));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(358));

        // Once SurveyTriggerDate is also in the past, B1 fires and marks the popup due.
        prefs.edit().putString("SurveyTriggerDate", "2000-01-01 00:00:00").commit();
        assertTrue(InAppSurveyRule.B1(rule));
        assertTrue(needShow());
    }
}
