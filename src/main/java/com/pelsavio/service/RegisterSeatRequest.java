/*
 * Claims a seat for this device with a signed PUT to a seats URL keyed by the device uid.
 * genRequestString sets the URL, builds a payload (pid, model, app version, package, mapped
 * locale, and a license with vid, expiry timezone and sku) and signs that body.
 * processResponseBody parses the returned license into LicenseInformation and stores it, together
 * with vid, pid, sku, the finish flag and the key type. Any status other than 200 or 201 throws
 * without touching preferences.
 */
package com.pelsavio.service;

import android.os.Build;
import android.text.TextUtils;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.common.VersionInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSeatRequest extends HTTPOmegaPutJob 
{
	public static final String TAG = ServiceConfig.makeLogTag(RegisterSeatRequest.class);
	
	public RegisterSeatRequest(Boolean urgency, String jobid) {
		super(urgency, !urgency, true, "com.pelsavio.start.RegisterSeatRequest", "com.pelsavio.RegisterSeatRequest.succ", "com.pelsavio.RegisterSeatRequest.erro", "", jobid );
	}

	@Override
	protected String genRequestString() throws JSONException, ServiceErrorException
	{
		String req = "";
		
		// The URL is built at request time because it depends on the uid read from preferences.
		jobURL = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".seats" + "/" + "device_guid=" + serviceDelegate.prefHelper.uid();		
		Log.e(TAG, jobURL);
		setRequest(jobURL);
		// The locale's toString form (for example "en_US") is passed through LangMapping before it
		// is sent as app_locale.
		String langCode = LangMapping.getMapLang(serviceDelegate.getApplicationContext().getResources().getConfiguration().locale.toString());

		JSONObject jsonSKU = new JSONObject();
		jsonSKU.put("sku_id", 0);
		
		JSONObject jsonLicense = new JSONObject();
		jsonLicense.put("vid", serviceDelegate.prefHelper.vid());
		// Release type 1 forces the Asia/Tokyo expiry zone; any other type sends the device's
		// default zone ID.
		if(GlobalConstraints.getConsumerReleaseType() == 1){
			Log.d(TAG, "JP version, expiry_timezone: Asia/Tokyo");
			jsonLicense.put("expiry_timezone", "Asia/Tokyo");
		}else{
			jsonLicense.put("expiry_timezone", TimeZone.getDefault().getID());
		}
		jsonLicense.put("sku", jsonSKU);
	
		JSONObject payload = new JSONObject();
		payload.put("pid", serviceDelegate.prefHelper.pid());
		// Device name is the model of the device
		payload.put("device_name", Build.MODEL);
		payload.put("app_version", VersionInfo.getFullVerString());
		payload.put("app_id", serviceDelegate.getApplicationContext().getPackageName());
		payload.put("app_locale", langCode);
		payload.put("license", jsonLicense);
		
		req = payload.toString();
		// HMAC signature for the OMEGA authorization header
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		String reqIdChecksum = timeStamp + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
		requestBuilder.addHeader("omega-request-id", reqIdChecksum);
		Log.e(TAG, "omega-request-id:" + reqIdChecksum);
		String access_token = ServiceUtil.access_token;
		String seckey = ServiceUtil.token_secret_key;
		// The signed message contains the exact body string returned below, so the body must not
		// be altered after this point.
		String message = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".seats" + "/" + "device_guid=" + serviceDelegate.prefHelper.uid() + req + ServiceConfig.OMEGA_SERVER;
		String key = seckey + reqIdChecksum;
		String xxx = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(key, message);
		requestBuilder.addHeader("authorization", xxx);
		Log.d(TAG, "RegisterSeatRequest is send!");
		Log.d(TAG, "requestString is "+req);
		
		return req;
	}
	
	@Override
	protected String processResponseBody(int statusCode, String result) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException 
	{
        JobResult jobresult = null;
		String subsur="error"; 
		Log.d(TAG, "responseBody is "+ result);
        Log.d(TAG, "statusCode is "+ statusCode);
		
		if (statusCode == 201 || statusCode == 200) 
		{
			JSONObject jsonResult = new JSONObject(result);	

			String pid = jsonResult.getString("pid");
			JSONObject jsonLicense = jsonResult.getJSONObject("license");
			NetworkJobManager.LicenseObject lobj = new NetworkJobManager.LicenseObject(jsonLicense);
			// A blank vid in the response leaves the stored vid unchanged.
			if (!TextUtils.isEmpty(lobj.vid)) {
				serviceDelegate.prefHelper.setVID(lobj.vid);
			}

			JSONObject jsonSKU = jsonLicense.getJSONObject("sku");
			
			String autoRenew = lobj.is_auto_renew ? "Y" : "N";
			
			String expDate = lobj.expiry_date;
			// Drops the last three characters; for example "1700000000123" becomes "1700000000". A
			// null or empty value is passed through as is.
			if (!TextUtils.isEmpty(lobj.expiry_date)) {
				expDate = lobj.expiry_date.substring(0, lobj.expiry_date.length()-3);
			}
			NetworkJobManager.LicenseInformation ls = new NetworkJobManager.LicenseInformation(lobj.license_id, lobj.key, 
						lobj.status, lobj.sku.license_type, 
						expDate, 
						autoRenew, lobj.remaining_days, lobj.expiry_timezone,lobj.ref_key);
			
			// The built LicenseInformation is stored as the current license status before PID, SKU
			// and the finish flag are set.
			serviceDelegate.prefHelper.setLicenseStatus(ls);
			serviceDelegate.prefHelper.setPID(pid);
	    	serviceDelegate.prefHelper.setSku(jsonSKU.toString());
			serviceDelegate.prefHelper.setFinishRegister(true);
			serviceDelegate.prefHelper.setActivateCodeType(lobj.sku.key_type);
			
			subsur = String.valueOf(statusCode);
			
			jobresult = new JobResult();
			jobresult.result = result;
			onSuccess(jobresult);
			serviceDelegate.jobStore.deleteJob(jobID);
		}
		else
		{
			// Only 200 and 201 succeed; no preference is written on failure.
			Log.e(TAG, "error! " + statusCode);
			throw new ServiceErrorException(statusCode);
		}
		
		return subsur;
	}
}
