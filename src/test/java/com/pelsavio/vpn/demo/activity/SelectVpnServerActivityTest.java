/*
 * Checks that clicking row index 3 of SelectVpnServerActivity's list stores 3 as the chosen
 * server, stores that row's gateway under key 3 and finishes the activity.
 */
package com.pelsavio.vpn.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pelsavio.vpn.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The demo screens' gateway list: the row picked is kept, with its gateway, for their START VPN.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectVpnServerActivityTest {

    @Test
    public void thePickedRowIsKeptWithItsGatewayAndTheListCloses() {
        SelectVpnServerActivity activity = Robolectric.setupActivity(SelectVpnServerActivity.class);
        // performItemClick goes through the list's item click listener, the same path a tap takes.
        shadowOf(activity.getListView()).performItemClick(3);

        assertEquals(3, PreferenceUtils.getVpnServer(activity));
        assertEquals("gw.vpn-service.example", PreferenceUtils.getVpnServerKey(activity, 3));
        assertTrue(activity.isFinishing());
    }
}
