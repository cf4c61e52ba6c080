/*
 * Application entry point that, after the base global map setup, initialises the preference helper
 * and file logging. When the stored version string differs from the running one, it resets the
 * rating and manual-VPN counters. It installs crash handlers for uncaught thread errors and RxJava
 * errors. On the first launch it reads the install referrer to save an access token, a custom id
 * and the UTM source, then reports first_launch telemetry. Every launch sends launch and device
 * model events, counts app opens in a preference, and initialises telemetry, animation, toast, job
 * id and activity lifecycle helpers.
 */
package com.pelsavio.wifiprotection.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.pelsavio.Inappsurvey.InAppSurveyManager;
import com.pelsavio.autofeedback.FileLoggingTree;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.Log;
import com.pelsavio.util.LottieUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.ToastUtils;
import com.pelsavio.util.Utils;
import com.pelsavio.util.UtilsActivityLifecycleImpl;
import com.pelsavio.vpn.common.VersionInfo;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.IOException;
import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.Set;

import net.time4j.android.ApplicationStarter;

import timber.log.Timber;

public class TMPWPApplication extends BaseApplication {

    private final String TAG = "TMPWPApplication";

    public static String PAUSED_SSID;
    public static boolean isTMPWPMainInForeground = false;
    public static boolean isTrail = true;
    public static boolean isRatingBarShowAlready = false;
    /**
     * Holds a start-method code; Integer.MAX_VALUE, the same value as Constants.Method.NONE, means
     * no method is recorded, which isTMPWPMainManually checks.
     */
    public static int VPN_METHOD = Integer.MAX_VALUE;
    public static Set<String> supportRegionCode = new LinkedHashSet<>();
    private PreferenceHelper mPreHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedFileControl.setContext(getApplicationContext());
        mPreHelper = PreferenceHelper.getInstance(getApplicationContext());
        Timber.plant(new FileLoggingTree(getApplicationContext()));
        String newVersion = VersionInfo.getFullVerString();
        String oldVersion = SharedFileControl.getLastVersion();
        // Runs when the stored version string differs from the running one. The migration must
        // read oldVersion before setLastVersion replaces it, and the rating and manual VPN
        // counters then restart for the new version.
        if (!newVersion.equals(oldVersion)) {
            if (GlobalConstraints.isJPBuild()) {
                migrationCheckByVersion(newVersion, oldVersion);
            }
            SharedFileControl.setLastVersion(newVersion);
            SharedFileControl.setManuallyOnVPNTimes(0);
            SharedFileControl.setCloseRatingBarTimes(0);
            SharedFileControl.setShowRatingBar(true);
            SharedFileControl.setShowRatingDialog(true);
            SharedFileControl.setCloseRatingDialogTimes(0);
            PreferenceHelper.getInstance(this).setHighlightNewFeature(true);
        }
        // The previous default handler is captured and passed in, so it still gets the crash after
        // this one logs it.
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(oldHandler));
        // RxJava routes errors that no subscriber can receive to this handler. Unwrapping
        // UndeliverableException lets the checks below test the real cause.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException) {
                throwable = throwable.getCause();
            }
            // IO, interruption and AWS client errors are dropped silently. NullPointerException,
            // IllegalArgumentException and IllegalStateException are passed to the current
            // thread's uncaught handler, and anything else is only logged.
            if ((throwable instanceof IOException) || (throwable instanceof InterruptedException)) {
                // fine, irrelevant network problem or API that throws on cancellation
            } else if(throwable instanceof AmazonClientException){
                //AWS exception
            } else if ((throwable instanceof NullPointerException) ||
                    (throwable instanceof IllegalArgumentException) ||
                    (throwable instanceof IllegalStateException)) {
                // that's likely a bug in the application, hand it to the thread's crash handler
                Thread.UncaughtExceptionHandler rxJavaCrashHandler = Thread.currentThread().getUncaughtExceptionHandler();
                if (rxJavaCrashHandler!=null){
                    rxJavaCrashHandler.uncaughtException(Thread.currentThread(),throwable);
                }
            } else {
                Log.e("RxJavaPlugins", "Undeliverable exception received, not sure what to do",
                        throwable);
            }
        });
        InAppSurveyManager.checkExpire();

        ApplicationStarter.initialize(this, true);

        // The flag is cleared before the referrer connection reports back, so the lookup is
        // attempted on this launch only, whatever its outcome.
        if (mPreHelper.getLaunchFirstTime()) {
            sendAppLaunchEvent(true);
            mPreHelper.setLaunchFirstTime(false);
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only OK reads the referrer; every other response code just closes the
                    // connection. first_launch is sent in all cases, with the source that
                    // Utils.getUtmSource returns.
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                String url = referrerClient.getInstallReferrer().getInstallReferrer();
                                if (Utils.isDebuggable(TMPWPApplication.this)) {
                                    Log.d("InstallReferrerClient", "url: " + url);
                                }
                                Uri parsedUri = Uri.parse("app://" + getPackageName() + "?" + url);
                                String token = parsedUri.getQueryParameter("access_token");
                                // A missing or empty token leaves any stored token untouched, and
                                // the log shows the formatAccessToken form rather than the raw
                                // value.
                                if (!TextUtils.isEmpty(token)) {
                                    Log.d("InstallReferrerClient",
                                            "token: " + Utils.formatAccessToken(getApplicationContext(), token));
                                    SharedFileControl.setEasyAccessToken(token);
                                }
                                String customId = parsedUri.getQueryParameter("custom_id");
                                if (!TextUtils.isEmpty(customId)) {
                                    mPreHelper.setCustomId(customId);
                                }
                                String source = parsedUri.getQueryParameter("utm_source");
                                // Unlike the token and custom id, the source is passed on even
                                // when the parameter is absent, in which case the value is null.
                                mPreHelper.setUtmSource(source);

                            } catch (RemoteException e) {
                                Log.d("InstallReferrerClient", "getInstallReferrer: " + e.getMessage());
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        default:
                            break;
                    }
                    referrerClient.endConnection();
                    new TelemetryCollector.ParamBuilder(getApplicationContext(), "app", "first_launch")
                            .setBasicInfo().addAdditionalInfo("Source", Utils.getUtmSource(getApplicationContext())).send();
                }

                // No reconnect is attempted when the referrer service disconnects.
                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });
        } else {
            sendAppLaunchEvent(false);
        }

        Bundle param = new Bundle();
        param.putString("model", Build.MODEL);
        EventHelper.getInstanse().sendEvent("EV_DeviceModel", param);

        // Counts every process start that reaches onCreate. commit writes synchronously, so the
        // count is saved before startup continues.
        SharedPreferences networkInfoPrefs = getApplicationContext().getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        int openAPPTims_B4 = networkInfoPrefs.getInt("SurveyRuleOpenAPPTims_B4", 0);
        openAPPTims_B4++;
        networkInfoPrefs.edit().putInt("SurveyRuleOpenAPPTims_B4", openAPPTims_B4).commit();


        TelemetryCollector.getInstance(this);
        LottieUtil.init(this);
        ToastUtils.init(this);
        JobIdManager.init(this);

        UtilsActivityLifecycleImpl.INSTANCE.init(this);
    }

    /**
     * Sends EV_AppLaunch with firstTime as the string "true" or "false" and the device's default
     * time zone id, such as "Asia/Tokyo".
     */
    private void sendAppLaunchEvent(boolean isFirstTime) {
        Bundle param = new Bundle();
        param.putString("firstTime", isFirstTime ? "true" : "false");
        param.putString("Timezone", ZoneId.systemDefault().getId());
        EventHelper.getInstanse().sendEvent("EV_AppLaunch", param);
    }

    /**
     * Applies only when moving from main version 4 or lower, or from no old main version, to 6 or
     * higher: the EULA must be accepted again and the user is marked as migrated. For example, 4
     * to 6 triggers it, 5 to 6 does not, and a null new main version skips it.
     */
    private void migrationCheckByVersion(String newVersion, String oldVersion) {
        Integer nowMainVer = Utils.getMainVersion(newVersion);
        Integer lastMainVer = Utils.getMainVersion(oldVersion);
        Log.d(TAG, String.format("nowMainVer %d lastMainVer %d", nowMainVer, lastMainVer));
        if (nowMainVer != null && nowMainVer >= 6) {
            if (lastMainVer == null || lastMainVer <= 4) {
                mPreHelper.setEulaAccepted(false);
                // considered to migration user
                mPreHelper.setMigrationFromJP();
            }
        }
    }

    /**
     * True once VPN_METHOD holds any code below Integer.MAX_VALUE, such as 1 or 2; the initial
     * value gives false.
     */
    public static boolean isTMPWPMainManually() {
        return VPN_METHOD < Integer.MAX_VALUE;
    }

    /**
     * Logs the crashing thread's id, name and stack, sleeps 500 ms, then forwards the crash to the
     * handler that was installed before it.
     */
    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultHandler;

        public ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Log.e("AppUncaughtCrash", "TID: " + thread.getId() + " name:" + thread.getName(), throwable);
            Log.e("AppUncaughtCrash", "Stack:" + android.util.Log.getStackTraceString(throwable));
            SystemClock.sleep(500);
            // If the previous handler is itself an ExceptionHandler, the crash is not forwarded
            // and the method returns after logging.
            if ( defaultHandler instanceof  ExceptionHandler){
                //ignore for this case.
            }else{
                defaultHandler.uncaughtException(thread, throwable);
            }

        }
    }
}
