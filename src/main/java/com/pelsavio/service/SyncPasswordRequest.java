/*
 * Fetches the account's hashed password from the SyncPassword endpoint, using the stored auth key,
 * hashed account ID and PID, and saves it through prefHelper. When the response code is zero, the
 * password is stored, reported through onSuccess and the job is deleted. Any other code except
 * 95000507 is thrown as ServiceErrorException.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@Deprecated
public class SyncPasswordRequest extends UniAPI {
	public static final String TAG = ServiceConfig.makeLogTag(SyncPasswordRequest.class);

	public SyncPasswordRequest(Boolean isRetryWhenPossible,
			String jobID) {

		super(isRetryWhenPossible, !isRetryWhenPossible, true,
				"com.pelsavio.start.SyncPasswordRequest",
				"com.pelsavio.SyncPasswordRequest.succ",
				"com.pelsavio.SyncPasswordRequest.erro",
				ServiceConfig.HTTP_UNI_URL + "SyncPassword", jobID);
	}

	@Override
	protected String genRequestString() throws JSONException,
			ServiceErrorException {
		String authKey = serviceDelegate.prefHelper.authKey();
		String accountID = serviceDelegate.prefHelper.hashedAccount();
		
		// Either credential being empty stops the request with service error 1010 before
		// ensureRealAccountMode is called.
		if (authKey.equals("") || accountID.equals("")) {
			Log.e(TAG, "No authKey or accountID to sync password!");
			throw new ServiceErrorException(1010);
		}
		
		ensureRealAccountMode(false);

		Map<String, String> params = new HashMap<String, String>();
		params.put("AuthKey", authKey);
		params.put("AccountID", accountID);
		params.put("PID", serviceDelegate.prefHelper.pid());

		String requestString = ProtocolJsonParser.genRequest(getClass(), params);
		Log.d(TAG, "Sync password request is sending!");
		return requestString;
	}

	@Override
	protected String processResponseBody(String result) throws ResponseDecodingException,
			ServiceErrorException {
		ProtocolJsonParser.SyncPasswordResponse response = 
				ProtocolJsonParser.parseResponse(ProtocolJsonParser.SyncPasswordResponse.class, result);
		String responseCode = response.responseCode;

		if (responseCode.equals("0")) {
			Log.d(TAG, "update hashed password");
			// The password is stored before onSuccess, so the preference already holds the new
			// value when the result is reported.
			serviceDelegate.prefHelper.setHashedPassword(response.Password);
						
			@SuppressWarnings({ "rawtypes", "unchecked" })
			JobResult<String> jobResult = new JobResult();
			jobResult.result = response.Password;
			
			onSuccess(jobResult);

			Log.d(TAG, "finished syncPassword");
			serviceDelegate.jobStore.deleteJob(jobID);
		} else {
			Log.e(TAG, "Sync password error! " + responseCode + " "
					+ response.responseError);
			// A non-numeric code throws NumberFormatException here. 95000507 is logged and
			// returned without deleting the job.
			int responseCodeInt = Integer.parseInt(responseCode);
			
			if(responseCodeInt != 95000507) { 
				throw new ServiceErrorException(responseCodeInt);
			}
		}

		return responseCode;
	}
}
