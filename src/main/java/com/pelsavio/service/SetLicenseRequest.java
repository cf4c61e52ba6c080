/*
 * Sends a purchase record to the SetLicense endpoint and applies the returned license to local
 * preferences. The record is the subkey, transaction details and receipt given to the constructor.
 * genRequestString combines these with the auth key, hashed account, PID and VID read from
 * prefHelper. processResponseBody clears the stored purchase info first and then branches on the
 * code. Zero updates the license, keys and flags and reports success; a listed duplicate-order
 * code reports success with an empty license and starts a license refresh; other codes except
 * 95000507 become ServiceErrorException. handleUnRecoverableError overrides the base handling to
 * broadcast the error number and drop the job.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.Utils;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@Deprecated
public class SetLicenseRequest extends UniAPI {
	public static final String TAG = ServiceConfig.makeLogTag(SetLicenseRequest.class);

	private String subkey;
	/**
	 * Sent as-is in the request and copied into the LicenseInformation reported on both success
	 * paths.
	 */
	private String transactionID = null;
	private int transactionCategory;
    private String productID = "";
	private  String transactionType = "";
	private  String receiptData = "";
	
	public SetLicenseRequest(Boolean isRetryWhenPossible, String subkey, String transactionID,
			Integer transactionCategory, String productID, String transactionType,
			String receiptData, String jobID) {
		super(isRetryWhenPossible, !isRetryWhenPossible, true, 
				"com.pelsavio.start.SetLicenseRequest", 
				"com.pelsavio.SetLicenseRequest.succ", 
				"com.pelsavio.SetLicenseRequest.erro", 
				ServiceConfig.HTTP_UNI_URL + "SetLicense", jobID);

		this.transactionID = transactionID;
		this.transactionCategory = transactionCategory;
		this.subkey = subkey;        
		this.productID = productID;
		this.transactionType = transactionType;
		this.receiptData = receiptData;
	}

	@Override
	protected String genRequestString() throws JSONException,
			ServiceErrorException {
		
		String authKey = serviceDelegate.prefHelper.authKey();
		String accountID = serviceDelegate.prefHelper.hashedAccount();
		// subkey is the only constructor field validated here; a null or empty subkey fails with
		// 1010 exactly like missing credentials.
		if (authKey.equals("") || accountID.equals("") || (subkey == null || "".equals(subkey))) {
			Log.e(TAG, "No authKey or accountID or sub equeals -1 to set license!");
			throw new ServiceErrorException(1010);
		}

		ensureRealAccountMode(false);

		Map<String, String> params = new HashMap<String, String>();
		params.put("AccountID", accountID);
		params.put("AuthKey", authKey);
		params.put("PID", serviceDelegate.prefHelper.pid());
		params.put("VID", serviceDelegate.prefHelper.vid());
		// subkey is known to be non-null and non-empty at this point, so String.valueOf returns it
		// unchanged.
		params.put("SUB", String.valueOf(subkey));
		params.put("UniqueID", serviceDelegate.prefHelper.uid());
		params.put("Locale", serviceDelegate.prefHelper.locale());
		params.put("APPVER", VersionInfo.getFullVerString());
		params.put("TransactionID", transactionID);
		// The int category goes out as decimal text, e.g. 2 becomes "2".
		params.put("TransactionCategory", String.valueOf(transactionCategory));
		params.put("IAPAccount", "");
		
		// get project code and put it
        String projectCode = serviceDelegate.getString(R.string.project_code);
        params.put("ProjectCode", projectCode);
        
        // The running package name is sent next to the store product, transaction type, platform
        // and receipt; UserID is always sent empty.
        String packageName = serviceDelegate.getApplicationContext().getPackageName();
        params.put("AdditionalData_PackageName", packageName);
        params.put("AdditionalData_ProductID", productID);
        params.put("AdditionalData_TransactionType", transactionType);
        params.put("AdditionalData_Platform", Utils.getPlatform());
        params.put("AdditionalData_ReceiptData", receiptData);
        params.put("AdditionalData_UserID", "");
        
		String requestString = ProtocolJsonParser.genRequest(getClass(), params);
		Log.d(TAG, "Set license request is send!");
		return requestString;
	}

	@Override
	protected String processResponseBody(String result)
			throws ResponseDecodingException, ServiceErrorException {
		ProtocolJsonParser.SetLicenseResponse response = 
				ProtocolJsonParser.parseResponse(ProtocolJsonParser.SetLicenseResponse.class, result);
		String responseCode = response.responseCode;
		//Clean purchase info whether set license succeeds or fails
        int responseCodeInt = -1;
        try {
            responseCodeInt = Integer.parseInt(responseCode);
        } catch (Exception e) {
            // ignore
        }
        cleanPurchaseInfo();
        if (responseCodeInt == 0) {   // success
			NetworkJobManager.LicenseInformation licenseInfo = new NetworkJobManager.LicenseInformation(
					response.LicenseStatus, response.BizType,
					response.ExpireDate, response.AutoRenew,
					transactionID);
			
			// Unlike the duplicate branch, this license carries the response's status, type,
			// expiry and AutoRenew values together with this request's transactionID.
			serviceDelegate.prefHelper.setLicenseStatus(licenseInfo);
			
			@SuppressWarnings({ "rawtypes", "unchecked" })
			JobResult<NetworkJobManager.LicenseInformation> jobResult = new JobResult();
			jobResult.result = licenseInfo;
			jobResult.jobID = this.jobID;

			// The EOL and EOS flags are reset, while the expire-soon and expired notice flags in
			// SharedFileControl are set to true further down.
			serviceDelegate.prefHelper.setEOL(false);
			serviceDelegate.prefHelper.setEOS(false);
			serviceDelegate.prefHelper.setIsTranserable(response.IsTransferable);
			
			serviceDelegate.prefHelper.updateAuthKey(response.UpdatedAuthKey);
			serviceDelegate.prefHelper.setPID(response.UpdatedPID);
			serviceDelegate.prefHelper.setVID(response.UpdatedVID);
			serviceDelegate.prefHelper.setGracePeriodEndDate(response.GracePeriodEndDate);
			serviceDelegate.prefHelper.setHaveLDPPremiumService(response.PremiumService);
			serviceDelegate.prefHelper.setSubscriptionPlanID(response.SubscriptionPlanID);
			SharedFileControl.setNeedShowExpireSoon(true);
			SharedFileControl.setNeedShowExpired(true);
			
			// onSuccess is called only after every preference write, and deleteJob only after
			// onSuccess.
			onSuccess(jobResult);

			Log.d(TAG, "finished setlicense");
			serviceDelegate.jobStore.deleteJob(jobID);
		} else if( responseCodeInt == 98000009 ||
		        responseCodeInt == 98000023 ||
		        responseCodeInt == 95000626 ) {
			//Duplicate order: report success with an empty license and the transaction ID
			Log.e(TAG, "Set license failed due to duplicate google order: " + transactionID);
			@SuppressWarnings({ "rawtypes", "unchecked" })
			JobResult<NetworkJobManager.LicenseInformation> jobResult = new JobResult();
			// Every field except transactionID is empty, so the reported result identifies only
			// the transaction.
			NetworkJobManager.LicenseInformation licenseInfo = new NetworkJobManager.LicenseInformation("", "","","", transactionID);
			jobResult.result = licenseInfo;
			jobResult.jobID = this.jobID;
			//Fetch the current license from the server
			NetworkJobManager.getInstance(serviceDelegate.getApplicationContext()).startGetLicense(true);
			onSuccess(jobResult);
			serviceDelegate.jobStore.deleteJob(jobID);
		} else {
			Log.e(TAG, "Set license error! " + responseCode + " "
					+ response.responseError);

			// For 95000507 the code is returned without throwing and without deleting the job,
			// unlike both success branches.
			if(responseCodeInt != 95000507) { 
				throw new ServiceErrorException(responseCodeInt);
			}
		}

		return responseCode;
	}

	/**
	 * Nothing is cleared when the stored purchase transaction ID is empty, even if other purchase
	 * fields hold values. Otherwise all six purchase fields are reset, with the category set to 0.
	 */
	private void cleanPurchaseInfo() {
	    Log.d(TAG, "Clean purchase info");
	    if (TextUtils.isEmpty(serviceDelegate.prefHelper.getPurchaseTransactionID())) {
	        //There was no purchase info, do not need to clean it.
	        return;
	    }
        serviceDelegate.prefHelper.setPurchaseSubkey("");
        serviceDelegate.prefHelper.setPurchaseTransactionID("");
        serviceDelegate.prefHelper.settransactionCategory(0);
        serviceDelegate.prefHelper.setproductID("");
        serviceDelegate.prefHelper.settransactionType("");
        serviceDelegate.prefHelper.setreceiptData("");
	}

    /**
     * Sends the error broadcast and deletes the job.
     */
    @Override
    protected void handleUnRecoverableError(int errno) {
        // The result carries the error number instead of a license, and the broadcast goes out
        // before the job is deleted.
        Log.w(TAG, "handling unrecoverable error for job " + jobID);

        @SuppressWarnings({ "rawtypes", "unchecked" })
        JobResult<Integer> jobResult = new JobResult<Integer>();
        jobResult.result = errno;
        jobResult.jobID = this.jobID;

        sendErrorBroadCast(jobResult);
        serviceDelegate.jobStore.deleteJob(jobID);
    }
}
