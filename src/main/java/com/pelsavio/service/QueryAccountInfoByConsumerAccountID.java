/*
 * Fetches an account's details by consumer account ID with a bearer access token, and hands the
 * raw body to the requester. The constructor builds the URL and headers. processResponseBody
 * stores the email from a successful response as the current account when it differs, reports the
 * body through onSuccess, and deletes the job. Other statuses throw ServiceErrorException.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryAccountInfoByConsumerAccountID extends HTTPOmegaGetJob{
	
	public final static String TAG = ServiceConfig.makeLogTag( QueryAccountInfoByConsumerAccountID.class );
	
	public QueryAccountInfoByConsumerAccountID(Boolean isPopupNewPage
				, String consumerAccountID
				, String access_token
				, String caller)
	{  
		
		super(isPopupNewPage
				, !isPopupNewPage
				, true
				, "com.pelsavio.start.QueryAccountInfoByConsumerAccountID"
				, "com.pelsavio.QueryAccountInfoByConsumerAccountID.succ"
				, "com.pelsavio.QueryAccountInfoByConsumerAccountID.erro"
				, ""
				, caller);
		
		//--------OMEGA-------------
		String url = ServiceConfig.HTTP_ACCOUNT_URL + "account.accounts/consumer_account_id=" + consumerAccountID;
		Log.e(TAG, "QueryAccountInfoByConsumerAccountID Request");
		Log.e(TAG, url);
		setRequest(url);

		// "ssss" pads the seconds to four digits, so 09:05:07 gives "09050007" after the date. The
		// request id is this time, a "-" and a generated GUID.
		String sCurrentLocalTime = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		String requestID = sCurrentLocalTime + "-" + GUIDGenerate.guidGenerate( Global.get( AppKeys.KeyAppContext ) );
		requestBuilder.addHeader("omega-request-id", requestID);
		
		// The formatted token is only logged; the header below carries the raw token.
		String printTempString = Utils.formatAccessToken(Global.get( AppKeys.KeyAppContext ), access_token);
		Log.d(TAG, printTempString );
		requestBuilder.addHeader("authorization", "Bearer " + access_token );
		//------------End-----------
	}
	
	@Override
	protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException
	{
		Log.d(TAG, "statusCode is " + statusCode);
		if( statusCode == 201 || statusCode == 200 )
		{
			String accountStr = "";
			// A body that is not a JSON object throws JSONException here.
			JSONObject 	jsonStrObject = new JSONObject(responseBody);
			
			if(jsonStrObject.has("email")) {
				accountStr = jsonStrObject.getString("email");
				String globalAccount = NetworkJobManager.getInstance( serviceDelegate.getApplicationContext() ).getAccount();
				// An empty or missing email, or one equal to the stored account, leaves the
				// account unchanged.
				if(!accountStr.equals("") && !accountStr.equals(globalAccount)) {
					NetworkJobManager.getInstance( serviceDelegate.getApplicationContext() ).setAccount(accountStr);
					Log.d(TAG, "Account different, Need change Account");
				}
			}

			// notify requester 
			JobResult<String> jr = new JobResult<String>();
			jr.result = responseBody;
			onSuccess(jr);		
			// Only the success path deletes the job; the error path throws before reaching this
			// point.
			serviceDelegate.jobStore.deleteJob(jobID);
		}
		else
		{
			Log.e( TAG, "error! " + ( (Integer) statusCode ).toString() );
			throw new ServiceErrorException( statusCode ); 
		}
		
		// The status code as text, for example "200".
		return ((Integer)statusCode).toString();
	}
}
