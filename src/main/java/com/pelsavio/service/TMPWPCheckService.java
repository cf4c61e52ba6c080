package com.pelsavio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

/**
 * Foreground service that MainReceiver starts, once the EULA is accepted, next to WiFiStateService
 * and TMPWPWiFiService. It keeps the app's process in the foreground with the same ongoing
 * notification (id 1, the protection channel) as those services, so the three show as one.
 */
public class TMPWPCheckService extends Service {
    private static final String TAG = ServiceConfig.makeLogTag(TMPWPCheckService.class);

    /**
     * The channel TMPWPWiFiService posts its foreground notification in.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "10000";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, settingIntent, Utils.updatePendingIntentFlag(0));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ico_notifi_5)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setColor(getResources().getColor(R.color.notification_icon_bg));
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name) + " Service", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Started with startForegroundService, so it must go to the foreground right away.
        startForeground(1, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Received start id " + startId + ": " + intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
