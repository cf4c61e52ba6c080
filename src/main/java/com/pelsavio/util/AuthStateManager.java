package com.pelsavio.util;

import android.content.Context;

import com.pelsavio.service.PreferenceHelper;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

/**
 * Holds the app's one AppAuth AuthState. The state is kept as AuthState.jsonSerializeString() in
 * the app's preferences (PreferenceHelper.getAuthState / writeState) and cached here, so every
 * caller sees the tokens the last sign-in or refresh stored.
 */
public class AuthStateManager {
    private static final String TAG = "AuthStateManager";
    private static AuthStateManager sInstance;

    private final PreferenceHelper mPrefs;
    private AuthState mCurrentAuthState;

    private AuthStateManager(Context context) {
        mPrefs = PreferenceHelper.getInstance(context.getApplicationContext());
    }

    public static synchronized AuthStateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthStateManager(context);
        }
        return sInstance;
    }

    /**
     * Never null: with nothing stored this is a new, unauthorized AuthState.
     */
    public synchronized AuthState getCurrent() {
        if (mCurrentAuthState == null) {
            mCurrentAuthState = mPrefs.getAuthState();
        }
        return mCurrentAuthState;
    }

    /**
     * Stores the state before it becomes current, so the cache never holds what the preferences
     * do not.
     */
    public synchronized AuthState replace(AuthState state) {
        mPrefs.writeState(state);
        mCurrentAuthState = state;
        return state;
    }

    public synchronized AuthState updateAfterAuthorization(AuthorizationResponse response,
                                                           AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    /**
     * Exactly one of response and ex is non-null, as AppAuth's token callback gives them.
     */
    public synchronized AuthState updateAfterTokenResponse(TokenResponse response,
                                                           AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        Log.d(TAG, "token response stored, authorized: " + current.isAuthorized());
        return replace(current);
    }
}
