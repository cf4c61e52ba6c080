package com.pelsavio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.util.Log;

/**
 * Receives the C2DM push intents and the network jobs' retry alarm.
 * A message (RECEIVE) goes to NetworkCommunicationService, which confirms its command; so does the
 * retry broadcast that NetworkBaseJob.scheduleJob sets, which runs the jobs waiting for retry.
 * A registration result (REGISTRATION) answers the REGISTER intent of C2DMRegistrationJob: a new
 * registration ID is sent to TMPN with RegisterDestinationIDRequest, and an error is broadcast as
 * the registration's error. Both report under the C2DMRegistrationJob actions with the job ID
 * ServiceConfig.REGISTRATION_JOB_ID.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = ServiceConfig.makeLogTag(C2DMBroadcastReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null || intent.getAction() == null) {
			return;
		}
		String action = intent.getAction();
		Log.d(TAG, "Receive " + action);

		if (ServiceConfig.C2DM_MESSAGE_CALLBACK_INTENT.equals(action) || ServiceConfig.JOB_RETRY_INTENT.equals(action)) {
			NetworkCommunicationService.enqueueWork(context, intent);
		} else if (ServiceConfig.C2DM_REGISTRATION_CALLBACK_INTENT.equals(action)) {
			handleRegistration(context.getApplicationContext(), intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String error = intent.getStringExtra("error");
		if (error != null) {
			Log.e(TAG, "C2DM registration error: " + error);
			// Error texts not in the map are reported as unknown.
			Integer errorCode = ServiceConfig.C2DM_ERROR_MAP.get(error);
			NetworkCommunicationService.sendErrorBroadCast(ServiceConfig.REGISTRATION_JOB_ID,
					errorCode != null ? errorCode : ServiceConfig.ERROR_UNKNOWN,
					ServiceConfig.JOB_GET_REGISTRATION_ID_ERRO_INTENT, context);
			return;
		}

		String registrationID = intent.getStringExtra("registration_id");
		if (registrationID == null) {
			return;
		}
		Log.d(TAG, "C2DM registration ID received");

		// The service runs only jobs found in the store, so the job is stored before it is
		// handed over; its arguments are the constructor's: retry, registration ID, job ID. A new
		// registration ID replaces a registration job still stored under the same job ID.
		String jobType = ServiceConfig.JOB_START_REGISTER_DESTINATION_ID_REQUEST_INTENT;
		NetworkJobManager.JobArguments arguments = new NetworkJobManager.JobArguments();
		arguments.arguments = new Object[]{true, registrationID, ServiceConfig.REGISTRATION_JOB_ID};
		JobStore jobStore = JobStore.getInstance(context);
		synchronized (jobStore) {
			jobStore.sureOpen(context);
			jobStore.storeJob(ServiceConfig.REGISTRATION_JOB_ID, jobType, ServiceConfig.STATUS_INITIAL, arguments);
		}
		Intent start = new Intent(jobType);
		start.putExtra(ServiceConfig.INTENT_JOB_RUN, arguments);
		NetworkCommunicationService.enqueueWork(context, start);
	}
}
