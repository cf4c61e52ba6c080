/*
 * Sends a signed GET that looks up credentials by client token, with the token placed in the URL
 * query string. Unlike the body-carrying jobs, it sets the URL and all headers in the constructor,
 * so the timestamp, request id and signature are fixed when the object is created.
 * processResponseBody accepts only a 200 reply, passes the raw body to onSuccess and then deletes
 * this job's record from the job store.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GetCredentialByClienToken extends HTTPOmegaGetJob {

	public static final String TAG = ServiceConfig.makeLogTag(GetCredentialByClienToken.class);

	public GetCredentialByClienToken(Boolean recurring, String client_token, String jobID) {
		// The second flag is always true here rather than derived from recurring.
		super(recurring, true, true, "com.pelsavio.start.GetCredentialByClienToken", "com.pelsavio.GetCredentialByClienToken.succ", "com.pelsavio.GetCredentialByClienToken.erro", jobID);

		// The client token is concatenated into the query unchanged, and the same text appears in
		// the signed message below. The two must stay identical.
		String url = ServiceConfig.HTTP_OMEGA_URL + "account.credentials?" + "client_token=" + client_token;

		Log.i(TAG, "GetCredentialByClienToken jobUrl: " + url);

		setRequest(url);

		// Omega request signature headers
		String time = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());

		// The GUID's context comes from the Global app-context entry rather than from
		// serviceDelegate.
		String requestID = time + "-" + GUIDGenerate.guidGenerate(Global.get(AppKeys.KeyAppContext));
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");

		requestBuilder.addHeader("omega-request-id", requestID);

		String accessToken = ServiceUtil.access_token;
		String tokenSecretKey = ServiceUtil.token_secret_key;
		// With no body, the signed message is the path plus the full query string plus the server
		// string.
		String message = ServiceConfig.URL_OMEGA_PATH + "account.credentials?client_token=" + client_token + ServiceConfig.OMEGA_SERVER;
		String key = tokenSecretKey + requestID;
		String encoded = Utils.calculateRFC2104HMAC(key, message);
		String authorization = "omega_auth2 " + accessToken + encoded;

		requestBuilder.addHeader("authorization", authorization);

	}

	@Override
	protected String processResponseBody(int statusCode, String responseBody) throws ResponseDecodingException, ServiceErrorException {
		Log.d(TAG, "handling GetCredentialByClienToken http response");
		if (statusCode != 200) {
			Log.e(TAG, "GetCredentialByClienToken incurs HTTP error code: " + statusCode);
			// something wrong with the HTTP invocation
			throw new ServiceErrorException(statusCode);
		}

		// The raw response text becomes the job result; it is not parsed here.
		JobResult<String> jobResult = new JobResult<String>();
		jobResult.result = responseBody;
		onSuccess(jobResult);

		// The job record is removed only after onSuccess, and only on a 200 reply.
		serviceDelegate.jobStore.deleteJob(this.jobID);

		Log.d(TAG, "GetCredentialByClienToken HTTP request success");
		return String.valueOf(statusCode);
	}

}
