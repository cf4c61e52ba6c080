/*
 * Runs LandingPage under Robolectric and checks which screen it hands over to. On a first launch
 * it shows the EULA, and after acceptance a new user without a licence goes to the purchase
 * screen; a restart goes straight to the main screen. Each launch advances the main looper by two
 * seconds so that delayed work posted by the launch screen runs before the started activity is
 * read.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the launch screen with the given intent and returns the activity it starts. */
    private Intent nextAfter(Intent intent) {
        Robolectric.buildActivity(LandingPage.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsTheEulaAndANewUserWithoutLicenceGoesOnToThePurchaseScreen() {
        Intent eula = nextAfter(new Intent(app, LandingPage.class));
        assertEquals(EulaAgreementActivity.class.getName(), eula.getComponent().getClassName());

        // The EULA screen is built from the very intent LandingPage sent, so any extras it carries
        // reach it.
        EulaAgreementActivity eulaPage = Robolectric.buildActivity(EulaAgreementActivity.class, eula).setup().get();
        eulaPage.findViewById(R.id.btn_accept).performClick();
        assertTrue(PreferenceHelper.getInstance(app).getEulaAccepted());
        Intent landing = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPage.class.getName(), landing.getComponent().getClassName());

        // The intent started by EULA acceptance goes back through LandingPage, which now skips the
        // EULA and, with no full licence stored, opens ExtendProtection with the OOT flag set.
        Intent next = nextAfter(landing);
        assertEquals(ExtendProtection.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LoginConsts.OOT, false));
        assertFalse(NetworkJobManager.getInstance(app).isUnexpiredFullLicense());
    }

    @Test
    public void aRestartGoesStraightToTheMainScreenAfterTheLoginBroadcast() {
        // With NEED_SHOW_EULA false and restart true, both the EULA and the purchase screen are
        // skipped; LandingPage also sends LOGIN_SUCCESS, which the stream over the recorded
        // broadcasts looks for.
        Intent restart = new Intent(app, LandingPage.class)
                .putExtra(LoginConsts.NEED_SHOW_EULA, false).putExtra("restart", true);
        assertEquals(TMPWPMainActivity.class.getName(), nextAfter(restart).getComponent().getClassName());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> LoginConsts.LOGIN_SUCCESS.equals(i.getAction())));

    }
}
