/*
 * Sends the stored account ID, auth key and device details to the GetLicense endpoint, then
 * records the returned license state and account details. When the three-argument constructor gets
 * isFromLogin true, the job reports through the GetAuthKey broadcast actions, so a check made
 * during sign-in completes the login flow. The two-argument constructor uses the license actions
 * and leaves isFromLogin false. genRequestString calls Signout.signout and fails with 1010 when
 * either credential is empty. processResponseBody stores each field into the slot that isFromLogin
 * selects, then either reports success and deletes the job, or, for a login, finishes sign-in,
 * first starting a set-license job if a purchase subkey is stored.
 */
package com.pelsavio.service;

import android.text.TextUtils;

import com.pelsavio.SettingPage.Signout;
import com.pelsavio.license.LicenseManager;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@Deprecated
public class GetLicenseRequest extends UniAPI {
    public static final String TAG = ServiceConfig.makeLogTag(GetLicenseRequest.class);
    /**
     * Picks the slot that the get* helpers read and the store* helpers write, and whether
     * processResponseBody runs the sign-in completion steps.
     */
    private boolean isFromLogin = false;

    public GetLicenseRequest(Boolean isRetryWhenPossible, Boolean isFromLogin, String jobID) {
        super(isRetryWhenPossible,
                !isRetryWhenPossible,
                true,
                "com.pelsavio.start.GetLicenseRequest",
                isFromLogin ? "com.pelsavio.GetAuthKeyRequest.succ" : "com.pelsavio.GetLicenseRequest.succ",
                isFromLogin ? "com.pelsavio.GetAuthKeyRequest.erro" : "com.pelsavio.GetLicenseRequest.erro",
                ServiceConfig.HTTP_UNI_URL + "GetLicense",
                jobID
        );
        this.isFromLogin = isFromLogin;
    }

    public GetLicenseRequest(Boolean isRetryWhenPossible, String jobID) {
        super(isRetryWhenPossible,
                !isRetryWhenPossible,
                true,
                "com.pelsavio.start.GetLicenseRequest",
                "com.pelsavio.GetLicenseRequest.succ",
                "com.pelsavio.GetLicenseRequest.erro",
                ServiceConfig.HTTP_UNI_URL + "GetLicense",
                jobID
        );
        isFromLogin = false;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        String authKey = getAuthKey(isFromLogin);

        String accountID = getAccountId(isFromLogin);
        // An empty auth key or account ID calls Signout.signout with the application context from
        // Global before the job fails with error 1010, so no request body is built.
        if (authKey.equals("") || accountID.equals("")) {
            Log.e(TAG, "No authKey or accountID to check license!");
            Signout.signout(Global.get(AppKeys.KeyAppContext), false);

            throw new ServiceErrorException(1010);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("AccountID", accountID);
        map.put("AuthKey", authKey);
        map.put("PID", getPid(isFromLogin));
        map.put("VID", getVid(isFromLogin));
        map.put("UniqueID", serviceDelegate.prefHelper.uid());
        map.put("Locale", serviceDelegate.prefHelper.locale());
        map.put("Model", serviceDelegate.prefHelper.model());
        map.put("APPVER", VersionInfo.getFullVerString());
        map.put("CID", serviceDelegate.getString(R.string.url_parameter_CID_INAPP_value));
        map.put("IAPAccount", "");
        map.put("ProjectCode", serviceDelegate.getString(R.string.project_code));

        String result = ProtocolJsonParser.genRequest(this.getClass(), map);
        Log.d(TAG, "AccountID:" + accountID);
        Log.d(TAG, "PID:" + getPid(isFromLogin));
        Log.d(TAG, "VID:" + getVid(isFromLogin));
        Log.d(TAG, "UniqueID:" + serviceDelegate.prefHelper.uid());
        Log.d(TAG, "Locale:" + serviceDelegate.prefHelper.locale());
        return result;
    }

    @Override
    protected String processResponseBody(String responseBody) throws JSONException,
            ResponseDecodingException, ServiceErrorException,
            UnsupportedEncodingException, IOException {
        ProtocolJsonParser.GetLicenseResponse response =
                ProtocolJsonParser.parseResponse(ProtocolJsonParser.GetLicenseResponse.class, responseBody);
        String responseCode = response.responseCode;

        Log.d(TAG, response.toString());
        if (responseCode.equals("0")) {
            // The previously stored license is read before anything is overwritten, because the
            // bizType comparison and the expire-date fallback below need the old values.
            NetworkJobManager.LicenseInformation previousLicenseInfo
                    = (NetworkJobManager.LicenseInformation) LicenseManager.getLicenseStatus(Global.get(AppKeys.KeyAppContext));
            Log.d(TAG, previousLicenseInfo.bizType);
            NetworkJobManager.LicenseInformation licenseInfo = new NetworkJobManager.LicenseInformation
                    (response.LicenseStatus, response.BizType, response.ExpireDate, response.AutoRenew);


            // Only buy truesecure version will have change detection
            if (response.BizType.equals("T")) {
                // Astd => trueSecure

                if (previousLicenseInfo.bizType.equals("F")) {
                    // store to prefhelper
                    serviceDelegate.prefHelper.setLicenseChange(true);
                }

                // if server response nothing, we will always use local store information
                if (response.ExpireDate.equals("")) {
                    licenseInfo = new NetworkJobManager.LicenseInformation
                            (response.LicenseStatus, response.BizType, previousLicenseInfo.expireDate, response.AutoRenew);
                }
            }


            // Each store call writes to the login or normal slot according to isFromLogin. The EOL
            // and EOS flags below are cleared on every successful response, whatever the slot.
            storeLicenseInfo(isFromLogin, licenseInfo);
            JobResult<NetworkJobManager.LicenseInformation> result = new JobResult<NetworkJobManager.LicenseInformation>();
            result.result = licenseInfo;
            storeIsTransferable(isFromLogin, response.IsTransferable);

            // not EOL/EOS
            serviceDelegate.prefHelper.setEOL(false);
            serviceDelegate.prefHelper.setEOS(false);
            storeInAppPurchase(isFromLogin, response.InAppPurchase);
            // Takes the server's UpdatedAuthKey, and below UpdatedPID and UpdatedVID, in place of
            // the values this request sent.
            updateAuthKey(isFromLogin, response.UpdatedAuthKey);
            storeSerial(isFromLogin, response.AvailableTMMSLicense, response.AvailableTiLicense);
            storeAccount(isFromLogin, response.Account);
            storePid(isFromLogin, response.UpdatedPID);
            storeVid(isFromLogin, response.UpdatedVID);
            storeGracePeriodEndDate(isFromLogin, response.GracePeriodEndDate);
            storeIsHaveLDPPremiumService(isFromLogin, response.PremiumService);
            storeSubscriptionPlanID(isFromLogin, response.SubscriptionPlanID);
            storeActivateCodeType(isFromLogin, response.ActivateCodeType);
            storeDisplayName(isFromLogin, response.DisplayName);

            // Outside a login, success carries the new license info and the job record is deleted
            // straight away.
            if (!isFromLogin) {
                onSuccess(result);
                serviceDelegate.jobStore.deleteJob(jobID);
            } else {
                Log.d(TAG, "job " + jobID + " for login " + isFromLogin);

                // A fake account skips registration: the finish-register flag is set directly,
                // afterSignIn runs and success is reported.
                if (ServiceUtil.isFakeAccount(response.Account)) {
                    storeIsFinishRegister(isFromLogin, true);   // for fake account, no need to register. so just set this flag here.
                    ServiceUtil.afterSignIn(serviceDelegate.prefHelper, serviceDelegate.getApplicationContext());
                    onSuccess(result);
                } else {
                    Log.d(TAG, "Sign with normal account");
                    // When a purchase subkey is stored, setup is marked completed and
                    // startSetLicense gets the stored purchase fields before sign-in is finished
                    // and success is reported.
                    if (!TextUtils.isEmpty(serviceDelegate.prefHelper.getPurchaseSubkey())) {
                        serviceDelegate.prefHelper.setupAccountCompeted(true);
                        Log.d(TAG, "After sign in success, call set license request");
                        NetworkJobManager.getInstance(serviceDelegate.getApplicationContext()).startSetLicense(true,
                                serviceDelegate.prefHelper.getPurchaseSubkey(),
                                serviceDelegate.prefHelper.getPurchaseTransactionID(),
                                serviceDelegate.prefHelper.gettransactionCategory(),
                                serviceDelegate.prefHelper.getproductID(),
                                serviceDelegate.prefHelper.gettransactionType(),
                                serviceDelegate.prefHelper.getreceiptData());
                    }
                    storeIsFinishRegister(isFromLogin, true);
                    ServiceUtil.afterSignIn(serviceDelegate.prefHelper, serviceDelegate.getApplicationContext());
                    onSuccess(result);

                    // not fake account, will call sign in. maybe need set license.

                    if (!TextUtils.isEmpty(serviceDelegate.prefHelper.getPurchaseTransactionID())) {

                        if (!ServiceUtil.isFakeAccount(response.Account)) {
                            Log.d(TAG, "Need set license after sign in");
                        }
                    }
                }
                // Reached for both fake and normal accounts, so the job record is removed once the
                // sign-in steps have run.
                serviceDelegate.jobStore.deleteJob(jobID);
            }

            Log.d(TAG, "finished getlicense");
        } else {
            Log.e(TAG, "Get license error! " + responseCode + " " + response.responseError);
            // Error 95000507 is not thrown: the method returns the code without storing anything,
            // calling onSuccess or deleting the job. Any other non-zero code is thrown.
            int errorCode = Integer.parseInt(responseCode);

            if (errorCode != 95000507) {
                throw new ServiceErrorException(errorCode);
            }
        }

        return responseCode;
    }
}
