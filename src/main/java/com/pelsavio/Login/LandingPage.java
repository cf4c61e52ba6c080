/*
 * Runs startup bookkeeping on each launch, then picks the next screen. The bookkeeping covers the
 * device GUID, the server list, the launch counter, resending cached auto-feedback and an open-app
 * telemetry event. When the user is not logged in but a client token is stored, it asks the server
 * for credentials and waits for a success or error broadcast before moving on. Otherwise it moves
 * on after one second. gotoNextPage routes to the EULA page or the main screen, or runs a
 * SafetyNet check that leads to a blocking page, an automatic login or the extend-protection page.
 */
package com.pelsavio.Login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelsavio.autofeedback.AutoFeedbackModule;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.util.TelemetryCollector;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.TMPWPApplication;
import com.pelsavio.wifiprotection.ui.SafetynetBlockingActivity;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;
import com.pelsavio.wifiprotection.utils.SafetyNetHelper;
import com.pelsavio.wifiprotection.utils.ServerListHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LandingPage extends FragmentActivity {
    private static final String TAG = "LandingPage";
    private boolean isShowEULA = true;
    private boolean isShowCustomizedSplash = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        GUIDGenerate.guidGenerate(getApplicationContext());
        ServerListHelper.init(this, true);
        // The static region list is cleared here so that values from an earlier launch in the same
        // process do not carry over.
        TMPWPApplication.supportRegionCode.clear();
        NetworkJobManager.getInstance(this);
        // initData sets isShowEULA from the intent, so it has to run before the launch-count check
        // below.
        initData();
        // The launch count goes up by one a launch: not again when the EULA page hands it back.
        if (isShowEULA) {
            SharedFileControl.setAppLaunchTimes(SharedFileControl.getAppLaunchTimes() + 1);
        }
        if (SharedFileControl.getAutoFeedbackCacheJson() != null) {
            AutoFeedbackModule.getInstance().resendToAWSServer(SharedFileControl.getAutoFeedbackCacheJson());
        }
        new TelemetryCollector.ParamBuilder(this, "app", "open_app")
                .setBasicInfo()
                .addAdditionalInfo("Source", Utils.getUtmSource(this))
                .send();
        sendLandingEvent();
    }

    /**
     * Either argument may be null; both are passed on as extras unchanged, and this page finishes
     * so Back cannot return to it.
     */
    public void enterSafetynetMode(@Nullable String email, @Nullable String license) {
        Log.d(TAG, "enter safetynet mode");
        Intent i = new Intent(this, SafetynetBlockingActivity.class);
        Bundle bundle = new Bundle();
        i.putExtra("email", email);
        i.putExtra("license", license);
        startActivity(i);
        finish();
    }

    private void sendLandingEvent(Bundle bundle) {
        EventHelper.getInstanse().sendEvent("EV_LandingPage", bundle);
    }

    private void sendLandingEvent() {
        EventHelper.getInstanse().sendEvent("EV_LandingPage");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only on the SSO path. Unregister errors are printed and swallowed,
        // and the field is nulled in finally so a repeated call does nothing.
        if (callbackReceiver != null) {
            try {
                BroadcastReceiverHelper.unregisterReceiverCompat(this.getApplicationContext(), callbackReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                callbackReceiver = null;
            }
        }
    }

    /**
     * Set only in initData when checkSSO() is true. It is registered on the application context,
     * so it stays registered until onDestroy removes it.
     */
    private BroadcastReceiver callbackReceiver;

    private void initData() {
        setContentView(R.layout.landing_mainui);
        // Without extras the EULA page is shown next and the default splash logo is used.
        isShowEULA = getIntent().getBooleanExtra(LoginConsts.NEED_SHOW_EULA, true);
        isShowCustomizedSplash = getIntent().getBooleanExtra(LoginConsts.NEED_CUSTOMIZED, false);
        if (checkSSO()) {
            callbackReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(TAG, "onReceive: " + action);
                    // On success the result is parsed as a JSON array: a non-empty array is stored
                    // as the raw string and an empty one is stored as null. Malformed JSON is only
                    // logged and leaves the stored list as it was. Any other action, i.e. the
                    // error action, clears the list.
                    if ("com.pelsavio.GetCredentialByClienToken.succ".equals(action)) {
                        final JobResult jobResult = JobResult.getJobResult(intent.getExtras());
                        // With no JobResult in the extras this returns before navigating, so the
                        // page stays where it is.
                        if (jobResult == null) return;
                        String result = (String) jobResult.result;
                        try {
                            JSONArray jsonArray = new JSONArray(result);
                            if (jsonArray.length() > 0) {
                                SharedFileControl.setCredentiaList(result);
                            } else {
                                SharedFileControl.setCredentiaList(null);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "server returned wrong json format" + result);
                        }
                    } else {
                        SharedFileControl.setCredentiaList(null);
                    }
                    // Navigation runs after the credential list has been updated, on both the
                    // success and the error path.
                    gotoNextPage(isShowEULA);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelsavio.GetCredentialByClienToken.succ");
            intentFilter.addAction("com.pelsavio.GetCredentialByClienToken.erro");
            intentFilter.addCategory(getPackageName());
            BroadcastReceiverHelper.registerReceiverCompat(this.getApplicationContext(), callbackReceiver, intentFilter, true);
            // The request starts only after the receiver is registered, so a fast reply cannot
            // arrive before anything listens for it.
            NetworkJobManager.getInstance(this).startGetCredentialByClienToken(false, SsoUtils.getClientToken(this));
        } else {
            // Without SSO the splash stays up for about one second before routing.
            new Handler().postDelayed(() -> {
                gotoNextPage(isShowEULA);
            }, 1000);
        }
        // When the customized flag is false, the default logo replaces the background; when it is
        // true, the layout's own background is kept.
        if (!isShowCustomizedSplash) {
            findViewById(R.id.iv_about).setBackgroundResource(R.drawable.one_splash_logo);
        }
    }

    /**
     * The parameter shadows the field; both callers pass the field's value.
     */
    private void gotoNextPage(boolean isShowEULA) {
        NetworkJobManager njm = NetworkJobManager.getInstance(this);
        boolean isRestart = getIntent().getBooleanExtra("restart", false);
        if (isShowEULA) {
            // The launch's extras (e.g. "restart") go on through the EULA page.
            handleIntentAndFinish(new Intent(this, EulaAgreementActivity.class).putExtras(getIntent()));
        } else if (isRestart || (!njm.isTrial() && njm.isLogin()) || !TextUtils.isEmpty(SharedFileControl.getEasyActivation())
                || !PreferenceHelper.getInstance(this).isSetupAccountCompleted()) {
            sendBroadcast(new Intent(LoginConsts.LOGIN_SUCCESS));
            handleIntentAndFinish(new Intent(this, TMPWPMainActivity.class));
        } else {
            // The observer is tied to this activity's lifecycle, so the result is handled only
            // while the activity is started.
            SafetyNetHelper.checkSafetyNetMode(this).observe(this, result -> {
                boolean statSafetyNetMode = result.isSafetyNetMode();
                Log.d(TAG, "checkSafetyNetMode succeed, result = " + result.getInfo());
                if (statSafetyNetMode) {
                    enterSafetynetMode(result.getEmail(), result.getLicense());
                } else if (result.isRecovered() && result.isAutoLogin()) {
                    Log.d(TAG, "autoLogin");
                    // This branch does not finish the page; the login flow attaches to this
                    // activity's fragment manager.
                    autoLoginSafetyNet();
                } else {
                    Intent intent = new Intent(this, ExtendProtection.class);
                    intent.putExtra(LoginConsts.OOT, true);
                    handleIntentAndFinish(intent);
                }
            });
        }
    }

    private void handleIntentAndFinish(Intent intent) {
        Bundle bundle = new Bundle();
        // getComponent() is non-null because every intent passed here names an explicit class. For
        // the EULA route, for example, the logged value is
        // "com.pelsavio.Login.EulaAgreementActivity".
        bundle.putString("nextPage", intent.getComponent().getClassName());
        sendLandingEvent(bundle);
        startActivity(intent);
        finish();
    }

    private void autoLoginSafetyNet() {
        List<OIDCToken> tokenList = SsoUtils.getOIDCTokenList(this);
        String clientToken = SsoUtils.getClientToken(this);
        new LoginOIDC.Builder(LoginConsts.FROM_SAFETYNET_AUTO_LOGIN)
                .setIdTokens(tokenList)
                .setClientToken(clientToken)
                .setAutoAction(true)
                .build(getSupportFragmentManager());
    }

    private boolean checkSSO() {
        // True only when no user is logged in and a non-empty client token is stored.
        return !NetworkJobManager.getInstance(this).isLogin() && !TextUtils.isEmpty(SsoUtils.getClientToken(this));
    }
}
