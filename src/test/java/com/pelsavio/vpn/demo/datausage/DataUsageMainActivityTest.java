/*
 * Tests the data-usage demo on an emulated Wi-Fi connection. setUp opens DataUsageMainActivity and
 * waits until ServiceHost reports that DataUsageService has been created. It then reports 1500
 * bytes for this app through PackageDataUsageInfo and waits until TrafficHelper's Wi-Fi map holds
 * the expected total. The first test reads that total from the app's child row. The second saves a
 * quota of 1000 with spinner position 2 on the detail screen, then checks the policy broadcast and
 * the stored quota.
 */
package com.pelsavio.vpn.demo.datausage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelsavio.service.ServiceHost;
import com.pelsavio.vpn.dryamatotest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The data-usage demo: the traffic the engine reports per app is counted by DataUsageService into
 * TrafficHelper, each app's row shows it, and its detail screen sets a quota and what to do over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public class DataUsageMainActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final String mPackage = mApp.getPackageName();
    private DataUsageMainActivity mActivity;
    /**
     * Expected Wi-Fi total for this app: what TrafficHelper held before the report, plus the 1500
     * bytes reported.
     */
    private long mUsed;

    @Before
    public void setUp() throws Exception {
        // The phone is on Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        // The type name is set by reflection because newInstance takes no name argument.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        mActivity = Robolectric.setupActivity(DataUsageMainActivity.class);
        // DataUsageService is created after the activity starts, and runUntil is given up to 5000
        // ms to see it.
        assertTrue(ServiceHost.runUntil(() -> ServiceHost.isCreated(DataUsageService.class.getName()), 5000));
        // TrafficHelper keeps its totals for the process: count on from what it holds.
        mUsed = TrafficHelper.getInstance(mApp).getWifiUsedByPackage(mPackage) + 1500;
        // The engine reports the app's traffic.
        PackageDataUsageInfo.getInstance(mApp).update(mApp.getApplicationInfo().uid, mPackage, 1500, 0);
        // Waiting for the exact total, not just the key, ensures this report has been counted and
        // not only an earlier one; for example, 200 bytes already held gives mUsed 1700.
        assertTrue(ServiceHost.runUntil(() -> TrafficHelper.getInstance(mApp).getWifiMapper().containsKey(mPackage)
                && TrafficHelper.getInstance(mApp).getWifiMapper().get(mPackage).currentTotal == mUsed, 5000));
    }

    @Test
    public void eachAppsRowShowsTheTrafficCountedForIt() {
        ExpandableListView list = mActivity.findViewById(R.id.laptop_list);
        // The group index is looked up by package, so the test does not depend on where this app
        // sorts in the list; child 0 is that app's traffic row.
        View row = list.getExpandableListAdapter().getChildView(group(list.getExpandableListAdapter()), 0, true, null, list);

        // The row shows the raw byte count with a BYTES suffix, such as 1700 BYTES.
        assertEquals(mUsed + " BYTES", ((TextView) row.findViewById(R.id.txt_traffic_used)).getText().toString());
    }

    @Test
    public void aBlockQuotaBelowTheUsageBlocksTheAppWhenSaved() {
        DatausageDetailActivity detail = Robolectric.buildActivity(DatausageDetailActivity.class,
                new Intent(mApp, DatausageDetailActivity.class).putExtra("traffic_package", mPackage)).setup().get();
        ((Spinner) detail.findViewById(R.id.spinnerAction)).setSelection(2);
        // Idling lets the spinner's selection callback run before the quota is typed and saved.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) detail.findViewById(R.id.edittextQuota)).setText("1000");
        detail.findViewById(R.id.btnSave).performClick();

        Intent block = null;
        // Keeps the last action_package_policy broadcast sent, so that an earlier one cannot
        // satisfy the check.
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            block = "action_package_policy".equals(sent.getAction()) ? sent : block;
        }
        assertEquals(mPackage, block.getStringExtra("traffic_package"));
        // The policy type carried is the spinner position chosen, 2, so the quota of 1000 below
        // the counted usage goes out with it.
        assertEquals(2, block.getIntExtra("package_policy_type", 0));
        assertEquals(1000, detail.readQuota(mPackage));
        assertTrue(detail.isFinishing());
    }

    private int group(ExpandableListAdapter adapter) {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (mPackage.equals(((PackageInfo) adapter.getGroup(i)).packageName)) {
                return i;
            }
        }
        // Naming the package makes a missing row easy to tell apart from a wrong count.
        throw new AssertionError(mPackage + " is not listed");
    }
}
