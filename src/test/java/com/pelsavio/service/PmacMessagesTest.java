/*
 * Drives PMAC pop-ups from a queued message to a posted notification and checks which screen or
 * URL a tap opens for each action type. tap queues a Base64 JSON message with Push and runs the
 * confirm command on a newly created NetworkCommunicationService. It then waits through JobHost
 * for the notification, fires its content intent and returns the activity intent that was started.
 * The second test sends the same kind of push as a broadcast, with no sign-in done, and expects no
 * notification within two seconds. setUp starts StubServers before each test.
 */
package com.pelsavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.Inappsurvey.InAppSurveyActivity;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.pmacui.RenewActivity;
import com.pelsavio.stubs.Push;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * PMAC messages: a pushed transaction ID is confirmed with TMPN, its pop-up fetched from PMAC (the
 * stand-ins, com.pelsavio.stubs.Push), and PmacMessageReceiver posts it as notification 34952.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class PmacMessagesTest {
    private Application mApp;
    /**
     * Shadow of the app's notification manager, read for notification NOTIFICATION_ID in both
     * tests.
     */
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() {
        StubServers.start();
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void eachPmacTypeEndsInItsNotificationAndItsTapTarget() throws Exception {
        // INAPPBUY carries an empty URL, and its tap still has to open ExtendProtection.
        assertEquals(ExtendProtection.class.getName(), tap("INAPPBUY", "").getComponent().getClassName());
        // GOTOURL is checked only by the data URI of the started intent, which must be the
        // message's URL.
        assertEquals("https://promotion.example/offer", tap("GOTOURL", "https://promotion.example/offer").getDataString());
        Intent renew = tap("RENEW", "https://buy.example/renew");
        assertEquals(RenewActivity.class.getName(), renew.getComponent().getClassName());
        assertEquals("https://buy.example/renew", renew.getStringExtra(RenewActivity.GoToUrlKey));
        Intent survey = tap("SURVEY", "https://survey.example/s1");
        assertEquals(InAppSurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals("https://survey.example/s1", survey.getStringExtra(InAppSurveyActivity.GoToUrlKey));
    }

    @Test
    public void pushBeforeSignInConfirmsNothing() throws Exception {
        String transactionID = Push.queuePopup("renew", message("RENEW", "https://buy.example/renew"));
        // As Android delivers a push: to the C2DM receiver, with the data as extras.
        mApp.sendBroadcast(new Intent(ServiceConfig.C2DM_MESSAGE_CALLBACK_INTENT).addCategory(mApp.getPackageName())
                .setPackage(mApp.getPackageName()).putExtra(ServiceConfig.GCM_DATA_KEY, transactionID));
        // runUntil gives up after 2000 ms, so false means no notification appeared in that time.
        assertFalse(JobHost.runUntil(() -> mNotifications.size() > 0, 2000));
    }

    /**
     * Queues a pop-up of the action and runs the confirm command pushed for it, as the service
     * starts it once the device is signed in; then taps the notification and returns what it started.
     */
    private Intent tap(String action, String url) throws Exception {
        String text = "Message " + action;
        String transactionID = Push.queuePopup(action.toLowerCase(), message(action, url));
        NetworkCommunicationService service = Robolectric.buildService(NetworkCommunicationService.class).create().get();
        // The argument array holds the confirm flag, the pushed transaction ID and a job ID
        // generated for a push trigger.
        service.storeAndExcuteJob(ServiceConfig.JOB_START_CONFIRM_COMMAND_REQUEST_INTENT, new Object[]{true,
                transactionID, NetworkJobManager.genJobID(NetworkJobManager.JobTrigType.PUSH)});

        // All four taps in the first test reuse one notification ID, so the text check tells this
        // action's notification from the previous tap's: after GOTOURL, only "Message RENEW" ends
        // the wait for RENEW.
        assertTrue(action, JobHost.runUntil(() -> {
            Notification posted = mNotifications.getNotification(PmacMessageReceiver.NOTIFICATION_ID);
            return posted != null && text.equals(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }, 10000));
        // Firing the content intent queues an activity start, and getNextStartedActivity takes it
        // off that queue.
        mNotifications.getNotification(PmacMessageReceiver.NOTIFICATION_ID).contentIntent.send();
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static String message(String action, String url) throws Exception {
        // The expand message is "Message " plus the action, the exact text tap waits for; the JSON
        // is Base64 encoded from its bytes in the platform charset.
        return Base64.encode(new JSONObject().put("NOTIFICATION_BAR_TXT", "Title " + action)
                .put("NOTIFICATION_EXPAND_MSG", "Message " + action).put("NOTIFICATION_ACTION", action)
                .put("URL", url).toString().getBytes());
    }
}
