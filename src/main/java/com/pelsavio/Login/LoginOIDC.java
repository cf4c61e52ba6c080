package com.pelsavio.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;
import com.pelsavio.SettingPage.Signout;
import com.pelsavio.SettingPage.TransferLicenseList;
import com.pelsavio.mainui.ExtendProtection;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.provider.SsoTokenMetaData;
import com.pelsavio.service.JobResult;
import com.pelsavio.service.NetworkJobManager;
import com.pelsavio.service.PreferenceHelper;
import com.pelsavio.util.AuthStateManager;
import com.pelsavio.util.BroadcastReceiverHelper;
import com.pelsavio.util.EventHelper;
import com.pelsavio.util.JobIdManager;
import com.pelsavio.util.Log;
import com.pelsavio.util.ProgressDialogUtil;
import com.pelsavio.util.SharedFileControl;
import com.pelsavio.util.SsoUtils;
import com.pelsavio.wifiprotection.ui.TMPWPMainActivity;
import com.pelsavio.wifiprotection.us.R;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Signs the user in to the account service through its OpenID Connect login (AppAuth), or signs
 * the user out. A headless fragment: the host adds it through Builder and either lets it run its
 * action at once (setAutoAction) or drives it (goToLoginPage, loginWithToken, tokenExchange).
 *
 * A sign-in ends with an access token whose JWT names the consumer account. The account then
 * takes this device's seat (SignInTrialLicense), its licenses are checked for a transfer, the
 * login-success broadcast goes out with the from-page, and the host activity closes.
 */
public class LoginOIDC extends Fragment {
    private static final String TAG = "LoginOIDC";

    private static final int ACTION_LOGIN = 0;
    private static final int ACTION_LOGOUT = 1;

    private static final String ARG_FROM_PAGE = LoginConsts.FROM_PAGE_KEY;
    private static final String ARG_ACTION = "action";
    private static final String ARG_AUTO_ACTION = "auto_action";
    private static final String ARG_CLIENT_TOKEN = "client_token";
    private static final String ARG_CREATE_ACCOUNT = "create_account";
    private static final String ARG_FORCE_MANUAL_LOGIN = "manual_login";
    private static final String ARG_ID_TOKENS = "id_tokens";
    private static final String ARG_REAUTH = "reauth";

    /**
     * The registration extension of OpenID Connect: the login page opens on its sign-up form.
     */
    private static final String PROMPT_CREATE = "create";
    // RFC 8693 token exchange: a token another app got for the same account becomes this app's.
    private static final String GRANT_TYPE_TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    private static final String TOKEN_TYPE_ACCESS_TOKEN = "urn:ietf:params:oauth:token-type:access_token";

    public interface Callbacks {
        /**
         * The token given for sign-in cannot be used; the login page opens next.
         */
        void onInvalidToken();

        /**
         * The flow ended without a signed-in account: the user left the login page, the sign-in
         * failed, or the sign-out finished.
         */
        void onLoginCancelled();

        /**
         * The user declined to transfer a license after signing in. True when the host handled
         * it; otherwise the sign-in completes as without a transfer.
         */
        boolean onTransferCancelled();
    }

    public static class Builder {
        private final Bundle mArgs = new Bundle();
        private Callbacks mCallbacks;

        /**
         * @param fromPage the LoginConsts from-page code of the entry point, sent back with the
         *                 login-success broadcast.
         */
        public Builder(int fromPage) {
            mArgs.putInt(ARG_FROM_PAGE, fromPage);
        }

        /**
         * 0 signs in (the default), 1 signs out.
         */
        public Builder setAction(int action) {
            mArgs.putInt(ARG_ACTION, action);
            return this;
        }

        public Builder setAutoAction(boolean autoAction) {
            mArgs.putBoolean(ARG_AUTO_ACTION, autoAction);
            return this;
        }

        public Builder setCallbacks(Callbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder setClientToken(String clientToken) {
            mArgs.putString(ARG_CLIENT_TOKEN, clientToken);
            return this;
        }

        public Builder setCreateAccount(boolean createAccount) {
            mArgs.putBoolean(ARG_CREATE_ACCOUNT, createAccount);
            return this;
        }

        public Builder setForceManualLogin(boolean forceManualLogin) {
            mArgs.putBoolean(ARG_FORCE_MANUAL_LOGIN, forceManualLogin);
            return this;
        }

        /**
         * The accounts signed in elsewhere (SsoUtils.getOIDCTokenList); the first is used.
         */
        public Builder setIdTokens(List<OIDCToken> idTokens) {
            mArgs.putParcelableArrayList(ARG_ID_TOKENS,
                    idTokens == null ? new ArrayList<OIDCToken>() : new ArrayList<>(idTokens));
            return this;
        }

        public Builder setReAuth(boolean reAuth) {
            mArgs.putBoolean(ARG_REAUTH, reAuth);
            return this;
        }

        /**
         * Adds the fragment to the manager and returns it. The transaction runs on the next pass
         * of the main loop, so calls on the fragment belong in later events (taps, results).
         */
        public LoginOIDC build(FragmentManager fragmentManager) {
            LoginOIDC fragment = new LoginOIDC();
            fragment.setArguments(mArgs);
            fragment.mCallbacks = mCallbacks;
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            return fragment;
        }
    }

    private int mFromPage;
    private int mAction;
    private boolean mAutoAction;
    private String mClientToken;
    private boolean mCreateAccount;
    private boolean mForceManualLogin;
    private boolean mReAuth;
    private List<OIDCToken> mIdTokens;

    private Callbacks mCallbacks;
    private NetworkJobManager mJobManager;
    private AuthStateManager mAuthStateManager;
    private AuthorizationService mAuthService;
    /**
     * Email of the account being signed in. It is stored only once the seat is taken, because
     * NetworkJobManager.isLogin() counts a stored account as signed in.
     */
    private String mAccount;

    private final ActivityResultLauncher<Intent> mAuthLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onAuthorizationResult);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After the host is recreated the Builder's callbacks are gone; a host that implements
        // them is taken again.
        if (mCallbacks == null && context instanceof Callbacks) {
            mCallbacks = (Callbacks) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        mFromPage = args.getInt(ARG_FROM_PAGE, LoginConsts.FROM_SETUP_ACCOUNT);
        mAction = args.getInt(ARG_ACTION, ACTION_LOGIN);
        mAutoAction = args.getBoolean(ARG_AUTO_ACTION, false);
        mClientToken = args.getString(ARG_CLIENT_TOKEN);
        mCreateAccount = args.getBoolean(ARG_CREATE_ACCOUNT, false);
        mForceManualLogin = args.getBoolean(ARG_FORCE_MANUAL_LOGIN, false);
        mReAuth = args.getBoolean(ARG_REAUTH, false);
        ArrayList<OIDCToken> idTokens = args.getParcelableArrayList(ARG_ID_TOKENS);
        mIdTokens = idTokens == null ? new ArrayList<OIDCToken>() : idTokens;

        Context appContext = requireContext().getApplicationContext();
        mJobManager = NetworkJobManager.getInstance(appContext);
        mAuthStateManager = AuthStateManager.getInstance(appContext);
        mAuthService = new AuthorizationService(requireContext());
        // Job results reach this fragment only for the job ids added for it.
        JobIdManager.put(this);
        registerReceiver();

        // A recreated fragment does not start its action again; the result of the running one
        // comes back to it.
        if (mAutoAction && savedInstanceState == null) {
            if (mAction == ACTION_LOGOUT) {
                signOut();
            } else {
                autoLogin();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {
        try {
            BroadcastReceiverHelper.unregisterReceiverCompat(requireContext().getApplicationContext(), mReceiver);
        } catch (Exception e) {
            // not registered
        }
        JobIdManager.remove(this);
        mAuthService.dispose();
        super.onDestroy();
    }

    /**
     * Opens the account service's login page in the browser. The code it returns is exchanged
     * for tokens in onAuthorizationResult.
     */
    public void goToLoginPage() {
        sendStartSignInEvent();
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfiguration(),
                getString(R.string.oidc_client_id),
                ResponseTypeValues.CODE,
                Uri.parse(getString(R.string.oidc_redirect_uri)))
                .setScope(getString(R.string.oidc_scope));
        if (mCreateAccount) {
            builder.setPrompt(PROMPT_CREATE);
        } else if (mForceManualLogin || mReAuth) {
            // Without this the browser's session with the account service would sign the last
            // account in again without asking.
            builder.setPrompt(AuthorizationRequest.Prompt.LOGIN);
        }
        if (mReAuth && !TextUtils.isEmpty(mJobManager.getAccount())) {
            builder.setLoginHint(mJobManager.getAccount());
        }
        try {
            mAuthLauncher.launch(mAuthService.getAuthorizationRequestIntent(builder.build()));
        } catch (ActivityNotFoundException e) {
            // AppAuth finds no browser to show the login page in.
            Log.e(TAG, "no browser for the login page", e);
            showErrorDialog();
        }
    }

    /**
     * Signs in the account an access token of this app names (a JWT with the ConsumerAccountID
     * and Signature claims). An unreadable or expired token goes to onInvalidToken and the login
     * page.
     */
    public void loginWithToken(String accessToken) {
        OIDCToken token = null;
        if (!TextUtils.isEmpty(accessToken)) {
            try {
                JWT jwt = new JWT(accessToken);
                if (!jwt.isExpired(0)) {
                    token = new OIDCToken(jwt, SsoTokenMetaData.OIDC_URI);
                }
            } catch (DecodeException e) {
                Log.w(TAG, "access token is not a JWT: " + e.getMessage());
            }
        }
        if (token == null || TextUtils.isEmpty(token.consumerAccountId)) {
            Log.w(TAG, "token can not sign in");
            onTokenInvalid();
            return;
        }
        mAccount = token.email;
        ProgressDialogUtil.showProgressDlg(requireActivity());
        JobIdManager.addJobId(this, mJobManager.SigninTrialLicense(false, token.getCAID()));
    }

    /**
     * Trades an access token another app holds for one of this app's own (RFC 8693), then signs
     * in with it. A token the account service refuses goes to onInvalidToken and the login page.
     */
    public void tokenExchange(String subjectToken) {
        sendStartSignInEvent();
        ProgressDialogUtil.showProgressDlg(requireActivity());
        final AuthorizationServiceConfiguration configuration = serviceConfiguration();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("subject_token", subjectToken);
        parameters.put("subject_token_type", TOKEN_TYPE_ACCESS_TOKEN);
        TokenRequest request = new TokenRequest.Builder(configuration, getString(R.string.oidc_client_id))
                .setGrantType(GRANT_TYPE_TOKEN_EXCHANGE)
                .setScope(getString(R.string.oidc_scope))
                .setAdditionalParameters(parameters)
                .build();
        mAuthService.performTokenRequest(request, (response, ex) -> {
            if (!isAdded()) {
                return;
            }
            if (response == null) {
                onTokenRequestFailed(ex);
                return;
            }
            // No authorization response stands behind these tokens, so AppAuth cannot refresh
            // this state; SsoLoginPage checks for that before it forces a refresh.
            AuthState state = new AuthState(configuration);
            state.update(response, null);
            signInWithState(mAuthStateManager.replace(state));
        });
    }

    public void sendStartSignInEvent() {
        Bundle bundle = new Bundle();
        bundle.putString("name", "start_sign_in");
        bundle.putInt(LoginConsts.FROM_PAGE_KEY, mFromPage);
        EventHelper.getInstanse().sendEvent("EV_SignIn", bundle);
    }

    /**
     * In order: a forced manual login, a new account or a re-authentication go to the login page;
     * else the first account signed in elsewhere is used; else the accounts of the client token
     * are listed; else the login page opens.
     */
    private void autoLogin() {
        if (mForceManualLogin || mCreateAccount || mReAuth) {
            goToLoginPage();
        } else if (!mIdTokens.isEmpty()) {
            OIDCToken token = mIdTokens.get(0);
            // A token of this app signs in as it is; another app's is exchanged first.
            if (SsoTokenMetaData.OIDC_URI.equals(token.uri)) {
                sendStartSignInEvent();
                loginWithToken(token.accessToken);
            } else {
                tokenExchange(token.accessToken);
            }
        } else if (!TextUtils.isEmpty(mClientToken)) {
            ProgressDialogUtil.showProgressDlg(requireActivity());
            JobIdManager.addJobId(this, mJobManager.startGetCredentialByClienToken(false, mClientToken));
        } else {
            goToLoginPage();
        }
    }

    private AuthorizationServiceConfiguration serviceConfiguration() {
        return new AuthorizationServiceConfiguration(
                Uri.parse(getString(R.string.oidc_authorization_endpoint)),
                Uri.parse(getString(R.string.oidc_token_endpoint)));
    }

    private void onAuthorizationResult(ActivityResult result) {
        Intent data = result.getData();
        AuthorizationResponse response = data == null ? null : AuthorizationResponse.fromIntent(data);
        AuthorizationException ex = data == null ? null : AuthorizationException.fromIntent(data);
        if (response != null) {
            mAuthStateManager.updateAfterAuthorization(response, null);
            ProgressDialogUtil.showProgressDlg(requireActivity());
            mAuthService.performTokenRequest(response.createTokenExchangeRequest(), this::onCodeExchanged);
        } else if (ex == null || AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.equals(ex)) {
            Log.d(TAG, "login page closed");
            cancelSignIn();
        } else {
            Log.e(TAG, "authorization failed: " + ex.toJsonString());
            showErrorDialog();
        }
    }

    private void onCodeExchanged(TokenResponse response, AuthorizationException ex) {
        if (!isAdded()) {
            return;
        }
        if (response == null) {
            mAuthStateManager.updateAfterTokenResponse(null, ex);
            onTokenRequestFailed(ex);
            return;
        }
        signInWithState(mAuthStateManager.updateAfterTokenResponse(response, null));
    }

    /**
     * The account service refusing the request (an OAuth error) means the token or code is not
     * good; anything else is a failure to reach it.
     */
    private void onTokenRequestFailed(AuthorizationException ex) {
        ProgressDialogUtil.dismissProgressDlg();
        Log.e(TAG, "token request failed: " + (ex == null ? null : ex.toJsonString()));
        if (ex != null && ex.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR) {
            onTokenInvalid();
        } else {
            showErrorDialog();
        }
    }

    /**
     * The sister apps find this app's sign-in in its provider (SsoTokenProvider).
     */
    private void signInWithState(AuthState state) {
        SsoUtils.saveOIDCToken(requireContext(), state);
        loginWithToken(state.getAccessToken());
    }

    private void onTokenInvalid() {
        ProgressDialogUtil.dismissProgressDlg();
        if (mCallbacks != null) {
            mCallbacks.onInvalidToken();
        }
        goToLoginPage();
    }

    /**
     * Releases this device's seat, then clears the account here, in the AppAuth state and in the
     * provider the sister apps read. The logout broadcast (Signout) closes the account pages.
     */
    private void signOut() {
        ProgressDialogUtil.showProgressDlg(requireActivity());
        String deviceId = PreferenceHelper.getInstance(requireContext()).uid();
        JobIdManager.addJobId(this, mJobManager.SignOutFromSeatByDeviceIDRequest(false, deviceId));
    }

    private void finishSignOut() {
        ProgressDialogUtil.dismissProgressDlg();
        Context appContext = requireContext().getApplicationContext();
        mAuthStateManager.replace(new AuthState());
        SsoUtils.deleteOIDCToken(appContext, SsoTokenMetaData.OIDC_URI);
        Signout.signout(appContext, true);
        if (mCallbacks != null) {
            mCallbacks.onLoginCancelled();
        }
    }

    /**
     * A host without callbacks stays as it is, except the safetynet auto-login: its host is the
     * launch flow, which goes on to the purchase page as when no auto-login is offered.
     */
    private void cancelSignIn() {
        ProgressDialogUtil.dismissProgressDlg();
        if (mCallbacks != null) {
            mCallbacks.onLoginCancelled();
        } else if (mFromPage == LoginConsts.FROM_SAFETYNET_AUTO_LOGIN) {
            Intent intent = new Intent(requireActivity(), ExtendProtection.class);
            intent.putExtra(LoginConsts.OOT, true);
            leaveHost(intent);
        }
    }

    private void showErrorDialog() {
        ProgressDialogUtil.dismissProgressDlg();
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.unable_contact_tm)
                .setMessage(R.string.server_unavailable_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    cancelSignIn();
                })
                .show();
    }

    /**
     * Offered when the account has full licenses that can move to this device (the flags
     * QueryTransferLicensesByCAID stored).
     */
    private void showTransferDialog(boolean hasAvailableSeat) {
        new AlertDialog.Builder(requireActivity())
                .setTitle(hasAvailableSeat ? R.string.available_license_popup_title : R.string.transfer_license_popup_title)
                .setMessage(hasAvailableSeat ? R.string.available_license_popup_content : R.string.transfer_license_popup_content)
                .setCancelable(false)
                .setPositiveButton(R.string.next, (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(requireContext(), TransferLicenseList.class);
                    intent.putExtra(LoginConsts.FROM_PAGE_KEY, mFromPage);
                    leaveHost(intent);
                })
                .setNegativeButton(R.string.cancel_button, (dialog, which) -> {
                    dialog.dismiss();
                    if (mCallbacks == null || !mCallbacks.onTransferCancelled()) {
                        completeLogin();
                    }
                })
                .show();
    }

    /**
     * The accounts of the client token are listed by SsoLoginPage, which reads them from
     * SharedFileControl.
     */
    private void onCredentialsReceived(String credentials) {
        ProgressDialogUtil.dismissProgressDlg();
        boolean hasAccounts = false;
        try {
            hasAccounts = credentials != null && new JSONArray(credentials).length() > 0;
        } catch (JSONException e) {
            Log.d(TAG, "server returned wrong json format");
        }
        if (!hasAccounts) {
            goToLoginPage();
            return;
        }
        SharedFileControl.setCredentiaList(credentials);
        Intent intent = new Intent(requireContext(), SsoLoginPage.class);
        intent.putExtra(LoginConsts.FROM_PAGE_KEY, mFromPage);
        if (mFromPage == LoginConsts.FROM_SAFETYNET_AUTO_LOGIN) {
            // The launch flow leaves each page it opens another from.
            leaveHost(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * The signed-in pages go back to the main screen: setup account, the two purchase pages and
     * the two pages of the launch flow that this sign-in closes: the safetynet auto-login and the
     * purchase page a user without a licence lands on (oot).
     */
    private void completeLogin() {
        ProgressDialogUtil.dismissProgressDlg();
        Activity activity = requireActivity();
        Intent success = new Intent(LoginConsts.LOGIN_SUCCESS);
        success.putExtra(LoginConsts.FROM_PAGE_KEY, mFromPage);
        success.setPackage(activity.getPackageName());
        activity.sendBroadcast(success);

        switch (mFromPage) {
            case LoginConsts.FROM_SETUP_ACCOUNT:
            case LoginConsts.FROM_IAP_SETUP_ACCOUNT:
            case LoginConsts.FROM_IAP_CREATE_ACCOUNT:
            case LoginConsts.FROM_SAFETYNET_AUTO_LOGIN:
            case LoginConsts.FROM_OOT:
                activity.startActivity(new Intent(activity, TMPWPMainActivity.class));
                break;
            default:
                break;
        }
        activity.finish();
    }

    private void leaveHost(Intent intent) {
        Activity activity = requireActivity();
        activity.startActivity(intent);
        activity.finish();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded() || !JobIdManager.isResponseFrom(LoginOIDC.this, intent)) {
                return;
            }
            String action = intent.getAction();
            Log.d(TAG, "receive action " + action);
            PreferenceHelper pref = PreferenceHelper.getInstance(context);
            if ("com.pelsavio.SignInTrialLicenseRequest.succ".equals(action)) {
                if (!TextUtils.isEmpty(mAccount)) {
                    pref.setAccount(mAccount);
                }
                JobIdManager.addJobId(LoginOIDC.this,
                        mJobManager.QueryTransferLicensesbyCAID(false, pref.getConsumerAccountID()));
            } else if ("com.pelsavio.SignInTrialLicenseRequest.erro".equals(action)) {
                showErrorDialog();
            } else if ("com.pelsavio.QueryTransferLicensesByCAID.succ".equals(action)) {
                ProgressDialogUtil.dismissProgressDlg();
                if (pref.isTranserable()) {
                    showTransferDialog(pref.HaveAvalibleSeat());
                } else {
                    completeLogin();
                }
            } else if ("com.pelsavio.QueryTransferLicensesByCAID.erro".equals(action)) {
                // The account is signed in; only the transfer offer is lost.
                completeLogin();
            } else if ("com.pelsavio.GetCredentialByClienToken.succ".equals(action)) {
                JobResult<?> result = JobResult.getJobResult(intent.getExtras());
                onCredentialsReceived(result == null ? null : (String) result.result);
            } else if ("com.pelsavio.GetCredentialByClienToken.erro".equals(action)) {
                onCredentialsReceived(null);
            } else if ("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ".equals(action)
                    || "com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro".equals(action)) {
                // A seat the server does not release any more still leaves this device signed out.
                finishSignOut();
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelsavio.SignInTrialLicenseRequest.succ");
        filter.addAction("com.pelsavio.SignInTrialLicenseRequest.erro");
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.succ");
        filter.addAction("com.pelsavio.QueryTransferLicensesByCAID.erro");
        filter.addAction("com.pelsavio.GetCredentialByClienToken.succ");
        filter.addAction("com.pelsavio.GetCredentialByClienToken.erro");
        filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.succ");
        filter.addAction("com.pelsavio.SignOutFromSeatByDeviceIDRequest.erro");
        filter.addCategory(requireContext().getPackageName());
        BroadcastReceiverHelper.registerReceiverCompat(requireContext().getApplicationContext(), mReceiver, filter, true);
    }
}
