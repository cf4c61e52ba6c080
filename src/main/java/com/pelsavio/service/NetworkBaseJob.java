/*
 * Defines the common base for network jobs, which run as Runnables on the pool of
 * NetworkCommunicationService and report back through package-restricted broadcasts. Each job
 * carries its job ID, the actions to broadcast on success and error, and retry flags, and holds
 * the running service as serviceDelegate so it can reach the shared job store and alarm manager.
 * Subclasses put the request in excute(), which run() calls. After a failure they choose
 * handleRecoverableError, which marks the job waiting and sets a retry alarm, or
 * handleUnRecoverableError, which reports the error and deletes the job.
 */
package com.pelsavio.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;

import okhttp3.MediaType;
import okhttp3.Request;

public abstract  class NetworkBaseJob implements  Runnable {

	public static final String TAG = ServiceConfig
			.makeLogTag(NetworkBaseJob.class);
	   public static final MediaType JSON
	      = MediaType.get("application/json; charset=utf-8");

	public NetworkCommunicationService getServiceDelegate() {
		return serviceDelegate;
	}

	public void setServiceDelegate(NetworkCommunicationService serviceDelegate) {
		this.serviceDelegate = serviceDelegate;
	}

	/**
	 * Stays null until excuteJob in the service calls setServiceDelegate just before queuing the
	 * job, so the broadcast methods skip sending until then.
	 */
	protected NetworkCommunicationService serviceDelegate = null;
	
	// for recovery
	protected boolean isRetryWhenPossible = true;
	protected boolean isSendErrorIntent = true;
	protected boolean isSendSuccessIntent = true;
	/**
	 * Only read by handleRecoverableError, to pick out the protection status request for its
	 * duplicate check.
	 */
	protected String startJobIntentAction = null;
	protected String onSuccessIntentAction = null;
	protected String onErrorIntentAction = null;
	/**
	 * Key for every job store lookup, update and delete, and the "job_id" extra of every result
	 * broadcast.
	 */
	protected String jobID = null;

	/**
	 * The three Boolean parameters are unboxed into primitive fields, so passing null for any of
	 * them throws NullPointerException here.
	 */
	public NetworkBaseJob(String startJobIntentAction, String onSuccessIntentAction, String onErrorIntentAction,
						  Boolean isRetryWhenPossible, Boolean isSendErrorIntent, Boolean isSendSuccessIntent, String jobID) {
		super();
		this.startJobIntentAction = startJobIntentAction;
		this.onSuccessIntentAction = onSuccessIntentAction;
		this.onErrorIntentAction = onErrorIntentAction;
		this.isRetryWhenPossible = isRetryWhenPossible;
		this.isSendErrorIntent = isSendErrorIntent;
		this.isSendSuccessIntent = isSendSuccessIntent;
		this.jobID = jobID;
	}


	public String getStartJobIntentAction() {
		return startJobIntentAction;
	}

	public void setStartJobIntentAction(String startJobIntentAction) {
		this.startJobIntentAction = startJobIntentAction;
	}

	public String getOnSuccessIntentAction() {
		return onSuccessIntentAction;
	}

	public void setOnSuccessIntentAction(String onSuccessIntentAction) {
		this.onSuccessIntentAction = onSuccessIntentAction;
	}

	public String getOnErrorIntentAction() {
		return onErrorIntentAction;
	}

	public void setOnErrorIntentAction(String onErrorIntentAction) {
		this.onErrorIntentAction = onErrorIntentAction;
	}

	public boolean isRetryWhenPossible() {
		return isRetryWhenPossible;
	}

	public void setRetryWhenPossible(boolean isRetryWhenPossible) {
		this.isRetryWhenPossible = isRetryWhenPossible;
	}

	public boolean isSendErrorIntent() {
		return isSendErrorIntent;
	}

	public void setSendErrorIntent(boolean isSendErrorIntent) {
		this.isSendErrorIntent = isSendErrorIntent;
	}

	public boolean isSendSuccessIntent() {
		return isSendSuccessIntent;
	}

	public void setSendSuccessIntent(boolean isSendSuccessIntent) {
		this.isSendSuccessIntent = isSendSuccessIntent;
	}


	public String getJobID() {
		return jobID;
	}

	public void setJobID(String jobID) {
		this.jobID = jobID;
	}

	/**
	 * Sends only when a success action and delegate are set and the store does not report the job
	 * as cancelled; otherwise the result is dropped after the log line.
	 */
	public void onSuccess(JobResult<?> result) {
		Log.d(TAG, "send success to UI");
		if (onSuccessIntentAction != null && serviceDelegate != null) {
			if (serviceDelegate.jobStore.isCancelJob(jobID)) {
				Log.w(TAG, "Cancel job " + jobID + " when success");
				return;
			}
			NetworkCommunicationService.sendBroadCastJobResult(jobID, result,
					onSuccessIntentAction, serviceDelegate.getApplicationContext());
		}
	}

	public void sendErrorBroadCast(JobResult<?> result) {
		if (onErrorIntentAction != null && serviceDelegate != null) {
			if (serviceDelegate.jobStore.isCancelJob(jobID)) {
				Log.w(TAG, "Cancel job " + jobID + " when error");
				return;
			}
			NetworkCommunicationService.sendBroadCastJobResult(jobID, result,
					onErrorIntentAction, serviceDelegate.getApplicationContext());
		}
	}

	/**
	 * Same guards as the JobResult variant; the bare code is wrapped into a JobResult<Integer> by
	 * the static sendErrorBroadCast in the service.
	 */
	public void sendErrorBroadCast(int errorId) {
		if (onErrorIntentAction != null && serviceDelegate != null) {
			if (serviceDelegate.jobStore.isCancelJob(jobID)) {
				Log.w(TAG, "Cancel job " + jobID + " when error");
				return;
			}
			NetworkCommunicationService.sendErrorBroadCast(jobID, errorId,
					onErrorIntentAction, serviceDelegate.getApplicationContext());
		}
	}

	/**
	 * Called on a pool worker thread by run(); subclasses do the request here and end with
	 * onSuccess or one of the error handlers.
	 */
	protected abstract void excute();

	/**
	 * Expects serviceDelegate to be set, since the store and alarm manager are reached through it
	 * without a null check.
	 */
	protected  void handleRecoverableError(int errorCode) {
		Log.w(TAG, "handling recoverable error for job " + jobID);
		if (!isRetryWhenPossible) {
			Log.w(TAG, "Not allowing retry for this job " + jobID);
			handleUnRecoverableError(errorCode);
			return;
		}
		// An error broadcast can go out even though the job will be retried, so listeners may see
		// an error for a job that later succeeds.
		if ( isSendErrorIntent ) {
			sendErrorBroadCast(errorCode);
		}

		// Checked after the broadcast so a cancelled job is never rescheduled.
		if (serviceDelegate.jobStore.isCancelJob(jobID)) {
			Log.w(TAG, "Cancel job " + jobID + " when handling recoverable error");
			return;
		}

		// For this one action, when the store already holds a job under the same action and ID,
		// the failed run is deleted rather than retried.
		if ("com.pelsavio.mup.tellus.UpdateProtectionStatusRequest"
				.equals(startJobIntentAction)) {
			if (serviceDelegate
					.jobStore.hasJob(startJobIntentAction, jobID)) {
				Log.d(TAG,
						"remove failed update protection status job as memory already exist");
				serviceDelegate.jobStore.deleteJob(jobID);
				return ;
			}
		}

		// The "status_waitretry" mark is what the service's retry and network recovery branches
		// look for when they replay jobs.
		serviceDelegate.jobStore.updateMemoryJobStatus(jobID, "status_waitretry");
		long backoff = NetworkJobManager.getBackoffMs();
		scheduleJob(backoff, serviceDelegate.am, serviceDelegate.getApplicationContext());
	}

	 /**
	  * Unlike the recoverable path, this ignores isSendErrorIntent; the broadcast is still limited
	  * by the action, delegate and cancel checks in sendErrorBroadCast.
	  */
	 protected  void handleUnRecoverableError(int errorCode) {
		Log.w(TAG, "handling unrecoverable error for job " + jobID);
		sendErrorBroadCast(errorCode);
		serviceDelegate.jobStore.deleteJob(jobID);
	}


	@Override
	public void run() {
		Log.d(TAG, "Running job " + jobID);
		excute();
	}

	protected void unLockJobWake() {
		NetworkCommunicationService.releaseWakeLock();
	}

	/**
	 * Each call builds the same retry intent with request code 0 and FLAG_CANCEL_CURRENT, so it
	 * replaces any pending retry alarm; one alarm then replays every job in "status_waitretry" at
	 * once.
	 */
	public static void scheduleJob(long ms, AlarmManager am, Context ctxt) {
		Log.d(TAG, "Sending scheduleJob after " + ms);
		Intent i = new Intent("com.pelsavio.job.retry");
		i.addCategory(ctxt.getPackageName());
		i.setPackage(ctxt.getPackageName());
		PendingIntent pi =
				PendingIntent.getBroadcast(ctxt, 0,
						i, Utils.updatePendingIntentFlag(PendingIntent.FLAG_CANCEL_CURRENT));

		// RTC_WAKEUP uses wall-clock time and wakes the device; with ms = 30000 the retry
		// broadcast fires about 30 seconds after this call.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ms, pi);
	}

	/**
	 * The job ID and URL are logged only when a request exists; the exception and its stack trace
	 * are always logged.
	 */
	public static void logException(Request request, String jobID, Exception e) {
		if (request != null) {
			Log.e(TAG,
					"!!Unknown exception happen in job "
							+ jobID + " url " + request.url());
		}
		Log.e(TAG, "logException", e);
	}

	
}
