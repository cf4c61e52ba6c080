/*
 * Trades a credential for an auth key and account ID, then goes on to a
 * RegisterWithExistAccountRequest under the same job ID. The success and error action names depend
 * on isFromMainUI. The follow-up job copies them, so its outcome reaches the same receivers. A
 * non-zero code, or a "0" reply missing AuthKey or AccountID, throws ServiceErrorException.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@Deprecated
public class GetAuthKeyByCredentialRequest extends UniAPI {

    public static final String TAG = ServiceConfig
    .makeLogTag(GetAuthKeyByCredentialRequest.class);

    private String mCredential = "";
    
    public GetAuthKeyByCredentialRequest(Boolean isRetryWhenPossible,
    		String credential, Boolean isFromMainUI, String jobID) {

        // isFromMainUI picks the MainUi action pair, so main-screen callers and others listen for
        // different broadcasts. The start action is the same for both.
        super(
		        isRetryWhenPossible,
		        !isRetryWhenPossible,
		        true,
		        "com.pelsavio.start.GetAuthKeyByCredentialRequest",
		        isFromMainUI ? "com.pelsavio.GetAuthKeyByCredentialMainUiRequest.succ" : "com.pelsavio.GetAuthKeyByCredentialRequest.succ",
		        isFromMainUI ? "com.pelsavio.GetAuthKeyByCredentialMainUiRequest.erro" : "com.pelsavio.GetAuthKeyByCredentialRequest.erro",
		        ServiceConfig.HTTP_UNI_URL + "GetAuthKeyByCredential", jobID
        );

        mCredential = credential;
    }
    
    /**
     * @return The JSON representation of the send request.
     * @throws ServiceErrorException 
     */
    @Override
    protected String genRequestString() throws JSONException,
    		ServiceErrorException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Credential", mCredential);
        params.put("ProjectCode", serviceDelegate.getString(R.string.project_code));
		
        String req = ProtocolJsonParser.genRequest(getClass(), params);
        
    	Log.d(TAG, "GetAuthKeyByCredentialRequest is send! ");
    	return req;
    }

    /**
     * @param body The HTTP body of the server's response.
     */
    @Override
    protected String processResponseBody(String body) throws JSONException,
    ResponseDecodingException, ServiceErrorException,
    UnsupportedEncodingException, IOException {
    	
    	Log.d(TAG, "ResponseBody for get client authentication is received ");
        ProtocolJsonParser.GetAuthKeyByCredentialResponse resp = ProtocolJsonParser.parseResponse(
	        ProtocolJsonParser.GetAuthKeyByCredentialResponse.class, body);
        String responseCode = resp.responseCode;
        Log.d(TAG, resp.toString());
        if (responseCode.equals("0")) {
            // A "0" reply without an AuthKey is still an error. Because the code is "0", the
            // exception carries error value 0.
            if (resp.AuthKey == null || resp.AuthKey.isEmpty()) {
            	Log.e(TAG, "Get Auth error! response AuthKey isEmpty");
            	int error = Integer.parseInt(responseCode);
                throw new ServiceErrorException(error);
            } else {
            	// An empty AccountID is rejected the same way, again with error value 0. Neither
            	// value is stored unless both are present.
            	if(resp.AccountID == null || resp.AccountID.isEmpty())
            	{
                	Log.e(TAG, "Get Auth error! response AccountID isEmpty ");
                	int error = Integer.parseInt(responseCode);
                    throw new ServiceErrorException(error);            		
            	}
            	
            	//store the new authKey 
            	storeAuthKey(true, resp.AuthKey);
        		// cache the account Id
            	storeAccountId(true, resp.AccountID);
            	
            	// The auth key and account ID are stored before the cancel check, so they are kept
            	// even when the job was cancelled.
            	Log.d(TAG, "job " + jobID);
            		// If the job was cancelled in the meantime, it is removed from the store and
            		// registration is not started.
            		if(!serviceDelegate.jobStore.isCancelJob(jobID))
            		{            		
	            		// The follow-up job reuses this job's ID and copies its action names and
	            		// delegate before it runs. The registration result is therefore reported
	            		// under the original job.
	            		HTTPPostJob job = new RegisterWithExistAccountRequest(false, true,jobID);
	            		job.onSuccessIntentAction = onSuccessIntentAction;
	            		job.onErrorIntentAction = onErrorIntentAction;
	            		job.serviceDelegate = serviceDelegate;
	            		job.internalExcute();
            		}
            		else
            		{
            			serviceDelegate.jobStore.deleteJob(jobID);
            		}
            	
            		NetworkJobManager.getInstance(serviceDelegate.getApplicationContext());
            }                       
        } else {
        	Log.e(TAG, "Get Auth error! " + responseCode + " " + resp.responseError);
        	/**
	         *  throw the exception, parent will deal with it
	         */
        	int error = Integer.parseInt(responseCode);
            throw new ServiceErrorException(error);
        }
        
        // This point is reached only on code "0", so the return value is always "0".
        return responseCode;
    }
}
