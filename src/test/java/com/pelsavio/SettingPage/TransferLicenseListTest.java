/*
 * Opens the licence-transfer list against the servers started by StubServers.start(). It checks
 * that their refusal appears in the empty-list label as an error message carrying its code.
 */
package com.pelsavio.SettingPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.pelsavio.service.JobHost;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.wifiprotection.us.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobHost.class)
public class TransferLicenseListTest {

    @Test
    public void theListShowsTheLicenceServicesRefusal() throws Exception {
        StubServers.start();
        TransferLicenseList page = Robolectric.buildActivity(TransferLicenseList.class).setup().get();
        TextView empty = page.findViewById(R.id.transfer_license_empty);

        // The label changes only after the background load ends, so the test waits until it
        // contains "error" before comparing the full text.
        assertTrue(JobHost.runUntil(() -> empty.getText().toString().contains("error"), 10000));
        assertEquals("The licenses could not be loaded (error 91000006).", empty.getText().toString());
    }
}
