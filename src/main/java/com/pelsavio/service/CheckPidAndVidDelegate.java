/*
 * Snapshots the PID and VID held by NetworkJobManager before an HTTP job runs. Afterwards it
 * compares them and triggers ServiceUtil's change handling when either differs. beforeExcution
 * must run first, or the stored originals stay null.
 */
package com.pelsavio.service;

import android.content.Context;

import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;

public class CheckPidAndVidDelegate implements HTTPPostJob.ExcutionDelegate {
	public static final String TAG = ServiceConfig.makeLogTag(CheckPidAndVidDelegate.class);

	private Context context;
	private String originalPid = null;
	private String originalVid = null;
	
	public CheckPidAndVidDelegate(Context context) {
		this.context = context;
	}

	@Override
	public void beforeExcution() {
		NetworkJobManager jobManager = NetworkJobManager.getInstance(context);
		originalPid = jobManager.pid();
		originalVid = jobManager.vid();
	}

	@Override
	public void afterExcution() {
		NetworkJobManager jobManager = NetworkJobManager.getInstance(context);
		String newPid = jobManager.pid();
		String newVid = jobManager.vid();
		if (ServiceUtil.pidOrVidChange(originalPid, originalVid, newPid, newVid)) {
			Log.d("PID or VID update: " + originalPid + " " +
					originalVid + " " + newPid + " " + newVid);
			// The last argument tells the handler whether the PID itself changed, separately from
			// the VID.
			ServiceUtil.onPidOrVidChange(
					newPid, newVid,
					jobManager,
					context,
					ServiceUtil.pidChange(originalPid, newPid));
		}
	}
}
