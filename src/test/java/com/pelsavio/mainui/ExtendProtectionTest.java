/*
 * Opens ExtendProtection in OOT mode against the local stub servers and checks the plans it lists,
 * then what pressing a plan does when no store billing is reachable. JobHost, added as a shadow,
 * passes the page's network work on to NetworkCommunicationService.
 */
package com.pelsavio.mainui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.Login.LoginConsts;
import com.pelsavio.billing.BillingAgent;
import com.pelsavio.service.JobHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class ExtendProtectionTest {

    @Test
    public void listsThisAppsPlansAndAPressedPlanEndsUnpaidWithoutAStore() throws Exception {
        // The servers start before the page is built, so its catalogue query has something to
        // answer it.
        StubServers.start();
        Intent oot = new Intent(RuntimeEnvironment.getApplication(), ExtendProtection.class).putExtra(LoginConsts.OOT, true);
        ExtendProtection page = Robolectric.buildActivity(ExtendProtection.class, oot).setup().get();
        ListView plans = page.findViewById(R.id.sku_list);

        // The catalogue holds a plan of another app too, which the query leaves out.
        assertTrue(JobHost.runUntil(() -> plans.getAdapter().getCount() == 2, 10000));
        assertEquals("wifiprotection_us_monthly", plans.getAdapter().getItem(0));

        // Makes the ListView create its child views, so getChildAt(1), the second plan, exists to
        // click.
        shadowOf(plans).populateItems();
        plans.getChildAt(1).performClick();
        TextView status = page.findViewById(R.id.tv_billing_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(page.getString(R.string.in_app_billing_service_unreach_msg), status.getText().toString());
        // The failed purchase leaves no plan remembered as selected, and nothing is left pending.
        assertNull(ExtendProtection.userSelectedSku);
        assertTrue(BillingAgent.isAllIapCompleted());
    }
}
