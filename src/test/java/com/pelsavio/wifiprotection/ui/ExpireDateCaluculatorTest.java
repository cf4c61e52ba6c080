/*
 * Checks the three-day and thirty-day expiry warnings of ExpireDateCaluculator against trial
 * licences stored through PreferenceHelper, each expiring a chosen number of hours from now.
 */
package com.pelsavio.wifiprotection.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpireDateCaluculatorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores a trial licence ending the given number of hours from now, as the licence jobs store it. */
    private void trialEndingIn(long hours) {
        // The expiry is stored in Unix seconds. For example, 48 hours is now/1000 plus 172,800.
        long seconds = System.currentTimeMillis() / 1000 + hours * 3600;
        // Stored through setLicenseStatus, the same way the licence jobs store it. The other
        // fields are passed as they stand.
        PreferenceHelper.getInstance(context).setLicenseStatus(
                new NetworkJobManager.LicenseInformation("V", "T", String.valueOf(seconds), "N"));
    }

    private void assertWithin(boolean in3Days, boolean in30Days) {
        assertEquals(in3Days, TMPWPMainActivity.ExpireDateCaluculator.expireWithin3Days(context));
        assertEquals(in30Days, TMPWPMainActivity.ExpireDateCaluculator.expireWithin30Days(context));
    }

    @Test
    public void warnsOnlyBeforeAnExpiryThatIsNear() {
        // At 48 hours both warnings apply, at 240 only the thirty-day one, at 960 neither. An
        // expiry one hour past also gives neither.
        assertWithin(false, false); // no licence stored: epoch 0, long past
        trialEndingIn(2 * 24);
        assertWithin(true, true);
        trialEndingIn(10 * 24);
        assertWithin(false, true);
        trialEndingIn(40 * 24);
        assertWithin(false, false);
        trialEndingIn(-1);
        assertWithin(false, false);
    }
}
