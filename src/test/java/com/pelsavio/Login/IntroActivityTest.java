/*
 * Clicking intro_admit on a freshly set up IntroActivity must start TMPWPMainActivity and finish
 * the intro, so the intro does not stay on the back stack.
 */
package com.pelsavio.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void theAdmitButtonLeavesTheIntroForTheMainScreen() {
        IntroActivity intro = Robolectric.setupActivity(IntroActivity.class);
        intro.findViewById(R.id.intro_admit).performClick();
        // getNextStartedActivity returns the intent the click recorded; if nothing was started it
        // is null and the line fails.
        assertEquals(TMPWPMainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
