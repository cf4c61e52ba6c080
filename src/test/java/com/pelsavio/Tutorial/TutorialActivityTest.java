/*
 * Walks TutorialActivity with its Next button. The first tap leaves the cover, records that the
 * tutorial was seen and shows Skip. Three more taps reach the last page, where Previous shows and
 * Next carries the start label. A final tap opens the main screen.
 */
package com.pelsavio.Tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void nextLeadsFromTheCoverThroughFourPagesToTheMainScreen() {
        TutorialActivity tutorial = Robolectric.setupActivity(TutorialActivity.class);
        Button next = tutorial.findViewById(R.id.btn_next);
        View skip = tutorial.findViewById(R.id.btn_skip);
        View previous = tutorial.findViewById(R.id.btn_previous);
        // Skip is hidden on the cover.
        assertEquals(View.GONE, skip.getVisibility());

        next.performClick();
        assertTrue(PreferenceHelper.getInstance(tutorial).getHasSeenNewTutorial());
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Previous stays hidden on the first page after the cover.
        assertEquals(View.GONE, previous.getVisibility());
        // Three taps move from page 1 to page 4, the last page.
        for (int page = 2; page <= 4; page++) {
            next.performClick();
        }
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(tutorial.getString(R.string.tutorial_start_button), next.getText().toString());

        next.performClick();
        assertEquals(TMPWPMainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
