/*
 * Follows a server choice from start to end. The stub servers supply the data centres, the
 * maintenance list and the secure-DNS regions. The main screen shows the current gateway, and
 * tapping the location opens ServerListActivity with those lists in the intent. The test builds
 * that activity from the captured intent, clicks rows, and feeds the result back, checking both
 * the label and the stored gateway.
 */
package com.pelsavio.wifiprotection.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.model.Server;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.uicomponent.ServerLocationSpinner;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.ServerListHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls at most 200 rounds, each advancing the shadow clock 50 ms and sleeping 50 ms, so about
     * ten seconds. The final assertion turns a timeout into a failure.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void theMainScreenListsTheCloudsDataCentresAndTheVpnUsesTheChosenOne() throws Exception {
        StubServers.start();
        ServerListHelper.init(app, true);
        TMPWPMainActivity main = Robolectric.buildActivity(TMPWPMainActivity.class).setup().get();
        TextView location = main.findViewById(R.id.tv_selected_server_location);
        // The label, converted back to a region code, must equal the stored gateway code.
        assertEquals(PreferenceUtils.getCurrentVPNGateway(app), ServerListHelper.convertName2Code(location.getText().toString()));

        // Tapped until the stand-in's data centres (stubs/server/cloud-regions.txt), its
        // maintenance list ("de") and its secure-DNS regions have arrived.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The click repeats every round because each request carries only the lists known at the
        // moment of the click. The last captured request is the one that passed every check.
        idleUntil(() -> {
            main.findViewById(R.id.server_location).performClick();
            request[0] = shadowOf(main).getNextStartedActivityForResult();
            return ServerLocationSpinner.SERVERS.size() == 8 && TMPWPApplication.supportRegionCode.size() == 4
                    && request[0].intent.getStringArrayListExtra("maintained").contains("de");
        });
        // Set equality ignores order, so the four region codes may arrive in any order.
        assertEquals(Set.of("uswest", "uk", "jp", "au"), TMPWPApplication.supportRegionCode);
        Activity list = Robolectric.buildActivity(ServerListActivity.class, request[0].intent).setup().get();
        ListView listView = list.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        // Each list item is a Server, and its name is what the list shows.
        for (int i = 0; i < listView.getCount(); i++) {
            names.add(((Server) listView.getItemAtPosition(i)).getServerName());
        }
        assertEquals(8, names.size());
        assertTrue(names.containsAll(List.of("Japan", "United States", "Canada", "United Kingdom")));

        // The server under maintenance comes last, marked, and can't be chosen.
        int last = listView.getCount() - 1;
        // The row is built through the adapter so that its maintenance label can be checked
        // without laying out the list.
        View row = listView.getAdapter().getView(last, null, listView);
        assertEquals("Germany", ((TextView) row.findViewById(R.id.text_location)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_maintained).getVisibility());
        // Clicking the maintained row must not close the list, because a server under maintenance
        // cannot be chosen.
        shadowOf(listView).performItemClick(last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(list.isFinishing());

        shadowOf(listView).performItemClick(names.indexOf("Japan"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Choosing Japan closes the list, and its result carries the region code jp.
        assertTrue(list.isFinishing());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("jp", result.getStringExtra("selected"));

        // The result is delivered against the original request intent, which lets the main
        // screen's result handler match it.
        shadowOf(main).receiveResult(request[0].intent, Activity.RESULT_OK, result);
        assertEquals("Japan", location.getText().toString());
        assertEquals("jp", PreferenceUtils.getCurrentVPNGateway(app));
    }
}
