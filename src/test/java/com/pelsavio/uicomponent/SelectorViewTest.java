/*
 * Checks SelectorView's paging dots: after three are added, selecting positions 1, 2 and then 3
 * leaves only dot 2 selected, and removeSelector drops one dot.
 */
package com.pelsavio.uicomponent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectorViewTest {

    @Test
    public void oneDotAtMostIsSelectedAndAPositionOutOfRangeKeepsIt() {
        SelectorView dots = new SelectorView(RuntimeEnvironment.getApplication());
        // After this call the three adds give exactly three dots, as the count of 2 after one
        // later removal shows.
        dots.removeSelector();
        for (int i = 0; i < 3; i++) {
            dots.addSelector();
        }
        dots.setSelectedPosition(1);
        dots.setSelectedPosition(2);
        // Position 3 is past the last dot (index 2), so the selection stays on dot 2.
        dots.setSelectedPosition(3);

        assertEquals(R.drawable.img_paging, drawable(dots, 1));
        assertEquals(R.drawable.img_paging_selected_r, drawable(dots, 2));
        dots.removeSelector();
        assertEquals(2, dots.count());
    }

    private static int drawable(SelectorView dots, int index) {
        // Reads back the drawable resource ID that the dot's ImageView was created from.
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }
}
