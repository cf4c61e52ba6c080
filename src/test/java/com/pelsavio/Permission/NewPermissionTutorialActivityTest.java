/*
 * Walks NewPermissionTutorialActivity to the last of its three ViewPager pages, where the
 * turn_on_now button reads go_to_setting. A click there must open this app's details page in
 * system settings for a result, and a result coming back from there must finish the tutorial.
 */
package com.pelsavio.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewPermissionTutorialActivityTest {

    @Test
    public void threePagesThenTheAppsSystemSettingsAndBackFromThereCloses() {
        NewPermissionTutorialActivity tutorial = Robolectric.setupActivity(NewPermissionTutorialActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.view_pager_tutorial);
        Button button = tutorial.findViewById(R.id.turn_on_now);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the third and last page.
        pager.setCurrentItem(2);
        assertEquals(tutorial.getString(R.string.go_to_setting), button.getText().toString());

        button.performClick();
        Intent settings = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + tutorial.getPackageName(), settings.getDataString());

        // Result code 0 is RESULT_CANCELED with no data, which is what a return by Back gives; the
        // tutorial must still close.
        shadowOf(tutorial).receiveResult(settings, 0, null);
        assertTrue(tutorial.isFinishing());
    }
}
