/*
 * Runs CheckPolicyTask against StubServers and checks what it keeps. The saved policy is cleared
 * first and NginxConfigureTask.enableTMMS is turned off. startCheck() then runs while the test
 * polls PolicyPersistanceHelper every 200 ms for up to 20 s. The kept items are flattened into
 * item=type/group/policy entries in a sorted map, so the comparison does not depend on list order.
 * The saved version and both files under getFilesDir() are checked as well.
 */
package com.pelsavio.vpn.providers.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelsavio.proxy.nginx.NginxConfigureTask;
import com.pelsavio.stubs.StubServers;
import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.global.YamatoGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The policy refresh against the policy server's stand-in (stubs/server/policy/1.0/android.json).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPolicyTaskTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void fetchedPolicyIsAppliedAndKept() throws Exception {
        StubServers.start();
        // Clearing the saved policy makes getPolicy() return null until the task saves a new one,
        // which is what the loop waits for.
        PolicyPersistanceHelper.getInstance(mApp).savePolicy(null);
        // A static flag, so it stays false for the rest of the process.
        NginxConfigureTask.enableTMMS = false;

        CheckPolicyTask task = CheckPolicyTask.getInstance(mApp);
        task.startCheck();
        ArrayList<PolicyItem> kept = null;
        for (long end = System.currentTimeMillis() + 20000; kept == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            kept = PolicyPersistanceHelper.getInstance(mApp).getPolicy();
        }
        // The task is stopped before the assertions, so it is stopped whether they pass or not.
        task.stopCheck();

        assertNotNull(kept);
        Map<String, String> items = new TreeMap<>();
        for (PolicyItem item : kept) {
            // An entry reads like Device/Global/2: type, group and policy joined with slashes.
            items.put(item.getItem(), item.getType() + "/" + item.getGroup() + "/" + item.getPolicy());
        }
        // The TMMS group is left out while mobile security does not use the VPN.
        assertEquals("{KYOCERA-WX04K=Device/Global/2, com.google.android.youtube=AppPolicy/Global/0, "
                + "com.whatsapp=AppPolicy/Global/0, org.example.bank=AppPolicy/Global/1}", items.toString());
        assertEquals("1000002", YamatoGlobal.getPolicyVersionFromFile(mApp));
        // Both are kept where only the app can reach them.
        assertTrue(new File(mApp.getFilesDir(), "policy").isFile());
        assertTrue(new File(mApp.getFilesDir(), "policy_ver").isFile());
    }
}
