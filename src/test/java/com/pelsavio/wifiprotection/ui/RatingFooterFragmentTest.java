/*
 * Checks that the rating footer appears on the first main screen of a version and not on the next.
 * It launches TMPWPMainActivity twice and looks for the footer's title view, after first clearing
 * the footer's static start flag, which would otherwise carry over between tests.
 */
package com.pelsavio.wifiprotection.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RatingFooterFragmentTest {

    private ActivityController<TMPWPMainActivity> mainScreen() {
        ActivityController<TMPWPMainActivity> main = Robolectric.buildActivity(TMPWPMainActivity.class).setup();
        // Running the main looper lets work posted during setup, such as adding the footer, take
        // place before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void theRatingFooterShowsOnTheFirstLaunchOfAVersionOnly() {
        // The footer's static flag outlives the main screens of earlier tests.
        RatingFooterFragment.StartRatingFooter = false;
        // The first launch must show the footer. It is then torn down, so its destruction runs
        // before the second launch.
        ActivityController<TMPWPMainActivity> first = mainScreen();
        assertNotNull(first.get().findViewById(R.id.ratingbar_title));
        first.pause().stop().destroy();

        ActivityController<TMPWPMainActivity> second = mainScreen();
        // The same version's second launch must not show the footer.
        assertNull(second.get().findViewById(R.id.ratingbar_title));
        // The footers' static flags clear when their main screen goes.
        second.pause().stop().destroy();
    }
}
