package com.pelsavio.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.amazonaws.regions.Regions;
import com.pelsavio.model.maven.LicenseRequestModelV2;
import com.pelsavio.model.maven.LicenseResponseModelV2;
import com.pelsavio.model.maven.LicenseUpdateModelV2;
import com.pelsavio.network.api.MavenslsClient;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Front of the network job layer for the rest of the app.
 *
 * The start methods store a job in JobStore and hand its start action to
 * NetworkCommunicationService, which builds the job class named by the action (JobFactory) from
 * the stored arguments: isRetryWhenPossible first, the job ID last. They return that job ID; the
 * result comes back as a "com.pelsavio.<Request>.succ" or ".erro" broadcast carrying it. Requests
 * to the OMEGA service need an access token first, so they are started as an OmegaManagerRequest
 * whose purpose names the request and whose JSON values carry its arguments.
 *
 * The license queries read what the jobs stored through PreferenceHelper.
 */
public class NetworkJobManager {
    public static final String TAG = ServiceConfig.makeLogTag(NetworkJobManager.class);

    private static final String JOB_ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom sRandom = new SecureRandom();

    private static NetworkJobManager mInstance = null;
    private static long sBackoffMs = ServiceConfig.INITIAL_BACKOFF;
    private static OkHttpClient sHttpClient = null;

    private final Context mContext;
    private final PreferenceHelper mPrefHelper;

    /** What started a job; it decides the suffix of the job ID. */
    public enum JobTrigType {
        UI, PUSH
    }

    /** Billing period of an auto-renew license, from the stored subscription plan ID. */
    public enum SubscriptionType {
        WEEK, MONTH, YEAR
    }

    /** Stored activate code types (GlobalConstraints.ACTIVATE_CODE_TYPE_GK and _AC). */
    public enum ActivateCodeType {
        GK, AC
    }

    /**
     * Constructor arguments of a job, travelling in the start intent (extra "job_run") and in
     * JobStore. Every element must be Serializable.
     */
    public static class JobArguments implements Serializable {
        private static final long serialVersionUID = 6217465307153282391L;

        public Object[] arguments;
    }

    /**
     * The license as PreferenceHelper stores it. expireDate is in seconds since the epoch, autoRenew
     * is "Y" or "N", bizType is "F" (full) or "T" (trial); a field that was not given is "".
     */
    public static class LicenseInformation implements Serializable {
        private static final long serialVersionUID = -3954811766417310514L;

        public String licenseID = "";
        public String key = "";
        public String licenseStatus = "";
        public String bizType = "";
        public String expireDate = "";
        public String autoRenew = "";
        public String remainingDays = "";
        public String expiryTimezone = "";
        public String refKey = "";
        // Only SetLicenseRequest fills this, with the purchase it set the license for.
        public String transactionID = "";

        public LicenseInformation(String licenseStatus, String bizType, String expireDate, String autoRenew) {
            this.licenseStatus = licenseStatus;
            this.bizType = bizType;
            this.expireDate = expireDate;
            this.autoRenew = autoRenew;
        }

        public LicenseInformation(String licenseStatus, String bizType, String expireDate, String autoRenew,
                                  String transactionID) {
            this(licenseStatus, bizType, expireDate, autoRenew);
            this.transactionID = transactionID;
        }

        public LicenseInformation(String licenseID, String key, String licenseStatus, String bizType,
                                  String expireDate, String autoRenew, String remainingDays,
                                  String expiryTimezone, String refKey) {
            this(licenseStatus, bizType, expireDate, autoRenew);
            this.licenseID = licenseID;
            this.key = key;
            this.remainingDays = remainingDays;
            this.expiryTimezone = expiryTimezone;
            this.refKey = refKey;
        }

        /**
         * Keyed by the preference names (ServiceConfig.LICENSE_ID, BIZ_TYPE, ...), as
         * PreferenceHelper.licenseStatus(String...) reads them. Keys not in the map stay "".
         */
        public LicenseInformation(Map<String, String> values) {
            licenseID = valueOf(values, ServiceConfig.LICENSE_ID);
            key = valueOf(values, ServiceConfig.LICENSE_KEY);
            licenseStatus = valueOf(values, ServiceConfig.LICENSE_STATUS);
            bizType = valueOf(values, ServiceConfig.BIZ_TYPE);
            expireDate = valueOf(values, ServiceConfig.EXPIREDATE);
            autoRenew = valueOf(values, ServiceConfig.AUTORENEW);
            remainingDays = valueOf(values, ServiceConfig.REMAINING_DAYS);
            expiryTimezone = valueOf(values, ServiceConfig.EXPIRY_TIMEZONE);
            refKey = valueOf(values, ServiceConfig.REF_KEY);
        }

        private static String valueOf(Map<String, String> values, String key) {
            String value = values.get(key);
            return value == null ? "" : value;
        }
    }

    /** Account data returned by ExtRegisterWithNewAccountRequest. */
    public static class NewAccountInformation implements Serializable {
        private static final long serialVersionUID = 2788231764523410874L;

        public String authKey;
        public String accountID;
        public String account;
        public String password;
        public String superKey;
        public String bizType;
        public String expireDate;
        public String autoRenew;

        public NewAccountInformation(String authKey, String accountID, String account, String password,
                                     String superKey, String bizType, String expireDate, String autoRenew) {
            this.authKey = authKey;
            this.accountID = accountID;
            this.account = account;
            this.password = password;
            this.superKey = superKey;
            this.bizType = bizType;
            this.expireDate = expireDate;
            this.autoRenew = autoRenew;
        }
    }

    /**
     * An OMEGA sku object, from the sku list or from a license's "sku". Missing text fields are "".
     */
    public static class skuObject implements Serializable {
        private static final long serialVersionUID = -5302264912385125637L;

        public String channel_id;
        public String channel_sku_id;
        public String key_type;
        public String license_type;
        public String license_unit;
        public int max_seats;

        public skuObject(JSONObject json) {
            channel_id = optString(json, "channel_id");
            channel_sku_id = optString(json, "channel_sku_id");
            key_type = optString(json, "key_type");
            license_type = optString(json, "license_type");
            license_unit = optString(json, "license_unit");
            max_seats = json.optInt("max_seats", 0);
        }
    }

    /**
     * An OMEGA license object. expiry_date is the server's value in milliseconds as text;
     * sku is null when the license carries none; used_seats is null when absent.
     */
    public static class LicenseObject {
        public String license_id;
        public String key;
        public String ref_key;
        public String status;
        public String vid;
        public boolean is_auto_renew;
        public String expiry_date;
        public String expiry_timezone;
        public String remaining_days;
        public skuObject sku;
        public JSONArray used_seats;

        public LicenseObject(JSONObject json) {
            license_id = optString(json, "license_id");
            key = optString(json, "key");
            ref_key = optString(json, "ref_key");
            status = optString(json, "status");
            vid = optString(json, "vid");
            is_auto_renew = json.optBoolean("is_auto_renew", false);
            expiry_date = optString(json, "expiry_date");
            expiry_timezone = optString(json, "expiry_timezone");
            remaining_days = optString(json, "remaining_days");
            JSONObject skuJson = json.optJSONObject("sku");
            sku = skuJson == null ? null : new skuObject(skuJson);
            used_seats = json.optJSONArray("used_seats");
        }
    }

    // JSON null reads as "" like a missing key, not as the text "null".
    private static String optString(JSONObject json, String name) {
        return json.isNull(name) ? "" : json.optString(name, "");
    }

    private NetworkJobManager(Context context) {
        mContext = context.getApplicationContext();
        mPrefHelper = PreferenceHelper.getInstance(mContext);
    }

    /**
     * Keeps only the application context, so any context may be passed.
     */
    public static synchronized NetworkJobManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NetworkJobManager(context);
        }
        return mInstance;
    }

    // ---- job IDs and retry backoff

    /**
     * Unique per start: time, JOB_ID_LEN random characters, and "_UI" or "_PUSH".
     */
    public static String genJobID(JobTrigType trigType) {
        StringBuilder jobID = new StringBuilder(String.valueOf(System.currentTimeMillis()));
        jobID.append('_');
        for (int i = 0; i < ServiceConfig.JOB_ID_LEN; i++) {
            jobID.append(JOB_ID_CHARS.charAt(sRandom.nextInt(JOB_ID_CHARS.length())));
        }
        jobID.append(trigType == JobTrigType.PUSH ? ServiceConfig.PUSHJOB : ServiceConfig.UIJOB);
        return jobID.toString();
    }

    /**
     * Returns the delay for the next retry alarm and doubles it for the one after, up to
     * MAXIUM_BACKOFF. A successful request resets it.
     */
    public static synchronized long getBackoffMs() {
        long backoff = sBackoffMs;
        sBackoffMs = Math.min(sBackoffMs * 2, ServiceConfig.MAXIUM_BACKOFF);
        return backoff;
    }

    public static synchronized void resetBackoffMs() {
        sBackoffMs = ServiceConfig.INITIAL_BACKOFF;
    }

    // ---- starting jobs

    /**
     * Stores the job and hands it to the service, the way NetworkCommunicationService.
     * storeAndExcuteJob does inside the service. The service runs only jobs found in the store.
     */
    private String storeAndStartJob(String jobType, Object... jobArguments) {
        String jobID = (String) jobArguments[jobArguments.length - 1];
        JobArguments arguments = new JobArguments();
        arguments.arguments = jobArguments;

        JobStore jobStore = JobStore.getInstance(mContext);
        synchronized (jobStore) {
            jobStore.sureOpen(mContext);
            if (ServiceConfig.SINGLE_JOB_SET.contains(jobType)) {
                jobStore.filterJobs(jobType);
            }
            jobStore.storeJob(jobID, jobType, ServiceConfig.STATUS_INITIAL, arguments);
        }

        Log.d(TAG, "start job " + jobID + " for " + jobType);
        Intent intent = new Intent(jobType);
        intent.putExtra(ServiceConfig.INTENT_JOB_RUN, arguments);
        NetworkCommunicationService.enqueueWork(mContext, intent);
        return jobID;
    }

    private String startJob(String jobType, boolean isRetry, Object... arguments) {
        Object[] jobArguments = new Object[arguments.length + 2];
        jobArguments[0] = isRetry;
        System.arraycopy(arguments, 0, jobArguments, 1, arguments.length);
        jobArguments[jobArguments.length - 1] = genJobID(JobTrigType.UI);
        return storeAndStartJob(jobType, jobArguments);
    }

    /**
     * OmegaManagerRequest fetches the access token and then runs the request named by purpose,
     * reading its arguments from values under the keys it expects.
     */
    private String startOmegaJob(boolean isRetry, String purpose, Map<String, String> values) {
        if (values == null) {
            return startJob(ServiceConfig.JOB_START_OMEGA_MANAGER_REQUEST_INTENT, isRetry, purpose);
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> value : values.entrySet()) {
            // A null value is left out, which the request reads as "".
            if (value.getValue() != null) {
                try {
                    json.put(value.getKey(), value.getValue());
                } catch (org.json.JSONException e) {
                    Log.e(TAG, "Can not put " + value.getKey(), e);
                }
            }
        }
        return startJob(ServiceConfig.JOB_START_OMEGA_MANAGER_REQUEST_INTENT, isRetry, purpose, json.toString());
    }

    public String startGetLicense(boolean isRetry) {
        return startJob(ServiceConfig.JOB_START_GET_LICENSE_REQUEST_INTENT, isRetry);
    }

    public String startSetLicense(boolean isRetry, String subkey, String transactionID, int transactionCategory,
                                  String productID, String transactionType, String receiptData) {
        return startJob(ServiceConfig.JOB_START_SET_LICENSE_REQUEST_INTENT, isRetry, subkey, transactionID,
                Integer.valueOf(transactionCategory), productID, transactionType, receiptData);
    }

    /**
     * Device trial: signs in with the account generated from this device's uid and pid.
     */
    public String startFakeSignIn(boolean isRetry) {
        String uid = mPrefHelper.uid();
        String account = ServiceUtil.genFakeAccount(uid, mPrefHelper.pid());
        String password = ServiceUtil.genFakePassword(uid);
        return startJob(ServiceConfig.JOB_START_GET_AUTHKEY_FOR_DEVICE_TRAIL_REQUEST_INTENT, isRetry,
                account, password, Boolean.TRUE);
    }

    public String startGetTellusSession(boolean isRetry) {
        return startJob(ServiceConfig.JOB_START_MUP_GET_TELLUS_SESSION_REQUEST_INTENT, isRetry);
    }

    public String startGetCredentialByClienToken(boolean isRetry, String clientToken) {
        return startJob("com.pelsavio.start.GetCredentialByClienToken", isRetry, clientToken);
    }

    public String startSetCredentialByApplicationID(boolean isRetry, String credentialID) {
        return startJob("com.pelsavio.start.SetCredentialByApplicationID", isRetry, credentialID);
    }

    public String startDeleteCredentialByCredentialID(boolean isRetry, String credentialID) {
        return startJob("com.pelsavio.start.DeleteCredentialByCredentialID", isRetry, credentialID);
    }

    /**
     * The licences of the stored account that can move to this device; the result is the whole
     * ExtGetTransferLicenseListResponse.
     */
    public String startExtGetTransferLicenseList(boolean isRetry) {
        return startJob("com.pelsavio.start.ExtGetTransferLicenseListRequest", isRetry, Boolean.FALSE);
    }

    public String startExtTransferLicense(boolean isRetry, String uniqueID, String sn, String licenseGUID,
                                          String pid, String vid, String transferType, String salesItemSubID) {
        return startJob("com.pelsavio.start.ExtTransferLicenseRequest", isRetry, uniqueID, sn, licenseGUID, pid, vid,
                transferType, salesItemSubID);
    }

    public String startSyncAppDeviceInfo(boolean isRetry) {
        return startOmegaJob(isRetry, ServiceConfig.JOB_START_SYNC_APP_DEVICE_INFO_REQUEST_INTENT, null);
    }

    /**
     * The result is the array of skuObject on sale.
     */
    public String startGetAllSKUs(boolean isRetry) {
        return startOmegaJob(isRetry, ServiceConfig.JOB_START_GET_ALL_SKUS_REQUEST_INTENT, null);
    }

    public String SigninTrialLicense(boolean isRetry, String consumerAccountID) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("consumer_account_id", consumerAccountID);
        return startOmegaJob(isRetry, ServiceConfig.JOB_START_SIGN_IN_TRAIL_LICENSE_REQUEST_INTENT, values);
    }

    public String QueryTransferLicensesbyCAID(boolean isRetry, String consumerAccountID) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("consumer_account_id", consumerAccountID);
        return startOmegaJob(isRetry, ServiceConfig.JOB_START_QUERY_TRANSFER_LICENSE_BY_CAID_REQUEST_INTENT, values);
    }

    public String QueryAccountInfoByConsumerAccountID(boolean isRetry, String consumerAccountID, String accessToken) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("consumer_account_id", consumerAccountID);
        values.put("access_token", accessToken);
        return startOmegaJob(isRetry,
                ServiceConfig.JOB_START_QUERY_ACCOUNT_INFO_BY_CONSUMER_ACCOUNT_ID_REQUEST_INTENT, values);
    }

    public String SignOutFromSeatByDeviceIDRequest(boolean isRetry, String deviceID) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("device_id", deviceID);
        return startOmegaJob(isRetry, ServiceConfig.JOB_START_SIGN_OUT_FROM_SEAT_BY_DEVICE_ID_REQUEST_INTENT, values);
    }

    public String SignOutQueryByEmailAndPwdRequest(boolean isRetry, String email, String password) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("email", email);
        values.put("pwd", password);
        return startOmegaJob(isRetry, ServiceConfig.JOB_START_SIGN_OUT_QUERY_BY_EMAIL_AND_PWD_REQUEST_INTENT, values);
    }

    public String UseFullLicenseOnSeatRequest(boolean isRetry, String licenseID) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("license_id", licenseID);
        return startOmegaJob(isRetry, ServiceConfig.JOB_START_USE_FULL_LICENSE_ON_SEAT_REQUEST_INTENT, values);
    }

    public String SendEmailRequest(boolean isRetry, String emailTypeName, String transferDeviceName,
                                   String licenseString) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("email_type_name", emailTypeName);
        values.put("transfer_device_name", transferDeviceName);
        values.put("licenseString", licenseString);
        return startOmegaJob(isRetry, ServiceConfig.JOB_START_SEND_EMAIL_REQUEST_INTENT, values);
    }

    public String CreateLicenseByInAppSubscription(boolean isRetry, String originalJson, String transactionID) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("originalJson", originalJson);
        values.put("transactionID", transactionID);
        return startOmegaJob(isRetry, ServiceConfig.JOB_START_CREATE_LICENSE_BY_IN_APP_SUBCRIPTION_INTENT, values);
    }

    /**
     * Reports a PMAC feedback URL (message viewed or clicked) with a GET; the answer is only
     * logged.
     */
    public void sendResponseUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid response url " + url);
            return;
        }
        httpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "send response url failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "send response url: " + response.code());
                response.close();
            }
        });
    }

    private static synchronized OkHttpClient httpClient() {
        if (sHttpClient == null) {
            sHttpClient = new OkHttpClient();
        }
        return sHttpClient;
    }

    /**
     * Registers this device's license with the VPN license service (POST), or updates the
     * registration when isUpdate (PUT). Runs on the io scheduler and emits whether the service
     * accepted it.
     */
    public Observable<Boolean> invokeMavenV2(boolean isUpdate, String caller) {
        return Observable.fromCallable(() -> {
            MavenslsClient client = buildMavenClient();
            LicenseInformation license = getLicenseStatus();
            String deviceId = mPrefHelper.uid();
            String pid = pid();
            Long expirationTime = parseLong(license.expireDate);
            Integer enableStatus = isUnexpiredFullLicense() ? 1 : 0;
            Set<String> dataCenters = mPrefHelper.getDCDataset();
            String[] dataCenterArray = dataCenters == null ? null : dataCenters.toArray(new String[0]);

            LicenseResponseModelV2 response;
            if (isUpdate) {
                LicenseUpdateModelV2 body = new LicenseUpdateModelV2();
                body.setAccountId(emptyToNull(mPrefHelper.hashedAccount()));
                body.setLicenseType(emptyToNull(license.bizType));
                if (expirationTime != null) {
                    body.setExpirationDate(expirationTime);
                }
                body.setEnableStatus(enableStatus);
                body.setCaid(emptyToNull(mPrefHelper.getConsumerAccountID()));
                body.setLicense_sn(emptyToNull(license.key));
                body.setDatacenters(dataCenterArray);
                Log.d(TAG, caller + " invokeMavenV2 update " + body);
                response = client.apiV2VpnLicensesUpdate(body, pid, deviceId);
            } else {
                LicenseRequestModelV2 body = new LicenseRequestModelV2();
                body.setAccountId(emptyToNull(mPrefHelper.hashedAccount()));
                body.setDeviceId(deviceId);
                body.setLicenseType(emptyToNull(license.bizType));
                if (expirationTime != null) {
                    body.setExpirationDate(expirationTime);
                }
                body.setEnableStatus(enableStatus);
                body.setReplaceDeviceId(emptyToNull(mPrefHelper.getReplaceDeviceId()));
                body.setProductId(pid);
                body.setReplacePid(emptyToNull(mPrefHelper.getReplacePID()));
                body.setCaid(emptyToNull(mPrefHelper.getConsumerAccountID()));
                body.setLicense_sn(emptyToNull(license.key));
                body.setDatacenters(dataCenterArray);
                Log.d(TAG, caller + " invokeMavenV2 register " + body);
                response = client.apiV2VpnLicensesPost(body);
            }

            boolean accepted = response != null && response.getYamatoResponse() != null
                    && response.getYamatoResponse().getMessage() != null
                    && response.getYamatoResponse().isOk();
            Log.d(TAG, caller + " invokeMavenV2 result " + accepted);
            return accepted;
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Built like the log upload client in AutoFeedbackModule: Cognito credentials of the maven
     * pool, the maven endpoint, and the region of the release type.
     */
    private MavenslsClient buildMavenClient() {
        Regions region = GlobalConstraints.getConsumerReleaseType() == GlobalConstraints.JP_VERSION
                ? Regions.AP_NORTHEAST_1 : Regions.US_WEST_2;
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                mContext, mContext.getString(R.string.maven_pool_id), region);
        ApiClientFactory builder = new ApiClientFactory().credentialsProvider(credentialsProvider)
                .endpoint(mContext.getString(R.string.maven_endpoint));
        builder.region(region.getName());
        return builder.build(MavenslsClient.class);
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static Long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- account and license state

    public String pid() {
        return mPrefHelper.pid();
    }

    public String vid() {
        return mPrefHelper.vid();
    }

    public String getAccount() {
        return mPrefHelper.account();
    }

    public void setAccount(String account) {
        mPrefHelper.setAccount(account);
    }

    public void setSuperKey(String superKey) {
        mPrefHelper.setSuperKey(superKey);
    }

    public void updateAuthKey(String authKey) {
        mPrefHelper.updateAuthKey(authKey);
    }

    /**
     * Signed in with a real account: registration finished (sign-out and an invalid auth key clear
     * it) and the stored account is not a generated one.
     */
    public boolean isLogin() {
        String account = mPrefHelper.account();
        return mPrefHelper.isFinishRegister() && !TextUtils.isEmpty(account)
                && !ServiceUtil.isFakeAccount(account);
    }

    /**
     * Signed in with the account generated for the device trial.
     */
    public boolean isLoginWithFakeAccount() {
        String account = mPrefHelper.account();
        return mPrefHelper.isFinishRegister() && !TextUtils.isEmpty(account)
                && ServiceUtil.isFakeAccount(account);
    }

    /**
     * Signed in with any account, real or generated, so the device is known to the server.
     */
    public boolean isLogin4Eariler() {
        return isLogin() || isLoginWithFakeAccount();
    }

    public LicenseInformation getLicenseStatus() {
        return mPrefHelper.licenseStatus();
    }

    /**
     * Reads only the given preference keys (ServiceConfig.EXPIREDATE, BIZ_TYPE, ...).
     */
    public LicenseInformation getLicenseStatus(String... keys) {
        return mPrefHelper.licenseStatus(keys);
    }

    public String getBizType() {
        return mPrefHelper.licenseStatus(ServiceConfig.BIZ_TYPE).bizType;
    }

    /**
     * Seconds since the epoch, as text; "" when no license is stored.
     */
    public String getExpireDate() {
        return mPrefHelper.licenseStatus(ServiceConfig.EXPIREDATE).expireDate;
    }

    /**
     * The server's remaining days, "0" when none is stored.
     */
    public String getRemainDays() {
        return mPrefHelper.licenseStatusRemainDays();
    }

    public boolean isTrial() {
        return ServiceConfig.BIZTYPE_TRIAL.equals(getBizType());
    }

    public boolean isAutoRenew() {
        return "Y".equals(mPrefHelper.licenseStatusAutoRenew());
    }

    /**
     * A full license whose expiry date is still ahead. No stored license, or an expiry date that
     * is not a number, is not one.
     */
    public boolean isUnexpiredFullLicense() {
        LicenseInformation license = mPrefHelper.licenseStatus(ServiceConfig.BIZ_TYPE, ServiceConfig.EXPIREDATE);
        if (!ServiceConfig.BIZTYPE_FULL.equals(license.bizType)) {
            return false;
        }
        Long expireSeconds = parseLong(license.expireDate);
        return expireSeconds != null && expireSeconds * 1000L > System.currentTimeMillis();
    }

    /**
     * Licenses of the ISP (CESSP) releases, which the ISP provides and renews.
     */
    public boolean isCESSP() {
        return GlobalConstraints.isISPVersion();
    }

    /**
     * An expired user whose license the ISP renews cannot renew in the app, so no in-app purchase
     * is offered.
     */
    public boolean blockShowIAP4ExpireUser() {
        return isCESSP();
    }

    /**
     * Whether to offer renewal: not when in-app purchase is blocked, and not for an auto-renew
     * license that has not expired, since it renews by itself.
     */
    public boolean isShowRenew(boolean isAutoRenew, boolean isExpired) {
        if (blockShowIAP4ExpireUser()) {
            return false;
        }
        return isExpired || !isAutoRenew;
    }

    /**
     * From the subscription plan ID stored for auto-renew licenses: "8" weekly, "3" monthly,
     * "4" yearly; null for any other plan.
     */
    public SubscriptionType getSubscription() {
        String planID = mPrefHelper.subscriptionPlanID();
        if ("8".equals(planID)) {
            return SubscriptionType.WEEK;
        } else if ("3".equals(planID)) {
            return SubscriptionType.MONTH;
        } else if ("4".equals(planID)) {
            return SubscriptionType.YEAR;
        }
        return null;
    }

    /**
     * null when the stored type is neither GK nor AC.
     */
    public ActivateCodeType getActivateCodeType() {
        String type = mPrefHelper.activateCodeType();
        if (GlobalConstraints.ACTIVATE_CODE_TYPE_GK.equals(type)) {
            return ActivateCodeType.GK;
        } else if (GlobalConstraints.ACTIVATE_CODE_TYPE_AC.equals(type)) {
            return ActivateCodeType.AC;
        }
        return null;
    }

    public boolean isTranserable() {
        return mPrefHelper.isTranserable();
    }

    public boolean isHaveLDPPremiumService() {
        return mPrefHelper.isHaveLDPPremiumService();
    }

    public boolean isOpenHelpInWebview() {
        return mPrefHelper.isOpenHelpInWebview();
    }
}
