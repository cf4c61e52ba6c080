/*
 * Registers the FCM token with the TMPN RegisterDestinationID endpoint. genRequestString builds an
 * envelope with the unique ID, PID, token and a fixed service ID and serializes it through
 * ProtocolJsonParser. processResponseBody parses the reply, throws on any code other than "200",
 * and otherwise records the registration in preferences, reports the token and deletes the job.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class RegisterDestinationIDRequest extends HTTPPostJob {
	public static final String TAG = ServiceConfig.makeLogTag(RegisterDestinationIDRequest.class);
	private String fcmToken;
	/**
	 * Stays null until genRequestString runs; processResponseBody stores the token against this
	 * captured value.
	 */
	private String pid = null;

	public RegisterDestinationIDRequest(Boolean urgency, String regId, String jobid) {
		super(urgency, !urgency, true, "com.pelsavio.start.RegisterDestinationIDRequest", "com.pelsavio.C2DMRegistrationJob.succ", "com.pelsavio.C2DMRegistrationJob.erro", ServiceConfig.HTTP_TMPN_URL + "RegisterDestinationID", jobid );
		this.fcmToken = regId;
	}

	@Override
	protected String genRequestString() throws JSONException
	{				
		Map<String, Object> oEnvelope = new HashMap<String, Object>();

		pid = serviceDelegate.prefHelper.pid();
		// should use uid
		oEnvelope.put("UniqueID", serviceDelegate.prefHelper.uid());
		oEnvelope.put("PID", pid);
		oEnvelope.put("DestinationID", fcmToken);
		oEnvelope.put("PNServiceID", "400");		
		
		String requestJson = ProtocolJsonParser.genRequest(getClass(), oEnvelope);
		Log.d(TAG, "[TMPN] Request payload: " + requestJson);
		return requestJson;
	}

	@Override
	protected String processResponseBody(String response) throws ResponseDecodingException, ServiceErrorException {
		ProtocolJsonParser.RegisterDestinationIDResponse soapResp = ProtocolJsonParser.parseResponse(ProtocolJsonParser.RegisterDestinationIDResponse.class, response);

		String code = soapResp.responseCode;
		Log.d(TAG, "[TMPN] Response: " + response);

		// The code is compared as a string. A non-numeric code makes parseInt throw
		// NumberFormatException instead of ServiceErrorException.
		if (!code.equals("200")) {
			Log.e(TAG, "[TMPN] Registration FAILED, code=" + code
					+ ", msg=" + soapResp.responseError);
			throw new ServiceErrorException(Integer.parseInt(code));
		}

		serviceDelegate.prefHelper.setIsFCMRegister(true);
		// Uses the PID read when the request was built, not a fresh read.
		serviceDelegate.prefHelper.setGcmRegistrationIDWithPidCheck(fcmToken, pid);
		serviceDelegate.prefHelper.setLastRegisteredFcmToken(fcmToken);
		// Stored as epoch milliseconds.
		serviceDelegate.prefHelper.setLastTmpnRegistrationTime(System.currentTimeMillis());
		Log.d(TAG, "[TMPN] Registration SUCCESS, stored token");

		@SuppressWarnings("rawtypes")
		JobResult result = new JobResult();
		result.result = fcmToken;
		onSuccess(result);
		serviceDelegate.jobStore.deleteJob(jobID);

		return code;
	}
}
