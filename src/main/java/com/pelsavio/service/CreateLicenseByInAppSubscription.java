/*
 * A job that turns an in-app purchase into a license by posting the purchase's original JSON to an
 * Omega license endpoint. JP release builds use a different endpoint, a fixed Tokyo expiry time
 * zone and the current base license id. The request is signed like the other Omega jobs, with a
 * timestamped request id and an HMAC authorization header. On 200 or 201 the returned license is
 * parsed, an email is requested on JP builds, and the license is used on a seat. Stored purchase
 * data is then cleared and onSuccess receives the transaction ID. A 409 also clears that data and
 * reports success, and other codes throw.
 */
package com.pelsavio.service;

import com.pelsavio.license.LicenseManager;
import com.pelsavio.release.ConsumerReleaseType;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateLicenseByInAppSubscription extends HTTPOmegaPostJob {
	/** tag for debug used in this class */
	public static final String TAG = ServiceConfig
			.makeLogTag(CreateLicenseByInAppSubscription.class);

	private String originalJson;
	private String transactionID;

	public CreateLicenseByInAppSubscription(Boolean isRetryWhenPossible,
			String originalJson, String transactionID, String jobID) {
		super(isRetryWhenPossible, !isRetryWhenPossible, true,
				"com.pelsavio.start.CreateLicenseByInAppSubscription",
				"com.pelsavio.CreateLicenseByInAppSubscription.succ",
				"com.pelsavio.CreateLicenseByInAppSubscription.erro", "",
				jobID);

		this.originalJson = originalJson;
		this.transactionID = transactionID;
	}

	@Override
	protected String genRequestString() throws JSONException,
			ServiceErrorException {
		String SRUrl;

		// SRUrl goes into both the request URL and the signed text, so both always use the same
		// endpoint suffix.
		if (GlobalConstraints.getConsumerReleaseType() == ConsumerReleaseType.JP_VERSION) {
			SRUrl = ".licenses.google_in_app_billing";
		} else {
			SRUrl = ".licenses.gias.original_json";
		}
		jobURL = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD
				+ SRUrl;
		Log.e(TAG, jobURL);
		setRequest(jobURL);
		// li is read only in the JP branch, for its licenseID.
		NetworkJobManager.LicenseInformation li = (NetworkJobManager.LicenseInformation) LicenseManager
				.getLicenseStatus(serviceDelegate);
		JSONObject json = new JSONObject();
		json.put("consumer_account_id",
				serviceDelegate.prefHelper.getConsumerAccountID());
		json.put("original_json", originalJson);
		if (GlobalConstraints.getConsumerReleaseType() == ConsumerReleaseType.JP_VERSION) {
			json.put("expiry_timezone", "Asia/Tokyo");
			json.put("base_license_id", li.licenseID);
		} else {
			// Other builds send the device's default time zone id, e.g. "Europe/Berlin".
			json.put("expiry_timezone", TimeZone.getDefault().getID());
		}

		String data = json.toString();
		final String date1 = "yyyyMMdd_HHmmssss";
		SimpleDateFormat format = new SimpleDateFormat(date1, Locale.US);
		String date = format.format(new Date());
		requestBuilder.addHeader("Content-Type","application/json;charset=utf-8");
		String UniqGUID = date + "-"
				+ GUIDGenerate.guidGenerate(serviceDelegate);
		requestBuilder.addHeader("omega-request-id", UniqGUID);
		Log.e(TAG, "omega-request-id:" + UniqGUID);

		String usr = ServiceUtil.access_token;
		String token = ServiceUtil.token_secret_key;
		// The signature covers the endpoint suffix and the exact body string returned below.
		String ServiceUrl = ServiceConfig.URL_OMEGA_PATH
				+ ServiceConfig.OMEGA_URL_BUILD + SRUrl + data
				+ ServiceConfig.OMEGA_SERVER;
		String sign = usr
				+ Utils.calculateRFC2104HMAC(token + UniqGUID, ServiceUrl);
		String auth_hmac = "omega_auth2 " + sign;
		requestBuilder.addHeader("authorization", auth_hmac);

		Log.d(TAG, "CreateLicenseByInAppSubscription is send!");
		Log.d(TAG, "requestString is " + data);
		return data;
	}

	@Override
	protected String processResponseBody(int code, String responseBody)
			throws JSONException, ResponseDecodingException,
			ServiceErrorException, IOException {
		Log.d(TAG, "responseBody is " + responseBody);
		Log.d(TAG, "statusCode is " + code);

		if (code == 201 || code == 200) {

			JSONObject json = new JSONObject(responseBody);

			// Json to POJO
			NetworkJobManager.LicenseObject licenseObject = new NetworkJobManager.LicenseObject(json);
			// Whether to send the email is decided by isJPBuild, not by the release type checked
			// in genRequestString; the template depends on is_auto_renew.
			if (GlobalConstraints.isJPBuild()) {
				NetworkJobManager.getInstance(serviceDelegate).SendEmailRequest(
						false,
						licenseObject.is_auto_renew ? "new_full_activation_autorenew"
								: "new_full_activation_onetime", "",
						json.toString());
			}

			// The license_id from the response is passed to the seat request with retry enabled.
			NetworkJobManager.getInstance(serviceDelegate)
					.UseFullLicenseOnSeatRequest(true,
							licenseObject.license_id);

			// The stored original JSON and transaction ID are reset to empty strings only after
			// both follow-up requests have been issued.
			serviceDelegate.prefHelper.setOriginalJson("");
			serviceDelegate.prefHelper.setPurchaseTransactionID("");

			JobResult<String> jobResult = new JobResult<String>();
			jobResult.result = transactionID;
			onSuccess(jobResult);
			serviceDelegate.jobStore.deleteJob(jobID);

		} else if (code == 409) {

			// Clear out the original json and transaction ID.
			serviceDelegate.prefHelper.setOriginalJson("");
			serviceDelegate.prefHelper.setPurchaseTransactionID("");
			// A 409 is handled as completion: stored purchase data is cleared and onSuccess gets
			// the transaction ID, but no seat or email request is made.
			JobResult<String> jobResult = new JobResult<String>();
			jobResult.result = transactionID;
			onSuccess(jobResult);
			serviceDelegate.jobStore.deleteJob(jobID);

		} else {
			Log.e(TAG, "error! " + code);
			// Any other status throws, so the job and the stored purchase data are kept.
			throw new ServiceErrorException(code);
		}
		return String.valueOf(code);
	}
}
