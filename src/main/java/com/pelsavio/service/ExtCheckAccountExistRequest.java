/*
 * Asks the server whether an account exists for an email, as a deprecated HTTP POST job.
 * genRequestString packs the client credentials, the email and the project code into a request
 * that ProtocolJsonParser builds for this class. processResponseBody parses the reply and reports
 * the IsAccountExist flag through onSuccess when the response code is "0"; otherwise it throws.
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
public class ExtCheckAccountExistRequest extends HTTPPostJob {
    /**
     * Log tag
     */
    public static final String TAG = ServiceConfig.makeLogTag(ExtCheckAccountExistRequest.class);

    // Attribute fields
    private String mClientID;
    private String mClientToken;
    private String mEmail;

    public ExtCheckAccountExistRequest(Boolean retryWhenPossible,
    		String clientID, String clientToken, String email, String jobID) {
        // Passes the retry flag, its negation and true as the three job flags. The endpoint is
        // formed by appending ExtCheckAccountExist to ServiceConfig.HTTP_UNI_URL.
        super(retryWhenPossible, !retryWhenPossible, true,
        		"com.pelsavio.start.ExtCheckAccountExistRequest",
        		"com.pelsavio.start.ExtCheckAccountExistRequest.succ",
        		"com.pelsavio.start.ExtCheckAccountExistRequest.erro",
        		ServiceConfig.HTTP_UNI_URL + "ExtCheckAccountExist", jobID);
        this.mClientID = clientID;
        this.mClientToken = clientToken;
        this.mEmail = email;
    }

    @Override
    protected String genRequestString()
            throws JSONException, ServiceErrorException {

        Map<String, String> flds = new HashMap<String, String>();
        flds.put("ClientID", mClientID);
        flds.put("ClientToken", mClientToken);
        flds.put("Email", mEmail);
        flds.put("ProjectCode", serviceDelegate.getString(R.string.project_code));

        String request = ProtocolJsonParser.genRequest(getClass(), flds);

        return request;
    }

    @Override
    protected String processResponseBody(String http_body) throws JSONException, ResponseDecodingException, ServiceErrorException, UnsupportedEncodingException, IOException {
        ProtocolJsonParser.ExtCheckAccountExistResponse resp =
                ProtocolJsonParser.parseResponse(
        		        ProtocolJsonParser.ExtCheckAccountExistResponse.class, http_body);

        String responseCode = resp.responseCode;

        Log.d(TAG, resp.toString());

        // Any code other than "0" is an error, and it must be numeric because Integer.parseInt
        // turns it into the ServiceErrorException code. For example, "12" gives code 12, while a
        // non-numeric code would throw NumberFormatException instead.
        if (!responseCode.equals("0")) {
            Log.e(TAG,
                    "Check account Command error! " + responseCode + " " + resp.responseError);
            // something failed

            throw new ServiceErrorException(Integer.parseInt(responseCode));

        } else {

            Log.d(TAG, "is account exists:" + resp.IsAccountExist);
            JobResult<Boolean> res = new JobResult<Boolean>();
            res.result = resp.IsAccountExist;
            onSuccess(res);
        }
        // The result goes out through onSuccess, so the return value is always null.
        return null;
    }

}
