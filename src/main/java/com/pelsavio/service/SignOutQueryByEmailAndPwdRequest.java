/*
 * Sends an account.login request carrying an email and password. genRequestString builds the body
 * from the constructor's account and pwd plus a fixed application_id. It signs the body with the
 * same omega-request-id and HMAC scheme as the seat requests, then returns it. processResponseBody
 * accepts only 200 or 201, passes the raw response text to onSuccess and removes the job from the
 * job store; nothing is parsed or stored.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOutQueryByEmailAndPwdRequest extends HTTPOmegaPostJob {

    public static final String TAG = ServiceConfig.makeLogTag(SignOutQueryByEmailAndPwdRequest.class);

    /**
     * Credentials held in memory until genRequestString puts them into the body; neither is
     * written to preferences.
     */
    private String account, pwd;

    public SignOutQueryByEmailAndPwdRequest(Boolean isWakeUp, String acc, String pw, String productVersion) {
        super(isWakeUp,!isWakeUp,true,
                "com.pelsavio.start.SignOutQueryByEmailAndPwdRequest",
                "com.pelsavio.SignOutQueryByEmailAndPwdRequest.succ",
                "com.pelsavio.SignOutQueryByEmailAndPwdRequest.erro", "",
                productVersion);

        account = acc;
        pwd = pw;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {

        //http request
        jobURL = ServiceConfig.HTTP_OMEGA_URL + "account.login";
        Log.e(TAG, jobURL);
        setRequest(jobURL);

        Map<String, String> data = new HashMap<>();
        data .put("email", account);
        data .put("password", pwd);
        data .put("application_id", "P_PWP");
        // The HashMap becomes a flat JSON object of three string fields; whatever key order
        // results, the same string is both returned and signed.
        String requestDataStr = new JSONObject(data ).toString();

        //omega-request-id
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US);
        String date = format.format(new Date());
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        String omegaRequestID=date + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        requestBuilder.addHeader("omega-request-id", omegaRequestID);

        //authorization
        String access_token = ServiceUtil.access_token;
        String token_secret_key = ServiceUtil.token_secret_key;
        // The signed path ends with the same account.login suffix as jobURL, under URL_OMEGA_PATH.
        String API_URI = ServiceConfig.URL_OMEGA_PATH + "account.login";
        String message = API_URI + requestDataStr + ServiceConfig.OMEGA_SERVER;
        // The HMAC key is the secret plus this request's ID; the signature follows the access
        // token with no separator.
        String authorization = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(token_secret_key + omegaRequestID, message);
        requestBuilder.addHeader("authorization", authorization);

        Log.d(TAG, "SignOutQueryByEmailAndPwdRequest is send!");

        // return request string
        return requestDataStr;

    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
        Log.d(TAG, "responseBody is " + responseBody);
        Log.d(TAG, "statusCode is " + statusCode);
        // Any code other than 200 or 201 throws, leaving the job in the store.
        if ((statusCode != HttpURLConnection.HTTP_CREATED) && (statusCode != HttpURLConnection.HTTP_OK)) {
            Log.e(TAG, "error! " + statusCode);
            throw new ServiceErrorException(statusCode);
        }

        // else it is success.
        JobResult result = new JobResult();
        // The raw response text is the result; no field is read from it.
        result.result = responseBody;
        onSuccess(result);

        // remove job from the job store
        serviceDelegate.jobStore.deleteJob(jobID);

        return String.valueOf(statusCode);
    }
}
