package com.pelsavio.vpn.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.pelsavio.service.CAStoreHost;
import com.pelsavio.service.ServiceHost;
import com.pelsavio.vpn.dryamatotest.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.security.Security;

/**
 * The VPN module's test screen: its TmVpnFragment binds the module's service; "Start local VPN"
 * has the device install the module's root CA (nginx's), then starts the local VPN through the
 * service and the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class ModuleTestActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void removeCAStore() {
        Security.removeProvider("AndroidCAStore");
    }

    @Test
    public void startLocalVpnInstallsTheRootCaAndConnects() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowVpnService.setPrepareResult(null);
        CAStoreHost.register();
        ModuleTestActivity activity = Robolectric.setupActivity(ModuleTestActivity.class);
        assertTrue(ServiceHost.runUntil(() -> activity.mTmVpnService != null, 10000));

        activity.findViewById(R.id.btnStartLocalVpn).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.credentials.INSTALL", install.getAction());
        assertEquals(activity.mTmVpnService.getRootCA(), new String(install.getByteArrayExtra("CERT")));
        assertTrue(CAStoreHost.install(activity, install));
        assertTrue(ServiceHost.runUntil(() -> connected(activity), 30000));

        // the CA is trusted now: the next press asks for no install and shows the connected VPN
        activity.findViewById(R.id.btnStartLocalVpn).performClick();
        TextView state = activity.findViewById(R.id.textviewIsVpnConnected);
        assertTrue(ServiceHost.runUntil(() -> state.getText().toString().equals("VPN Connected"), 30000));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static boolean connected(ModuleTestActivity activity) {
        try {
            return activity.mTmVpnService.isVpnConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
