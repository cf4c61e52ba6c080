/*
 * Signs the device into a seat with a trial licence. genRequestString builds the seats.signin URL
 * for the device's stored uid, a JSON body naming the consumer account and a zero sku_id, and the
 * omega-request-id and authorization headers. processResponseBody accepts only 200 or 201. It then
 * parses the returned pid and license and stores them through prefHelper, together with the SKU,
 * the account ID and the register flag. Finally it hands a LicenseInformation to onSuccess and
 * deletes this job from the job store.
 */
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

public class SignInTrialLicenseRequest extends HTTPOmegaPatchJob {

    public static final String TAG = ServiceConfig.makeLogTag(SignInTrialLicenseRequest.class);

    /**
     * Account ID sent in the request body, and written to preferences only after a successful
     * response.
     */
    private String ConsumerAccountID;

    public SignInTrialLicenseRequest(Boolean isWakeUp, String ConsumerAccountIDStr, String productVersion) {
		// The first two flags are always opposite: isWakeUp true gives (true, false), false gives
		// (false, true).
		super(isWakeUp, !isWakeUp, true,
				"com.pelsavio.start.SignInTrialLicenseRequest",
				"com.pelsavio.SignInTrialLicenseRequest.succ",
				"com.pelsavio.SignInTrialLicenseRequest.erro", "",
				productVersion);

		ConsumerAccountID = ConsumerAccountIDStr;
	}

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {

        //http request
        jobURL = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".seats.signin/device_guid=" + serviceDelegate.prefHelper.uid();

        Log.e(TAG, jobURL);
        setRequest(jobURL);

        // sku_id is fixed at 0, so the body never names a specific SKU; the resulting shape is
        // {"pid":…, "license":{"sku":{"sku_id":0}, "consumer_account_id":…}}.
        JSONObject skuObj = new JSONObject();
        skuObj.put("sku_id", 0);

        JSONObject licenseObj = new JSONObject();
        licenseObj.put("sku", skuObj);
        licenseObj.put("consumer_account_id", ConsumerAccountID);

        JSONObject data = new JSONObject();
        data.put("pid", serviceDelegate.prefHelper.pid());
        data.put("license", licenseObj);

        // This same string is returned as the body and included in the signed message below, so
        // the two always match.
        String requestString = data.toString();

        //omega-request-id
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US);
        // The timestamp uses the device's local time zone; the request ID is this timestamp, a
        // hyphen, then a GUID from GUIDGenerate.
        String date = format.format(new Date());
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        String omegaRequestID=date + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        requestBuilder.addHeader("omega-request-id", omegaRequestID);
        Log.e(TAG, "omega-request-id:"+omegaRequestID);

        //authorization
        String access_token = ServiceUtil.access_token;
        String token_secret_key = ServiceUtil.token_secret_key;
        // The signed path starts from URL_OMEGA_PATH rather than HTTP_OMEGA_URL but ends with the
        // same seats.signin segment and uid as jobURL.
        String OMEGA_REQUEST_URI = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".seats.signin/device_guid=" + serviceDelegate.prefHelper.uid();
        String message = OMEGA_REQUEST_URI + requestString + ServiceConfig.OMEGA_SERVER;
        // The HMAC key is the secret plus this request's ID, so the signature changes on every
        // send; the message is path + body + OMEGA_SERVER, and the signature is appended to the
        // access token with no separator.
        String authorization = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(token_secret_key + omegaRequestID, message);
        requestBuilder.addHeader("authorization", authorization);

        Log.d(TAG, "SignInTrialLicenseRequest is send!");
        Log.d(TAG, "requestString is " + requestString);
        // return request string
        return requestString;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
        Log.d(TAG, "responseBody is " + responseBody);
        Log.d(TAG, "statusCode is " + statusCode);
        // Any status other than 200 or 201 throws here, so nothing is stored and the job is not
        // deleted by this method.
        if ((statusCode != HttpURLConnection.HTTP_CREATED)&&(statusCode != HttpURLConnection.HTTP_OK)) {
            Log.e(TAG, "error! " + statusCode);
            throw new ServiceErrorException(statusCode);
        }

        // else it is success.
        JSONObject responseJSON = new JSONObject(responseBody);

        String pid = responseJSON.getString("pid");
        JSONObject responseLicenseObj = responseJSON.getJSONObject("license");

        NetworkJobManager.LicenseObject licenseObj = new NetworkJobManager.LicenseObject(responseLicenseObj);
        // A null or empty vid leaves the stored VID untouched.
        if (!TextUtils.isEmpty(licenseObj.vid)) {
			serviceDelegate.prefHelper.setVID(licenseObj.vid);
		}
        JSONObject skuObj = responseLicenseObj.getJSONObject("sku");

        // The auto-renew flag is carried as the string Y or N.
        String isAutoRenew = licenseObj.is_auto_renew ? "Y" : "N";
        String expireTime = licenseObj.expiry_date;
        // Drops the last three characters of a non-empty expiry date, e.g. a 13-character value
        // keeps its first 10; a null or empty value is passed on unchanged.
        if (!TextUtils.isEmpty(licenseObj.expiry_date)) {
            expireTime = licenseObj.expiry_date.substring(0, licenseObj.expiry_date.length() - 3);
        }

        NetworkJobManager.LicenseInformation licenseInformation =
        		new NetworkJobManager.LicenseInformation(
        				licenseObj.license_id, licenseObj.key,
        				licenseObj.status,licenseObj.sku.license_type,
        				expireTime, isAutoRenew, licenseObj.remaining_days,
        				licenseObj.expiry_timezone, licenseObj.ref_key);

        serviceDelegate.prefHelper.setLicenseStatus(licenseInformation);

        serviceDelegate.prefHelper.setPID(pid);
        serviceDelegate.prefHelper.setSku(skuObj.toString());
        // The account ID given to the constructor is saved only here, after a successful sign-in.
        serviceDelegate.prefHelper.setConsumerAccountID(ConsumerAccountID);
        serviceDelegate.prefHelper.setFinishRegister(true);
        
        serviceDelegate.prefHelper.setActivateCodeType(licenseObj.sku.key_type);
        
        JobResult result = new JobResult();
        result.result = licenseInformation;
        // onSuccess runs before the job is deleted and receives the same LicenseInformation stored
        // above.
        onSuccess(result);


        // remove job from the job store
        serviceDelegate.jobStore.deleteJob(jobID);

		// Returns the status code as text, so always 200 or 201 on this path.
		return String.valueOf(statusCode);
    }
}
