/*
 * Stores two always-on networks and opens UnTrustWiFiList. It deletes the first one in edit mode
 * and expects only the second to remain, both on screen and in SSIDManager.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnTrustWiFiListTest {

    @Test
    public void theAlwaysOnListShowsItsNetworksAndDeletesTheSelectedOne() throws Exception {
        SSIDManager ssids = new SSIDManager(RuntimeEnvironment.getApplication());
        ssids.addAlwaysOnSSID("\"Cafe\"");
        ssids.addAlwaysOnSSID("\"Office\"");
        UnTrustWiFiList screen = Robolectric.buildActivity(UnTrustWiFiList.class).setup().get();
        // Runs posted work so the list is filled before its count is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.WiFi_list);
        assertEquals(2, list.getCount());

        // Edit mode makes rows selectable. Row 0 is Cafe, the first one added, and delete_btn
        // removes the selection.
        screen.findViewById(R.id.edit).performClick();
        shadowOf(list).performItemClick(0);
        screen.findViewById(R.id.delete_btn).performClick();
        // Polls until one row is left, for at most 100 rounds of idling and 20 ms sleeps.
        for (int i = 0; i < 100 && list.getCount() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getCount());
        assertEquals(Collections.singletonList("\"Office\""), ssids.getAllAlwaysOnSSIDWifiObjList());
    }
}
