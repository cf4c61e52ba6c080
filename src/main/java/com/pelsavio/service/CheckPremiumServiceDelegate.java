/*
 * Records whether the LDP premium service is present before an HTTP job. Afterwards it calls
 * ServiceUtil.onPremiumServiceStatusChange, but only if that flag flipped in either direction.
 */
package com.pelsavio.service;

import android.content.Context;

import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;

public class CheckPremiumServiceDelegate implements HTTPPostJob.ExcutionDelegate {
	public static final String TAG = ServiceConfig.makeLogTag(CheckPremiumServiceDelegate.class);

	private Context context;
	/**
	 * Stays false if beforeExcution was skipped, so a true status afterwards would then count as a
	 * change.
	 */
	private boolean originalPremiumServiceStatus = false;
	public CheckPremiumServiceDelegate(Context context) {
		this.context = context;
	}

	@Override
	public void beforeExcution() {
		NetworkJobManager jobManager = NetworkJobManager.getInstance(context);
		originalPremiumServiceStatus = jobManager.isHaveLDPPremiumService();
	}

	@Override
	public void afterExcution() {
		NetworkJobManager jobManager = NetworkJobManager.getInstance(context);
		boolean newPremiumServiceStatus = jobManager.isHaveLDPPremiumService();
		if (newPremiumServiceStatus != originalPremiumServiceStatus) {
			Log.d(TAG, "Premium service status update from : " + originalPremiumServiceStatus + " to " + newPremiumServiceStatus);
			ServiceUtil.onPremiumServiceStatusChange(context);
		}
	}
}
