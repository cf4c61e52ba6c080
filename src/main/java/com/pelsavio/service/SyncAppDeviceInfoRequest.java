/*
 * Reports this device's model, app version, package name and mapped locale to its seat, then
 * refreshes the stored license from the reply. genRequestString builds the seats URL for the
 * stored uid, a JSON body with those fields plus the stored pid, and the signed omega-request-id
 * and authorization headers. processResponseBody accepts only 200 or 201 and builds a
 * LicenseInformation from the returned license. It compares this with the license held by
 * LicenseManager to flag a full-to-trial change and to keep an old expiry date. It records the SSS
 * package when supported and writes license, pid, SKU, key type and subscription plan through
 * prefHelper, then passes the final LicenseInformation to onSuccess before deleting the job.
 */
package com.pelsavio.service;

import android.os.Build;
import android.text.TextUtils;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.vpn.common.VersionInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncAppDeviceInfoRequest extends HTTPOmegaPatchJob {

    public static final String TAG = ServiceConfig.makeLogTag(SyncAppDeviceInfoRequest.class);

    public SyncAppDeviceInfoRequest(Boolean isDeviceIdleMode, String productVersion) {
        // isDeviceIdleMode sets the first flag and its negation the second, so exactly one is
        // true.
        super(isDeviceIdleMode, !isDeviceIdleMode, true,
                "com.pelsavio.start.SyncAppDeviceInfoRequest",
                "com.pelsavio.SyncAppDeviceInfoRequest.succ",
                "com.pelsavio.SyncAppDeviceInfoRequest.erro", "",
                productVersion);
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {

        //http request
        jobURL = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".seats/device_guid=" + serviceDelegate.prefHelper.uid();

        Log.e(TAG, jobURL);
        setRequest(jobURL);
        Locale current = serviceDelegate.getApplicationContext().getResources().getConfiguration().locale;
        // The system locale's toString() form is mapped through LangMapping and sent as
        // app_locale.
        String applocale = LangMapping.getMapLang(current.toString());

        JSONObject data = new JSONObject();
        data.put("pid", serviceDelegate.prefHelper.pid());
        data.put("device_name", Build.MODEL);
        data.put("app_version", VersionInfo.getFullVerString());
        data.put("app_id", serviceDelegate.getApplicationContext().getPackageName());
        data.put("app_locale", applocale);

        // This same string is returned as the body and included in the signed message below.
        String requestString = data.toString();

        //omega-request-id
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US);
        String date = format.format(new Date());
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        String omegaRequestID=date + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
        requestBuilder.addHeader("omega-request-id", omegaRequestID);
        Log.e(TAG, "omega-request-id:"+omegaRequestID);

        //authorization
        String access_token = ServiceUtil.access_token;
        String token_secret_key = ServiceUtil.token_secret_key;
        // The signed path ends with the same seats segment and uid as jobURL, under
        // URL_OMEGA_PATH.
        String OMEGA_REQUEST_URI = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".seats/device_guid=" + serviceDelegate.prefHelper.uid();
        String message = OMEGA_REQUEST_URI + requestString + ServiceConfig.OMEGA_SERVER;
        // The HMAC key is the secret plus this request's ID, so each send gets a new signature.
        String authorization = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(token_secret_key + omegaRequestID, message);
        requestBuilder.addHeader("authorization", authorization);

        Log.d(TAG, "SyncAppDeviceInfoRequest is send!");
        Log.d(TAG, "requestString is " + requestString);
        // return request string
        return requestString;
    }

    @Override
    protected String processResponseBody(int statusCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
        Log.d(TAG, "responseBody is " + responseBody);
        Log.d(TAG, "statusCode is " + statusCode);
        // Only 200 and 201 continue; anything else throws before any preference is changed.
        if ((statusCode != HttpURLConnection.HTTP_CREATED)&&(statusCode != HttpURLConnection.HTTP_OK)) {
            Log.e(TAG, "error! " + statusCode);
            throw new ServiceErrorException(statusCode);
        }

        // else it is success.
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
        // Drops the last three characters of a non-empty expiry date, e.g. 13 characters become
        // 10; the trial branch below may replace this value.
        if (!TextUtils.isEmpty(licenseObj.expiry_date)) {
            expireTime = licenseObj.expiry_date.substring(0, licenseObj.expiry_date.length() - 3);
        }
        
        NetworkJobManager.LicenseInformation licenseInformation =
        		new NetworkJobManager.LicenseInformation(
        				licenseObj.license_id, licenseObj.key,
        				licenseObj.status,licenseObj.sku.license_type,
        				expireTime, isAutoRenew, licenseObj.remaining_days,
        				licenseObj.expiry_timezone, licenseObj.ref_key);
        
        // old is the license stored before this response, read before setLicenseStatus below
        // overwrites it.
        NetworkJobManager.LicenseInformation old = (NetworkJobManager.LicenseInformation) LicenseManager.getLicenseStatus(Global.get(AppKeys.KeyAppContext));
        Log.d(TAG, old.bizType);
        // When a trial (T) replaces a full (F) license, this sets the license-change flag and
        // resets TMPWPMainActivity.isLicensePopupShow to false.
        if (licenseObj.sku.license_type.equals("T")) { // if new one is trial
        	if (old.bizType.equals("F")) { // old one is full
        		serviceDelegate.prefHelper.setLicenseChange(true); // means full key switched to trial key
        		TMPWPMainActivity.isLicensePopupShow = false;
			}
        	// This check uses the untrimmed expiry_date; when it is empty, licenseInformation is
        	// rebuilt with old.expireDate and every other field unchanged.
        	if (licenseObj.expiry_date.equals("")) { // trial key without expiry date keeps the previous expiry date
        		licenseInformation =
                		new NetworkJobManager.LicenseInformation(
                				licenseObj.license_id, licenseObj.key,
                				licenseObj.status,licenseObj.sku.license_type,
                				old.expireDate, isAutoRenew, licenseObj.remaining_days,
                				licenseObj.expiry_timezone, licenseObj.ref_key);
        	}
		}
        
        // add license type
		if (GlobalConstraints.isSupportSSS()) {
			// When SSS is supported, JP-SSSP selects SSS_P, JP-SSS selects SSS_S, and any other
			// channel_sku_id selects PWP; otherwise the package in use is left alone.
			if (licenseObj.sku.channel_sku_id.equals("JP-SSSP")) {
				SharedFileControl
						.setLicenseInUse(SharedFileControl.LICENSE_PACKAGE.SSS_P);
			} else if (licenseObj.sku.channel_sku_id.equals("JP-SSS")) {
				SharedFileControl
						.setLicenseInUse(SharedFileControl.LICENSE_PACKAGE.SSS_S);
			} else {
				SharedFileControl
						.setLicenseInUse(SharedFileControl.LICENSE_PACKAGE.PWP);
			}
		}

        // Stored after the trial adjustment above, so a trial without an expiry date keeps the
        // previous expireDate in preferences.
        serviceDelegate.prefHelper.setLicenseStatus(licenseInformation);

        serviceDelegate.prefHelper.setPID(pid);
        serviceDelegate.prefHelper.setSku(skuObj.toString());

        // Unlike the sign-in request, no consumer account ID is saved here.
        serviceDelegate.prefHelper.setFinishRegister(true);
        
        serviceDelegate.prefHelper.setActivateCodeType(licenseObj.sku.key_type);
        
        // Only auto-renewing licenses set a plan ID, chosen by license_unit Y, M or W; any other
        // unit, or a non-renewing license, leaves the stored plan ID as it was.
        if (licenseObj.is_auto_renew) {
            if (licenseObj.sku.license_unit.equals("Y")) {
                serviceDelegate.prefHelper.setSubscriptionPlanID("4");
            } else if (licenseObj.sku.license_unit.equals("M")) {
                serviceDelegate.prefHelper.setSubscriptionPlanID("3");
            } else if (licenseObj.sku.license_unit.equals("W")) {
                serviceDelegate.prefHelper.setSubscriptionPlanID("8");
            }
        }
        
        JobResult result = new JobResult();
        result.result = licenseInformation;
        // onSuccess receives the possibly adjusted licenseInformation, the same object just
        // stored, before the job is deleted.
        onSuccess(result);


        // remove job from the job store
        serviceDelegate.jobStore.deleteJob(jobID);

		// Returns the status code as text, so always 200 or 201 here.
		return String.valueOf(statusCode);
    }
}
