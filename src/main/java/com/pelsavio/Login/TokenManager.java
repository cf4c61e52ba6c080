/*
 * Keeps the stored AppAuth authorization state's tokens fresh by running token refreshes through
 * one AuthorizationService. The constructor takes the shared state holder from AuthStateManager.
 * checkToken refreshes quietly, and only when the state is authorized and already flagged as
 * needing a refresh. forceTokenRefresh marks the state stale first and reports the outcome through
 * RefreshCallback. On success both write the same AuthState object back through replace so the new
 * tokens are kept; stop disposes the service both of them rely on.
 */
package com.pelsavio.Login;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.util.AuthStateManager;
import com.pelsavio.util.Log;
import com.pelsavio.util.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationService;

public class TokenManager {
    private static final String TAG = "TokenManager";
    private Context context;
    private ExecutorService mExecutor;
    private AuthStateManager mAuthStateManager;
    private AuthorizationService mAuthService;
    private RefreshCallback refreshCallback;

    public interface RefreshCallback {
        void callback(boolean isSuccess, Exception error);
    }

    public TokenManager(Context context) {
        // The application context is kept rather than the caller's, so a long-lived manager does
        // not hold onto an activity.
        this.context = context.getApplicationContext();
        mExecutor = Executors.newSingleThreadExecutor();
        mAuthStateManager = AuthStateManager.getInstance(context);
        mAuthService = new AuthorizationService(context.getApplicationContext());
    }

    public void stop() {
        mAuthService.dispose();
        mExecutor.shutdownNow();
    }

    public void checkToken() {
        final AuthState current = mAuthStateManager.getCurrent();
        // Unauthorized states, and authorized ones whose token is still valid, are skipped; this
        // method reports nothing to its caller on any path.
        if (current.isAuthorized() && current.getNeedsTokenRefresh()) {
            try {
                current.performActionWithFreshTokens(mAuthService,
                        (accessToken, idToken, ex) -> {
                            if (ex != null) {
                                Log.e(TAG, "refresh token fail: " + ex, ex);
                                return;
                            }
                            Log.d(TAG, "got new token: " + Utils.formatAccessToken(context, accessToken));
                            // performActionWithFreshTokens updates current in place, so handing
                            // the same object to replace is what persists the refreshed tokens.
                            mAuthStateManager.replace(current);
                        });
            } catch (Exception ex) {
                Log.e(TAG, "performActionWithFreshTokens error: " + ex, ex);
            }
        }
    }

    public void forceTokenRefresh(RefreshCallback callback) {
        final AuthState current = mAuthStateManager.getCurrent();
        if (!TextUtils.isEmpty(current.getAccessToken())) {
            // Forcing the flag makes performActionWithFreshTokens go to the token endpoint even
            // when the access token has not expired yet.
            current.setNeedsTokenRefresh(true);
            try {
                Log.d(TAG, "forceTokenRefresh");
                current.performActionWithFreshTokens(mAuthService,
                        (accessToken, idToken, ex) -> {
                            if (ex != null) {
                                Log.e(TAG, "refresh token fail: " + ex, ex);
                            } else {
                                Log.d(TAG, "got new token: " + Utils.formatAccessToken(context, accessToken));
                                mAuthStateManager.replace(current);
                            }
                            // Success is simply ex == null, so the refreshed token itself is never
                            // passed to the caller, only logged.
                            callback.callback(ex == null, ex);
                        });
            } catch (Exception ex) {
                Log.e(TAG, "performActionWithFreshTokens error: " + ex, ex);
                callback.callback(false,ex);
            }
        }else{
            Log.d(TAG,"access token empty");
            // The error is null here, so callers can tell "no access token" apart from a failed
            // refresh, which always carries an exception.
            callback.callback(false,null);
        }
    }
}
