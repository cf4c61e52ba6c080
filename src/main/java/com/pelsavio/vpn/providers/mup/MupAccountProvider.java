/*
 * Runs the MUP account polling task between initialize and deinitialize; update does nothing and
 * getData returns no policy data.
 */
package com.pelsavio.vpn.providers.mup;

import android.content.Context;
import android.util.Log;

import com.pelsavio.vpn.common.data.PolicyItem;
import com.pelsavio.vpn.providers.IProvider;

public class MupAccountProvider implements IProvider<PolicyItem> {

	private final static String TAG = "MupAccountProvider";
	private CheckMupAccountTask task;
	
	@Override
	public void initialize(Context context) {
		Log.e(TAG, "init");
		task = CheckMupAccountTask.getInstance(context);
		task.startCheck();
	}

	@Override
	public void deinitialize() {
		// The null check covers deinitialize being called before initialize.
		if (task != null ) task.stopCheck();
	}

	@Override
	public void update() {
				
	}

	@Override
	public PolicyItem getData() {
		return null;
	}
}
