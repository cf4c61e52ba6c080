/*
 * Hosts the OIDC login flow. It reads the starting page, the create-account, re-auth, manual-login
 * and action options from intent extras and passes them, together with the stored OIDC tokens, to
 * LoginOIDC.Builder with this activity as the callback target. Only a cancelled login closes it,
 * and the Back key is ignored.
 */
package com.pelsavio.Login;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.provider.OIDCToken;
import com.pelsavio.util.EdgeToEdgeHelper;
import com.pelsavio.util.SsoUtils;

import java.util.List;

public class LoginOIDCActivity extends AppCompatActivity implements LoginOIDC.Callbacks {
    private static final String TAG = "LoginOIDCActivity";
    public static final String REAUTH = "reauth";
    public static final String EXTRA_CREATE = "create_account";
    public static final String MANUAL_LOGIN = "manual_login";
    public static final String ACTION = "action";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = this.findViewById(android.R.id.content);
        EdgeToEdgeHelper.enableEdgeToEdge(getWindow(), rootView);
        List<OIDCToken> tokenList = SsoUtils.getOIDCTokenList(this);
        // Defaults apply when an extra is absent: the setup-account code, no create, no re-auth,
        // action 0 and automatic login.
        int fromPage = getIntent().getIntExtra(LoginConsts.FROM_PAGE_KEY, LoginConsts.FROM_SETUP_ACCOUNT);
        boolean isCreateAccount = getIntent().getBooleanExtra(EXTRA_CREATE, false);
        boolean isReauth = getIntent().getBooleanExtra(REAUTH, false);
        int action = getIntent().getIntExtra(ACTION, 0);
        boolean manualLogin = getIntent().getBooleanExtra(MANUAL_LOGIN, false);
        new LoginOIDC.Builder(fromPage)
                .setAutoAction(true)
                .setForceManualLogin(manualLogin)
                .setAction(action)
                .setIdTokens(tokenList)
                .setCreateAccount(isCreateAccount)
                .setReAuth(isReauth)
                .setCallbacks(this)
                .build(getSupportFragmentManager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    @Override
    public void onInvalidToken() {
    }

    @Override
    public void onLoginCancelled() {
        // A cancelled login is the only callback here that closes the activity.
        finish();
    }

    @Override
    public boolean onTransferCancelled() {
        // Returns false for every call.
        return false;
    }

    /**
     * Back is consumed without calling super, so the system Back key never closes this screen;
     * only the login callbacks can.
     */
    @Override
    public void onBackPressed() {
    }
}
