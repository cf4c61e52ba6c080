/*
 * Adapts the shared CheckPolicyTask to the IProvider interface: initialize starts the check loop,
 * deinitialize stops it, update forces a reparse, and getData always returns null.
 */
package com.pelsavio.vpn.providers.policy;

import android.content.Context;
import android.util.Log;

import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.providers.IProvider;

public class PolicyProvider implements IProvider<PolicyItem> {
    private static final String TAG = "PolicyProvider";
    private CheckPolicyTask task;

    @Override
    public PolicyItem getData() {
        return null;
    }

    @Override
    public void initialize(Context context) {
        Log.e(TAG, "init");
        task = CheckPolicyTask.getInstance(context);
        task.startCheck();

    }

    @Override
    public void deinitialize() {
        // initialize must run first, since task is null until then.
        task.stopCheck();
    }

    @Override
    public void update() {
        task.forceUpdate();
    }

    public void test() {
        Log.e(TAG, "test");
    }

}
