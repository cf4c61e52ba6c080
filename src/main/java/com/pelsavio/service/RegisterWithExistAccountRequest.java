/*
 * Deprecated job that registers the device with an existing account. It posts an auth key, account
 * ID and device details, then saves the license data that comes back. The isFromLogin flag chooses
 * which stored credentials are read and written, and which success and error action names the job
 * uses. On success, the login flow runs a GetLicenseRequest directly with the same actions and
 * delegate. The startup flow instead deletes this job and starts the license fetch through
 * NetworkJobManager.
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
public class RegisterWithExistAccountRequest extends UniAPI {
    public static final String TAG = ServiceConfig
            .makeLogTag(RegisterWithExistAccountRequest.class);

    // the job is called from login function in UI since user try to login.

    private boolean isFromLogin = true;

    public RegisterWithExistAccountRequest(Boolean isRetryWhenPossible,
                                           Boolean isFromLogin, String jobID) {
        // The second argument is always the negation of isRetryWhenPossible. When isFromLogin is
        // false, the GetLicenseRequest action names are used instead of the GetAuthKeyRequest
        // ones.
        super(
                isRetryWhenPossible,
                !isRetryWhenPossible,
                true,
                "com.pelsavio.start.RegisterWithExistAccountRequest",

                (isFromLogin) ? "com.pelsavio.GetAuthKeyRequest.succ"
                        : "com.pelsavio.GetLicenseRequest.succ",
                (isFromLogin) ? "com.pelsavio.GetAuthKeyRequest.erro"
                        : "com.pelsavio.GetLicenseRequest.erro",
                ServiceConfig.HTTP_UNI_URL + "RegisterWithExistAccount", jobID);
        this.isFromLogin = isFromLogin;
    }

    /**
     * This constructor ignores authKey and accountID and leaves isFromLogin at its default of
     * true. genRequestString therefore reads the login-side values and the login success path
     * runs.
     */
    public RegisterWithExistAccountRequest(Boolean isRetryWhenPossible,
                                           String authKey, String accountID, String jobID) {
        super(
                isRetryWhenPossible,
                !isRetryWhenPossible,
                true,
                "com.pelsavio.start.RegisterWithExistAccountRequest",
                "com.pelsavio.GetAuthKeyRequest.succ",
                "com.pelsavio.GetAuthKeyRequest.erro",
                ServiceConfig.HTTP_UNI_URL + "RegisterWithExistAccount", jobID);
    }

    @Override
    protected String genRequestString() throws JSONException,
            ServiceErrorException {
        String authKey = getAuthKey(isFromLogin);
        String accountID = getAccountId(isFromLogin);
        // If either value is empty, the job fails with code 1010 before any request body is built.
        if (authKey.equals("") || accountID.equals("")) {
            Log.e(TAG,
                    "No authKey or accountID to register with account!");
            throw new ServiceErrorException(1010);
        }
        Map<String, String> reqObjHash = new HashMap<String, String>();
        reqObjHash.put("AuthKey", authKey);
        reqObjHash.put("AccountID", accountID);
        // PID and VID come from the same isFromLogin choice as the key, so all identity fields in
        // one request come from one source.
        reqObjHash.put("PID", getPid(isFromLogin));
        reqObjHash.put("VID", getVid(isFromLogin));
        reqObjHash.put("UniqueID", serviceDelegate.prefHelper.uid());
        reqObjHash.put("Locale", serviceDelegate.prefHelper.locale());
        reqObjHash.put("Model", serviceDelegate.prefHelper.model());
        reqObjHash.put("APPVER", VersionInfo.getFullVerString());
        // IAPAccount is always sent as an empty string.
        reqObjHash.put("IAPAccount", "");
        reqObjHash.put("DeviceCountryIso", Utils.getCountryCodeFromSimCard(serviceDelegate.getApplicationContext()));
        reqObjHash.put("ProjectCode", serviceDelegate.getString(R.string.project_code));

        String requestStr = ProtocolJsonParser.genRequest(
                RegisterWithExistAccountRequest.class,
                reqObjHash);
        Log.d(TAG,
                "Register With Exist Account request is sending!");
        return requestStr;
    }

    @Override
    protected String processResponseBody(String responseStr)
            throws JSONException, ResponseDecodingException,
            ServiceErrorException, IOException {
        // process response body specific json string, here is process result
        ProtocolJsonParser.RegisterWithExistAccountResponse getLicenseInfoResponseStrObj = ProtocolJsonParser
                .parseResponse(
                        ProtocolJsonParser.RegisterWithExistAccountResponse.class,
                        responseStr);
        String result = getLicenseInfoResponseStrObj.responseCode;
        // Only the code "0" counts as success. Any other value is logged and thrown as a
        // ServiceErrorException with that number, except 95000507, which returns normally with the
        // code as its result.
        if (result.equals("0")) {
            NetworkJobManager.LicenseInformation info = new NetworkJobManager.LicenseInformation(
                    getLicenseInfoResponseStrObj.LicenseStatus,
                    getLicenseInfoResponseStrObj.BizType,
                    getLicenseInfoResponseStrObj.ExpireDate,
                    getLicenseInfoResponseStrObj.AutoRenew);
            // The license data, PID, VID, grace period and auth key are all stored before the
            // follow-up license request below is built and run.
            storeLicenseInfo(isFromLogin, info);
            storePid(isFromLogin, getLicenseInfoResponseStrObj.UpdatedPID);
            storeVid(isFromLogin, getLicenseInfoResponseStrObj.UpdatedVID);
            storeGracePeriodEndDate(isFromLogin, getLicenseInfoResponseStrObj.GracePeriodEndDate);
            updateAuthKey(isFromLogin, getLicenseInfoResponseStrObj.UpdatedAuthKey);
            // A missing SuperKey is only logged; the other values stored above are kept.
            if (null != getLicenseInfoResponseStrObj.SuperKey) {
                storeSuperKey(isFromLogin,
                        getLicenseInfoResponseStrObj.SuperKey);
            } else {
                Log.e(TAG,
                        "The superkey is null when registerWithExistAccount");
            }
            storeIsTransferable(isFromLogin , getLicenseInfoResponseStrObj.IsTransferable);
            if (isFromLogin) {
                // for login, the request will restart here.
                HTTPPostJob httpRestartGetLicense = new GetLicenseRequest(
                        isRetryWhenPossible, true, this.jobID);
                // The follow-up reuses this jobID and copies this job's action names and delegate
                // before internalExcute runs it.
                httpRestartGetLicense.onErrorIntentAction = onErrorIntentAction;
                httpRestartGetLicense.onSuccessIntentAction = onSuccessIntentAction;
                httpRestartGetLicense.serviceDelegate = serviceDelegate;
                httpRestartGetLicense.internalExcute();
            } else {
                // only delete and go and restart for startup
                serviceDelegate.jobStore.deleteJob(this.jobID);
                // On the startup path, this job's stored entry is removed first, then a fresh
                // license fetch is started with false as its argument.
                NetworkJobManager.getInstance(
                        serviceDelegate.getApplicationContext())
                        .startGetLicense(false);
            }
            // registration succeeded, so clear the no-registration-info flag
            if (serviceDelegate.prefHelper.meetNoRegInfoError()) {
                serviceDelegate.prefHelper.setMeetNoRegInfoError(false);
            }
        } else {
            Log.e(TAG,
                    "Register With Exist Account error! " + result + " "
                            + getLicenseInfoResponseStrObj.responseError);
            if (Integer.parseInt(result) != 95000507) {
                throw new ServiceErrorException(Integer.parseInt(result));
            }
        }
        return result;
    }
}
