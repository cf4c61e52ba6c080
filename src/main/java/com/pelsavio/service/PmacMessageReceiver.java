/*
 * Turns a broadcast carrying a Base64-encoded JSON message into a system notification. onReceive
 * takes a JobResult from the intent extras, decodes and parses it into an immutable PmacMessage,
 * and stores any feedback URLs in SharedFileControl. Survey URLs go to InAppSurveyManager instead
 * of a notification. Otherwise handleAction maps the message's action to a PendingIntent for the
 * tap target, and the notification is posted only when SharedFileControl reports that the GDPR
 * survey notice may be shown. The view-feedback URL is sent when a notification is posted and the
 * click-feedback URL when a GOTOURL intent is built, and each is then cleared.
 */
package com.pelsavio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64DataException;

import androidx.core.app.NotificationCompat;

import com.pelsavio.Inappsurvey.InAppSurveyActivity;
import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.pmacui.RenewActivity;
import com.pelsavio.util.Base64;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.us.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PmacMessageReceiver extends BroadcastReceiver {

    /**
     * A single fixed id, so each posted message replaces the previous notification instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 0x8888;

    private static final String LOG_TAG = LogInformation.makeLogTag(PmacMessageReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts without extras are ignored, since the job result is read from them.
        if (context == null || intent == null || intent.getExtras() == null) {
            return;
        }
        Log.e("PMAC receiver get");
        // SharedFileControl gets the context before any of its getters or setters below are
        // called.
        SharedFileControl.setContext(context);
        JobResult result = JobResult.getJobResult(intent.getExtras());

        if(result == null) {
            return;
        }

        try {
            // The result payload is cast to String and Base64-decoded; a Base64DataException is
            // caught at the end of the method and nothing is shown.
            PmacMessage message = PmacMessage.parseJson(
                    new String(Base64.decode((String) result.result)));

            // parseJson returns the shared EMPTY instance for null or invalid JSON. PmacMessage
            // does not override equals, so this is an identity check on that instance.
            if (PmacMessage.EMPTY.equals(message)) {
                Log.w(LOG_TAG, "empty or wrong content");
                return;
            }
            // Only non-empty feedback URLs are stored, so an empty field does not overwrite a URL
            // stored by an earlier message.
            if (message.feedbackClickUrl != null && !message.feedbackClickUrl.equals("")) {
               SharedFileControl.setFeedbackClickUrl(message.feedbackClickUrl);
            }
            if (message.feedbackViewUrl != null && !message.feedbackViewUrl.equals("")) {
              SharedFileControl.setFeedbackViewUrl(message.feedbackViewUrl);
            }

            // Any URL containing SurveyRuleID goes to the in-app survey flow, and this receiver
            // posts no notification for it. After a successful parse url is never null, since
            // optString yields an empty string for a missing key.
            if (message.url.contains("SurveyRuleID")){
                InAppSurveyManager.goInappSurveyManager(context, message);
                Log.w(LOG_TAG, "is Survey SurveyRuleID");
                return;
            }

            // A null intent means the action is empty, unknown or APPUPD, and nothing is shown.
            PendingIntent pendingIntent = handleAction(context, message);
            if (pendingIntent == null) {
                Log.w(LOG_TAG, "no handler to pending on notification");
                return;
            }

            PmacMessage.Action act = PmacMessage.Action.valueOf(message.action);

            NotificationManager notifManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification mNotification = null;
            // From API 26 a channel is required. Creating a channel with an existing id does not
            // add a second one, so repeating this on each message keeps a single channel_2.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                String id2 = "channel_2";
                // 用户可以看到的通知渠道的名字.
                CharSequence name2 =context.getString(R.string.notify_tmpwp_survey);;
                int importance2 = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel notificationChannel2 = new NotificationChannel(id2, name2, importance2);
                notifManager.createNotificationChannel(notificationChannel2);
                // The title is taken from the parsed contentTitle.
                mNotification = new Notification
                        .Builder(context, id2)
                        // 设置 icon
                        .setSmallIcon(R.drawable.ico_notifi_5)
                        .setColor(context.getResources().getColor(R.color.notification_icon_bg))
                        // 通知首次出现在通知栏，带上升动画效果的
                        .setTicker(message.tickerText)
                        // 点击通知后自动清除
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        // 设置通知的标题和内容
                        .setContentTitle(message.contentTitle)
                        .setContentText(message.contentText)

                        .build();
            }else{
                // Older releases use the compat builder, with title, text and tap intent applied
                // through Utils.wrapLatestEventInfo.
                NotificationCompat.Builder notificationCompat =
                        new NotificationCompat.Builder(context);
                notificationCompat.setTicker(message.tickerText);
                Utils.wrapLatestEventInfo(notificationCompat, message.contentTitle, message.contentText, pendingIntent);
                mNotification = notificationCompat.build();
            }
            // Assigning rather than OR-ing replaces every flag the builder set with
            // FLAG_AUTO_CANCEL alone.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;

            // When the notice may not be shown, the notification is built but never posted, and
            // the stored view URL is kept for a later message.
            if (SharedFileControl.iskGDPRNotifySurveyNeedShow()) {
                // The view-feedback URL is sent at most once, because it is cleared right after
                // being handed to NetworkJobManager.
                if (!SharedFileControl.getFeedbackViewUrl().equals("")) {
                    NetworkJobManager.getInstance(context).sendResponseUrl(SharedFileControl.getFeedbackViewUrl());
                    SharedFileControl.setFeedbackViewUrl("");
                }
                notifManager.notify(NOTIFICATION_ID, mNotification);
            }
        } catch (Base64DataException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the tap target, or null when the action string names no Action constant (valueOf
     * throws and the exception is caught) or is APPUPD, which falls to default. Each handled case
     * first sends an analytics event with isSlient set to false.
     */
    private PendingIntent handleAction(Context context, PmacMessage message) {
        try{

            PmacMessage.Action act = PmacMessage.Action.valueOf(message.action);

            Bundle b = new Bundle();
            switch (act) {
                case SURVEY:
                    b.putString("isSlient", "false");
                    EventHelper.getInstanse().sendEvent("EV_Others_SurveyFromPMAC", b);
                    Log.e(LOG_TAG, "SURVEY_PMAC");
                    Intent intent_survey = new Intent();
                    intent_survey.setClass(context, InAppSurveyActivity.class);
                    intent_survey.putExtra("go_to_url", message.url);
                    // All four cases use request code 107 with FLAG_UPDATE_CURRENT passed through
                    // Utils.updatePendingIntentFlag, so a later message for the same component
                    // replaces the extras, such as go_to_url, of the earlier pending intent.
                    PendingIntent pendingintent_survey = PendingIntent.getActivity(context, 107, intent_survey, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                    return pendingintent_survey;
                case INAPPBUY:
                    b.putString("isSlient", "false");
                    EventHelper.getInstanse().sendEvent("EV_Others_InAppBuyFromPMAC",b);
                    Intent intent_buy = new Intent(context, ExtendProtection.class);
                    intent_buy.putExtra("isPMAC", true);
                    PendingIntent pendingintent_buy = PendingIntent.getActivity(context, 107, intent_buy, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                    return pendingintent_buy;
                case GOTOURL:
                    b.putString("isSlient", "false");
                    EventHelper.getInstanse().sendEvent("EV_Others_GoToUrlFromPMAC",b);
                    // The click-feedback URL is sent while the intent is built, before any tap,
                    // and is then cleared so it goes out only once.
                    if (!SharedFileControl.getFeedbackClickUrl().equals("")) {
                        NetworkJobManager.getInstance(context).sendResponseUrl(SharedFileControl.getFeedbackClickUrl());
                        SharedFileControl.setFeedbackClickUrl("");
                    }

                    // message.url is opened through ACTION_VIEW in whatever app the system
                    // resolves for it, with no activity of this app in between.
                    Intent intent_goto = new Intent(Intent.ACTION_VIEW, Uri.parse(message.url));
                    PendingIntent pendingintent_goto = PendingIntent.getActivity(context, 107, intent_goto, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                    return pendingintent_goto;
                case RENEW:
                    Log.e(LOG_TAG, "RENEW");
                    b.putString("isSlient", "false");
                    EventHelper.getInstanse().sendEvent("EV_Others_RenewFromPMAC", b);

                    Intent intent_renew = new Intent();
                    intent_renew.setClass(context, RenewActivity.class);
                    intent_renew.putExtra("go_to_url", message.url);
                    PendingIntent pendingintent_renew = PendingIntent.getActivity(context, 107, intent_renew, Utils.updatePendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT));
                    return pendingintent_renew;
                default:
                    break;
            }
        }catch (Exception e){
            Log.w(LOG_TAG, "wrong action !!!");
        }
        return null;
    }

    /**
     * Immutable message parsed either from bare JSON or from an HTML comment annotation. Every
     * field is final, and missing JSON keys become empty strings, while EMPTY has every field
     * null.
     */
    public static final class PmacMessage {

        public enum Action {
            INAPPBUY,
            GOTOURL,
            APPUPD,
            SURVEY,
            RENEW
        }

        /**
         * Returned by both parsers on failure and compared by identity in onReceive. Its fields
         * are all null, so callers must check for it before reading them.
         */
        public final static PmacMessage EMPTY = new PmacMessage(null, null, null,
                null, null, null,
                null, null);

        // Notification bar field
        public final String tickerText;

        // Notification expanded title and message
        public final String contentTitle, contentText;

        // Action
        public final String action;

        // URL
        public final String url;

        //feedback url
        public final String feedbackViewUrl;
        public final String feedbackClickUrl;
        // text following the JSON annotation in an HTML message
        public final String message;

        /**
         * Expects JSON inside an HTML comment followed by text: <!-- {"URL":"u"} //-->Hello gives
         * group 1 {"URL":"u"} and message Hello. The dot does not match line breaks, so an
         * annotation spanning lines finds no match. In that case EMPTY is returned, as it is for
         * null input or invalid JSON.
         */
        public final static PmacMessage parseHTML(String json) {
            String json_annotation = null, orig_msg = null;
            if (json != null) {
                final Pattern pattern = Pattern.compile(HTML_ANNOTATION_REGEXP);
                Matcher matcher = pattern.matcher(json);
                if (matcher.find()) {
                    try {
                        json_annotation = matcher.group(1);
                        orig_msg = matcher.group(2);
                        JSONObject object = new JSONObject(json_annotation);
                        return new PmacMessage(
                                object.optString(NOTIFICATION_BAR_TXT),
                                object.optString(NOTIFICATION_EXPAND_TITLE),
                                object.optString(NOTIFICATION_EXPAND_MSG),
                                object.optString(NOTIFICATION_ACTION),
                                object.optString(URL),
                                object.optString(FEEDBACK_URL_VIEW),
                                object.optString(FEEDBACK_URL_CLICK),
                                orig_msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return EMPTY;
        }

        /**
         * Reads the same keys as parseHTML, but from a bare JSON object, and leaves message null.
         */
        public final static PmacMessage parseJson(String json) {
            if (json != null) {
                try {
                    JSONObject object = new JSONObject(json);
                    return new PmacMessage(
                            object.optString(NOTIFICATION_BAR_TXT),
                            object.optString(NOTIFICATION_EXPAND_TITLE),
                            object.optString(NOTIFICATION_EXPAND_MSG),
                            object.optString(NOTIFICATION_ACTION),
                            object.optString(URL),
                            object.optString(FEEDBACK_URL_VIEW),
                            object.optString(FEEDBACK_URL_CLICK),
                            null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return EMPTY;
        }

        /**
         * Returns a new instance with only the title changed; the receiver itself stays unchanged.
         */
        public final PmacMessage setContentTitle(String title) {
            return new PmacMessage(
                    tickerText,
                    title,
                    contentText, action, url, feedbackViewUrl, feedbackClickUrl, message);
        }

        // JSON constants
        private final static String NOTIFICATION_BAR_TXT = "NOTIFICATION_BAR_TXT";
        private final static String NOTIFICATION_EXPAND_TITLE = "NOTIFICATION_EXPAND_TITLE";
        private final static String NOTIFICATION_EXPAND_MSG = "NOTIFICATION_EXPAND_MSG";
        private final static String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";
        private final static String URL = "URL";
        private final static String FEEDBACK_URL_VIEW = "FEEDBACK_URL_VIEW";
        private final static String FEEDBACK_URL_CLICK = "FEEDBACK_URL_CLICK";

        /**
         * Group 1 greedily captures a brace-delimited span up to the last closing brace followed
         * by the end marker, and group 2 captures the rest of that line.
         */
        private final static String HTML_ANNOTATION_REGEXP = "<!--\\s*(\\{.*\\})\\s*//-->(.*)";

        private PmacMessage(String tickerText, String contentTitle, String contentText,
                            String action, String url, String feedbackViewUrl, String feedbackClickUrl, String message
        ) {
            this.tickerText = tickerText;
            this.contentTitle = contentTitle;
            this.contentText = contentText;
            this.action = action;
            this.url = url;
            this.feedbackViewUrl = feedbackViewUrl;
            this.feedbackClickUrl = feedbackClickUrl;
            this.message = message;
            // Every construction logs all fields at debug level, including EMPTY when the class
            // loads.
            Log.d(LOG_TAG, String
                    .format(" PmacMessage[tickerText:%s, contentTitle:%s, contentText:%s, action:%s,url:%s, message:%s, feedbackViewUrl:%s, feedbackClickUrl:%s ]",
                            tickerText, contentTitle, contentText, action, url, message, feedbackViewUrl, feedbackClickUrl));
        }

    }
}
