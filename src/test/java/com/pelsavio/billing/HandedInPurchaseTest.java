/*
 * Feeds an in-app purchase to BillingAgent the way the Play billing library delivers it: a
 * PURCHASES_UPDATED broadcast with purchase-data and signature lists. It then checks how
 * BillingReceiver handles it. For a user without an account, the purchase is kept as not
 * completed, its order ID is stored and the account set-up page opens. For a signed-in user, the
 * licence-creation job for the purchase is refused by the servers and left waiting to retry.
 */
package com.pelsavio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.pelsavio.Login.SetUpAccountPageActivity;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.JobHost;
import com.pelsavio.service.JobStore;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.service.ServiceConfig;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.SharedFileControl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * A purchase made on the purchase page, handed to the app as Google Play hands it: the flow was
 * launched, and the bought item comes back in Play's purchases-updated broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class HandedInPurchaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Resets the licence, the completed flag and the JOB_START_OMEGA_MANAGER_REQUEST_INTENT
        // jobs, so one test's purchase does not carry into the next.
        PreferenceHelper.getInstance(app).clearUserAccountLicense();
        SharedFileControl.setIapCompleted(BillingClient.ProductType.INAPP, true);
        JobStore.getInstance(app).filterJobs(ServiceConfig.JOB_START_OMEGA_MANAGER_REQUEST_INTENT);
    }

    private void handIn(String orderId) throws Exception {
        // The purchase page is started first, as a real purchase starts there.
        Robolectric.buildActivity(ExtendProtection.class).setup();
        BillingAgent.initIAP(false, true);
        // Sets the private static isPurchasing flag through reflection, marking the flow as
        // launched. setBoolean(null, …) works only because the field is static.
        Field purchasing = BillingAgent.class.getDeclaredField("isPurchasing");
        purchasing.setAccessible(true);
        purchasing.setBoolean(null, true);
        // Marked not completed before the broadcast, so the assertions show whether the handler
        // changed it.
        SharedFileControl.setIapCompleted(BillingClient.ProductType.INAPP, false);
        String purchase = new JSONObject().put("orderId", orderId).put("packageName", app.getPackageName())
                .put("productId", "wifiprotection_us_yearly").put("purchaseState", 0)
                .put("purchaseToken", "token-" + orderId).put("autoRenewing", false).toString();
        // The package is set so the broadcast reaches the app's own receiver. The two lists pair
        // by index, one signature for each purchase.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(app.getPackageName())
                .putExtra("RESPONSE_CODE", BillingClient.BillingResponseCode.OK)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(purchase)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("signature"))));
    }

    /**
     * The first broadcast the app sent with this action, or null if none was sent.
     */
    private Intent sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void aNewUsersPurchaseIsKeptAsNotCompletedAndTheUserIsAskedToSignIn() throws Exception {
        handIn("GPA.0001");
        // Gives the receiver and anything it posts up to two seconds to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(app.getPackageName(), sent(BillingReceiver.IAP_NOT_COMPLETED_ACTION).getPackage());
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        assertFalse("BillingReceiver marks the account set-up as pending", prefs.isSetupAccountCompleted());
        assertEquals("GPA.0001", prefs.getPurchaseTransactionID());
        assertFalse(SharedFileControl.isIapCompleted(BillingClient.ProductType.INAPP));
        assertEquals(SetUpAccountPageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSignedInUsersPurchaseIsRefusedByTheLicenceServiceAndWaitsToBeRetried() throws Exception {
        StubServers.start();
        PreferenceHelper prefs = PreferenceHelper.getInstance(app);
        prefs.setAccount("buyer@account.example");
        // With an account and registration finished, the purchase goes to the licence service
        // instead of the set-up page.
        prefs.setFinishRegister(true);
        handIn("GPA.0002");

        // The licence creation for the purchase is refused, so its job waits to be tried again.
        JobStore store = JobStore.getInstance(app);
        // Scans the in-memory jobs in WAITRETRY status for one whose arguments include the
        // create-licence intent constant.
        assertTrue(JobHost.runUntil(() -> store.getAllMemoryJobForStatus(ServiceConfig.STATUS_WAITRETRY).stream()
                .anyMatch(job -> Arrays.asList(job.arguments.arguments)
                        .contains(ServiceConfig.JOB_START_CREATE_LICENSE_BY_IN_APP_SUBCRIPTION_INTENT)), 10000));
        // A signed-in user's purchase sends no not-completed broadcast and opens no screen.
        assertNull(sent(BillingReceiver.IAP_NOT_COMPLETED_ACTION));
        assertFalse(SharedFileControl.isIapCompleted(BillingClient.ProductType.INAPP));
        assertNull("no purchase-succeeded screen", shadowOf(app).getNextStartedActivity());
    }
}
