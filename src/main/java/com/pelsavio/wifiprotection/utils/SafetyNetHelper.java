/*
 * Decides whether the app should run in "SafetyNet mode" by checking a cached access token against
 * a remote service and then asking that service for the account's recovery status.
 * checkSafetyNetMode hands back a LiveData right away and does the two blocking HTTP GETs on a
 * one-off worker thread. The worker always posts exactly one result and records progress in
 * preferences: it saves the token when it is valid and sets the skip flag once the service says to
 * leave the mode. A later call with that flag set returns the default result without any network
 * traffic. The token is cached in a static field across calls, and telemetry events mark entering
 * or leaving the mode.
 */
package com.pelsavio.wifiprotection.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelsavio.provider.SafetyNetToken;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.vpn.dryamatotest.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class SafetyNetHelper {
    private static final String TAG = "SafetyNetHelper";
    /**
     * Paths appended to the base URI from the safetynet_uri string resource.
     */
    private static final String VALID_TOKEN_API = "/api/v1/token/validate";
    private static final String RECOVERED_CHECK_API = "/api/v1/token/recovered";
    /**
     * Seconds, applied to the connect, read and write timeouts.
     */
    private static final int TIME_OUT = 6;
    private static final int SUCCESS = 200;
    /**
     * Values of the data_status field in the recovered-check JSON; UNKNOWN_ERROR and
     * DATA_RECOVERY_FAILED are also set locally from HTTP outcomes.
     */
    private static final int WAITING_FOR_RECOVERY = 0;
    private static final int RECOVERED = 1;
    private static final int UNKNOWN_ERROR = -9;
    private static final int DATA_RECOVERY_FAILED = -8;
    /**
     * HTTP status codes returned by the validate and recovered endpoints.
     */
    private static final int ERR_TOKEN_INVALID = 400;
    private static final int ERR_TOKEN_EXPIRED = 403;
    private static final int ERR_TOKEN_NOT_FOUND = 404;
    private static final int ERR_DATA_RECOVER_FAILED = 422;
    /**
     * Fetched once from the provider and kept for the life of the process; sendEvent reads it too.
     */
    private static SafetyNetToken mSafetyNetToken;
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            .build();

    /**
     * Returns at once and fills the LiveData later, so observers must wait for the posted value.
     * The default result has isSafetyNetMode false and autoLogin false. Any failure along the way,
     * such as a missing token, a non-200 validate, a network error or an exception, leaves that
     * default in place.
     */
    public static LiveData<SafetyNetCheckResult> checkSafetyNetMode (Context context) {
        final PreferenceHelper preference = PreferenceHelper.getInstance(context);
        MutableLiveData<SafetyNetCheckResult> result = new MutableLiveData<>();
        SafetyNetCheckResult checkResult = new SafetyNetCheckResult(false, false);

        // Only JP builds with an accepted EULA and no earlier decision to skip go on to the
        // network check; every other case gets the default result.
        if (!GlobalConstraints.isJPBuild()
                || !preference.getEulaAccepted()
                || preference.getSafetyNetSkip()) {
            result.postValue(checkResult);
            return result;
        }

        // A fresh single-thread executor for each call; the finally block shuts it down after its
        // one task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Step 1 Get SafetyNetToken
                if (mSafetyNetToken == null) {
                    mSafetyNetToken = SsoUtils.getSafetynetTokenFromTmmsProvider(context);

                }
                // Returning here still runs the finally block, so the default result is posted.
                if (mSafetyNetToken == null || TextUtils.isEmpty(mSafetyNetToken.accessToken)) {
                    Log.d(TAG, "Safetynet token not found");
                    return;
                }

                // Step2 Check Valid Token
                String jwtToken = mSafetyNetToken.accessToken;
                int tokenStatus;
                // try-with-resources closes the validate response once its status code is read;
                // the body is never used.
                try (Response response = sendHttpRequest(buildSafetyNetUrl(context, VALID_TOKEN_API, jwtToken))){
                    tokenStatus = response.code();
                    Log.d(TAG, VALID_TOKEN_API + " response " + tokenStatus);
                }

                if (tokenStatus == SUCCESS) {
                    Log.d(TAG, "Valid token, check recover status");
                    // Saves the token only after the service has accepted it.
                    preference.setSafetyNetToken(jwtToken);
                    try (Response recoveredResponse = sendHttpRequest(buildSafetyNetUrl(context, RECOVERED_CHECK_API, jwtToken))) {
                        // Step3 Check Recovered status
                        Log.d(TAG, RECOVERED_CHECK_API + " response " + recoveredResponse.code());
                        // Consumes and closes the response body; the mapping from HTTP code and
                        // data_status to a status happens in parseRecoveryResponse.
                        RecoveryStatus recoveryStatus = parseRecoveryResponse(recoveredResponse);
                        Log.d(TAG, recoveryStatus.getInfo() );
                        // Quitting covers both RECOVERED and an unexpected response; setting the
                        // skip flag makes later calls return early at the gate above.
                        if (recoveryStatus.quitFromSafetyNetMode) {
                            checkResult.autoLogin = recoveryStatus.canAutoLogin;
                            checkResult.isRecovered = recoveryStatus.isRecovered;
                            preference.setSafetyNetSkip(true);
                            if (recoveryStatus.isRecovered) {
                                Log.d(TAG, "Recover from SafetyNet");
                                sendEvent(context, "ExitSafetyNetForRecover");
                            }
                        } else {
                            // Email and license are filled in only when staying in the mode.
                            checkResult.email = mSafetyNetToken.email;
                            checkResult.license = mSafetyNetToken.license;
                            Log.d(TAG, "Stay in SafetyNet");
                            sendEvent(context, "EnterSafetyNet");
                        }
                        // Example: data_status 0 (waiting) gives quitFromSafetyNetMode false, so
                        // isSafetyNetMode becomes true.
                        checkResult.isSafetyNetMode = !recoveryStatus.quitFromSafetyNetMode;
                    }
                } else if (tokenStatus == ERR_TOKEN_EXPIRED) {
                    Log.d(TAG, "Token expired");
                    sendEvent(context, "ExitSafetyNetForTokenExpired");
                } else if (tokenStatus == ERR_TOKEN_INVALID) {
                    Log.d(TAG, "Token invalid");
                } else if (tokenStatus == ERR_TOKEN_NOT_FOUND) {
                    Log.d(TAG, "Token not found");
                } else {
                    Log.d(TAG, "Unknown error of token validate");
                }
            } catch (Exception e) {
                Log.e(TAG, "SafetyNet check failed", e);
            } finally {
                // Runs on every path, including the early return and exceptions, so exactly one
                // value is posted per call.
                result.postValue(checkResult);
                executor.shutdown();
            }
        });
        return result;
    }

    /**
     * Does nothing until a token has been loaded. Otherwise it sends the action both as a
     * telemetry record, with the token's id and license, and as an EV_SafetyNet event whose stage
     * is the action.
     */
    private static void sendEvent (Context context, String action) {
        if (mSafetyNetToken == null) return;
        new TelemetryCollector.ParamBuilder(context, "safetynet_mode", action)
                .setBasicInfo()
                .addAdditionalInfo("safetynet_id", String.valueOf(mSafetyNetToken.safetynetId))
                .addAdditionalInfo("license", mSafetyNetToken.license)
                .addAdditionalInfo("app_name", context.getString(R.string.app_name))
                .send();

        Bundle bundle = new Bundle();
        bundle.putString("stage", action);
        EventHelper.getInstanse().sendEvent("EV_SafetyNet", bundle);
    }

    /**
     * Returns null for a missing response, a missing body, a body that is not a JSON object, or a
     * data_status with no mapping. The body is parsed before the status code is checked, so a 422
     * whose body is not JSON also yields null.
     */
    private static RecoveryStatus parseRecoveryResponse(Response response) {
        if (response == null) return null;

        try {
            ResponseBody responseBody = response.body();
            if (responseBody == null) return null;

            // string() reads the whole body, so it can be read only once.
            String rawResponse = responseBody.string();
            Log.d(TAG, "Raw response: " + rawResponse);

            JSONObject jsonResponse = new JSONObject(rawResponse);
            Log.d(TAG, "Response JSON: " + jsonResponse);

            int statusCode = response.code();
            // 422 keeps the user in the mode with an error status, whatever the body holds.
            if (statusCode == ERR_DATA_RECOVER_FAILED) {
                Log.d(TAG, "Failed to recover, stay in safetynet (" + statusCode +")");
                return getRecoveryStatusFromData(DATA_RECOVERY_FAILED, false, null, false);
            }

            // A 200 with data_status is mapped by value; a non-numeric data_status becomes
            // Integer.MIN_VALUE, which has no case and yields null.
            if (statusCode == SUCCESS && jsonResponse.has("data_status")) {
                return getRecoveryStatusFromData(
                        jsonResponse.optInt("data_status", Integer.MIN_VALUE),
                        jsonResponse.optBoolean("can_auto_login", false),
                        jsonResponse.optString("error_message", ""),
                        false);
            }
            // Unknown
            String errDetail = "Missing data_status";
            // Any remaining case, a non-200 code or a 200 without data_status, forces the caller
            // to quit the mode.
            if (statusCode != SUCCESS)
                errDetail = "Error response " + statusCode;
            Log.w(TAG, "Unexpected response," + errDetail + ", force quit safetynet (" + statusCode +")");
            return getRecoveryStatusFromData( UNKNOWN_ERROR,
                    false, errDetail, true);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing JSON response", e);
        } finally {
            // Closing here happens in addition to the caller's try-with-resources on the same
            // response.
            response.close();
        }
        return null;
    }

    /**
     * The quit flag wins over every other argument and yields an UNKNOWN_ERROR status that quits.
     * Otherwise only 1, 0 and -8 map to a status: recovered quits, while waiting and failed stay
     * in the mode. errorMsg is kept only for the failed case.
     */
    private static RecoveryStatus getRecoveryStatusFromData(int dataStatus, boolean canAutoLogin,
                                                            String errorMsg, boolean quitFromSafetyNetMode) {
        // Unknown error, quit SafetyNetMode
        if (quitFromSafetyNetMode) return new RecoveryStatus(
                false,
                false,
                false,
                UNKNOWN_ERROR,
                false,
                true /* quitFromSafetyNet */,
                null, null
        );

        Log.d(TAG, "data_status " + dataStatus);
        switch (dataStatus) {
            case RECOVERED:
                Log.d(TAG, "(Recovered)");
                return new RecoveryStatus(
                        true,       // isRecovered
                        false,      // isWaiting
                        false,      // isError
                        dataStatus, // dataStatus
                        canAutoLogin,
                        true,
                        null,
                        null);      // errorMessage

            case WAITING_FOR_RECOVERY:
                Log.d(TAG, "(Waiting for Recovery)");
                return new RecoveryStatus(
                        false,      // isRecovered
                        true,       // isWaiting
                        false,      // isError
                        dataStatus, // dataStatus
                        canAutoLogin,
                        false,
                        null,
                        null);      // errorMessage

            case DATA_RECOVERY_FAILED:
                Log.d(TAG, "(Data Recovery Failed), stay in SafetyNetMode");
                return new RecoveryStatus(
                        false,      // isRecovered
                        true,       // isWaiting
                        true,       // isError
                        dataStatus, // dataStatus
                        canAutoLogin,
                        false,
                        "DATA_RECOVERY_FAILED",
                        errorMsg);  // error message
            // Returns null for any other value, for example 2.
            default:
                Log.w(TAG, "Unknown data_status: " + dataStatus);
                return null;
        }
    }

    /**
     * Appends path to the configured base and adds the JWT as the "token" query parameter, which
     * Uri.Builder percent-encodes. The result has the form base +
     * "/api/v1/token/validate?token=<jwt>".
     */
    private static String buildSafetyNetUrl(Context context, String path, String jwtToken) {
        return Uri.parse(context.getString(com.pelsavio.wifiprotection.us.R.string.safetynet_uri) + path)
                .buildUpon()
                .appendQueryParameter("token", jwtToken)
                .build()
                .toString();
    }

    /**
     * Synchronous GET on the calling thread, so it must not run on the main thread. The caller
     * owns the returned Response and must close it. Failures are logged and rethrown.
     */
    private static Response sendHttpRequest(String url) throws Exception {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try {
            return httpClient.newCall(request).execute();
        } catch (Exception e){
            Log.e(TAG, "response error", e);
            throw e;
        }
    }



    // Result wrapper for safetynet check
    public static class SafetyNetCheckResult {

        /**
         * Package-private fields are set directly by the worker thread before the object is
         * posted.
         */
        String email;
        String license;
        boolean isSafetyNetMode;
        boolean autoLogin;
        boolean isRecovered;

        /**
         * email, license and isRecovered start as null and false until the check fills them.
         */
        public SafetyNetCheckResult(boolean isSafetyNetMode, boolean autoLogin) {
            this.isSafetyNetMode = isSafetyNetMode;
            this.autoLogin = autoLogin;
        }

        public boolean isSafetyNetMode() {
            return isSafetyNetMode;
        }

        public String getEmail () {
            return email;
        }

        public String getLicense () {
            return license;
        }

        public boolean isAutoLogin(){
            return autoLogin;
        }

        public boolean isRecovered() {
            return isRecovered;
        }
        public String getInfo() {
            return "SafetyNetCheckResult = (" +
                    "isSafetyNetMode=" + isSafetyNetMode +
                    ", email='" + email + '\'' +
                    ", license='" + license + '\'' +
                    ", autoLogin=" + autoLogin +
                    ", isRecovered=" + isRecovered +
                    ')';
        }

    }

    // Result wrapper for recovery check
    public static class RecoveryStatus {
        /**
         * Public final flags are fixed at construction.
         */
        public final boolean isRecovered;
        public final boolean isWaiting;
        public final boolean isError;
        public final int dataStatus;
        public final boolean canAutoLogin;
        public final String errorType;
        public final String errorMessage;
        /**
         * Not final, unlike the other fields; checkSafetyNetMode reads it to choose between
         * quitting and staying.
         */
        public boolean quitFromSafetyNetMode;

        public RecoveryStatus(boolean isRecovered, boolean isWaiting, boolean isError,
                              int dataStatus, boolean canAutoLogin,
                              boolean quitFromSafetyNetMode,
                              String errorType, String errorMessage) {
            this.isRecovered = isRecovered;
            this.isWaiting = isWaiting;
            this.isError = isError;
            this.dataStatus = dataStatus;
            this.canAutoLogin = canAutoLogin;
            this.errorType = errorType;
            this.errorMessage = errorMessage;
            this.quitFromSafetyNetMode = quitFromSafetyNetMode;
        }

        public String getInfo() {
            return "RecoveryStatus{" +
                    "isRecovered=" + isRecovered +
                    ", isWaiting=" + isWaiting +
                    ", isError=" + isError +
                    ", dataStatus=" + dataStatus +
                    ", canAutoLogin=" + canAutoLogin +
                    ", errorType='" + errorType + '\'' +
                    ", errorMessage='" + errorMessage + '\'' +
                    ", quitFromSafetyNetMode=" + quitFromSafetyNetMode +
                    '}';
        }
    }
}
