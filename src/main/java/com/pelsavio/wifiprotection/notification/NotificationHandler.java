/*
 * Builds, posts and cancels status-bar notifications that open TMPWPMainActivity when tapped.
 * sendBSSIDNotification and sendNormalNotification share the same steps: make sure a channel
 * exists on Android O and later, build a notification with a PendingIntent whose request code is
 * the notification id, wrap the text in BigTextStyle, and post it under that id. Callers pass the
 * same id to cancelNotification to remove it. sendBSSIDNotification is the only one that checks a
 * user preference first and can add an action button.
 */
package com.pelsavio.wifiprotection.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.TMPWPPrefUtils;

public class NotificationHandler {

    private static final String TAG = "NotificationManager";

    /**
     * Fixed ids let a caller post again under the same id to replace a notification, or cancel it,
     * without keeping a handle.
     */
    public static final int PERMISSION_NOTIFICATION_ID = 785;
    public static final int VPN_NOTIFICATION_ID = 784;

    /**
     * On Android O and later a notification is only shown on a registered channel, so every send
     * method creates its channel before calling notify.
     */
    private static final String ATTENTION_CHANNEL_ID = "channel_1";
    private static final String NORMAL_CHANNEL_ID = "channel_3";
    public static final String notification_action_go_to_network_setting = "notification_action_go_to_network_setting";
    public static final String notification_action_open_app = "OPEN_APP_EVENT";
    public static final String notification_action_open_app_for_permission = "OPEN_APP_PERMISSION_EVENT";
    public static final String notification_action_open_app_for_survey = "OPEN_APP_SURVEY_EVENT";

    public static void sendBSSIDNotification(Context context, int id, String ticker, SSIDManager.WiFiInfoObject wifiInfo,
                                             String btLabel, String action) {
        // Nothing is posted when the private Wi-Fi notification setting is off.
        if (!TMPWPPrefUtils.getSettingPrivateWifiNotification(context)) {
            return;
        }
        // A null wifiInfo or an empty SSID makes the call a silent no-op, so the ticker is never
        // read in that case.
        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.ssid)) {
            Log.d(TAG, "sendBSSIDNotification");
            Intent intent = new Intent(context, TMPWPMainActivity.class);
            // NEW_TASK is needed because the activity is launched from a notification, not from an
            // activity, and CLEAR_TASK makes the main activity start in a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            //if click notification, we do not need to show the ask page.
            intent.putExtra("IS_ASK", false);
            intent.putExtra("WIFI_DETAIL_STATE_BSSID", wifiInfo.bssid);
            intent.putExtra("WIFI_DETAIL_STATE_SSID", wifiInfo.ssid);
            intent.putExtra("WIFI_DETAIL_AUTH_TYPE", wifiInfo.authType);

            // The notification id is the request code, so each notification keeps its own extras;
            // FLAG_UPDATE_CURRENT only replaces them when the same id is posted again.
            PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // NotificationChannel only exists from API 26, so older devices skip this and the
            // builder's channel id has no effect there.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel androidChannel = new NotificationChannel(ATTENTION_CHANNEL_ID,
                        context.getString(R.string.notify_vpn),
                        NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(androidChannel);
            }
            // Removes every double quote from the ticker, so "\"Cafe\" is open" becomes "Cafe is
            // open".
            ticker = ticker.replace("\"", "");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ATTENTION_CHANNEL_ID)
                    .setTicker(ticker)
                    .setSmallIcon(R.drawable.ico_notifi_5)
                    .setColor(context.getResources().getColor(R.color.notification_icon_bg))
                    .setContentTitle(context.getString(com.pelsavio.vpn.dryamatotest.R.string.app_name))
                    .setContentText(ticker)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            // The Wireless Settings button is added only for this exact action string; any other
            // action, or null, posts the notification without a button.
            if (TextUtils.equals(notification_action_go_to_network_setting, action)) {
                Intent turnOffIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                turnOffIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code 0, and this intent has a different action and no component, so
                // it does not collide with the content intent.
                builder.addAction(0, btLabel, PendingIntent.getActivity(context, 0, turnOffIntent,
                        Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
            }

            // When collapsed the notification shows the ticker as content text; when expanded it
            // shows the full ticker under the app name.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(context.getString(com.pelsavio.vpn.dryamatotest.R.string.app_name));
            bigTextStyle.bigText(ticker);
            builder.setStyle(bigTextStyle);
            manager.notify(id, builder.build());
        }
    }

    /**
     * Unlike sendBSSIDNotification, this posts unconditionally, with no preference check and no
     * null check on its text.
     */
    public static void sendNormalNotification(Context context, int id, String title, String ticker, String action) {
        Log.d(TAG, "sendNormalNotification:" + ticker);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel(NORMAL_CHANNEL_ID,
                    context.getString(R.string.notify_license),
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(androidChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NORMAL_CHANNEL_ID)
                .setTicker(ticker)
                .setSmallIcon(R.drawable.ico_notifi_5)
                .setColor(context.getResources().getColor(R.color.notification_icon_bg))
                .setContentText(ticker)
                .setAutoCancel(true);

        Intent intent = new Intent(context, TMPWPMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("IS_ASK", false);
        // Only the permission action adds NEED_SHOW_PERMISSION; every other action opens the main
        // activity with IS_ASK false alone.
        if (TextUtils.equals(notification_action_open_app_for_permission, action)) {
            intent.putExtra("NEED_SHOW_PERMISSION", true);
        }

        // Using the notification id as request code keeps a separate PendingIntent, with its own
        // extras, for each id.
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT)));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The title appears only in the expanded view, because the builder itself never gets a
        // content title.
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(ticker);
        builder.setStyle(bigTextStyle);
        manager.notify(id, builder.build());
    }

    /**
     * The id must match the one used in notify, or nothing is removed.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(id);
    }

    /**
     * Registers the same NORMAL_CHANNEL_ID as sendNormalNotification but with a different name
     * string; registering an existing channel id again keeps the channel and can update its name,
     * so whichever call runs last sets the label shown in system settings.
     */
    public static void createNotificationChannel(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel androidChannel = new NotificationChannel(NORMAL_CHANNEL_ID,
                    context.getString(R.string.notify_tmpwp_permission),
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManagerCompat.from(context).createNotificationChannel(androidChannel);
        }
    }
}
