/*
 * Sends account credentials to the GetAuthKey endpoint and, on a zero response code, stores the
 * returned auth key, account ID and account. They go into either the login or the non-login slot,
 * as chosen by loginPurpose. The constructor fixes the broadcast actions and URL and attaches the
 * execution delegates. When the account is recognised as fake, it replaces the credentials with
 * values generated from the stored uid and pid. After a successful reply for a login,
 * processResponseBody runs a RegisterWithExistAccountRequest directly under the same jobID; in
 * every other successful case it deletes the job from the store.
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
 * As name indicated, call get auth key API
 */
@Deprecated
public class GetAuthKeyRequest extends UniAPI {
    public static final String TAG = ServiceConfig.makeLogTag(GetAuthKeyRequest.class);
    private String account = null;
    private String password = null;
    /**
     * Selects which stored slot the store* calls write to, and whether a
     * register-with-existing-account job follows a successful reply.
     */
    private boolean loginPurpose = true;
    /**
     * Becomes true only when the service instance exists at construction and the given account is
     * a fake one. genRequestString then refuses to run while a login already exists.
     */
    private boolean isFakeLogin = false;

    public GetAuthKeyRequest(Boolean isRetryWhenPossible, String account, String password, Boolean loginPurpose, String jobID) {
        // The second base argument is the negation of isRetryWhenPossible, so exactly one of the
        // first two flags is true.
        super(isRetryWhenPossible,
                !isRetryWhenPossible,
                true,
                "com.pelsavio.start.GetAuthKeyRequest",
                "com.pelsavio.GetAuthKeyRequest.succ",
                "com.pelsavio.GetAuthKeyRequest.erro",
                ServiceConfig.HTTP_UNI_URL + "GetAuthKey",
                jobID
        );
        this.account = account;
        this.password = password;
        this.loginPurpose = loginPurpose;

        recoverableErrorSet = ServiceConfig.EC_RECOVERABLE_ERROR_SET;
        exctuionDelegateList.add(new ExclusiveJobDelegate());
        // The service comes from a static reference that can be empty. When it is empty, the
        // fake-account check and the two checking delegates are skipped, so isFakeLogin stays
        // false.
        NetworkCommunicationService service = NetworkCommunicationService.mContext.get();
        if (service != null) {
            isFakeLogin = ServiceUtil.isFakeAccount(account);
            exctuionDelegateList.add(new CheckPidAndVidDelegate(service.getApplicationContext()));
            exctuionDelegateList.add(new CheckPremiumServiceDelegate(service.getApplicationContext()));
        }
        if (isFakeLogin) {
            Log.d(TAG, "Now is fake sign in");
            if (service != null) {
                // Fake credentials are rebuilt from the device's stored uid and pid, overwriting
                // the account and password the caller passed in.
                this.account = ServiceUtil.genFakeAccount(service.prefHelper.uid(), service.prefHelper.pid());
                this.password = ServiceUtil.genFakePassword(service.prefHelper.uid());
            }
        }
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        if (isFakeLogin) {
            // A fake sign-in fails with error 1010 when the job manager already reports a login,
            // so a generated account does not replace an existing sign-in.
            if (NetworkJobManager.getInstance(serviceDelegate.getApplicationContext()).isLogin()) {
                Log.w(TAG, "already sign in with account, no need to fake sign in!");
                throw new ServiceErrorException(1010);
            }
        }

        ServiceUtil.beforeSignIn();

        Map<String, String> map = new HashMap<String, String>();
        map.put("Account", account);
        map.put("Password", password);
        map.put("ProjectCode", serviceDelegate.getString(R.string.project_code));
        String result = ProtocolJsonParser.genRequest(GetAuthKeyRequest.class, map);
        Log.d(TAG, "get authkEy request");
        return result;
    }

    @Override
    protected String processResponseBody(String responseBody) throws JSONException,
            ResponseDecodingException, ServiceErrorException,
            UnsupportedEncodingException, IOException {
        ProtocolJsonParser.GetAuthKeyResponse response = ProtocolJsonParser.parseResponse
                (ProtocolJsonParser.GetAuthKeyResponse.class, responseBody);
        String responseCode = response.responseCode;
        // A zero code counts as success only if AuthKey and AccountID are both non-empty. If
        // either is missing, a ServiceErrorException is built from the response code.
        if (responseCode.equals("0")) {
            if (response.AuthKey == null || response.AuthKey.isEmpty()) {
                Log.e(TAG, "Get Auth error! response AuthKey isEmpty");
                int errorCode = Integer.parseInt(responseCode);
                throw new ServiceErrorException(errorCode);
            }
            if (response.AccountID == null || response.AccountID.isEmpty()) {
                Log.e(TAG, "Get Auth error! response AccountID isEmpty ");
                int errorCode = Integer.parseInt(responseCode);
                throw new ServiceErrorException(errorCode);
            }
            // All three values go to the slot chosen by loginPurpose. The account stored is the
            // one actually sent, which is the generated one for a fake login.
            storeAuthKey(loginPurpose, response.AuthKey);
            storeAccountId(loginPurpose, response.AccountID);
            storeAccount(loginPurpose, account);


            Log.d(TAG, "job " + jobID + " for login " + loginPurpose);
            // For a login whose job is not cancelled, registration continues in a non-retrying
            // RegisterWithExistAccountRequest that reuses this jobID, intent actions and service
            // delegate, and runs in-line through internalExcute. Otherwise the job record is
            // removed here.
            if (loginPurpose && !serviceDelegate.jobStore.isCancelJob(jobID)) {
                HTTPPostJob job = new RegisterWithExistAccountRequest(false, true, jobID);
                job.onSuccessIntentAction = this.onSuccessIntentAction;
                job.onErrorIntentAction = this.onErrorIntentAction;
                job.serviceDelegate = this.serviceDelegate;
                job.internalExcute();
            } else {
                serviceDelegate.jobStore.deleteJob(jobID);
            }
            NetworkJobManager.getInstance(serviceDelegate.getApplicationContext());
        } else {
            // A non-zero code is parsed and thrown. A non-numeric code makes parseInt throw
            // NumberFormatException instead.
            Log.e(TAG, "Get Auth error! " + responseCode + " " + response.responseError);
            int errorCode = Integer.parseInt(responseCode);
            throw new ServiceErrorException(errorCode);
        }

        return responseCode;
    }
}
