package com.pelsavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The network jobs as NetworkCommunicationService runs them, each request going over HTTPS to the
 * stand-in servers (com.pelsavio.stubs) on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class NetworkJobsTest {
    private Application mApp;
    private NetworkJobManager mJobs;

    @Before
    public void setUp() {
        StubServers.start();
        mApp = RuntimeEnvironment.getApplication();
        mJobs = NetworkJobManager.getInstance(mApp);
    }

    /** A test that stopped the servers leaves them listening for the next. */
    @After
    public void tearDown() {
        StubServers.start();
    }

    @Test
    public void deviceTrialSignInIsRefusedAtItsLicenceStep() throws Exception {
        String jobID = mJobs.startFakeSignIn(false);

        // The sign-in answer is taken, so the device registration (a licence call) goes out and is
        // refused; the refusal code comes only from the licence stand-in.
        Intent error = endOf(jobID, "com.pelsavio.GetAuthKeyForDeviceTrialRequest.erro");
        assertEquals(91000006, JobResult.getJobResult(error.getExtras()).result);
        assertFalse(mJobs.isLogin4Eariler());
        assertFalse(mJobs.isUnexpiredFullLicense());
    }

    @Test
    public void accountLookUpStoresTheAccountsEmail() throws Exception {
        String jobID = mJobs.QueryAccountInfoByConsumerAccountID(false, "c0ffee", "oidc-access-token");

        endOf(jobID, "com.pelsavio.QueryAccountInfoByConsumerAccountID.succ");
        assertEquals("c0ffee@account.example", PreferenceHelper.getInstance(mApp).account());
    }

    @Test
    public void licenceOnSeatRefusedWithAnErrorStatusEndsInTheErrorBroadcast() throws Exception {
        String jobID = mJobs.UseFullLicenseOnSeatRequest(false, "licence-1");

        Intent error = endOf(jobID, "com.pelsavio.UseFullLicenseOnSeatRequest.erro");
        assertEquals(ServiceConfig.ERROR_SERVER_RESPONSE_ERROR, JobResult.getJobResult(error.getExtras()).result);
        assertFalse(mJobs.isUnexpiredFullLicense());
    }

    @Test
    public void pushRegistrationRetriesWithDoublingBackoffUntilTheServerAnswers() throws Exception {
        StubServers.stop();
        NetworkJobManager.resetBackoffMs();
        JobStore store = JobStore.getInstance(mApp);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

        // The push service hands over the device's token, as Android delivers it.
        mApp.sendBroadcast(new Intent(ServiceConfig.C2DM_REGISTRATION_CALLBACK_INTENT)
                .addCategory(mApp.getPackageName()).setPackage(mApp.getPackageName())
                .putExtra("registration_id", "push-token-1"));
        long retryIn = awaitRetryAlarm(store, alarms);
        assertEquals(ServiceConfig.INITIAL_BACKOFF, retryIn, 1000);

        // The alarm fires while the server is still down: the next wait is twice as long.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(2 * ServiceConfig.INITIAL_BACKOFF, awaitRetryAlarm(store, alarms), 1000);

        StubServers.start();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertTrue(JobHost.runUntil(() -> !store.hasJob(ServiceConfig.REGISTRATION_JOB_ID), 10000));
        assertEquals("push-token-1", PreferenceHelper.getInstance(mApp).gcmRegistrationID());
    }

    /** Waits for the stored registration job to wait for retry; returns how far off its alarm is. */
    private static long awaitRetryAlarm(JobStore store, ShadowAlarmManager alarms) throws InterruptedException {
        assertTrue(JobHost.runUntil(() -> alarms.peekNextScheduledAlarm() != null
                && store.getAllMemoryJobForStatus(ServiceConfig.STATUS_WAITRETRY).stream()
                        .anyMatch(job -> ServiceConfig.REGISTRATION_JOB_ID.equals(job.jobID)), 10000));
        return alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
    }

    /** Waits for the job to leave the store (it reports first, then deletes itself); returns its report. */
    private Intent endOf(String jobID, String action) throws InterruptedException {
        assertTrue("job still stored", JobHost.runUntil(() -> !JobStore.getInstance(mApp).hasJob(jobID), 10000));
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(sent.getAction()) && jobID.equals(sent.getStringExtra("job_id"))) {
                return sent;
            }
        }
        throw new AssertionError("no " + action);
    }
}
