/*
 * Sends a new-account registration and, when the server accepts it, saves the returned account and
 * license data on the device. The constructor keeps the user's details. genRequestString merges
 * those details with device values read from serviceDelegate.prefHelper and serializes them with
 * ProtocolJsonParser.genRequest. processResponseBody parses the reply with
 * ProtocolJsonParser.parseResponse. On code "0" it writes the license and credentials to
 * preferences and may start a set-license job. It then broadcasts a NewAccountInformation result
 * through onSuccess. Any other code becomes a ServiceErrorException for the parent class to
 * handle.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@Deprecated
public class ExtRegisterWithNewAccountRequest extends HTTPPostJob{

	public static final String TAG = ServiceConfig
			.makeLogTag(ExtRegisterWithNewAccountRequest.class);
	
	private String mClientID;
	private String mClientToken;
	private String mEmail;
	private String mPassword;
	private String mFirstName;
	private String mLastName;
	private String mPhone;
	private String mCountryId;
	private String mSubscribeFlag;
	
	public ExtRegisterWithNewAccountRequest(Boolean isRetryWhenPossible, String CliendID,
			String ClientToken, String Email, String Password,
			String FirstName, String LastName, String Phone, String CountryId,
			String subscribeFlag,String jobID) {
		// The retry flag is passed as given and again negated, followed by three action strings
		// ending in .succ and .erro. The endpoint is HTTP_UNI_URL followed by the method name.
		super(isRetryWhenPossible, !isRetryWhenPossible, true,
				"com.pelsavio.start.ExtRegisterWithNewAccountRequest",
				"com.pelsavio.start.ExtRegisterWithNewAccountRequest.succ", 
				"com.pelsavio.start.ExtRegisterWithNewAccountRequest.erro", 
				ServiceConfig.HTTP_UNI_URL+"ExtRegisterWithNewAccount",jobID);
		this.mClientID = CliendID;
		this.mClientToken = ClientToken;
		this.mEmail = Email;
		this.mPassword = Password;
		this.mFirstName = FirstName;
		this.mLastName = LastName;
		mPhone = Phone;
		mCountryId = CountryId;
		mSubscribeFlag = subscribeFlag;
	}

	@Override
	protected String genRequestString() throws JSONException,
			ServiceErrorException {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("ClientID", mClientID);
		params.put("ClientToken", mClientToken);
		params.put("ActivateCode", serviceDelegate.getResources().getString(R.string.url_parameter_SN_value));
		params.put("PID", serviceDelegate.prefHelper.pid());
		params.put("VID", serviceDelegate.prefHelper.vid());
		params.put("UniqueID", serviceDelegate.prefHelper.uid());
		params.put("Locale", serviceDelegate.prefHelper.locale());
		params.put("Model", serviceDelegate.prefHelper.model());
		params.put("APPVER", VersionInfo.getFullVerString());
		params.put("IAPAccount", "");
		
		params.put("Email", mEmail);
		params.put("Password", mPassword);
		params.put("FirstName", mFirstName);
		params.put("LastName", mLastName);
		
		params.put("ProjectCode", serviceDelegate.getString(R.string.project_code));

		// The phone is sent only when it is neither null nor empty, so the server never gets an
		// empty AdditionalData_Phone.
		if(!TextUtils.isEmpty(mPhone))
		{
			params.put("AdditionalData_Phone", mPhone);
		}
				
		// Country ID and subscribe flag never go out together, and a non-empty country ID wins.
		// With CountryId "" and subscribeFlag "1", only AdditionalData_SubscribeFlag=1 is sent.
		// With CountryId set, the flag is dropped even when it has a value.
		if(!TextUtils.isEmpty(mCountryId))
			params.put("AdditionalData_CountryID", mCountryId);		
		else
			params.put("AdditionalData_SubscribeFlag", mSubscribeFlag);

		String req = ProtocolJsonParser.genRequest(getClass(), params);
		Log.e(TAG,"RegisterWithNewAccountRequest");
		return req;
	}

	@Override
	protected String processResponseBody(String body) throws JSONException,
			ResponseDecodingException, ServiceErrorException,
			UnsupportedEncodingException, IOException {
		ProtocolJsonParser.ExtRegisterWithNewAccountResponse resp = ProtocolJsonParser.parseResponse(
				ProtocolJsonParser.ExtRegisterWithNewAccountResponse.class, body);
		String responseCode = resp.responseCode;
		Log.d(TAG, resp.toString());
		if (responseCode.equals("0")) {
			// The first field of the license status is fixed at "0" here, and the other three
			// fields come straight from the response.
			NetworkJobManager.LicenseInformation license = new NetworkJobManager.LicenseInformation(
					"0", resp.BizType,
					resp.ExpireDate, resp.AutoRenew);
			serviceDelegate.prefHelper.setLicenseStatus(license);
			serviceDelegate.prefHelper.setAuthKey(resp.AuthKey);
			serviceDelegate.prefHelper.setHashedAccount(resp.AccountID);
			serviceDelegate.prefHelper.setAccount(resp.Account);
			serviceDelegate.prefHelper.setHashedPassword(resp.Password);
			serviceDelegate.prefHelper.setSuperKey(resp.SuperKey);
			// The setup flag is set only after every credential above is stored, so anything
			// reading it sees a complete account.
			serviceDelegate.prefHelper.setupAccountCompeted(true);
			
			Log.d(TAG, "getPurchaseSubkey:" + serviceDelegate.prefHelper.getPurchaseSubkey());
			// A purchase subkey saved earlier means a purchase is waiting. A set-license job is
			// then started with the stored transaction details so the purchase is applied to the
			// account that was just created.
			if(!TextUtils.isEmpty(serviceDelegate.prefHelper.getPurchaseSubkey()))
			{
				Log.d(TAG, "After create account success, call set license request");
				
				NetworkJobManager.getInstance(serviceDelegate.getApplicationContext()).startSetLicense(true, serviceDelegate.prefHelper.getPurchaseSubkey(), 
						serviceDelegate.prefHelper.getPurchaseTransactionID(), serviceDelegate.prefHelper.gettransactionCategory(),
						serviceDelegate.prefHelper.getproductID(), serviceDelegate.prefHelper.gettransactionType(), 
						serviceDelegate.prefHelper.getreceiptData());
			}
			NetworkJobManager.NewAccountInformation result = new NetworkJobManager.NewAccountInformation(
					resp.AuthKey, resp.AccountID, resp.Account, resp.Password,
					resp.SuperKey, resp.BizType, resp.ExpireDate,
					resp.AutoRenew);
			JobResult<NetworkJobManager.NewAccountInformation> ret = new JobResult<NetworkJobManager.NewAccountInformation>();
			ret.result = result;
			// The result carries this job's ID, so the success broadcast can be matched to the
			// request that started it.
			ret.jobID = jobID;
			/**
			 * broadcast the success result
			 */
			onSuccess(ret);			
 			
		} else {
			Log.e(TAG, "Check account Command error! " + responseCode + " "
					+ resp.responseError);
			/**
			 * throw the exception, parent will deal with it
			 */
			int error = Integer.parseInt(responseCode);
			throw new ServiceErrorException(error);
		}		
		// The success path returns null rather than the response code.
		return null;
	}

}
