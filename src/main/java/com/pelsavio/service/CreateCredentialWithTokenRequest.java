/*
 * Sends a signed JSON POST that creates account credentials from an email, password and client
 * token. When the server answers 200 or 201, it reads the consumer account id from the reply and
 * runs a SignInTrialLicenseRequest for that account. genRequestString builds the body and adds the
 * request-id and authorization headers to the inherited requestBuilder, so it must run before the
 * request goes out. The follow-up job is given this job's success and error intent actions, its
 * service delegate and its job id.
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

public class CreateCredentialWithTokenRequest extends HTTPOmegaPostJob {
	public static final String TAG = ServiceConfig.makeLogTag(CreateCredentialWithTokenRequest.class);
	
	private String account;
	private String password;
	private String token;
	
	public CreateCredentialWithTokenRequest(Boolean recurring, String account, String password, String token, String jobID) {
		// The second flag is always the inverse of recurring. The start, success and error action
		// strings and the credentials endpoint URL are fixed for this job type.
		super(recurring, !recurring, true,
				"com.pelsavio.start.CreateCredentialWithTokenRequest",
				"com.pelsavio.CreateCredentialWithTokenRequest.succ",
				"com.pelsavio.CreateCredentialWithTokenRequest.erro",
				ServiceConfig.HTTP_OMEGA_URL + "account.credentials", jobID);
		this.account = account;
		this.password = password;
		this.token = token;
		recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
	}

	@Override
	protected String genRequestString() throws JSONException, ServiceErrorException {
		// The same requestString is both signed and returned as the body, so the HMAC covers
		// exactly the bytes sent. Key order in it follows the HashMap, not the put order.
		Map<String, Object> map = new HashMap<String, Object>(); 
	    map.put("email", account); 
	    map.put("password", password); 
	    map.put("client_token", token);
	    map.put("application_id", "P_PWP");
		JSONObject responseObj = new JSONObject(map);
		String requestString = responseObj.toString();

		// Omega request signature headers
		String time = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		// The request id is the formatted time, a dash and a generated GUID. It is sent as a
		// header and also appended to the secret key, so every request is signed with a different
		// key.
		String requestID = time + "-" + GUIDGenerate.guidGenerate(serviceDelegate);
		requestBuilder.addHeader("omega-request-id", requestID);
		
		String accessToken = ServiceUtil.access_token;
		String tokenSecretKey = ServiceUtil.token_secret_key;
		// The signed message joins the path, the endpoint name, the exact JSON body and the server
		// string with no separators. Any change here must match what the server recomputes.
		String message = ServiceConfig.URL_OMEGA_PATH + "account.credentials" + requestString + ServiceConfig.OMEGA_SERVER;
        String key = tokenSecretKey + requestID;
        String encoded = Utils.calculateRFC2104HMAC(key, message);
        // The header value is the scheme word and a space, then the access token immediately
        // followed by the HMAC.
        String xx = "omega_auth2 " + accessToken + encoded;
        requestBuilder.addHeader("authorization", xx);
		
		Log.d(TAG, "CreateCredentialWithTokenRequest is send!");
		
		return requestString;
	}

	@Override
	protected String processResponseBody(int httpStatus, String responseBody)
			throws JSONException, ResponseDecodingException,
			ServiceErrorException, IOException {
		Log.d(TAG, "responseBody is " + responseBody);
		Log.d(TAG, "statusCode is " + httpStatus);
		// Only 200 and 201 count as success; any other status throws before the body is parsed.
		if(httpStatus != 201 && httpStatus != 200){
			Log.e(TAG,"GenerateAccessToken error! "+httpStatus);
			throw new ServiceErrorException(httpStatus);
		}
		
		JSONObject responseObj = new JSONObject(responseBody);
		
		// getString throws JSONException when the key is absent, so the follow-up job never starts
		// for a reply without consumer_account_id.
		String consumer_account_id = responseObj.getString("consumer_account_id");
		
		// The follow-up is non-recurring, reuses this job's id and is run directly from inside
		// this response handler.
		HTTPOmegaPatchJob accountActiveJob = new SignInTrialLicenseRequest(false, consumer_account_id,jobID);
		accountActiveJob.onSuccessIntentAction = this.onSuccessIntentAction;
		accountActiveJob.onErrorIntentAction = this.onErrorIntentAction;
		accountActiveJob.serviceDelegate = this.serviceDelegate;
		accountActiveJob.internalExcute();
		
		// The result is only the status code as text, for example "201".
		return String.valueOf(httpStatus);
	}

}
