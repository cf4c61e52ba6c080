/*
 * Schedules and shows license-expiry reminder notifications. setNotification cancels the old
 * reminder notifications and alarms and reads the license through NetworkJobManager.
 * getLicenseInfo works out the days left and stores bizType in a static field. setNotification
 * then picks a list of day offsets by bizType and release type, and calls setNotificationAlarm for
 * each offset, which sets a one-shot wake-up alarm that many days before expiry (after it when
 * negative). When an alarm fires, onReceive posts notification 783, which opens
 * Notification4LicenseLauncher with the service type that setNotificationAlarm saved in
 * PreferenceHelper.
 */
package com.pelsavio.license;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives the license-expiry alarms set by setNotificationAlarm. The action
 * "com.pelsavio.Notification4License" marks an alarm before expiry, and
 * "com.pelsavio.Notification4License.Expired" marks one on or after expiry.
 */
public class Notification4License extends BroadcastReceiver {
    public static final String LICENSE_NOTIFICATION_KEY = "LICENSE_NOTIFICATION_KEY";
    public static final String PromotionNotiIndex = "PromotionNotiIndex";
    private static final String LAST_EXPIRE_DAY = "last_expire_day";
    /**
     * 30 * 24 * 60 * 60 * 1000 = 2592000000, so the long suffix is needed because the value is
     * above int's maximum.
     */
    private static final long NotifyPeriodInMills = 2592000000l;        //30 days in mills
    private static final long NotifyPeriod = 30;                        //30 days
    /**
     * Cancelled by setNotification together with the reminder notification before new alarms are
     * set.
     */
    public static final int NOTIFICATION_AD_ID = 32223;

    /**
     * Used for both the API 26+ channel and the compat builder, so every reminder shares one
     * channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID_CHANNEL_3 = "channel_3";
    public static final int MODE_RUDE = 0;
    public static final int MODE_MANUAL_SCAN = 1;
    public static final int MODE_GENTLE = 2;
    /**
     * Written by getLicenseInfo and read by setNotification, so setNotification can only test it
     * after getLicenseInfo has run.
     */
    private static String bizType = null;
    private static SharedPreferences prefs = null;
    private static final String LOG_TAG = LogInformation.makeLogTag(Notification4License.class);

    /**
     * it'll be called when receive alarm
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // SharedFileControl gets the context before its GDPR setting is queried on the next line.
        SharedFileControl.setContext(context);

        if (!SharedFileControl.isGDPRNotifyExpireNeedShow()){
            return;
        }

        intent.getExtras();
        // The type saved by setNotificationAlarm when it set an alarm with a positive offset; it
        // is passed on so the launcher knows what was shown.
        int serviceType = PreferenceHelper.getInstance(context).getExpireSoonNotificationType();

        Intent i = new Intent(context, Notification4LicenseLauncher.class);
        i.putExtra(Notification4LicenseLauncher.NotificationType, serviceType);
        i.putExtra(Notification4LicenseLauncher.TriggerFromWhere, Notification4LicenseLauncher.TriggerFromExpiredAlert);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 5 with FLAG_UPDATE_CURRENT means a later reminder reuses this PendingIntent
        // and replaces its extras rather than adding a second one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 5, i, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // Trial and other non-full licenses get no notification even though their alarms were
        // scheduled.
        if (!LicenseManager.isFullLicense(NetworkJobManager.getInstance(context))) {
            Log.d("License is trial, no notification");
            return;
        }

        String ticker;

        // setNotificationAlarm gives the plain action only to offsets above zero, and gives the
        // Expired action to zero and negative offsets. Release type 1 shows only the first kind;
        // other release types pick the text by action.
        if (GlobalConstraints.getConsumerReleaseType() == 1){
            if(!"com.pelsavio.Notification4License".equals(intent.getAction())) //Ignore expired day
                return;
            ticker = context.getString(R.string.notification_license_trial_premium_soon_desc_title);
        }else {
            if ("com.pelsavio.Notification4License".equals(intent.getAction())) {
                ticker = context.getString(R.string.notification_license_full_today_desc_title) ;
            } else {
                ticker = context.getString(R.string.notification_license_expired_full) ;
            }
        }



        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;

        // From API 26 a notification needs a channel, and calling createNotificationChannel again
        // with an existing id does not reset its importance.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_CHANNEL_3, context.getString(R.string.notify_license) , NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            final Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID_CHANNEL_3);

            notification = builder
                    .setSmallIcon(R.drawable.ico_notifi_5)
                    .setColor(context.getResources().getColor(R.color.notification_icon_bg))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setStyle(new Notification.BigTextStyle().
                            bigText(ticker))
                    .setTicker(ticker)
                    .setContentText(ticker).build();
        }else {
            // Below API 26 the compat builder ignores the channel id; Utils.wrapLatestEventInfo
            // receives a null title, the ticker text and the content intent.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_CHANNEL_3).setTicker(ticker);
            notification = Utils.wrapLatestEventInfo(builder, null, ticker, contentIntent).build();
        }

        // Inform the user that a new alert was activated
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // Assigning flags replaces any flags the builder set, leaving only auto-cancel.
        notification.contentIntent = contentIntent;
        // 783 equals Notification4LicenseLauncher.NOTIFICATION_ID, so each alarm replaces the
        // previous reminder, and the launcher and setNotification can remove it.
        notificationManager.notify(783, notification);
    }

    /**
     * Returns whole days until expiry, or -1 once expired, and stores license.bizType as a side
     * effect. expireDate is a count of seconds, so it is scaled to milliseconds; a non-numeric
     * value makes Long.parseLong throw NumberFormatException.
     */
    public static int getLicenseInfo(NetworkJobManager.LicenseInformation license) {
        bizType = license.bizType;
        int days = -1;

        Date today = new Date();

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        long lDate = Long.parseLong(license.expireDate) * 1000l;
        c.setTimeInMillis(lDate);
        Date dateParsed = c.getTime();

        // The GMT calendar does not change the instant, so this is a plain difference of epoch
        // milliseconds.
        long milis = dateParsed.getTime() - today.getTime();

        if (milis < 0) {
            // expired
            days = -1;
        } else {
            // Integer division truncates: 36 hours left is 129600000 / 86400000 = 1, and anything
            // under a day gives 0, not -1.
            days = Integer.parseInt(Long.toString(milis / (1000l * 60 * 60 * 24)));
        }
        return days;
    }

    public static NetworkJobManager.LicenseInformation getLicenseInformation(Context context) {
        return NetworkJobManager.getInstance(context).getLicenseStatus();
    }

    /**
     * Sets one alarm at expiry minus definedInDays days; a negative value puts the alarm after
     * expiry. With definedInDays = 3 the alarm fires 259200000 ms before expiry, and with -7 it
     * fires 604800000 ms after expiry.
     */
    public static void setNotificationAlarm(Context context, int definedInDays, int serviceType, String strValue) {

        NetworkJobManager.LicenseInformation li = getLicenseInformation(context);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Appending "000" turns seconds into milliseconds as text; the next line overwrites this
        // value with the offset time.
        calendar.setTimeInMillis(Long.parseLong(li.expireDate+"000"));
        // The arithmetic runs in long, since 30 days is 2592000000 ms, which is above int's
        // maximum.
        calendar.setTimeInMillis(Long.parseLong(li.expireDate+"000") - (((long)(definedInDays)) * (1000l * 60 * 60 * 24)));

        Log.d(LOG_TAG, "getTimeInMillis:" + String.valueOf(calendar.getTimeInMillis()));
        Intent intent;
        // Only pre-expiry alarms store the text and service type. Each call overwrites them, so
        // the last positive offset scheduled leaves the values onReceive reads.
        if (definedInDays > 0) {
            intent = new Intent(context, Notification4License.class);
            intent.setAction("com.pelsavio.Notification4License");
            PreferenceHelper prefs = PreferenceHelper.getInstance(context);
            prefs.setExpireSoonNotificationValue(strValue);
            prefs.setExpireSoonNotificationType(serviceType);       //it'll be used where alarm expire is coming
        } else {
            intent = new Intent(context, Notification4License.class);
            intent.setAction("com.pelsavio.Notification4License.Expired");
        }
        // The offset doubles as the request code, so alarms for different days do not replace each
        // other; setNotification rebuilds the same action and code pairs to cancel them.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, definedInDays, intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_ONE_SHOT));
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A trigger time already in the past fires at once, so scheduling negative offsets after
        // expiry posts reminders immediately.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Rebuilds the reminder schedule from scratch. It clears both notification ids, returns if
     * there is no license info, cancels every alarm any offset list can set, then schedules one
     * list chosen by bizType, release type, auto-renew state and days left.
     */
    public static void setNotification(Context context, int serviceType) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Notification4LicenseLauncher.NOTIFICATION_ID);
        notificationManager.cancel(NOTIFICATION_AD_ID);
        NetworkJobManager.LicenseInformation li = getLicenseInformation(context);
        if (li == null)
            return;
        // Must run before the bizType tests below, since this call is what assigns bizType.
        int day = getLicenseInfo(li);

        // Stored through setNotificationAlarm for pre-expiry alarms.
        String strValue = context.getString(R.string.notification_license_trial_premium_soon_desc_renew);
        ArrayList<Integer> globalAlarmDays = new ArrayList<>();
        ArrayList<Integer> cnAlarmDays = new ArrayList<>();
        ArrayList<Integer> jpAlarmDays = new ArrayList<>();
        ArrayList<Integer> trialGlobalAlarmDays = new ArrayList<>();

        // Release type 1, paid license: 15 offsets, from 90 days before expiry to 30 days after.
        cnAlarmDays.add(90);
        cnAlarmDays.add(70);
        cnAlarmDays.add(40);
        cnAlarmDays.add(30);
        cnAlarmDays.add(10);
        cnAlarmDays.add(7);
        cnAlarmDays.add(3);
        cnAlarmDays.add(2);
        cnAlarmDays.add(1);
        cnAlarmDays.add(0);

        cnAlarmDays.add(-1);
        cnAlarmDays.add(-3);
        cnAlarmDays.add(-7);
        cnAlarmDays.add(-10);
        cnAlarmDays.add(-30);

        // Other release types, paid license: 7 offsets, from 1 day before to 30 days after.
        globalAlarmDays.add(1);
        globalAlarmDays.add(0);

        globalAlarmDays.add(-1);
        globalAlarmDays.add(-3);
        globalAlarmDays.add(-7);
        globalAlarmDays.add(-10);
        globalAlarmDays.add(-30);

        // Release type 1, trial: 9 offsets, from 3 days before to 30 days after.
        jpAlarmDays.add(3);
        jpAlarmDays.add(2);
        jpAlarmDays.add(1);
        jpAlarmDays.add(0);

        jpAlarmDays.add(-1);
        jpAlarmDays.add(-3);
        jpAlarmDays.add(-7);
        jpAlarmDays.add(-10);
        jpAlarmDays.add(-30);

        trialGlobalAlarmDays.add(1);
        trialGlobalAlarmDays.add(0);
        trialGlobalAlarmDays.add(-1);
        trialGlobalAlarmDays.add(-3);
        trialGlobalAlarmDays.add(-7);
        trialGlobalAlarmDays.add(-10);
        trialGlobalAlarmDays.add(-30);

        // These positive offsets, together with the zero and negative offsets in the next list,
        // cover every offset the four schedule lists contain, so no earlier alarm survives a
        // reschedule.
        ArrayList<Integer> licenseSoonAlarmDays = new ArrayList<>();
        licenseSoonAlarmDays.add(90);
        licenseSoonAlarmDays.add(70);
        licenseSoonAlarmDays.add(40);
        licenseSoonAlarmDays.add(30);
        licenseSoonAlarmDays.add(10);
        licenseSoonAlarmDays.add(7);
        licenseSoonAlarmDays.add(3);
        licenseSoonAlarmDays.add(2);
        licenseSoonAlarmDays.add(1);

        ArrayList<Integer> licenseExpiredAlarmDays = new ArrayList<>();
        licenseExpiredAlarmDays.add(0);
        licenseExpiredAlarmDays.add(-1);
        licenseExpiredAlarmDays.add(-3);
        licenseExpiredAlarmDays.add(-7);
        licenseExpiredAlarmDays.add(-10);
        licenseExpiredAlarmDays.add(-30);

        Intent intent = new Intent(context, Notification4License.class);
        intent.setAction("com.pelsavio.Notification4License");
        // The cancel only matches when action, target class and request code equal those used by
        // setNotificationAlarm.
        for (int alarmDay : licenseSoonAlarmDays) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmDay, intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_ONE_SHOT));
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        }

        intent = new Intent(context, Notification4License.class);
        intent.setAction("com.pelsavio.Notification4License.Expired");
        for (int alarmDay : licenseExpiredAlarmDays) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarmDay, intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_ONE_SHOT));
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        }

        // An empty bizType leaves no alarms at all, because the cancelling has already run.
        if (bizType.equals("")) {
            return;
        }
        else if (bizType.equals("T")) {
            // Trial alarms are set whatever the days left, so past offsets fire at once.
            if (GlobalConstraints.getConsumerReleaseType() == 1) {
                for (int alarmDay : jpAlarmDays) {
                    Log.d(LOG_TAG, "JP_VERSION alarmDay:"+String.valueOf(alarmDay));
                    setNotificationAlarm(context, alarmDay, serviceType, strValue);
                }
            } else {
                for (int alarmDay : trialGlobalAlarmDays) {
                    Log.d(LOG_TAG, "Global alarmDay:"+String.valueOf(alarmDay));
                    setNotificationAlarm(context, alarmDay, serviceType, strValue);
                }
            }
        }
        else {
            /**
             * if auto renew user, won't need notification alarm.
             */
            NetworkJobManager jobManager = NetworkJobManager.getInstance(context);
            // Logged-in users with auto-renew get no reminders, but their old alarms have already
            // been cancelled above.
            if (jobManager.isLogin() && jobManager.isAutoRenew()) {
                return;
            }

            // Paid reminders are set only while the license has not expired; day is 0 when under a
            // day remains, so that case still schedules.
            if (day >= 0) {
                if (GlobalConstraints.getConsumerReleaseType() == 1) {
                    for (int alarmDay : cnAlarmDays) {
                        setNotificationAlarm(context, alarmDay, serviceType, strValue);
                    }
                } else {
                    for (int alarmDay : globalAlarmDays) {
                        setNotificationAlarm(context, alarmDay, serviceType, strValue);
                    }
                }
            }
        }
    }
}
