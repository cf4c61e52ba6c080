/*
 * Schedules and shows the survey reminder notification. setInappSurveyNotification sets a one-shot
 * RTC_WAKEUP alarm that broadcasts to this receiver at the given epoch milliseconds, replacing any
 * earlier survey alarm. onReceive then posts notification 358 on the low-importance channel
 * "channel_2", which opens TMPWPMainActivity in a fresh task when tapped.
 */
package com.pelsavio.Inappsurvey;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

public class SurveyNotificationPublisher extends BroadcastReceiver {

    private static final String id = "channel_2";
    private static final int SURVEY_NOTIFICATION_ID = 358;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("setInappSurveyNotification","setInappSurveyNotification");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Removing the previous survey notification with the same ID first means repeated alarms
        // leave a single entry.
        notificationManager.cancel(SURVEY_NOTIFICATION_ID);
        // Notification channels exist only from API 26 (O); calling create again with the same ID
        // does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(id, context.getString(R.string.notify_tmpwp_survey), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, id)
                .setSmallIcon(R.drawable.ico_notifi_5)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.inappsurvey_notification_message)))
                .setColor(context.getResources().getColor(R.color.notification_icon_bg))
                .setTicker(context.getString(R.string.inappsurvey_notification_message))
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.inappsurvey_notification_title))
                .setContentText(context.getString(R.string.inappsurvey_notification_message));

        // Intent
        Intent notificationIntent = new Intent(context, TMPWPMainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("IS_ASK", false);
        // The request code is the current time cut to an int, so each firing gets its own
        // PendingIntent. The IS_ASK extra is attached to the launch intent.
        PendingIntent appIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(), notificationIntent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setContentIntent(appIntent);
        notificationManager.notify(SURVEY_NOTIFICATION_ID, builder.build());
    }

    public static void setInappSurveyNotification(Context context, Long time) {
        // The fixed request code lets cancel() match the previously scheduled PendingIntent, so
        // only one survey alarm is pending at a time.
        int SURVEY_REQUEST_CODE = 348;
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, SURVEY_REQUEST_CODE, new Intent(context, SurveyNotificationPublisher.class), Utils.updatePendingIntentFlag(PendingIntent.FLAG_ONE_SHOT));
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
        // On API 19 and later, set() is inexact, so the broadcast can arrive somewhat after the
        // requested time.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

}
