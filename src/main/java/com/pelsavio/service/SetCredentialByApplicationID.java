/*
 * Sends a signed JSON PUT to the credentials choice endpoint, naming one credential id and a fixed
 * application id. genRequestString builds the body and adds the request-id and authorization
 * headers using the same signing scheme as the other credential jobs, but over the choice endpoint
 * name. processResponseBody only logs the reply and returns its status as text for any status
 * code. It does not call onSuccess or touch the job store.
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

public class SetCredentialByApplicationID extends HTTPOmegaPutJob {
	public static final String TAG = ServiceConfig.makeLogTag(SetCredentialByApplicationID.class);

	private String Credential;

	public SetCredentialByApplicationID(Boolean recurring, String credential, String jobID) {
		// The second flag is the inverse of recurring. The URL targets the choice endpoint rather
		// than the plain credentials one.
		super(recurring, !recurring, true, "com.pelsavio.start.SetCredentialByApplicationID", "com.pelsavio.SetCredentialByApplicationID.succ",
				"com.pelsavio.SetCredentialByApplicationID.erro", ServiceConfig.HTTP_OMEGA_URL + "account.credentials.choice", jobID);

		this.Credential = credential;
		recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
	}

	@Override
	protected String genRequestString() throws JSONException, ServiceErrorException {
		// The body carries the credential id and the fixed application id. Its serialized form is
		// both signed and sent.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("credential_id", Credential);
		map.put("application_id", "P_PWP");
		JSONObject responseObj = new JSONObject(map);
		String requestString = responseObj.toString();

		// Omega request signature headers
		String time = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		// The application context comes from serviceDelegate, so the delegate must be set before
		// this runs.
		String requestID = time + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
		requestBuilder.addHeader("omega-request-id", requestID);

		String accessToken = ServiceUtil.access_token;
		String tokenSecretKey = ServiceUtil.token_secret_key;
		// The endpoint name inside the signed message must match the choice URL given to the
		// superclass, or the signature covers a different path.
		String message = ServiceConfig.URL_OMEGA_PATH + "account.credentials.choice" + requestString + ServiceConfig.OMEGA_SERVER;
		Log.e(TAG, "message:" + message);

		String key = tokenSecretKey + requestID;
		String encoded = Utils.calculateRFC2104HMAC(key, message);
		// The authorization value is the scheme word and a space, then the access token directly
		// followed by the HMAC.
		String authorization = "omega_auth2 " + accessToken + encoded;
		requestBuilder.addHeader("authorization", authorization);

		Log.d(TAG, "SetCredentialByApplicationID requestString is " + requestString);

		return requestString;
	}

	@Override
	protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException,
			IOException {
		Log.d(TAG, "SetCredentialByApplicationID responseBody is " + responseBody);
		Log.d(TAG, "SetCredentialByApplicationID statusCode is " + statusCode);
		// There is no status check here, so a non-2xx reply still returns normally with its code,
		// for example "500".
		return String.valueOf(statusCode);
	}

}
