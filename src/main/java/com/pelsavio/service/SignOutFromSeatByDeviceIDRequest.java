/*
 * Signs a device out of its seat by device ID. genRequestString points the job at the
 * seats.signout URL for the ID passed to the constructor and sends an empty JSON object as the
 * body. It also adds the omega-request-id and HMAC authorization headers. processResponseBody
 * treats only 200 and 201 as success, hands the raw response body to onSuccess and deletes the job
 * from the job store. The device ID comes from the caller rather than prefHelper, and nothing is
 * written to preferences.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOutFromSeatByDeviceIDRequest extends HTTPOmegaPostJob {

    public static final String TAG = ServiceConfig.makeLogTag(SignOutFromSeatByDeviceIDRequest.class);

    /**
     * Device ID concatenated as is into both jobURL and the signed path.
     */
    private String DeviceID;

    public SignOutFromSeatByDeviceIDRequest(Boolean isWakeUp, String DeviceIDStr, String productVersion) {
        // The first two flags are always opposite, one true and one false.
        super(isWakeUp,!isWakeUp,true,
                "com.pelsavio.start.SignOutFromSeatByDeviceIDRequest",
                "com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ",
                "com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro", "",
                productVersion);

        DeviceID = DeviceIDStr;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {

        //http request
        jobURL = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".seats.signout/device_guid=" + DeviceID;
        Log.e(TAG, jobURL);
        setRequest(jobURL);
        Locale current = serviceDelegate.getApplicationContext().getResources().getConfiguration().locale;
        String applocale = LangMapping.getMapLang(current.toString());

        JSONObject data = new JSONObject();

        // data is never filled, so the body is always the two-character string {} and that exact
        // string is what gets signed.
        String requestString = data.toString();

        //omega-request-id
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US);
        String date = format.format(new Date());
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        // Request ID = local timestamp + hyphen + GUID; it also feeds the HMAC key below.
        String omegaRequestID=date + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        requestBuilder.addHeader("omega-request-id", omegaRequestID);
        Log.e(TAG, "omega-request-id:"+omegaRequestID);

        //authorization
        String access_token = ServiceUtil.access_token;
        String token_secret_key = ServiceUtil.token_secret_key;
        String OMEGA_REQUEST_URI = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".seats.signout/device_guid=" + DeviceID;
        String message = OMEGA_REQUEST_URI + requestString + ServiceConfig.OMEGA_SERVER;
        Log.e(TAG, "message:"+message);
        // Key combines the shared secret with this request's ID, so two sends of the same job
        // produce different signatures.
        String key = token_secret_key + omegaRequestID;
        String authorization = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(key, message);
        requestBuilder.addHeader("authorization", authorization);

        Log.d(TAG, "SignOutFromSeatByDeviceIDRequest is send!");
        Log.d(TAG, "requestString is " + requestString);
        // return request string
        return requestString;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
        Log.d(TAG, "responseBody is " + responseBody);
        Log.d(TAG, "statusCode is " + statusCode);
        // Only 200 and 201 pass; any other code throws before onSuccess runs and before the job is
        // deleted.
        if ((statusCode != HttpURLConnection.HTTP_CREATED) && (statusCode != HttpURLConnection.HTTP_OK)) {
            Log.e(TAG, "error! " + statusCode);
            throw new ServiceErrorException(statusCode);
        }

        // else it is success.
        JobResult result = new JobResult();
        // No parsing takes place: the raw body string is the result, so an empty or non-JSON body
        // still counts as success.
        result.result = responseBody;
        onSuccess(result);


        // remove job from the job store
        serviceDelegate.jobStore.deleteJob(jobID);

        return String.valueOf(statusCode);
    }
}
