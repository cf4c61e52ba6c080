/*
 * Checks when PopupManager.showCrossPromotion opens CrossPromotionDialogActivity on a manual
 * VPN-on. promotedAt calls it repeatedly from one activity and records the calls after which a
 * start was queued. With default settings it opens on the fifth, tenth and fifteenth of twenty
 * calls. With the never flag set, or with four skips recorded, it does not open at all.
 */
package com.pelsavio.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelsavio.wifiprotection.ui.CrossPromotionDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PopupManagerTest {

    // A screen to call it from, as a manual VPN-on would.
    private final Activity main = Robolectric.setupActivity(Activity.class);

    /** The manual VPN-on counts, up to max, at which the cross promotion opens. */
    private List<Integer> promotedAt(int max) {
        List<Integer> shown = new ArrayList<>();
        // i counts calls from 1, so the returned list holds call numbers, not indexes.
        for (int i = 1; i <= max; i++) {
            PopupManager.showCrossPromotion(main, PopupManager.CROSS_PROMOTION_TRIGGER_TYPE_VPN_ON);
            // Taking the next started activity empties the queue, so each call's start is seen
            // only once.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) {
                assertEquals(CrossPromotionDialogActivity.class.getName(), started.getComponent().getClassName());
                shown.add(i);
            }
        }
        return shown;
    }

    @Test
    public void crossPromotionOpensOnTheFifthTenthAndFifteenthManualVpnOn() {
        // Nothing opens after the fifteenth call, though the loop runs to twenty.
        assertEquals(Arrays.asList(5, 10, 15), promotedAt(20));
    }

    @Test
    public void crossPromotionStaysClosedAfterNeverOrTooManySkips() {
        SharedFileControl.setShowCrossPromotionNeverPopup(true);
        assertEquals(Arrays.asList(), promotedAt(5));

        SharedFileControl.setShowCrossPromotionNeverPopup(false);
        SharedFileControl.setSkipCrossPromotionCount(4);
        // Ten calls would reach two of the points where the promotion opens by default.
        assertEquals(Arrays.asList(), promotedAt(10));
    }
}
