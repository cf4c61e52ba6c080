/*
 * Drives LoginOIDCActivity and LoginOIDC through AppAuth's AuthorizationManagementActivity. The
 * host starts the page for a result, and the test builds that page from the host's intent, lets
 * AppStart.browse act on what the page opens, and feeds the redirect back as the page's new
 * intent. The page's result is then handed back to the host. JobHost, installed as a shadow,
 * provides runUntil, which waits up to the given milliseconds for a condition and returns whether
 * it came true.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.pelsavio.SettingPage.Signout;
import com.pelsavio.service.JobHost;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.AppStart;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Sign-in through the account service's login page (AppAuth), against the stand-ins; the test
 * plays the device's browser and Android's delivery of the page's result, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class LoginOIDCTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records which LoginOIDC callbacks ran, in order, for the invalid-token test.
     */
    private final StringBuilder calls = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // Installs a browser through AppStart before any login page opens, because every test here
        // has the page start one.
        AppStart.installBrowser(app);
    }

    /** The account stays in the preferences the next test reads. */
    @After
    public void tearDown() {
        Signout.signout(app, false);
    }

    /** Opens the login page for the host and returns the page's activity, with the browser on it. */
    private ActivityController<AuthorizationManagementActivity> loginPage(FragmentActivity host) throws Exception {
        // The host starts the page only after work it queues, so the test waits up to five seconds
        // for the started-for-result intent before taking it.
        JobHost.runUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null, 5000);
        Intent page = shadowOf(host).getNextStartedActivityForResult().intent;
        // Built from the host's own intent, the page carries the authorization request the host
        // made.
        return Robolectric.buildActivity(AuthorizationManagementActivity.class, page).setup();
    }

    /**
     * Passes the page's result code and data to the host, as Android does when the page finishes;
     * host must be the activity that started the page.
     */
    private void returnResult(FragmentActivity host, ActivityController<AuthorizationManagementActivity> page) {
        shadowOf(host).receiveResult(page.getIntent(), shadowOf(page.get()).getResultCode(),
                shadowOf(page.get()).getResultIntent());
    }

    @Test
    public void signInAtTheLoginPageEndsSignedIn() throws Exception {
        LoginOIDCActivity host = Robolectric.buildActivity(LoginOIDCActivity.class,
                new Intent(app, LoginOIDCActivity.class).putExtra(LoginConsts.FROM_PAGE_KEY, LoginConsts.FROM_SETUP_ACCOUNT))
                .setup().get();
        ActivityController<AuthorizationManagementActivity> page = loginPage(host);
        // AppStart.browse acts on the intent the page sent to the browser and returns the redirect
        // into the app. Its data URI is wrapped in a response intent and delivered between pause
        // and resume, as on a return from the browser.
        Intent redirect = AppStart.browse(app, shadowOf(page.get()).getNextStartedActivity());
        page.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, redirect.getData())).resume();
        returnResult(host, page);

        // Sign-in finishes asynchronously, so the test waits up to ten seconds for LOGIN_SUCCESS
        // before checking the stored account and tokens.
        assertTrue(JobHost.runUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> LoginConsts.LOGIN_SUCCESS.equals(i.getAction())), 10000));
        String account = PreferenceHelper.getInstance(app).account();
        // The account is also the failure message, so a mismatch shows the value that was stored.
        assertTrue(account, account.matches("user-\\w+@account\\.example"));
        assertEquals(account, SsoUtils.getOIDCTokenList(app).get(0).email);
        assertEquals(TMPWPMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
    }

    @Test
    public void leavingTheLoginPageCancelsTheSignIn() throws Exception {
        String before = PreferenceHelper.getInstance(app).account();
        LoginOIDCActivity host = Robolectric.buildActivity(LoginOIDCActivity.class).setup().get();
        ActivityController<AuthorizationManagementActivity> page = loginPage(host);
        // Back from the browser: the page resumes with no answer.
        page.pause().resume();
        // Resuming without a new intent is how the page learns the browser was left; passing its
        // result on makes the host finish and leaves the stored account unchanged.
        returnResult(host, page);

        assertTrue(host.isFinishing());
        assertEquals(before, PreferenceHelper.getInstance(app).account());
    }

    @Test
    public void aTokenThatIsNoJwtIsInvalid() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A LoginOIDC fragment for the OOT origin is added to a plain FragmentActivity; only the
        // invalid-token and cancel callbacks record anything.
        LoginOIDC oidc = new LoginOIDC.Builder(LoginConsts.FROM_OOT).setCallbacks(new LoginOIDC.Callbacks() {
            public void onInvalidToken() {
                calls.append("invalid ");
            }

            public void onLoginCancelled() {
                calls.append("cancelled ");
            }

            public boolean onTransferCancelled() {
                return false;
            }
        }).build(host.getSupportFragmentManager());
        // Waits for the fragment to be added before loginWithToken is called.
        JobHost.runUntil(oidc::isAdded, 5000);

        // A string that is no JWT must report onInvalidToken only, with no cancel.
        oidc.loginWithToken("not-a-token");
        assertEquals("invalid ", calls.toString());
        // The login page opens next.
        loginPage(host);
    }
}
