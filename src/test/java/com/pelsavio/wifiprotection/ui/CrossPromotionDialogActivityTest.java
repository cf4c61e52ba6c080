/*
 * Checks the three answers of the cross-promotion dialog by clicking each button on a freshly
 * set-up activity and reading afterwards what SharedFileControl has stored: the next show time,
 * the skip count, the never-show flag, and for the preferred answer the page opened.
 */
package com.pelsavio.wifiprotection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelsavio.util.SharedFileControl;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionDialogActivityTest {

    /**
     * Every answer must close the dialog; the dialog is returned so that a caller can inspect what
     * it started.
     */
    private CrossPromotionDialogActivity answer(int button) {
        CrossPromotionDialogActivity dialog = Robolectric.setupActivity(CrossPromotionDialogActivity.class);
        dialog.findViewById(button).performClick();
        assertTrue(dialog.isFinishing());
        return dialog;
    }

    @Test
    public void laterAsksAgainInTwoDaysAndCountsTheSkip() {
        // The expected time is taken before the click, and a one-minute tolerance absorbs the gap.
        // For example, now plus 172,800,000 ms.
        long twoDays = System.currentTimeMillis() + 2 * 24 * 3600 * 1000L;
        answer(R.id.btn_option_2);
        assertEquals(1, SharedFileControl.getSkipCrossPromotionCount());
        assertTrue(Math.abs(SharedFileControl.getShowCrossPromotionTime() - twoDays) < 60_000);
        assertFalse(SharedFileControl.getShowCrossPromotionNeverPopup());
    }

    @Test
    public void neverStopsThePromotion() {
        answer(R.id.btn_option_3);
        assertTrue(SharedFileControl.getShowCrossPromotionNeverPopup());
        // Choosing never does not count as a skip, so the count stays at 0.
        assertEquals(0, SharedFileControl.getSkipCrossPromotionCount());
    }

    @Test
    public void preferOpensThePromotionPageAndStopsThePromotion() {
        CrossPromotionDialogActivity dialog = answer(R.id.btn_option_prefer);
        Intent page = shadowOf(dialog).getNextStartedActivity();
        assertEquals(CrossPromotionActivity.class.getName(), page.getComponent().getClassName());
        // The page's URL comes from the promotion_url resource and is passed through the
        // GoToUrlKey extra.
        assertEquals(dialog.getString(R.string.promotion_url), page.getStringExtra(CrossPromotionActivity.GoToUrlKey));
        assertTrue(SharedFileControl.getShowCrossPromotionNeverPopup());
    }
}
