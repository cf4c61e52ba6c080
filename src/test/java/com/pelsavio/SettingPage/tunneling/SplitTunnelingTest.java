/*
 * Checks split tunneling end to end. An app picked in AllAppsListActivity and switched on in
 * ExcludedAppsActivity must appear among the excluded applications in the Config that WireGuard's
 * TunnelManager passes to its backend. Deleting the only excluded app must bring back the no-items
 * label. The screens fill their lists asynchronously, so idleUntil polls a condition while
 * advancing the main looper, and row() finds a shown row by its text.
 */
package com.pelsavio.SettingPage.tunneling;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.AppStart;
import com.pelsavio.wifiprotection.us.R;
import com.wireguard.android.backend.Backend;
import com.wireguard.android.configstore.FileConfigStore;
import com.wireguard.android.model.TunnelManager;
import com.wireguard.config.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SplitTunnelingTest {
    /**
     * Package of the app labelled Mail that AppStart.installApps adds. Test one expects it in the
     * Config, and test two stores it as excluded.
     */
    private static final String APP = "com.example.mail";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs up to 100 rounds, each advancing the main looper by 50 ms and sleeping 50 ms of real
     * time. It asserts the condition at the end, so a timeout fails the test instead of returning
     * quietly.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The shown row whose text is the given one, or null. */
    private static View row(RecyclerView list, String text) {
        // Only rows currently laid out as children are searched, so a row outside the visible area
        // gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Only direct TextView children of a row are compared, and only by exact text.
                if (row.getChildAt(j) instanceof TextView && text.equals(((TextView) row.getChildAt(j)).getText().toString())) {
                    return row;
                }
            }
        }
        return null;
    }

    @Test
    public void anExcludedAppGoesIntoTheWireGuardConfigsExcludedApplications() throws Exception {
        // An app with Internet access and no launcher (APP): the picker lists it under System Apps.
        AppStart.installApps(app, "Mail:system");

        ActivityController<ExcludedAppsActivity> excluded = Robolectric.buildActivity(ExcludedAppsActivity.class).setup();
        // No app is excluded yet, so the no-items label shows. The delete_btn button here opens
        // the picker.
        idleUntil(() -> excluded.get().findViewById(R.id.label_no_item).getVisibility() == View.VISIBLE);
        excluded.get().findViewById(R.id.delete_btn).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        // The screen is paused rather than destroyed, so resume() below brings it back with the
        // pick made.
        excluded.pause();

        ActivityController<AllAppsListActivity> picker = Robolectric.buildActivity(AllAppsListActivity.class, pick).setup();
        RecyclerView apps = picker.get().findViewById(R.id.recycler_view);
        // The picker shows groups first; clicking the System Apps group lists Mail under it.
        idleUntil(() -> row(apps, "System Apps") != null);
        row(apps, "System Apps").performClick();
        idleUntil(() -> row(apps, "Mail") != null);
        row(apps, "Mail").performClick();
        picker.pause().stop().destroy();

        excluded.resume();
        RecyclerView list = excluded.get().findViewById(R.id.recycler_view);
        idleUntil(() -> row(list, "Mail") != null);
        // The switch is tapped once the picked app is listed, before the tunnel's config is built.
        excluded.get().findViewById(R.id.switch_tunneling).performClick();
        excluded.pause();

        // WireGuard's tunnel for a region whose template is stored, as its download stores it.
        YamatoCertManager.saveYamatoFile(app, "[Interface]\nPrivateKey = GHmTbYpNx6CqVTitKEdaHK+FuYl9fUpN9DnT+bFKIF1=\n"
                + "Address = 10.0.0.2/32\n\n[Peer]\nPublicKey = dpjYoyYX3GpKNlcCzVLQTrpSbzHtwCcqNzr51jNqLzA=\n"
                + "AllowedIPs = 0.0.0.0/0\nEndpoint = jp.example:51820\n", YamatoCertManager.TEMPLATE_TYPE.WG_TEMPLATE, "jp");
        Config[] given = new Config[1];
        // A dynamic proxy serves as the backend. Whatever method TunnelManager calls on it, the
        // proxy records the call's third argument as the Config and reports the tunnel as UP.
        Backend device = (Backend) Proxy.newProxyInstance(Backend.class.getClassLoader(), new Class<?>[]{Backend.class},
                (proxy, method, args) -> {
                    given[0] = (Config) args[2];
                    return com.wireguard.android.backend.Tunnel.State.UP;
                });
        // blockingFirst waits for the toggle's first result, so given[0] is set before the
        // assertion.
        new TunnelManager(app, device, new FileConfigStore(app)).toggle("jp").blockingFirst();
        assertTrue(given[0].getInterface().getExcludedApplications().contains(APP));
    }

    @Test
    public void deletingEveryExcludedAppShowsTheNoItemsLabel() throws Exception {
        // Installed without the system marker, and already excluded before the screen opens.
        AppStart.installApps(app, "Mail");
        PreferenceUtils.setExcludedApps(app, Collections.singleton(APP));

        ActivityController<ExcludedAppsActivity> excluded = Robolectric.buildActivity(ExcludedAppsActivity.class).setup();
        RecyclerView list = excluded.get().findViewById(R.id.recycler_view);
        idleUntil(() -> row(list, "Mail") != null);
        // Edit mode rebuilds the rows, so the old row views are looked up again after this.
        excluded.get().findViewById(R.id.edit).performClick();
        // The rows are rebuilt for edit mode, with their check boxes.
        idleUntil(() -> row(list, "Mail") != null && row(list, "Mail").findViewById(R.id.checkbox).getVisibility() == View.VISIBLE);
        // Selects the only row, and delete_btn removes it, leaving the list empty.
        row(list, "Mail").performClick();
        excluded.get().findViewById(R.id.delete_btn).performClick();
        idleUntil(() -> excluded.get().findViewById(R.id.label_no_item).getVisibility() == View.VISIBLE);
    }
}
