/*
 * Stores two trusted networks through SSIDManager and opens TrustWiFiList. It checks that the
 * delete-all menu item, once confirmed, empties both the shown list and SSIDManager's stored list.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.pelsavio.vpn.cloud.utils.SSIDManager;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrustWiFiListTest {

    @Test
    public void theTrustedListShowsItsNetworksAndDeletesThemAllOnConfirm() throws Exception {
        SSIDManager ssids = new SSIDManager(RuntimeEnvironment.getApplication());
        // The SSIDs are stored in quotes, the form Android's WifiInfo reports them in.
        ssids.addTrustBSSID(new SSIDManager.WiFiInfoObject("\"Home\"", "02:00:5e:00:00:01", 53));
        ssids.addTrustBSSID(new SSIDManager.WiFiInfoObject("\"Cafe\"", "02:00:5e:00:00:02", 50));
        TrustWiFiList screen = Robolectric.buildActivity(TrustWiFiList.class).setup().get();
        ListView list = screen.findViewById(R.id.WiFi_list);
        // One row for each stored network.
        assertEquals(2, list.getCount());

        shadowOf(screen).clickMenuItem(11);  // delete all
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list empties only after later work has run. This loop idles the looper and sleeps 20
        // ms per round, for at most 100 rounds. If the list is not empty by then, the assertion
        // below fails.
        for (int i = 0; i < 100 && list.getCount() != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, list.getCount());
        assertTrue(ssids.getAllTrustWifiObjList().isEmpty());
    }
}
