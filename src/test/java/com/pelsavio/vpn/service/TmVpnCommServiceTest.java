/*
 * Tests TmVpnCommService the way a product binds to it and commands it, with CharonVpnService run
 * by hand. setUp creates the service and wraps its binder as IRemoteTmVPNService. It routes
 * bindService for the service's component to that binder, enables this package as a product and
 * registers a callback that records each state change. start() delivers a command intent through
 * the ServiceController. runEngine() then finds the CharonVpnService intent the module queued,
 * runs it and idles the main looper, so the engine's report reaches the module and the callback
 * before the test checks isVpnConnected() and the recorded states.
 */
package com.pelsavio.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.pelsavio.vpn.common.IRemoteTmVPNService;
import com.pelsavio.vpn.common.TmVPNStateCallback;
import com.pelsavio.vpn.common.VpnSqliteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.strongswan.android.logic.CharonVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The VPN module's service as a product uses it: bound through its AIDL interface, started with
 * its commands, the engine (the CharonVpnService stand-in) reporting back through the binder.
 */
@RunWith(RobolectricTestRunner.class)
public class TmVpnCommServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<Integer> mStates = new ArrayList<>();
    private ServiceController<TmVpnCommService> mService;
    private IRemoteTmVPNService mBinder;

    @Before
    public void setUp() throws Exception {
        // The products' folder, which the module makes once it may write to storage.
        new File(Environment.getExternalStorageDirectory(), "yamato").mkdirs();
        mService = Robolectric.buildService(TmVpnCommService.class).create();
        // In the same process, asInterface hands back the local stub, so binder calls run directly
        // on the service object.
        mBinder = IRemoteTmVPNService.Stub.asInterface(mService.get().onBind(new Intent()));
        // Android's part: binding <package>.SHARE_COMMON_SERVICE reaches this service.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, TmVpnCommService.class), mBinder.asBinder());
        // Enables this test's own package as a VPN product.
        mBinder.enableProductVPN(mApp.getPackageName(), true, "1.6.9999");
        mBinder.registerCallback("product", new TmVPNStateCallback.Stub() {
            @Override
            public void notifyChange(int state) {
                mStates.add(state);
            }

            @Override
            public void notifyError(int error) {
            }
        });
    }

    @Test
    public void cloudStopAndLocalCommandsDriveTheEngineAndReportTheState() throws Exception {
        // Command 2 with a gateway: the engine receives the same command and gateway, plus the
        // local proxy ports.
        start(new Intent().putExtra("VPN_COMMAND", 2).putExtra("KEY_VPN_GATEWAY", "gw.vpnservice.example"));
        Intent engine = runEngine();
        assertEquals(2, engine.getIntExtra("CHARON_VPN_COMMAND", -1));
        assertEquals("gw.vpnservice.example", engine.getStringExtra("KEY_VPN_GATEWAY"));
        // The proxy ports arrive as one space-separated string of scheme:port pairs.
        assertEquals("http:35428 https:35429", engine.getStringExtra("CHARON_PROXY_PORTS"));
        assertTrue(mBinder.isVpnConnected());

        start(new Intent().putExtra("VPN_COMMAND", 3));
        assertEquals(3, runEngine().getIntExtra("CHARON_VPN_COMMAND", -1));
        assertFalse(mBinder.isVpnConnected());

        start(new Intent().putExtra("VPN_COMMAND", 1));
        assertEquals(1, runEngine().getIntExtra("CHARON_VPN_COMMAND", -1));
        assertTrue(mBinder.isVpnConnected());
        // The states come in the order of the commands: 0 after the gateway connect, 2 after
        // command 3, 0 again after command 1.
        assertEquals(Arrays.asList(0, 2, 0), mStates);
        // The local proxy got its configuration on the way.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "yamato/nginx/conf/nginx.conf").isFile());
        // The products' database with their auth keys is in the app's own databases folder.
        assertTrue(VpnSqliteHelper.DATABASE_FULL_PATH.endsWith(File.separator + "databases" + File.separator + "VPN.db"));
    }

    @Test
    public void onlyTheModulesAppsCanStopTheVpnByBroadcast() throws Exception {
        start(new Intent().putExtra("VPN_COMMAND", 2).putExtra("KEY_VPN_GATEWAY", "gw.vpnservice.example"));
        runEngine();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(mApp.getPackageManager()).installPackage(other);
        // A broadcast sent from another installed package's context must not lead the module to
        // start the engine.
        mApp.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.pelsavio.vpn.SILENCE_STOP_VPN"));
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the whole start queue, so no engine start from that broadcast can slip past.
        for (Intent started; (started = shadowOf(mApp).getNextStartedService()) != null; ) {
            assertFalse(new ComponentName(mApp, CharonVpnService.class).equals(started.getComponent()));
        }

        mApp.sendBroadcast(new Intent("com.pelsavio.vpn.SILENCE_STOP_VPN"));
        shadowOf(Looper.getMainLooper()).idle();
        // The same broadcast sent from the app's own context does stop the VPN, and the engine
        // receives command 3.
        assertEquals(3, runEngine().getIntExtra("CHARON_VPN_COMMAND", -1));
        assertFalse(mBinder.isVpnConnected());
    }

    @Test
    public void cloudStartWithoutGatewayReportsUnreachable() throws Exception {
        // There is no KEY_VPN_GATEWAY extra, yet the module still starts the engine, and state 7
        // is the only one reported.
        start(new Intent().putExtra("VPN_COMMAND", 2));
        runEngine();
        assertFalse(mBinder.isVpnConnected());
        assertEquals(Arrays.asList(7), mStates);
    }

    private void start(Intent command) {
        // Runs onStartCommand with this intent, flags 0 and start id 1.
        mService.withIntent(command).startCommand(0, 1);
    }

    /** Android's part: runs the engine service the module started, and returns its start intent. */
    private Intent runEngine() {
        Intent started;
        do {
            started = shadowOf(mApp).getNextStartedService();
        } while (started.getComponent() == null
                || !CharonVpnService.class.getName().equals(started.getComponent().getClassName()));
        // A new engine service is built from each queued intent, so each run handles only that
        // command.
        Robolectric.buildService(CharonVpnService.class, started).create().startCommand(0, 1);
        // Idling lets the engine's report to the module, and the module's report to the product
        // callback, run before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }
}
