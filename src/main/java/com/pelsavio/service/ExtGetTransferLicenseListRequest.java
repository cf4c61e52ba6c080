/*
 * Requests the list of licenses that can be transferred, as a deprecated UniAPI job. The request
 * combines account credentials chosen by isFromLogin with device details from the preference
 * helper. The response is parsed into ExtGetTransferLicenseListResponse and passed whole to
 * onSuccess on code "0", after which the stored job is deleted.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@Deprecated
public class ExtGetTransferLicenseListRequest extends UniAPI {
    /**
     * Log tag
     */
    public static final String TAG = ServiceConfig.makeLogTag(ExtGetTransferLicenseListRequest.class);

    /**
     * Always overwritten by the constructor, whose Boolean argument must be non-null to unbox.
     */
    private boolean isFromLogin = true;

    public ExtGetTransferLicenseListRequest(Boolean retryWhenPossible, Boolean fromLogin, String jobID) {
	        super(retryWhenPossible, !retryWhenPossible, true,
	                "com.pelsavio.start.ExtGetTransferLicenseListRequest", "com.pelsavio.start.ExtGetTransferLicenseListRequest.succ",
	                "com.pelsavio.start.ExtGetTransferLicenseListRequest.erro",
	                ServiceConfig.HTTP_UNI_URL + "ExtGetTransferLicenseList", jobID);
	        this.isFromLogin = fromLogin;
	    }
	    
	    @Override
	    protected String genRequestString()
	            throws JSONException, ServiceErrorException {
	    	// Both values come from UniAPI helpers that take isFromLogin, so this one flag selects
	    	// where the credentials are read from.
	    	String authKey = this.getAuthKey(isFromLogin);
	    	String accountId = this.getAccountId(isFromLogin);
	        Map<String, String> flds = new HashMap<String, String>();
	        flds.put("AccountID", accountId);
	        flds.put("AuthKey", authKey);
			flds.put("PID", serviceDelegate.prefHelper.pid());
			flds.put("VID", serviceDelegate.prefHelper.vid());
			flds.put("UniqueID", serviceDelegate.prefHelper.uid());
			flds.put("Locale", serviceDelegate.prefHelper.locale());
			flds.put("Model", serviceDelegate.prefHelper.model());
			flds.put("APPVER", VersionInfo.getFullVerString());
			flds.put("IAPAccount", "");
			flds.put("GK", "");

	        flds.put("ProjectCode", serviceDelegate.getString(R.string.project_code));
	        String request = ProtocolJsonParser.genRequest(getClass(), flds);
	        Log.d(TAG, "SET ExtGetTransferLicenseListRequest");
	        return request;
	    }

	    @Override
	    protected String processResponseBody(String http_body) throws JSONException, ResponseDecodingException, ServiceErrorException, UnsupportedEncodingException, IOException {
	    	ProtocolJsonParser.ExtGetTransferLicenseListResponse resp =
	                ProtocolJsonParser.parseResponse(
	                        ProtocolJsonParser.ExtGetTransferLicenseListResponse.class, http_body);

	        String responseCode = resp.responseCode;

	        // A non-zero code must parse as an integer. For 95000507 the method falls through and
	        // returns that code without calling onSuccess or deleting the job; any other code
	        // throws ServiceErrorException with the parsed value.
	        if (!responseCode.equals("0")) {
	            Log.e(TAG,
	                    "Get product info list error! " + responseCode + " " + resp.responseError);
	            // error code 95000507 is passed through without throwing
	            if(Integer.parseInt(responseCode)!=95000507){
	            throw new ServiceErrorException(Integer.parseInt(responseCode));
	            }
	        }else {
	            JobResult<ProtocolJsonParser.ExtGetTransferLicenseListResponse> res = new JobResult<ProtocolJsonParser.ExtGetTransferLicenseListResponse>();
	            res.result = resp;
	            onSuccess(res);
	            // The job is removed from the job store only after a successful result has been
	            // delivered.
	            serviceDelegate.jobStore.deleteJob(jobID);
	            Log.d(TAG, "finished get product info list");
	        }
	        // Returns "0" on success or "95000507" on the pass-through error, which lets the
	        // caller tell the two apart.
	        return responseCode;
	    }

}
