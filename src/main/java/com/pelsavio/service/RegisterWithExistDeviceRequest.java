/*
 * Registers this device against an existing account and stores the license data the server
 * returns. The isFromLogin flag picks the success and error actions passed to UniAPI, and it also
 * picks which stored credential set the inherited get and store helpers read and write. When the
 * response code is zero, the login path chains straight into a GetLicenseRequest that reuses this
 * job's ID, intent actions and service delegate. The other path deletes this job and asks
 * NetworkJobManager to start a license fetch.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@Deprecated
public class RegisterWithExistDeviceRequest extends UniAPI {
	public static final String TAG = ServiceConfig.makeLogTag(RegisterWithExistAccountRequest.class);
	
	/**
	 * Defaults to true, and the constructor that takes authKey and accountID never assigns it, so
	 * requests built that way always take the login path.
	 */
	private boolean isFromLogin = true;
	
	public RegisterWithExistDeviceRequest(Boolean isRetryWhenPossible, Boolean isFromLogin, String jobID) {
		// The second flag is always the negation of the first. The success and error actions
		// follow isFromLogin: false yields the GetLicenseRequest.succ and GetLicenseRequest.erro
		// actions.
		super(isRetryWhenPossible, !isRetryWhenPossible, true,
				"com.pelsavio.start.RegisterWithExistDeviceRequest",
				isFromLogin ? "com.pelsavio.GetAuthKeyForDeviceTrialRequest.succ"
						: "com.pelsavio.GetLicenseRequest.succ",
				isFromLogin ? "com.pelsavio.GetAuthKeyForDeviceTrialRequest.erro"
						: "com.pelsavio.GetLicenseRequest.erro",
				ServiceConfig.HTTP_UNI_URL + "RegisterWithExistDevice", jobID);

		this.isFromLogin = isFromLogin;
	}
	
	public RegisterWithExistDeviceRequest(Boolean isRetryWhenPossible, String authKey, String accountID, String jobID) {
		super(isRetryWhenPossible, !isRetryWhenPossible, true, 
				"com.pelsavio.start.RegisterWithExistDeviceRequest", 
				"com.pelsavio.GetAuthKeyForDeviceTrialRequest.succ", 
				"com.pelsavio.GetAuthKeyForDeviceTrialRequest.erro", 
				ServiceConfig.HTTP_UNI_URL + "RegisterWithExistDevice", jobID);
	}

	@Override
	protected String genRequestString() throws JSONException,
			ServiceErrorException {
		String authKey = getAuthKey(isFromLogin);
		String accountID = getAccountId(isFromLogin);	
		// Either credential being empty stops the request with service error 1010 before any
		// parameters are built.
		if (authKey.equals("") || accountID.equals("")) {
			Log.e(TAG, "No authKey or accountID to register with account!");
			throw new ServiceErrorException(1010);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("AuthKey", authKey);
		params.put("AccountID", accountID);
		params.put("PID", getPid(isFromLogin));
		params.put("VID", getVid(isFromLogin));	
		params.put("UniqueID", serviceDelegate.prefHelper.uid());
		params.put("Locale", serviceDelegate.prefHelper.locale());	
		params.put("Model", serviceDelegate.prefHelper.model());
		
        params.put("APPVER", VersionInfo.getFullVerString());
		
		// here we make it as empty string
		params.put("IAPAccount", "");
		// Get the Country code from sim card
		String countryCode = Utils.getCountryCodeFromSimCard(serviceDelegate.getApplicationContext());
		params.put("DeviceCountryIso", countryCode);
		// get project code and put it
        String projectCode = serviceDelegate.getString(R.string.project_code);
        params.put("ProjectCode", projectCode);
		
		String requestString = ProtocolJsonParser.genRequest(RegisterWithExistDeviceRequest.class, params);
		Log.d(TAG, "Register With Exist device request is generated");
		return requestString;
	}

	@Override
	protected String processResponseBody(String result) throws JSONException,
			ResponseDecodingException, ServiceErrorException, IOException {
		ProtocolJsonParser.RegisterWithExistDeviceResponse response = 
				ProtocolJsonParser.parseResponse(ProtocolJsonParser.RegisterWithExistDeviceResponse.class, result);
		String responseCode = response.responseCode;
		
		// The code is compared as a string, so only exactly "0" counts as success.
		if (responseCode.equals("0")) {
			NetworkJobManager.LicenseInformation licenseInfo = new NetworkJobManager.LicenseInformation(
					response.LicenseStatus, response.BizType,
					response.ExpireDate, "N");
			
			// License, PID, VID and grace period are written through the same isFromLogin
			// selection that genRequestString used to read the credentials.
			storeLicenseInfo(isFromLogin, licenseInfo);
			storePid(isFromLogin, response.UpdatedPID);
			storeVid(isFromLogin, response.UpdatedVID);
			storeGracePeriodEndDate(isFromLogin, response.GracePeriodEndDate);
			if (response.SuperKey != null) {
				storeSuperKey(isFromLogin, response.SuperKey);
			} else {
				Log.e(TAG, "The superkey is null when RegisterWithExistDevice");
			}

			if (isFromLogin) {
				// The chained request gets this job's intent actions and delegate, so its outcome
				// is broadcast under the same job ID and actions; internalExcute is then called on
				// it.
				HTTPPostJob request = new GetLicenseRequest(isRetryWhenPossible, 
						true, jobID);
				request.onErrorIntentAction = this.onErrorIntentAction;
				request.onSuccessIntentAction = this.onSuccessIntentAction;
				request.serviceDelegate = this.serviceDelegate;
				request.internalExcute();
			} else {
				serviceDelegate.jobStore.deleteJob(jobID);
				NetworkJobManager.getInstance(serviceDelegate
						.getApplicationContext()).startGetLicense(false);
			}
			
			// A successful registration clears a previously recorded no-registration-info error
			// flag.
			if (serviceDelegate.prefHelper.meetNoRegInfoError() ) {
				serviceDelegate.prefHelper.setMeetNoRegInfoError(false);			
			}
		} else {
			Log.e(TAG, "RegisterWithExistDevice error! " + responseCode + " "
					+ response.responseError);
			// A non-numeric code makes Integer.parseInt throw NumberFormatException out of this
			// method.
			int errorCode = Integer.parseInt(responseCode);
			
			// Every other non-zero code is thrown as ServiceErrorException. For 95000507 nothing
			// is stored, and the code is returned just like a success code.
			if(errorCode != 95000507) { 
				throw new ServiceErrorException(errorCode);
			}
		}

		return responseCode;
	}

}
