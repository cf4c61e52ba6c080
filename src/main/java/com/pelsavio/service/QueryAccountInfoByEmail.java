/*
 * Looks up an account by email on the account service. The request is signed with the stored
 * access token, the secret key and the request id. The constructor builds the URL and all headers.
 * processResponseBody passes the raw body of a 200 or 201 response to the requester through
 * onSuccess and deletes the job; other statuses throw ServiceErrorException.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class QueryAccountInfoByEmail extends HTTPOmegaGetJob{
	
	public final static String TAG = ServiceConfig.makeLogTag( QueryAccountInfoByEmail.class );
	
	private String Email;
	
	public QueryAccountInfoByEmail(Boolean isPopupNewPage
				, String email
				, String caller)
	{  
		
		super(isPopupNewPage
				, !isPopupNewPage
				, true
				, "com.pelsavio.start.QueryAccountInfoByEmail"
				, "com.pelsavio.QueryAccountInfoByEmail.succ"
				, "com.pelsavio.QueryAccountInfoByEmail.erro"
				, ""
				, caller);
		
		Email = email;
		
		//--------OMEGA-------------
		String url = ServiceConfig.HTTP_OMEGA_URL + "account.accounts/email=" + email;
		Log.e(TAG, "QueryAccountInfoByEmail Request");
		Log.e(TAG, url);
		setRequest(url);

		// Same time format as the consumer-ID query: the seconds are padded to four digits, then
		// "-" and a GUID are added.
		String sCurrentLocalTime = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		String requestID = sCurrentLocalTime + "-" + GUIDGenerate.guidGenerate( Global.get( AppKeys.KeyAppContext ) );
		requestBuilder.addHeader("omega-request-id", requestID);
			
		// The token and key are read once, at construction, so the job keeps the values current at
		// that moment.
		String AccessToken = ServiceUtil.access_token;
		String SecretKey = ServiceUtil.token_secret_key;
		String strURLPath = ServiceConfig.URL_OMEGA_PATH + "account.accounts/email=" + email + ServiceConfig.OMEGA_SERVER;		
		// The signature is built from the same requestID sent in the omega-request-id header. It
		// is an HMAC from Utils.calculateRFC2104HMAC over the secret key joined with the request
		// id and the URL path plus the server suffix.
		String authorizationStr = "omega_auth2 " + AccessToken + Utils.calculateRFC2104HMAC(SecretKey + requestID, strURLPath);
		requestBuilder.addHeader("authorization", authorizationStr);
		//------------End-----------
	}
	
	@Override
	protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException
	{
		Log.d(TAG, "responseBody is " + responseBody);
		Log.d(TAG, "statusCode is " + statusCode);
		
		if( statusCode == 201 || statusCode == 200 )
		{
			// notify requester 
			JobResult<String> jr = new JobResult<String>();
			jr.result = responseBody;
			onSuccess(jr);		
		}
		else
		{
			Log.e( TAG, "error! " + ( (Integer) statusCode ).toString() );
			throw new ServiceErrorException( statusCode ); 
		}
		
		// Reached only on success; the error branch throws first, so the job is not deleted there.
		serviceDelegate.jobStore.deleteJob(jobID);
		return ((Integer)statusCode).toString();
	}
}
