package com.pelsavio.vpn.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.pelsavio.service.ServiceHost;
import com.pelsavio.vpn.dryamatotest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The VPN module's test screen: its TmVpnFragment binds the module's service, and when another
 * product's newer module asks products to bind it (BIND_NEW_VPN), the fragment binds again and
 * starts the local VPN through the service and the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class ModuleTestActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void bindNewVpnRebindsTheModuleAndStartsTheLocalVpn() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowVpnService.setPrepareResult(null);
        ModuleTestActivity activity = Robolectric.setupActivity(ModuleTestActivity.class);
        assertTrue(ServiceHost.runUntil(() -> activity.mTmVpnService != null, 10000));
        TextView state = activity.findViewById(R.id.textviewIsVpnConnected);
        assertEquals("VPN Disonnected", state.getText().toString());

        mApp.sendBroadcast(new Intent("com.pelsavio.vpn.BIND_NEW_VPN").putExtra("KEY_PRODUCT_PKG", "com.pelsavio.vpn.directpass"));

        assertTrue(ServiceHost.runUntil(() -> state.getText().toString().equals("VPN Connected"), 30000));
        assertTrue(activity.mTmVpnService.isVpnConnected());
    }
}
