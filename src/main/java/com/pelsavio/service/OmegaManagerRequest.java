/*
 * Fetches an access token and then starts the request that needed it. The constructors record
 * purpose, which is the start action of the follow-up request, and can take a JSON string holding
 * that request's arguments. genRequestString builds the credential body and headers and sends
 * error reporting to the follow-up's error action. On status 201, processResponseBody stores the
 * token and secret in static ServiceUtil fields, then creates and runs the follow-up that matches
 * purpose, passing along this job's serviceDelegate and jobID. purpose must be non-null, since
 * both methods call equals on it.
 */
package com.pelsavio.service;

import android.content.Context;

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

public class OmegaManagerRequest extends HTTPOmegaPostJob {

	public final static String TAG = ServiceConfig.makeLogTag(OmegaManagerRequest.class);
	private String purpose = null;
	/**
	 * Starts as an empty object, so when no argument JSON is given every lookup below finds no key
	 * and falls back to an empty string.
	 */
	private JSONObject values = new JSONObject();

	/**
	 * Used for follow-ups that take no arguments from values, such as RegisterSeatRequest or
	 * GetAllSKUsRequest. The second flag given to the superclass is always the negation of
	 * retryUntilSuccess, and the endpoint is fixed to the access token path.
	 */
	public OmegaManagerRequest(Boolean retryUntilSuccess, String purpose, String jobID) {
		super(retryUntilSuccess,
				!retryUntilSuccess,
				true,
				"com.pelsavio.start.OmegaManagerRequest",
				"com.pelsavio.OmegaManagerRequest.succ",
				"com.pelsavio.OmegaManagerRequest.erro",ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token",
				jobID);
		this.purpose = purpose;
	}

	/**
	 * jsonString carries the follow-up's arguments, for example the keys email and pwd for
	 * SignOutQueryByEmailAndPwdRequest.
	 */
	public OmegaManagerRequest(Boolean retryUntilSuccess, String purpose, String jsonString, String jobID) {
		super(retryUntilSuccess,
				!retryUntilSuccess,
				true,
				"com.pelsavio.start.OmegaManagerRequest",
				"com.pelsavio.OmegaManagerRequest.succ",
				"com.pelsavio.OmegaManagerRequest.erro",ServiceConfig.HTTP_OMEGA_URL + "api_auth.access_token",
				jobID);
		this.purpose = purpose;
		try {
			values = new JSONObject(jsonString);
		}
		catch (JSONException e) {
			Log.e(TAG, "OmegaManagerRequest gets a invalid JSON string: " + jsonString);
		}
	}



	@Override
	protected String genRequestString() throws JSONException, ServiceErrorException {
		// The body carries only the app key and secret, both read from string resources through
		// the context in Global; the follow-up's arguments in values are not sent with the token
		// request.
		Map<String, String> object = new HashMap<String, String>();
		Context context = Global.get(AppKeys.KeyAppContext);
		String strBack = "";
		
		object.put("app_key", context.getString(R.string.api_update_omega_app_key));
        object.put("app_secret", context.getString(R.string.api_update_omega_app_secret));

        // The request id is a local timestamp, then a dash, then a GUID. ssss pads seconds to four
        // digits, so a time of 12:34:56 gives the time part 12340056.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US);
        Date date = new Date();
        String omegaId = formatter.format(date) + "-" + GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext());

        // Headers are added to the inherited requestBuilder each time the body is generated,
        // alongside the per-request id.
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
		requestBuilder.addHeader("omega-request-id", omegaId);
		Log.d(TAG, "OmegaManagerRequest.genRequestString is invoked with omega-request-id: " + omegaId + ", purpose: " + purpose);

		// The result is an object with just app_key and app_secret; because it comes from a
		// HashMap, the key order in the string is not fixed.
		JSONObject rObj = new JSONObject(object);
		strBack = rObj.toString();
		// Errors are reported under the action of the request this token is fetched for
		if(purpose.equals("com.pelsavio.start.RegisterSeatRequest")) onErrorIntentAction = "com.pelsavio.RegisterSeatRequest.erro";
		// The purpose strings are distinct, so at most one of these assignments takes effect; a
		// purpose not listed keeps the error action given to the superclass constructor.
		if(purpose.equals("com.pelsavio.start.SyncAppDeviceInfoRequest")) onErrorIntentAction = "com.pelsavio.SyncAppDeviceInfoRequest.erro";
		if(purpose.equals("com.pelsavio.start.SignInTrialLicenseRequest")) onErrorIntentAction = "com.pelsavio.SignInTrialLicenseRequest.erro";
		if(purpose.equals("com.pelsavio.start.QueryTransferLicensesByCAID")) onErrorIntentAction = "com.pelsavio.QueryTransferLicensesByCAID.erro";
		if(purpose.equals("com.pelsavio.start.QueryAccountInfoByEmail")) onErrorIntentAction = "com.pelsavio.QueryAccountInfoByEmail.erro";
		if(purpose.equals("com.pelsavio.start.QueryAccountInfoByConsumerAccountID")) onErrorIntentAction = "com.pelsavio.QueryAccountInfoByConsumerAccountID.erro";
		if(purpose.equals("com.pelsavio.start.SignOutFromSeatByDeviceIDRequest")) onErrorIntentAction = "com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro";
		if(purpose.equals("com.pelsavio.start.UseFullLicenseOnSeatRequest")) onErrorIntentAction = "com.pelsavio.UseFullLicenseOnSeatRequest.erro";
		if(purpose.equals("com.pelsavio.start.GetAllSKUsRequest")) onErrorIntentAction = "com.pelsavio.GetAllSKUsRequest.erro";
		if(purpose.equals("com.pelsavio.start.CreateLicenseByInAppSubscription")) onErrorIntentAction = "com.pelsavio.CreateLicenseByInAppSubscription.erro";
		if(purpose.equals("com.pelsavio.start.CreateAccountRequest")) onErrorIntentAction =  "com.pelsavio.CreateAccountRequest.erro";
		if(purpose.equals("com.pelsavio.start.SignOutQueryByEmailAndPwdRequest")) onErrorIntentAction = "com.pelsavio.SignOutQueryByEmailAndPwdRequest.erro";
		if(purpose.equals("com.pelsavio.start.SendEmailRequest")) onErrorIntentAction = "com.pelsavio.SendEmailRequest.erro";
		return strBack;
	}



	@Override
	protected String processResponseBody(int statusCode, String inputBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
		Log.d(TAG, "OmegaManagerRequest HTTP statusCode is: " + statusCode);

		
		ProtocolJsonParser.GenerateAccessTokenResponse backResponse = new ProtocolJsonParser.GenerateAccessTokenResponse();
		String strBack = "";
		
		// Only 201 counts as success. Any other status is logged and raised as a
		// ServiceErrorException carrying the code, and no follow-up runs.
		switch (statusCode) {
			case 201:
				// Store the new token, then run the request it was fetched for
				JSONObject rObj = new JSONObject(inputBody);
				// getString throws JSONException when either key is missing, which stops the
				// method before the static token is replaced or any follow-up starts.
				backResponse.access_token =  rObj.getString("access_token");
				backResponse.token_secret_key =  rObj.getString("token_secret_key");
				

				// The token and secret go into static ServiceUtil fields before any follow-up is
				// created, so they are already in place when it executes.
				ServiceUtil.access_token = rObj.getString("access_token");
				ServiceUtil.token_secret_key  = rObj.getString("token_secret_key");
				// Each block below builds the follow-up for one purpose, gives it this job's
				// serviceDelegate and jobID so its results belong to the same job, then calls
				// excute. A purpose that matches none of them starts nothing but still returns
				// 201.
				if (purpose.equals("com.pelsavio.start.RegisterSeatRequest")) {
					RegisterSeatRequest registerSeatRequest = new RegisterSeatRequest(false, jobID);
					registerSeatRequest.serviceDelegate = serviceDelegate;
					registerSeatRequest.excute();
				}
				if (purpose.equals("com.pelsavio.start.SyncAppDeviceInfoRequest")) {
					SyncAppDeviceInfoRequest syncAppDeviceInfoRequest = new SyncAppDeviceInfoRequest(false, jobID);
					syncAppDeviceInfoRequest.serviceDelegate = serviceDelegate;
					syncAppDeviceInfoRequest.excute();
				}
                if (purpose.equals("com.pelsavio.start.SignInTrialLicenseRequest")){
                	String consumer_account_id = "";
                	// An absent key leaves the argument as an empty string rather than failing;
                	// for example, values without consumer_account_id passes "" to the request.
                	if(values.has("consumer_account_id")) {
                		consumer_account_id = values.getString("consumer_account_id");
					}
                    SignInTrialLicenseRequest signInTrialLicenseRequest = new SignInTrialLicenseRequest(false, consumer_account_id, jobID);
                    signInTrialLicenseRequest.serviceDelegate = serviceDelegate;
                    signInTrialLicenseRequest.excute();
                }
                if (purpose.equals("com.pelsavio.start.QueryTransferLicensesByCAID")) {
                	String consumer_account_id = "";
                	if(values.has("consumer_account_id")) {
						consumer_account_id = values.getString("consumer_account_id");
					}
					QueryTransferLicensesByCAID queryTransferLicensesByCAID = new QueryTransferLicensesByCAID(false, consumer_account_id, jobID);
                    queryTransferLicensesByCAID.serviceDelegate = serviceDelegate;
					queryTransferLicensesByCAID.excute();
                }
                if (purpose.equals("com.pelsavio.start.QueryAccountInfoByEmail")) {
                	String emailString = "";
                	if(values.has("email")) {
                		emailString = values.getString("email");
					}
                    QueryAccountInfoByEmail queryAccountInfoByEmail = new QueryAccountInfoByEmail(false, emailString, jobID);
                    queryAccountInfoByEmail.serviceDelegate = serviceDelegate;
                    queryAccountInfoByEmail.excute();
                }
                if (purpose.equals("com.pelsavio.start.QueryAccountInfoByConsumerAccountID")) {
                    // optString returns an empty string when access_token is absent, the same
                    // fallback the has checks give the other keys.
                    String access_token =  values.optString("access_token");
                    String consumer_account_id = "";
                    if(values.has("consumer_account_id")) {
                        consumer_account_id = values.getString("consumer_account_id");
                    }
                    QueryAccountInfoByConsumerAccountID  queryAccountInfoByConsumerAccountID = new QueryAccountInfoByConsumerAccountID(false, consumer_account_id, access_token, jobID);
                    queryAccountInfoByConsumerAccountID.serviceDelegate = serviceDelegate;
                    queryAccountInfoByConsumerAccountID.excute();
                }
                if (purpose.equals("com.pelsavio.start.SignOutFromSeatByDeviceIDRequest")) {
                	String deviceID = "";
					if(values.has("device_id")) {
						deviceID = values.getString("device_id");
					}
                    SignOutFromSeatByDeviceIDRequest signOutFromSeatByDeviceIDRequest = new SignOutFromSeatByDeviceIDRequest(false, deviceID, jobID);
                    signOutFromSeatByDeviceIDRequest.serviceDelegate = serviceDelegate;
                    signOutFromSeatByDeviceIDRequest.excute();
                }
                if (purpose.equals("com.pelsavio.start.UseFullLicenseOnSeatRequest")) {
                	String licenseID = "";
					if(values.has("license_id")) {
						licenseID = values.getString("license_id");
					}
                    UseFullLicenseOnSeatRequest useFullLicenseOnSeatRequest  = new UseFullLicenseOnSeatRequest(false, licenseID, jobID);
                    useFullLicenseOnSeatRequest.serviceDelegate = serviceDelegate;
                    useFullLicenseOnSeatRequest.excute();
                }
                if (purpose.equals("com.pelsavio.start.GetAllSKUsRequest")) {
                    GetAllSKUsRequest getAllSKUsRequest = new GetAllSKUsRequest(false, jobID);
                    getAllSKUsRequest.serviceDelegate = serviceDelegate;
                    getAllSKUsRequest.excute();
                }
                if (purpose.equals("com.pelsavio.start.CreateLicenseByInAppSubscription")) {
                	String body = "";
					String googlePlayInfoString = "";
					// The originalJson entry becomes the body argument and transactionID becomes
					// the second argument.
					if(values.has("originalJson")) {
						body = values.getString("originalJson");
					}
					if(values.has("transactionID")) {
						googlePlayInfoString = values.getString("transactionID");
					}

                	// Unlike every other follow-up here, this one is created with
                	// retryUntilSuccess set to true.
                	CreateLicenseByInAppSubscription createLicenseByInAppSubscription = new CreateLicenseByInAppSubscription(true, body, googlePlayInfoString, jobID);
                    createLicenseByInAppSubscription.serviceDelegate = serviceDelegate;
                    createLicenseByInAppSubscription.excute();
                }
                if (purpose.equals("com.pelsavio.start.CreateAccountRequest")) {
					// Logs only the key names of values, not their contents; names() is null for
					// an empty object, which prints as null.
					Log.e(TAG, "CreateAccountRequest values = " + values.names());
					String emailString = "";
					String passwordString = "";
					String firstNameString = "";
					String lastNameString = "";
					String phoneString = "";
					String countryIdString = "";
					String subscribeFlagString = "";

					if(values.has("email")) {
						emailString = values.getString("email");
					}
					if(values.has("password")) {
						passwordString = values.getString("password");
					}
					if(values.has("firstName")) {
						firstNameString = values.getString("firstName");
					}
					if(values.has("lastName")) {
						lastNameString = values.getString("lastName");
					}
					if(values.has("phone")) {
						phoneString = values.getString("phone");
					}
					if(values.has("countryId")) {
						countryIdString = values.getString("countryId");
					}
					if(values.has("subscribeFlag")) {
						subscribeFlagString = values.getString("subscribeFlag");
					}

                	CreateAccountRequest createAccountRequest = new CreateAccountRequest(false, emailString, passwordString, firstNameString, lastNameString, phoneString,
                			countryIdString, subscribeFlagString, jobID);
                    createAccountRequest.serviceDelegate = serviceDelegate;
                    createAccountRequest.excute();
                }
                if (purpose.equals("com.pelsavio.start.SignOutQueryByEmailAndPwdRequest")) {
                	String emailString = "";
					if(values.has("email")) {
						emailString = values.getString("email");
					}

                	String passwordString = "";
					// This purpose reads the password under the key pwd, while
					// CreateAccountRequest reads it under password.
					if(values.has("pwd")) {
						passwordString = values.getString("pwd");
					}
                	SignOutQueryByEmailAndPwdRequest signOutQueryByEmailAndPwdRequest = new SignOutQueryByEmailAndPwdRequest(false, emailString, passwordString, jobID);
                    signOutQueryByEmailAndPwdRequest.serviceDelegate = serviceDelegate;
                    signOutQueryByEmailAndPwdRequest.excute();
                }
                if (purpose.equals("com.pelsavio.start.SendEmailRequest")) {
                	// The keys email_type_name, transfer_device_name and licenseString map in that
                	// order to the three SendEmailRequest arguments.
                	String emailTypeNameStereng = "";
					if(values.has("email_type_name")) {
						emailTypeNameStereng = values.getString("email_type_name");
					}
                	String transferDeviceNameStereng = "";
					if(values.has("transfer_device_name")) {
						transferDeviceNameStereng = values.getString("transfer_device_name");
					}
					String licenseString = "";
					if(values.has("licenseString")) {
						licenseString = values.getString("licenseString");
					}

					SendEmailRequest sendEmailRequest  = new SendEmailRequest(false, emailTypeNameStereng, transferDeviceNameStereng, licenseString, jobID);
                    sendEmailRequest.serviceDelegate = serviceDelegate;
                    sendEmailRequest.excute();
                }
				break;

			default:
				Log.e(TAG, "OmegaManagerRequest HTTP error code: " + statusCode);
				throw new ServiceErrorException(statusCode);
		}
		
		// Returns the status as text; only 201 reaches this line, so the result is always "201".
		strBack = String.valueOf(statusCode);
		return strBack;
	}
	

}
