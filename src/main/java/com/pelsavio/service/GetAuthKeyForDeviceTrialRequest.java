/*
 * Signs in with an account and password generated from the device's UID and PID, then stores the
 * auth key, account ID and account that result. The constructor adds execution delegates and swaps
 * the passed credentials for generated ones when the service instance is available.
 * genRequestString stops with error 1010 if an account is already logged in. When loginPurpose is
 * true, a good reply leads to a RegisterWithExistDeviceRequest under the same job ID unless the
 * job was cancelled. Otherwise the job is deleted.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Sign in passively with a generated account and get an authkey
 * 
 */
@Deprecated
public class GetAuthKeyForDeviceTrialRequest extends UniAPI {

	public static final String TAG = ServiceConfig
			.makeLogTag(GetAuthKeyForDeviceTrialRequest.class);

	private String account = null;
	private String password = null;
	private boolean loginPurpose = true;
	public GetAuthKeyForDeviceTrialRequest(Boolean isRetryWhenPossible,
			String account, String password,
			Boolean loginPurpose,
			String jobID) {

		super(
				isRetryWhenPossible,
				!isRetryWhenPossible,
				true,
				"com.pelsavio.start.GetAuthKeyForDeviceTrialRequest",
				"com.pelsavio.GetAuthKeyForDeviceTrialRequest.succ",
				"com.pelsavio.GetAuthKeyForDeviceTrialRequest.erro",
				ServiceConfig.HTTP_UNI_URL + "GetAuthKeyForDeviceTrial", jobID
				);

		this.account = account;
		this.password = password;
		this.loginPurpose = loginPurpose;
		// Which error codes count as recoverable comes from
		// ServiceConfig.EC_RECOVERABLE_ERROR_SET.
		recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
		
		// ExclusiveJobDelegate is always added. The PID/VID and premium-service delegates need an
		// application context, so they are added only when a service instance is available.
		exctuionDelegateList.add(new ExclusiveJobDelegate());
		// When no service instance is held, those two delegates are skipped and the account and
		// password passed in are kept as they are.
		NetworkCommunicationService contextHolder = NetworkCommunicationService.mContext.get();
		if(contextHolder != null)
		{
			exctuionDelegateList.add(new CheckPidAndVidDelegate(contextHolder.getApplicationContext()));
			exctuionDelegateList.add(new CheckPremiumServiceDelegate(contextHolder.getApplicationContext()));

			// The account is derived from both UID and PID, and the password from the UID alone.
			this.account = ServiceUtil.genFakeAccount(contextHolder.prefHelper.uid(),contextHolder.prefHelper.pid());
			this.password = ServiceUtil.genFakePassword(contextHolder.prefHelper.uid());
		}
		Log.d(TAG, "Now is fake sign in");		
	}

	/**
	 * @return The JSON representation of the send request.
	 * @throws ServiceErrorException
	 */
	@Override
	protected String genRequestString() throws JSONException,
			ServiceErrorException {
		
		NetworkJobManager manager  = NetworkJobManager.getInstance(serviceDelegate.getApplicationContext()); 
		// An existing login makes the request fail with 1010, so this generated sign-in never
		// replaces an account that is already signed in.
		if(manager.isLogin())		
		{
				Log.w(TAG, "already sign in with account, no need to fake sign in!");
				throw new ServiceErrorException(1010);
		}
		
		//As it is fake sign in, so add this function.
		ServiceUtil.beforeSignIn();
		
		Map<String, String> params = new HashMap<String, String>();
		Log.d(TAG, "Account:" + account); 
		params.put("Account", account);		
		params.put("Password", password);

		params.put("ProjectCode", serviceDelegate.getString(R.string.project_code));
		String req = ProtocolJsonParser.genRequest(
				GetAuthKeyForDeviceTrialRequest.class, params);
		Log.d(TAG, "get authkEy request");

		return req;
	}

	/**
	 * @param body
	 *            The HTTP body of the server's response.
	 */
	@Override
	protected String processResponseBody(String body) throws JSONException,
			ResponseDecodingException, ServiceErrorException,
			UnsupportedEncodingException, IOException {
		Log.d(TAG, "raw response of GetAuthkey is received.");
		ProtocolJsonParser.GetAuthKeyForDeviceTrialResponse resp = ProtocolJsonParser
				.parseResponse(
						ProtocolJsonParser.GetAuthKeyForDeviceTrialResponse.class,
						body);
		String responseCode = resp.responseCode;
		Log.d(TAG, resp.toString());
		if (responseCode.equals("0")) {
			// A "0" reply missing AuthKey or AccountID is still an error, carrying value 0.
			// Nothing is stored in that case.
			if (resp.AuthKey == null || resp.AuthKey.isEmpty()) {
				Log.e(TAG, "Get Auth error! response AuthKey isEmpty");
				int error = Integer.parseInt(responseCode);
				throw new ServiceErrorException(error);
			} else {
				if (resp.AccountID == null || resp.AccountID.isEmpty()) {
					Log.e(TAG, "Get Auth error! response AccountID isEmpty ");
					int error = Integer.parseInt(responseCode);
					throw new ServiceErrorException(error);
				}

				// store the new authKey
				storeAuthKey(loginPurpose, resp.AuthKey);
				// cache the account Id
				storeAccountId(loginPurpose, resp.AccountID);
				// The account stored is the one generated in the constructor, not a value from the
				// response.
				storeAccount(loginPurpose, this.account);
				Log.d(TAG, "job " + jobID + " for login " + loginPurpose);
				// Only a sign-in for login purposes continues to device registration. Otherwise
				// the keys are kept and the job is removed.
				if(loginPurpose)
				{
					if (!serviceDelegate.jobStore.isCancelJob(jobID)) {
						HTTPPostJob job = new RegisterWithExistDeviceRequest(
								false, true, jobID);
						job.onSuccessIntentAction = onSuccessIntentAction;
						job.onErrorIntentAction = onErrorIntentAction;
						job.serviceDelegate = serviceDelegate;
						job.internalExcute();
					} else {
						serviceDelegate.jobStore.deleteJob(jobID);
					}
				}
				else
				{
					serviceDelegate.jobStore.deleteJob(jobID);					
				}
					NetworkJobManager.getInstance(serviceDelegate
							.getApplicationContext());
			}
		} else {
			Log.e(TAG, "Get Auth error! " + responseCode + " "
					+ resp.responseError);
			/**
			 * throw the exception, parent will deal with it
			 */
			int error = Integer.parseInt(responseCode);
			throw new ServiceErrorException(error);
		}

		// This point is reached only on code "0", so the return value is always "0".
		return responseCode;
	}
}
