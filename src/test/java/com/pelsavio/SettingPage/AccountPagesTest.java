/*
 * Drives the signed-in account screens under Robolectric. Before each test, signIn runs a
 * trial-licence sign-in job against the servers started by StubServers.start() and stores the
 * account e-mail. After each test, signOut signs the user out and resets the EULA flag. The
 * sign-out test follows the restart intent through LandingPage and the EULA page to the main
 * screen. The password test types into PasswordCheckActivity and reads its result code or error
 * text. The delete test hands URLs to DeleteAccountActivity's WebViewClient and reads the result
 * code it finishes with. Background work is awaited with JobHost.runUntil, with a bound of 10000
 * on each wait.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.Login.EulaAgreementActivity;
import com.pelsavio.Login.LandingPage;
import com.pelsavio.service.JobHost;
import com.pelsavio.service.JobStore;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.uicomponent.AlertDialog;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.AppStart;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The account pages of a signed-in user, against the account stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class AccountPagesTest {
    /**
     * Account address that signIn stores once the licence job has left the job store.
     */
    private static final String EMAIL = "ann@account.example";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Signed in as LoginOIDC leaves it: the seat taken for the account, the e-mail stored. */
    @Before
    public void signIn() throws Exception {
        // The servers must be up before the job is queued, because the job's requests go to them.
        StubServers.start();
        // Queues the sign-in and returns the ID that JobStore keeps the job under.
        String jobID = NetworkJobManager.getInstance(app).SigninTrialLicense(false, "ann.signature");
        // The job counts as done once JobStore no longer holds its ID. runUntil returns false if
        // that does not happen within the bound, and the assertion then fails the setup.
        assertTrue(JobHost.runUntil(() -> !JobStore.getInstance(app).hasJob(jobID), 10000));
        PreferenceHelper.getInstance(app).setAccount(EMAIL);
        assertTrue(NetworkJobManager.getInstance(app).isLogin());
    }

    /** The account and the EULA flag stay in the preferences the next test reads. */
    @After
    public void signOut() {
        // Signs out through the same call the app uses, so each test starts without an account.
        Signout.signout(app, false);
        PreferenceHelper.getInstance(app).setEulaAccepted(false);
    }

    /**
     * Lets main-looper work run, including anything delayed by up to two seconds, then pops the
     * next activity start the application recorded. Returns null if nothing was started.
     */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void signOutClearsTheAccountAndTheRestartLeadsToTheMainScreen() throws Exception {
        PreferenceHelper.getInstance(app).setEulaAccepted(true);
        AccountMgmtActivity page = Robolectric.buildActivity(AccountMgmtActivity.class).setup().get();
        // The account rows live in the preference fragment hosted in R.id.fragment.
        PreferenceFragmentCompat rows = (PreferenceFragmentCompat) page.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Clicking the account row opens a confirmation dialog, and its positive button confirms
        // the sign-out.
        rows.findPreference("account_preference").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Sign-out has finished once the page is finishing, so the login state and the restart
        // intent are only read after that.
        assertTrue(JobHost.runUntil(page::isFinishing, 10000));
        assertFalse(NetworkJobManager.getInstance(app).isLogin());
        // The restart is read from the application's record of started activities, not from the
        // page's.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPage.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("restart", false));

        // The launch goes through the EULA page and back with its extras, and counts once.
        Robolectric.buildActivity(LandingPage.class, restart).setup();
        Intent eula = next();
        Robolectric.buildActivity(EulaAgreementActivity.class, eula).setup();
        // The EULA page's outgoing intent leads back to LandingPage, which then opens the main
        // screen.
        Robolectric.buildActivity(LandingPage.class, next()).setup();
        assertEquals(TMPWPMainActivity.class.getName(), next().getComponent().getClassName());
        // LandingPage was built twice in this chain, yet the launch is counted only once.
        assertEquals(1, SharedFileControl.getAppLaunchTimes());
    }

    /**
     * Types the password, taps OK, then waits until the page either finishes (accepted) or shows
     * its error text (refused). The runUntil result is ignored, so each caller asserts which
     * outcome happened.
     */
    private PasswordCheckActivity checkPassword(String password) throws Exception {
        PasswordCheckActivity check = Robolectric.buildActivity(PasswordCheckActivity.class).setup().get();
        ((EditText) check.findViewById(R.id.password_chk_edit)).setText(password);
        check.findViewById(R.id.password_chk_ok).performClick();
        TextView error = check.findViewById(R.id.tv_error_msg);
        JobHost.runUntil(() -> check.isFinishing() || error.getVisibility() == View.VISIBLE, 10000);
        return check;
    }

    @Test
    public void thePasswordCheckAnswersRightWrongAndCancel() throws Exception {
        // The account servers accept secret-1 and refuse secret-2, as the assertions below expect.
        PasswordCheckActivity right = checkPassword("secret-1");
        assertTrue(right.isFinishing());
        assertEquals(PasswordCheckActivity.PASSWORD_RIGHT, shadowOf(right).getResultCode());

        PasswordCheckActivity wrong = checkPassword("secret-2");
        assertFalse(wrong.isFinishing());
        assertEquals(app.getString(R.string.incorrect_password), ((TextView) wrong.findViewById(R.id.tv_error_msg)).getText().toString());

        // Cancel on the page still open after the wrong password sets PASSWORD_CANCEL as the
        // result.
        wrong.findViewById(R.id.password_chk_cancel).performClick();
        assertEquals(PasswordCheckActivity.PASSWORD_CANCEL, shadowOf(wrong).getResultCode());
    }

    /**
     * Opens the delete page and passes a request for url to its WebViewClient, as the WebView
     * would while navigating. The client decides from the URL alone whether the page finishes.
     */
    private Activity deletePageAfter(String url) {
        DeleteAccountActivity page = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        WebView web = page.findViewById(R.id.wv_delete_account);
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, AppStart.request(url, false));
        return page;
    }

    @Test
    public void theDeletePageEndsOnRtbfSuccessOrLogout() {
        Activity deleted = deletePageAfter("https://account.example/rtbf/result?status=success");
        assertTrue(deleted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(deleted).getResultCode());

        Activity cancelled = deletePageAfter("https://account.example/logout");
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // A success status on a different path leaves the page open, so only the rtbf result path
        // and the logout path end it.
        assertFalse(deletePageAfter("https://account.example/account/delete?step=success").isFinishing());
    }
}
