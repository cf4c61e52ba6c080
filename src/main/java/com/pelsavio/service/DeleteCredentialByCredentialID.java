/*
 * Sends a signed DELETE to the credentials endpoint, with a JSON body that names a single
 * credential_id. genRequestString builds and signs that body the same way the create requests do.
 * On a 200 reply, processResponseBody passes the raw response text to onSuccess wrapped in a
 * JobResult, then removes this job's record from the service delegate's job store.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCredentialByCredentialID extends HTTPOmegaDeleteJob {
	public static final String TAG = ServiceConfig.makeLogTag(DeleteCredentialByCredentialID.class);

	private String Credential;

	public DeleteCredentialByCredentialID(Boolean recurring, String credential, String jobID) {
		// The second flag is the inverse of recurring. The URL has no query part, so the
		// credential is identified only by the request body.
		super(recurring, !recurring, true, "com.pelsavio.start.DeleteCredentialByCredentialID", "com.pelsavio.DeleteCredentialByCredentialID.succ",
				"com.pelsavio.DeleteCredentialByCredentialID.erro", ServiceConfig.HTTP_OMEGA_URL + "account.credentials", jobID);

		this.Credential = credential;
		recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
	}

	@Override
	protected String genRequestString() throws JSONException, ServiceErrorException {
		// The credential id goes into the JSON body, even though this is a delete request. That
		// body string is also what gets signed.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("credential_id", Credential);
		JSONObject responseObj = new JSONObject(map);
		String requestString = responseObj.toString();

		// Omega request signature headers
		String time = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		// The request id is the time, a dash and a GUID from the application context. It feeds
		// both the header and the HMAC key.
		String requestID = time + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
		requestBuilder.addHeader("omega-request-id", requestID);

		String accessToken = ServiceUtil.access_token;
		String tokenSecretKey = ServiceUtil.token_secret_key;
		// The signature covers path, endpoint name, body and server string in that order. The
		// authorization value is the scheme word and a space followed by the access token and the
		// HMAC.
		String message = ServiceConfig.URL_OMEGA_PATH + "account.credentials" + requestString + ServiceConfig.OMEGA_SERVER;
		String key = tokenSecretKey + requestID;
		String encoded = Utils.calculateRFC2104HMAC(key, message);
		String authorization = "omega_auth2 " + accessToken + encoded;
		requestBuilder.addHeader("authorization", authorization);

		Log.d(TAG, "DeleteCredentialByCredentialID requestString is " + requestString);

		return requestString;
	}

	@Override
	protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException,
			IOException {
		Log.d(TAG, "DeleteCredentialByCredentialID responseBody is " + responseBody);
		Log.d(TAG, "DeleteCredentialByCredentialID statusCode is " + statusCode);

		// Only 200 is accepted here; a 201 or 204 would throw.
		if (statusCode != 200) {
			Log.e(TAG, "DeleteCredentialByCredentialID! " + statusCode);
			throw new ServiceErrorException(statusCode);
		}

		// The unparsed response body is passed on as the job result.
		JobResult<String> jobResult = new JobResult<String>();
		jobResult.result = responseBody;
		onSuccess(jobResult);

		// The job record is deleted only after onSuccess returns. Any earlier throw leaves the
		// record in the store.
		serviceDelegate.jobStore.deleteJob(this.jobID);

		Log.d(TAG, "finished DeleteCredentialByCredentialID");
		return String.valueOf(statusCode);
	}

}
