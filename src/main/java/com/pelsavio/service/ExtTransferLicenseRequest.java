/*
 * Asks the server to move a license from the given transferee record to this device. It
 * authenticates with the auth key and hashed account already stored. genRequestString stops with
 * error 1010 before any request when either credential is missing. Otherwise it sends device
 * values together with the TransfereeInfo_ fields. On code "0", processResponseBody saves the
 * license and the replaced device's ID and PID, and reacts to any PID/VID change. It then
 * refreshes the auth key, starts a license fetch, broadcasts the license and deletes the stored
 * job. Code 95000507 also deletes the job without throwing, and every other code throws
 * ServiceErrorException.
 */
package com.pelsavio.service;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@Deprecated
public class ExtTransferLicenseRequest extends UniAPI{

	public static final String TAG = ServiceConfig.makeLogTag(ExtTransferLicenseRequest.class);
	
	/**
	 * These "" defaults are always replaced by the constructor arguments, so each field holds
	 * whatever the caller passed, null included.
	 */
	private String TransfereeInfo_UniqueID = "";
	private String TransfereeInfo_SN = "";
	private String TransfereeInfo_GUID = "";
	private String TransfereeInfo_PID= "";
	private String TransfereeInfo_VID = "";
	private String TransfereeInfo_TransferType = "";
	private String TransfereeInfo_SalesItemSubID = "";
	
	public ExtTransferLicenseRequest(Boolean isRetryWhenPossible,
			String transfereeInfo_UniqueID, String transfereeInfo_SN,
			String transfereeInfo_GUID, String transfereeInfo_PID,
			String transfereeInfo_VID, String transfereeInfo_TransferType,
			String transfereeInfo_SalesItemSubID, String jobID) {
		super(isRetryWhenPossible, !isRetryWhenPossible, true,
				"com.pelsavio.start.ExtTransferLicenseRequest",
				"com.pelsavio.start.ExtTransferLicenseRequest.succ",
				"com.pelsavio.start.ExtTransferLicenseRequest.erro",
				ServiceConfig.HTTP_UNI_URL+"ExtTransferLicense", jobID);
		
		this.TransfereeInfo_UniqueID = transfereeInfo_UniqueID;
		this.TransfereeInfo_SN = transfereeInfo_SN;
		this.TransfereeInfo_GUID = transfereeInfo_GUID;
		this.TransfereeInfo_PID = transfereeInfo_PID;
		this.TransfereeInfo_VID = transfereeInfo_VID;
		this.TransfereeInfo_TransferType = transfereeInfo_TransferType;
		this.TransfereeInfo_SalesItemSubID = transfereeInfo_SalesItemSubID;
	}

	@Override
	protected String genRequestString() throws JSONException,
			ServiceErrorException {
		String authKey = serviceDelegate.prefHelper.authKey();
		String accountID = serviceDelegate.prefHelper.hashedAccount();
		// The request needs both a stored auth key and a hashed account. If either is null or
		// empty, error 1010 is thrown and nothing is sent.
		if (TextUtils.isEmpty(authKey) || TextUtils.isEmpty(accountID)) {
			/**
			 * the local account has not yet been retrieved
			 */
			Log.e(TAG, "No authKey or accountID to ExtGetTransferLicenseListRequest!");
			throw new ServiceErrorException(1010);
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("AccountID", accountID);
		params.put("AuthKey", authKey);

		params.put("PID", serviceDelegate.prefHelper.pid());
		params.put("VID", serviceDelegate.prefHelper.vid());

		params.put("Locale", serviceDelegate.prefHelper.locale());
		params.put("UniqueID", serviceDelegate.prefHelper.uid());
		params.put("Model", serviceDelegate.prefHelper.model());
		params.put("APPVER", VersionInfo.getFullVerString());
		params.put("IAPAccount", "");
		
		params.put("ProjectCode", serviceDelegate.getString(R.string.project_code));
		
		// Each transferee value is sent under a key starting with TransfereeInfo_. The GUID field
		// goes out under TransfereeInfo_LicenseGUID, not TransfereeInfo_GUID.
		params.put("TransfereeInfo_"+"UniqueID", TransfereeInfo_UniqueID);
		params.put("TransfereeInfo_"+"SN", TransfereeInfo_SN);
		params.put("TransfereeInfo_"+"LicenseGUID", TransfereeInfo_GUID);
		params.put("TransfereeInfo_"+"PID", TransfereeInfo_PID);
		params.put("TransfereeInfo_"+"VID", TransfereeInfo_VID);
		params.put("TransfereeInfo_"+"TransferType", TransfereeInfo_TransferType);
		params.put("TransfereeInfo_"+"SalesItemSubID", TransfereeInfo_SalesItemSubID);

		String req = ProtocolJsonParser.genRequest(getClass(), params);
		Log.d(TAG, "ExtTransferLicenseRequest is send!");
		return req;
	}

	@Override
	protected String processResponseBody(String body) throws JSONException,
			ResponseDecodingException, ServiceErrorException,
			UnsupportedEncodingException, IOException {
		ProtocolJsonParser.ExtTransferLicenseResponse resp = ProtocolJsonParser.parseResponse(
				ProtocolJsonParser.ExtTransferLicenseResponse.class, body);
		String responseCode = resp.responseCode;
		if (responseCode.equals("0")) {						
			Context appContext = serviceDelegate.getApplicationContext();
			NetworkJobManager manager = NetworkJobManager.getInstance(appContext);
			NetworkJobManager.LicenseInformation license = new NetworkJobManager.LicenseInformation("0", resp.BizType, resp.ExpireDate, resp.AutoRenew);
			
			serviceDelegate.prefHelper.setLicenseStatus(license);
			// The transferee's UniqueID and PID are saved as the replaced device's ID and PID.
			serviceDelegate.prefHelper.setReplaceDeviceId(TransfereeInfo_UniqueID);
			serviceDelegate.prefHelper.setReplacePID(TransfereeInfo_PID);			
			serviceDelegate.prefHelper.setHashedAccount(resp.AccountID);
			// The super key is set through the manager, while the other values above are written
			// to prefHelper directly.
			manager.setSuperKey(resp.SuperKey);				

			// The current PID and VID are read before any update, so the comparison below checks
			// the old values against the ones the server returned.
			String currentPID =  manager.pid();
			String currentVID =  manager.vid();
				
			if(ServiceUtil.pidOrVidChange(currentPID, currentVID, resp.UpdatedPID, resp.UpdatedVID))
			{
				// The last argument tells onPidOrVidChange whether the PID itself changed, as
				// opposed to only the VID.
				ServiceUtil.onPidOrVidChange(resp.UpdatedPID, resp.UpdatedVID ,manager, appContext, ServiceUtil.pidChange(currentPID, resp.UpdatedPID));				
			}
		
			// The auth key is replaced only when the response carries a non-empty one. Otherwise
			// the stored key stays.
			if(!TextUtils.isEmpty(resp.AuthKey))
				manager.updateAuthKey(resp.AuthKey);				

			// A license fetch is started right after the transfer so that the full license state
			// is loaded.
			manager.startGetLicense(true);
			
			JobResult<NetworkJobManager.LicenseInformation> ret = new JobResult<NetworkJobManager.LicenseInformation>();
			// Only the license is set on this result, and its jobID is left unset.
			ret.result = license;
			/**
			 * broadcast the success result
			 */
			onSuccess(ret);							
			// The stored job is removed after the success broadcast, so a finished transfer is not
			// run again.
			serviceDelegate.jobStore.deleteJob(jobID);
			Log.d(TAG, "finished ExtTransferLicenseRequest");
		} else {
			Log.e(TAG, "ExtTransferLicenseRequest error! " + responseCode + " "
					+ resp.responseError);
			
			int error = Integer.parseInt(responseCode);	
			switch(error)
			{
				// Code 95000507 is treated as final: the job is deleted, nothing is thrown, and
				// the code is returned.
				case 95000507:
					serviceDelegate.jobStore.deleteJob(jobID);
					break;
				default:
					/**
					 * throw the exception, parent will deal with it
					 */
					
					throw new ServiceErrorException(error);					
			}
						
		}
		// Returns "0" after a success or "95000507" after that handled error. Every other code has
		// already thrown.
		return responseCode;
	}

}
