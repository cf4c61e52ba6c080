package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.GUIDGenerate;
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

/**
 * Puts the full license with the given license ID on this device's seat, e.g. the one just created
 * from an in-app subscription. Like the trial sign-in it signs the seat in, here with the license
 * ID instead of a trial sku, and stores the license the server returns.
 * It runs after OmegaManagerRequest has fetched the access token that signs it.
 */
public class UseFullLicenseOnSeatRequest extends HTTPOmegaPatchJob {

    public static final String TAG = ServiceConfig.makeLogTag(UseFullLicenseOnSeatRequest.class);

    private String licenseID;

    public UseFullLicenseOnSeatRequest(Boolean isWakeUp, String licenseIDStr, String productVersion) {
        super(isWakeUp, !isWakeUp, true,
                "com.pelsavio.start.UseFullLicenseOnSeatRequest",
                "com.pelsavio.UseFullLicenseOnSeatRequest.succ",
                "com.pelsavio.UseFullLicenseOnSeatRequest.erro", "",
                productVersion);

        licenseID = licenseIDStr;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        // Without a license ID there is nothing to put on the seat.
        if (TextUtils.isEmpty(licenseID)) {
            Log.e(TAG, "No license ID to use on seat!");
            throw new ServiceErrorException(1010);
        }

        //http request
        jobURL = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".seats.signin/device_guid=" + serviceDelegate.prefHelper.uid();

        Log.e(TAG, jobURL);
        setRequest(jobURL);

        JSONObject licenseObj = new JSONObject();
        licenseObj.put("license_id", licenseID);

        JSONObject data = new JSONObject();
        data.put("pid", serviceDelegate.prefHelper.pid());
        data.put("license", licenseObj);

        String requestString = data.toString();

        //omega-request-id
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US);
        String date = format.format(new Date());
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        String omegaRequestID = date + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        requestBuilder.addHeader("omega-request-id", omegaRequestID);
        Log.e(TAG, "omega-request-id:" + omegaRequestID);

        //authorization: path, body and server are signed together, so the body must not change
        // after this point.
        String access_token = ServiceUtil.access_token;
        String token_secret_key = ServiceUtil.token_secret_key;
        String OMEGA_REQUEST_URI = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".seats.signin/device_guid=" + serviceDelegate.prefHelper.uid();
        String message = OMEGA_REQUEST_URI + requestString + ServiceConfig.OMEGA_SERVER;
        String authorization = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(token_secret_key + omegaRequestID, message);
        requestBuilder.addHeader("authorization", authorization);

        Log.d(TAG, "UseFullLicenseOnSeatRequest is send!");
        Log.d(TAG, "requestString is " + requestString);
        return requestString;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
        Log.d(TAG, "responseBody is " + responseBody);
        Log.d(TAG, "statusCode is " + statusCode);
        // Only 200 and 201 count as success; nothing is stored otherwise.
        if ((statusCode != HttpURLConnection.HTTP_CREATED) && (statusCode != HttpURLConnection.HTTP_OK)) {
            Log.e(TAG, "error! " + statusCode);
            throw new ServiceErrorException(statusCode);
        }

        JSONObject responseJSON = new JSONObject(responseBody);

        String pid = responseJSON.getString("pid");
        JSONObject responseLicenseObj = responseJSON.getJSONObject("license");

        NetworkJobManager.LicenseObject licenseObj = new NetworkJobManager.LicenseObject(responseLicenseObj);
        if (!TextUtils.isEmpty(licenseObj.vid)) {
            serviceDelegate.prefHelper.setVID(licenseObj.vid);
        }
        JSONObject skuObj = responseLicenseObj.getJSONObject("sku");

        String isAutoRenew = licenseObj.is_auto_renew ? "Y" : "N";
        String expireTime = licenseObj.expiry_date;
        if (!TextUtils.isEmpty(licenseObj.expiry_date)) {
            // As in the trial sign-in, the last three characters are dropped.
            expireTime = licenseObj.expiry_date.substring(0, licenseObj.expiry_date.length() - 3);
        }

        NetworkJobManager.LicenseInformation licenseInformation =
                new NetworkJobManager.LicenseInformation(
                        licenseObj.license_id, licenseObj.key,
                        licenseObj.status, licenseObj.sku.license_type,
                        expireTime, isAutoRenew, licenseObj.remaining_days,
                        licenseObj.expiry_timezone, licenseObj.ref_key);

        serviceDelegate.prefHelper.setLicenseStatus(licenseInformation);

        serviceDelegate.prefHelper.setPID(pid);
        serviceDelegate.prefHelper.setSku(skuObj.toString());
        serviceDelegate.prefHelper.setFinishRegister(true);

        serviceDelegate.prefHelper.setActivateCodeType(licenseObj.sku.key_type);

        JobResult<NetworkJobManager.LicenseInformation> result = new JobResult<>();
        result.result = licenseInformation;
        result.jobID = jobID;
        onSuccess(result);

        // remove job from the job store
        serviceDelegate.jobStore.deleteJob(jobID);

        return String.valueOf(statusCode);
    }
}
