/*
 * Asks the service's access_token endpoint for an access token and secret key, authenticating with
 * an app key and secret read from string resources. It stores both values in static ServiceUtil
 * fields, where later signed requests such as the SKU query read them. The constructors differ
 * only in which of purpose, token, account and password they keep. Only HTTP 201 counts as
 * success. When purpose names the credential-without-token start action, a
 * SignInTrialLicenseRequest is built from account and password, takes over this job's intents and
 * delegate, and runs at once.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateAccessTokenRequest extends HTTPOmegaPostJob {
    public final static String TAG = ServiceConfig.makeLogTag(GenerateAccessTokenRequest.class);

    private String token = null;
    private String purpose = null;
    private String querySuccessIntent = "com.pelsavio.GetCredentialByClienToken.succ";
    /**
     * Used only when purpose matches the credential-without-token action, where the two are joined
     * as "account.password".
     */
    private String account = null;
    private String password = null;

    /**
     * The base job receives isRetryWhenPossible and its negation, so its second flag is true only
     * when retry is off; a null Boolean would throw on unboxing.
     */
    public GenerateAccessTokenRequest(Boolean isRetryWhenPossible, String purpose, String querySuccessIntent, Boolean checkFakeCaptiveRequired, String token, String jobId) {
        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GenerateAccessTokenRequest", "com.pelsavio.GenerateAccessTokenRequest.succ", "com.pelsavio.GenerateAccessTokenRequest.erro", ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token", jobId);

        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
        this.purpose = purpose;
        this.token = token;
        this.querySuccessIntent = querySuccessIntent;
    }

    public GenerateAccessTokenRequest(Boolean isRetryWhenPossible, String purpose, String token, String jobId) {
        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GenerateAccessTokenRequest", "com.pelsavio.GenerateAccessTokenRequest.succ", "com.pelsavio.GenerateAccessTokenRequest.erro", ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token", jobId);

        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
        this.purpose = purpose;
        this.token = token;
    }

    /**
     * Unlike the other constructors, this one leaves recoverableErrorSet at the value set by the
     * base job.
     */
    public GenerateAccessTokenRequest(Boolean isRetryWhenPossible, String purpose, String jobId) {
        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GenerateAccessTokenRequest", "com.pelsavio.GenerateAccessTokenRequest.succ", "com.pelsavio.GenerateAccessTokenRequest.erro", ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token", jobId);

        this.purpose = purpose;
    }

    public GenerateAccessTokenRequest(Boolean isRetryWhenPossible, String purpose, String account, String password, String token, String jobId) {
        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GenerateAccessTokenRequest", "com.pelsavio.GenerateAccessTokenRequest.succ", "com.pelsavio.GenerateAccessTokenRequest.erro", ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token", jobId);

        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
        this.purpose = purpose;
        this.token = token;
        this.account = account;
        this.password = password;
    }

    public GenerateAccessTokenRequest(Boolean isRetryWhenPossible, String purpose, String account, String password, String jobId) {
        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GenerateAccessTokenRequest", "com.pelsavio.GenerateAccessTokenRequest.succ", "com.pelsavio.GenerateAccessTokenRequest.erro", ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token", jobId);

        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
        this.purpose = purpose;
        this.account = account;
        this.password = password;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        Map<String, String> requestData = new HashMap<>();

        requestData.put("app_key", Global.get(AppKeys.KeyAppContext).getString(R.string.api_update_omega_app_key));
        requestData.put("app_secret", Global.get(AppKeys.KeyAppContext).getString(R.string.api_update_omega_app_secret));

        // The pattern "ssss" pads seconds to four digits, so 7 seconds is written as "0007"; the
        // timestamp is then joined to a GUID with "-".
        String requestId = (new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date())) + "-" + GUIDGenerate.guidGenerate(this.serviceDelegate.getApplicationContext());
        // Building the body also adds the headers to requestBuilder as a side effect, so this
        // method must run before the request is sent.
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        requestBuilder.addHeader("omega-request-id", requestId);
        Log.d(TAG, "GenerateAccessTokenRequest.genRequestString is invoked with omega-request-id:" + requestId);

        // The data comes from a HashMap, so the key order in the resulting JSON is not fixed.
        return new JSONObject(requestData).toString();
    }


    @Override
    protected String processResponseBody(int httpResponseCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {

        Log.d(TAG, "GenerateAccessTokenRequest HTTP statusCode is " + httpResponseCode);

        ProtocolJsonParser.GenerateAccessTokenResponse response = new ProtocolJsonParser.GenerateAccessTokenResponse();

        // Any other code, including 200, is raised as a ServiceErrorException carrying that code.
        if (httpResponseCode != 201) {
            Log.e(TAG, "GenerateAccessTokenRequest GenerateAccessToken error! " + httpResponseCode);
            throw new ServiceErrorException(httpResponseCode);
        }

        JSONObject jsonObj = new JSONObject(responseBody);
        // getString throws JSONException when either field is missing, and that happens before the
        // static fields below are overwritten.
        response.access_token = jsonObj.getString("access_token");
        response.token_secret_key = jsonObj.getString("token_secret_key");

        // These statics are read by GetAllSKUsRequest when it signs its authorization header.
        ServiceUtil.access_token = jsonObj.getString("access_token");
        ServiceUtil.token_secret_key = jsonObj.getString("token_secret_key");

        // All constructors store purpose from a parameter, so a null purpose would throw here.
        if (purpose.equals("com.pelsavio.start.CreateCredentialWithoutTokenRequest")) {
            Log.i(TAG, "CreateCredentialWithOutTokenRequest");
            // The follow-up job reuses this job's jobID, and because it is executed directly its
            // success and error go to this job's intent actions.
            SignInTrialLicenseRequest requestJob = new SignInTrialLicenseRequest(false, account + "." + password, jobID);
            requestJob.onSuccessIntentAction = this.onSuccessIntentAction;
            requestJob.onErrorIntentAction = this.onErrorIntentAction;
            requestJob.serviceDelegate = this.serviceDelegate;
            requestJob.internalExcute();
        }

        // On success this returns "201".
        return String.valueOf(httpResponseCode);
    }
}
