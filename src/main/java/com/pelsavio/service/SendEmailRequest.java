/*
 * Asks the server to send a templated email through a signed POST to the emails endpoint. The
 * constructor keeps the template name, the transferee device name and a license JSON string.
 * genRequestString picks the replacements for one of four template names, then signs the body. The
 * license_id comes from the stored license status, while the expiry date comes from the passed
 * license string. processResponseBody only checks the status, reports the raw body as the result
 * and deletes the job.
 */
package com.pelsavio.service;

import android.os.Build;
import android.text.format.DateFormat;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SendEmailRequest extends HTTPOmegaPostJob {
	public static final String TAG = ServiceConfig.makeLogTag(SendEmailRequest.class);
	private String email_type_name;
	private String transfer_device_name;
	private String licenseString;

	public SendEmailRequest(Boolean urgency, String email_type_name, String transfer_device_name, String licenseString, String jobid) {
		super(urgency, !urgency, true, "com.pelsavio.start.SendEmailRequest", "com.pelsavio.SendEmailRequest.succ", "com.pelsavio.SendEmailRequest.erro", "", jobid );
		this.email_type_name = email_type_name;
		this.transfer_device_name = transfer_device_name;
		this.licenseString = licenseString;
	}

	@Override
	protected String genRequestString() throws JSONException, ServiceErrorException
	{
		String req = "";
		jobURL = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".emails";
		Log.e(TAG, jobURL);
		setRequest(jobURL);
		// The cast requires getLicenseStatus to return a LicenseInformation; its licenseID fills
		// license_id in every branch.
		NetworkJobManager.LicenseInformation ls = (NetworkJobManager.LicenseInformation) LicenseManager.getLicenseStatus(Global.get(AppKeys.KeyAppContext));
		JSONObject oLicense = new JSONObject(licenseString);
		NetworkJobManager.LicenseObject l = new NetworkJobManager.LicenseObject(oLicense);
		String remaining_days = "";

		// The expiry is converted using the license's timezone and formatted with the device's
		// date format. remaining_days receives this formatted date.
		java.util.Date date = Utils.TransfreExpireDate(l.expiry_date, l.expiry_timezone);
		java.text.DateFormat longDateFormat = DateFormat.getDateFormat(serviceDelegate.getApplicationContext());

		remaining_days = longDateFormat.format(date);
		// Plan IDs "3" and "4" both select the monthly subscription string. A null plan ID or any
		// other value leaves it empty.
		String type = serviceDelegate.prefHelper.subscriptionPlanID();
		String remaining_dateString = "";
		if (type != null) {
			if(serviceDelegate.prefHelper.subscriptionPlanID().equals("3"))
				remaining_dateString = serviceDelegate.getString(R.string.preference_monthly_subscription);
			if(serviceDelegate.prefHelper.subscriptionPlanID().equals("4"))
				remaining_dateString = serviceDelegate.getString(R.string.preference_monthly_subscription);
		}

		JSONObject jobj = new JSONObject();
		// All four branches share the template name, version "v1", locale and product_name. They
		// differ only in their extra replacement.
		if(email_type_name.equals("new_full_activation_onetime"))
		{	
			JSONObject jsonEmailNew = new JSONObject();
			jsonEmailNew.put("name", email_type_name);	
			jsonEmailNew.put("version", "v1");
			jsonEmailNew.put("locale", serviceDelegate.prefHelper.locale());

			JSONObject replacements = new JSONObject();
			replacements.put("product_name", serviceDelegate.getString(R.string.product_name));

			// Only this template carries the expiry date.
			replacements.put("license.expiry_date", remaining_days);
			
			jobj.put("license_id", ls.licenseID);
			jobj.put("device_guid", serviceDelegate.prefHelper.uid());
			jobj.put("replacements", replacements);
			jobj.put("template", jsonEmailNew);
		}
		else if(email_type_name.equals("new_full_activation_autorenew"))
		{	
			JSONObject jsonEmailNew = new JSONObject();
			jsonEmailNew.put("name", email_type_name);	
			jsonEmailNew.put("version", "v1");
			jsonEmailNew.put("locale", serviceDelegate.prefHelper.locale());

			JSONObject replacements = new JSONObject();
			replacements.put("product_name", serviceDelegate.getString(R.string.product_name));
			// Only the auto-renew template carries the subscription text.
			replacements.put("license.sku.license_unit.localization_subscription", remaining_dateString);

			jobj.put("license_id", ls.licenseID);
			jobj.put("device_guid", serviceDelegate.prefHelper.uid());
			jobj.put("replacements", replacements);
			jobj.put("template", jsonEmailNew);
		}
		else if(email_type_name.equals("take_seat_empty"))
		{	
			JSONObject jsonEmailNew = new JSONObject();
			jsonEmailNew.put("name", email_type_name);	
			jsonEmailNew.put("version", "v1");
			jsonEmailNew.put("locale", serviceDelegate.prefHelper.locale());

			JSONObject replacements = new JSONObject();
			replacements.put("product_name", serviceDelegate.getString(R.string.product_name));
			replacements.put("seat.device_name",  Build.MODEL);

			jobj.put("license_id", ls.licenseID);
			jobj.put("device_guid", serviceDelegate.prefHelper.uid());
			jobj.put("replacements", replacements);
			jobj.put("template", jsonEmailNew);
		}
		else if(email_type_name.equals("take_seat_transfer"))
		{	
			JSONObject jsonEmailNew = new JSONObject();
			jsonEmailNew.put("name", email_type_name);	
			jsonEmailNew.put("version", "v1");
			jsonEmailNew.put("locale", serviceDelegate.prefHelper.locale());

			JSONObject replacements = new JSONObject();
			replacements.put("product_name", serviceDelegate.getString(R.string.product_name));
			replacements.put("seat.device_name", Build.MODEL);
			// Only the transfer template uses the transferee device name, alongside this device's
			// model.
			replacements.put("seat.transferee_device_name", transfer_device_name);

			jobj.put("license_id", ls.licenseID);
			jobj.put("device_guid", serviceDelegate.prefHelper.uid());
			jobj.put("replacements", replacements);
			jobj.put("template", jsonEmailNew);
		}
		// An unrecognised template name leaves jobj empty, so "{}" is signed and sent.
		req = jobj.toString();
		// HMAC signature for the OMEGA authorization header
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date());
		requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		String reqIdChecksum = timeStamp + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());
		requestBuilder.addHeader("omega-request-id", reqIdChecksum);
		String access_token = ServiceUtil.access_token;
		String seckey = ServiceUtil.token_secret_key;
		// The body is part of the signed message, so the HMAC covers exactly the returned string.
		String message = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".emails" + req + ServiceConfig.OMEGA_SERVER;
		Log.e(TAG, "message:" + message);
		String key = seckey + reqIdChecksum;
		String xxx = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(key, message);
		requestBuilder.addHeader("authorization", xxx);
		Log.d(TAG, "SendEmailRequest is send!");

		return req;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected String processResponseBody(int statusCode, String result) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException
	{
		String subsur = "error";
		JobResult jobresult = null;
		Log.d(TAG, "responseBody is "+ result);
		Log.d(TAG, "statusCode is "+ statusCode);

		// On 200 or 201 the response body is passed to onSuccess unchanged, then the stored job is
		// deleted.
		if (statusCode == 201 || statusCode == 200)
		{
			subsur = String.valueOf(statusCode);

			jobresult = new JobResult();
			jobresult.result = result;
			onSuccess(jobresult);
			serviceDelegate.jobStore.deleteJob(jobID);
		}
		else
		{
			Log.e(TAG, "error! " + statusCode);
			throw new ServiceErrorException(statusCode);
		}

		return subsur;
	}
}
