/*
 * Checks that switching on one app in ProtectedAppsActivity makes AppMonitorService report only
 * that app as protected. First, bindService for VpnStateService is wired to the binder of a real,
 * created VpnStateService. Flipping the switch queues a start intent, which the test hands to the
 * monitor's ServiceController itself. A query broadcast is then answered with a result broadcast
 * whose boolean extras give each app's state.
 */
package com.pelsavio.vpn.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Switch;

import com.pelsavio.vpn.demo.AppMonitorService;
import com.pelsavio.vpn.dryamatotest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.strongswan.android.logic.VpnStateService;

/**
 * The demo's protected apps: a switched-on app is kept by the app monitor and reported back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectedAppsActivityTest {

    @Test
    public void aSwitchedOnAppIsTheOnlyOneReportedProtected() {
        Application app = RuntimeEnvironment.getApplication();
        // Android's part: the monitor's bind reaches the engine's state service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class),
                Robolectric.buildService(VpnStateService.class).create().get().onBind(null));
        ServiceController<AppMonitorService> service = Robolectric.buildService(AppMonitorService.class).create();
        ProtectedAppsActivity activity = Robolectric.setupActivity(ProtectedAppsActivity.class);
        ((Switch) activity.findViewById(R.id.switch_google_play)).setChecked(true);
        Intent command;
        // Robolectric only queues started services, so intents for other services are skipped
        // until the one addressed to AppMonitorService turns up, and that one is delivered by
        // hand.
        do {
            command = shadowOf(app).getNextStartedService();
        } while (!new ComponentName(app, AppMonitorService.class).equals(command.getComponent()));
        service.withIntent(command).startCommand(0, 1);

        // A one-element array lets the anonymous receiver pass the intent back to the test method.
        final Intent[] result = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent;
            }
        }, new IntentFilter("ACTION_SECURE_APP_RESULT"), Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(new Intent("ACTION_QUERY_SECURE_APP"));
        // Idling delivers the query to the monitor and its reply to the receiver above before the
        // assertions read result[0].
        shadowOf(Looper.getMainLooper()).idle();

        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion instead of passing.
        assertEquals(true, result[0].getBooleanExtra("google", false));
        assertEquals(false, result[0].getBooleanExtra("bank", true));
    }
}
