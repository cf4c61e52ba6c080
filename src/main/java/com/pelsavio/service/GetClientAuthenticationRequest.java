/*
 * Fetches a client ID and token from the GetClientAuthentication service and then queues a
 * follow-up job that receives those values. Which follow-up is queued depends on the constructor
 * that built this job: an account-existence check, a new-account registration, or a
 * version-control query. The request body is the same for every type, a fixed client header and
 * password plus the project code formatted by ProtocolJsonParser. mRequestType carries the choice
 * from constructor to processResponseBody, and type 1 queues nothing. A response code other than
 * "0" raises ServiceErrorException unless it is 95000507, which is returned without an error.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.us.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GetClientAuthenticationRequest extends HTTPPostJob {
    public final static String TAG = ServiceConfig.makeLogTag(GetClientAuthenticationRequest.class);

    private String mEmail = "";
    private String mPassword;
    private String mFirstName;
    private String mLastName;
    private String mPhone;
    private String mCountryId;
    private String mSubscribeFlag;
    private String mAppVer;
    private String mOSVer;
    /**
     * Chosen by the constructor that was used; the no-argument form keeps 1, which matches no case
     * on success.
     */
    private int mRequestType = 1; // 2: check account exist, 3: register with new account, 4: version control

    public GetClientAuthenticationRequest(Boolean isRetryWhenPossible, String jobId) {

        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GetClientAuthenticationRequest", "com.pelsavio.RetrieveSuperKeyRequest.succ", "com.pelsavio.RetrieveSuperKeyRequest.erro", ServiceConfig.HTTP_UNI_URL + "GetClientAuthentication", jobId);
        mRequestType = 1;
    }

    public GetClientAuthenticationRequest(Boolean isRetryWhenPossible, String email, String jobId) {

        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GetClientAuthenticationRequest", "com.pelsavio.RetrieveSuperKeyRequest.succ", "com.pelsavio.RetrieveSuperKeyRequest.erro", ServiceConfig.HTTP_UNI_URL + "GetClientAuthentication", jobId);
        mRequestType = 2; // check account exist
        mEmail = email;
    }

    public GetClientAuthenticationRequest(Boolean isRetryWhenPossible, String email, String password, String firstName,
                                          String lastName, String phone, String countryId, String subscribeFlag, String jobId) {

        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GetClientAuthenticationRequest", "com.pelsavio.RetrieveSuperKeyRequest.succ", "com.pelsavio.RetrieveSuperKeyRequest.erro", ServiceConfig.HTTP_UNI_URL + "GetClientAuthentication", jobId);
        mRequestType = 3; // register with new account
        mEmail = email;
        mPassword = password;
        mFirstName = firstName;
        mLastName = lastName;
        mPhone = phone;
        mCountryId = countryId;
        mSubscribeFlag = subscribeFlag;
    }

    public GetClientAuthenticationRequest(Boolean isRetryWhenPossible, String appVer, String osVer, String jobId) {

        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GetClientAuthenticationRequest", "com.pelsavio.RetrieveSuperKeyRequest.succ", "com.pelsavio.RetrieveSuperKeyRequest.erro", ServiceConfig.HTTP_UNI_URL + "GetClientAuthentication", jobId);
        mRequestType = 4; // Version ctrl
        mAppVer = appVer;
        mOSVer = osVer;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        Map<String, String> requestData = new HashMap<>();

        requestData.put("ClientHeader", "TMMS3UniService");
        requestData.put("ClientPassword", "<CLIENT_PASSWORD>");
        requestData.put("ProjectCode", serviceDelegate.getString(R.string.project_code));

        // The request class is passed in so that ProtocolJsonParser can choose the request format.
        String parsedResult = ProtocolJsonParser.genRequest(this.getClass(), requestData);

        Log.d(TAG, "Get client authentication request is send! ");

        return parsedResult;
    }

    @Override
    protected String processResponseBody(String responseBody) throws ResponseDecodingException, ServiceErrorException {
        Log.d(TAG, "ResponseBody for get client authentication is received ");
        String resultStatus;

        ProtocolJsonParser.GetClientAuthenticationResponse response =
                ProtocolJsonParser.parseResponse(ProtocolJsonParser.GetClientAuthenticationResponse.class, responseBody);

        resultStatus = response.responseCode;
        Log.d(TAG, response.toString());

        // "0" is the success code; the follow-up receives this job's isRetryWhenPossible and
        // jobID, with jobID last in each argument array.
        if (resultStatus.equals("0")) {
            switch (mRequestType) {
                case 2: // check account exist
                    Log.d(TAG, "job " + jobID + " for check account exists");
                    serviceDelegate.storeAndExcuteJob("com.pelsavio.start.ExtCheckAccountExistRequest",
                            new Object[]{isRetryWhenPossible, response.ClientAuthentication_ClientID, response.ClientAuthentication_ClientToken, mEmail, jobID});
                    break;
                case 3: // register with new account
                    Log.d(TAG, "job " + jobID + " for register new account");
                    serviceDelegate.storeAndExcuteJob("com.pelsavio.start.ExtRegisterWithNewAccountRequest",
                            new Object[]{isRetryWhenPossible, response.ClientAuthentication_ClientID, response.ClientAuthentication_ClientToken, mEmail, mPassword, mFirstName, mLastName, mPhone, mCountryId, mSubscribeFlag, jobID});
                    break;
                case 4: // version control
                    Log.d(TAG, "job " + jobID + " for register new account");
                    serviceDelegate.storeAndExcuteJob("com.pelsavio.start.VersionControl",
                            new Object[]{isRetryWhenPossible, response.ClientAuthentication_ClientID, response.ClientAuthentication_ClientToken, mAppVer, mOSVer, jobID});
                    break;
            }
        } else {
            Log.e(TAG, "Get client authentication error! " + resultStatus + " " + response.responseError);
            // A non-numeric code here would throw NumberFormatException, which is not one of the
            // declared exceptions.
            int errorCode = Integer.parseInt(resultStatus);

            switch (errorCode) {
                // This code is swallowed: no job is queued and the code string is returned as if
                // the call had succeeded.
                case 95000507:
                    break;
                default:
                    throw new ServiceErrorException(errorCode);
            }
        }
        // Returns the raw response code, which is "0" on success.
        return resultStatus;
    }
}
