/*
 * Tests that storing a licence through PreferenceHelper schedules its expiry notification alarms.
 * Firing the first alarm posts a notification whose tap leads through Notification4LicenseLauncher
 * to ExtendProtection. The other test checks how LicenseManager.isExpired weighs remaining days,
 * expiry date and auto-renewal in its one- and two-argument forms. Every licence is written by
 * store(), and tearDown clears it so the next test starts with none.
 */
package com.pelsavio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    /**
     * Milliseconds in a day (86,400,000). Being long, 30 * DAY gives 2,592,000,000, which would
     * overflow an int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Clears the stored licence, which would otherwise carry over into the next test.
        PreferenceHelper.getInstance(app).clearUserAccountLicense();
    }

    /** Stores a licence as the licence jobs do; expiry is in milliseconds, kept in seconds. */
    private void store(String bizType, long expiry, String remainingDays, String autoRenew) {
        // The constructor takes auto-renew before remaining days, the reverse of store's
        // parameters. The expiry is cut to whole seconds, so 1,700,000,123,456 ms is stored as
        // "1700000123".
        PreferenceHelper.getInstance(app).setLicenseStatus(new NetworkJobManager.LicenseInformation("L1", "K1", "V",
                bizType, String.valueOf(expiry / 1000), autoRenew, remainingDays, "", ""));
    }

    @Test
    public void aStoredFullLicenceArmsItsExpiryAlarmsAndTheirNotificationOpensTheRenewPage() throws Exception {
        // Rounded down to a whole second, so the stored seconds convert back exactly and the
        // trigger times compare equal. For example, 1,700,000,000,789 becomes 1,700,000,000,000
        // before the five days are added.
        long expiry = System.currentTimeMillis() / 1000 * 1000 + 5 * DAY;
        store("F", expiry, "5", "N");

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Keeps only the alarms whose PendingIntent targets Notification4License, and sorts them
        // so index 0 is the earliest and index 6 the latest.
        List<ShadowAlarmManager.ScheduledAlarm> expiryAlarms = alarms.getScheduledAlarms().stream()
                .filter(a -> a.operation != null && Notification4License.class.getName().equals(
                        shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                .sorted().collect(Collectors.toList());
        // A day before, on the day, then 1, 3, 7, 10 and 30 days after.
        assertEquals(7, expiryAlarms.size());
        assertEquals(expiry - DAY, expiryAlarms.get(0).getTriggerAtMs());
        assertEquals(expiry + 30 * DAY, expiryAlarms.get(6).getTriggerAtMs());

        // Fires the alarm a day before expiry. Idling the main looper lets its receiver run and
        // post the notification.
        alarms.fireAlarm(expiryAlarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Notification4LicenseLauncher.NOTIFICATION_ID);
        // That alarm's notification carries the full-licence "today" title as its ticker.
        assertEquals(app.getString(R.string.notification_license_full_today_desc_title), notification.tickerText);

        // Tapping sends the content intent, which starts the launcher. Building the launcher from
        // that intent makes it start ExtendProtection in turn.
        notification.contentIntent.send();
        Intent launcher = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Notification4LicenseLauncher.class, launcher).create();
        assertEquals(ExtendProtection.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLicenceExpiresWhenItsDaysOrDateRunOutUnlessItRenewsByItself() {
        long now = System.currentTimeMillis();
        // Five days left and a date five days ahead: not expired under either rule.
        store("F", now + 5 * DAY, "5", "N");
        assertFalse(LicenseManager.isExpired(app));
        assertFalse(LicenseManager.isExpired(app, false));

        // Past its date: the basic rule lets auto-renewal decide, the strict one does not.
        store("F", now - DAY, "0", "Y");
        assertFalse(LicenseManager.isExpired(app));
        assertTrue(LicenseManager.isExpired(app, false));
        // Same past date with auto-renew off: expired even by the basic rule.
        store("F", now - DAY, "0", "N");
        assertTrue(LicenseManager.isExpired(app));

        // No days left while the date is still ahead.
        store("F", now + DAY, "0", "N");
        // Zero remaining days count as expired by both rules, even with the date a day ahead.
        assertTrue(LicenseManager.isExpired(app));
        assertTrue(LicenseManager.isExpired(app, false));

        // A licence's expiry_date (JSON) is in milliseconds.
        assertEquals(1700000000000L, Utils.TransfreExpireDate("1700000000000", "UTC").getTime());
    }
}
