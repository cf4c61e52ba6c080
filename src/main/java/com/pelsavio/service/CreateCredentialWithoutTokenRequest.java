/*
 * Sends a signed JSON POST that creates account credentials from an email and password alone, with
 * no client token in the body. On a 200 or 201 reply, it requires four fields in the response and
 * then runs a SignInTrialLicenseRequest for the returned consumer account id. Request building and
 * signing happen in genRequestString through the inherited requestBuilder. The response handler
 * hands the follow-up job this job's intent actions, service delegate and job id, so both requests
 * share one job id.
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

public class CreateCredentialWithoutTokenRequest extends HTTPOmegaPostJob {
	public static final String TAG = ServiceConfig.makeLogTag(CreateCredentialWithoutTokenRequest.class);
	
	private String account;
	private String password;
	
	public CreateCredentialWithoutTokenRequest(Boolean recurring, String account, String password,String jobID) {
		// The second flag is the inverse of recurring, and the endpoint is the same credentials
		// URL that the token variant posts to.
		super(recurring, !recurring, true,
				"com.pelsavio.start.CreateCredentialWithoutTokenRequest",
				"com.pelsavio.CreateCredentialWithoutTokenRequest.succ",
				"com.pelsavio.CreateCredentialWithoutTokenRequest.erro",
				ServiceConfig.HTTP_OMEGA_URL + "account.credentials", jobID);
		this.account = account;
		this.password = password;
		recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
	}

	@Override
	protected String genRequestString() throws JSONException, ServiceErrorException {
		Map<String, Object> map = new HashMap<String, Object>(); 
	    map.put("email", account); 
	    map.put("password", password); 
	    map.put("application_id", "P_PWP");
		// The body has three keys instead of four. Because the signature is computed over this
		// exact string, omitting client_token changes the HMAC as well as the payload.
		JSONObject responseObj = new JSONObject(map);
		String requestString = responseObj.toString();

		// Omega request signature headers
		String time = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		// The GUID is generated from the delegate's application context. serviceDelegate must
		// therefore be set before this method runs.
		String requestID = time + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
		requestBuilder.addHeader("omega-request-id", requestID);
		
		String accessToken = ServiceUtil.access_token;
		String tokenSecretKey = ServiceUtil.token_secret_key;
		// The message is the URL path, the endpoint name, the body and the server string joined
		// directly. The key is the token secret followed by this request's id.
		String message = ServiceConfig.URL_OMEGA_PATH + "account.credentials" + requestString + ServiceConfig.OMEGA_SERVER;
        String key = tokenSecretKey + requestID;
        String encoded = Utils.calculateRFC2104HMAC(key, message);
        // The access token and the HMAC are joined with no separator after the scheme word and
        // space.
        String authorization = "omega_auth2 " + accessToken + encoded;
        requestBuilder.addHeader("authorization", authorization);
		
		Log.d(TAG, "CreateCredentialWithoutTokenRequest is send!");
		
		return requestString;
	}

	@Override
	protected String processResponseBody(int httpStatus, String responseBody)
			throws JSONException, ResponseDecodingException,
			ServiceErrorException, IOException {
		Log.d(TAG, "responseBody is " + responseBody);
		Log.d(TAG, "statusCode is " + httpStatus);
		// Both 200 and 201 pass; any other status becomes a ServiceErrorException carrying that
		// status.
		if(httpStatus != 201 && httpStatus != 200){
			Log.e(TAG,"GenerateAccessToken error! "+httpStatus);
			throw new ServiceErrorException(httpStatus);
		}
		
		JSONObject responseObj = new JSONObject(responseBody);
		
		// Required fields; getString throws if any is missing
		String credential_id = responseObj.getString("credential_id");
		String consumer_account_id = responseObj.getString("consumer_account_id");
		String client_token = responseObj.getString("client_token");
		String expiry = responseObj.getString("expiry");
		
		// Only consumer_account_id is passed on. The follow-up is non-recurring and executes
		// immediately within this handler.
		HTTPOmegaPatchJob accountActiveJob = new SignInTrialLicenseRequest(false, consumer_account_id,jobID);
		accountActiveJob.onSuccessIntentAction = this.onSuccessIntentAction;
		accountActiveJob.onErrorIntentAction = this.onErrorIntentAction;
		accountActiveJob.serviceDelegate = this.serviceDelegate;
		accountActiveJob.internalExcute();
		
		// Only the status code is returned as text; the parsed fields do not leave this method.
		return String.valueOf(httpStatus);
	}

	

}
