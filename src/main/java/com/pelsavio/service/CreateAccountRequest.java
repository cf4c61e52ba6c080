/*
 * A job that creates a user account through the Omega account.accounts endpoint with a signed JSON
 * POST. genRequestString sets the URL, builds the body from the constructor fields, and adds
 * headers for the content type, a request id made from a timestamp and a GUID, and an HMAC
 * authorization value. processResponseBody treats 200 or 201 as success, passes the raw body to
 * onSuccess and deletes the job from the job store. Any other status throws ServiceErrorException.
 */
package com.pelsavio.service;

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

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountRequest extends HTTPOmegaPostJob {
	/** tag for debug used in this class */
	public static final String TAG = ServiceConfig
			.makeLogTag(CreateAccountRequest.class);

	private String mEmail;
	private String mPassword;
	private String mFirstName;
	private String mLastName;
	private String mPhone;
	private String mCountryId;
	private String mSubscribeFlag;

	public CreateAccountRequest(Boolean isRetryWhenPossible, String email,
			String password, String firstName, String lastname, String phone,
			String countryId, String subscribeFlag,String jobID) {
		// The URL argument is empty because genRequestString sets jobURL itself before building
		// the request.
		super(isRetryWhenPossible, !isRetryWhenPossible, true,
				"com.pelsavio.start.CreateAccountRequest",
				"com.pelsavio.CreateAccountRequest.succ",
				"com.pelsavio.CreateAccountRequest.erro", "", jobID);

		this.mEmail = email;
		this.mPassword = password;
		this.mFirstName = firstName;
		this.mLastName = lastname;
		this.mPhone = phone;
		this.mCountryId = countryId;
		this.mSubscribeFlag = subscribeFlag;
	}
    
	@Override
	protected String genRequestString() throws JSONException,
			ServiceErrorException {
		jobURL = ServiceConfig.HTTP_OMEGA_URL + "account.accounts";
		Log.e(TAG, jobURL);
		setRequest(jobURL);
		JSONObject json = new JSONObject();
		json.put("country_id", mCountryId);
		json.put("email", mEmail);
		// JP builds send a single space as first_name and put the whole name in last_name, e.g.
		// "Taro" and "Yamada" give last_name "Taro Yamada".
		if (GlobalConstraints.getConsumerReleaseType() == ConsumerReleaseType.JP_VERSION) {
			json.put("first_name", " ");
			json.put("last_name", mFirstName + " " + mLastName);
		} else {
			json.put("first_name", mFirstName);
			json.put("last_name", mLastName);
		}
		json.put("password", mPassword);
		json.put("phone", mPhone);
		json.put("is_sub_promotion", mSubscribeFlag);
		String data = json.toString();
		final String date1 = "yyyyMMdd_HHmmssss";
		SimpleDateFormat format = new SimpleDateFormat(date1, Locale.US);
		String date = format.format(new Date());
		requestBuilder.addHeader("Content-Type","application/json;charset=utf-8");
		// The request id is the US-locale timestamp, a dash and a device GUID; the same value goes
		// into the header and into the HMAC key below, so they must match.
		String UniqGUID = date
				+ "-"
				+ GUIDGenerate
						.guidGenerate(serviceDelegate.getApplicationContext());
		requestBuilder.addHeader("omega-request-id", UniqGUID);
		Log.e(TAG, "omega-request-id:" + UniqGUID);

		String usr = ServiceUtil.access_token;
		String token = ServiceUtil.token_secret_key;
		// The signed text joins the path, the endpoint, the exact JSON body and the server name;
		// the body returned below is this same string, so any change to it after this point would
		// no longer match the signature.
		String ServiceUrl = ServiceConfig.URL_OMEGA_PATH
				+ "account.accounts" + data
				+ ServiceConfig.OMEGA_SERVER;
		// The header value is the access token followed directly by the HMAC of the signed text,
		// keyed with the secret plus the request id.
		String sign = usr
				+ Utils.calculateRFC2104HMAC(token + UniqGUID, ServiceUrl);
		String auth_hmac = "omega_auth2 " + sign;
		requestBuilder.addHeader("authorization", auth_hmac);

		Log.d(TAG, "CreateLicenseByInAppSubscription is send!");
		return data;
	}

	@Override
	protected String processResponseBody(int code, String responseBody)
			throws JSONException, ResponseDecodingException,
			ServiceErrorException, IOException {
		Log.d(TAG, "responseBody is " + responseBody);
		Log.d(TAG, "statusCode is " + code);

		// Only 200 and 201 count as success; any other status throws, and the job stays in the
		// store.
		if (code == 201 || code == 200) {
			JobResult<String> jobResult = new JobResult<String>();
			jobResult.result = responseBody;
			onSuccess(jobResult);
			serviceDelegate.jobStore.deleteJob(jobID);

		} else {
			Log.e(TAG, "error! " + code);
			throw new ServiceErrorException(code);
		}

		return String.valueOf(code);
	}
}
