package com.pelsavio.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.auth0.android.jwt.DecodeException;
import com.auth0.android.jwt.JWT;
import com.pelsavio.provider.OIDCToken;
import com.pelsavio.provider.SafetyNetToken;
import com.pelsavio.provider.SsoTokenMetaData;

import net.openid.appauth.AuthState;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Single sign-on through the sister apps: each publishes its sign-in in a provider shaped like
 * SsoTokenProvider (a "token" table with the client token, an "oidc" table with AppAuth states),
 * under an authority ending in ".provider.sso". This app's own provider is read first, so its
 * tokens lead every list.
 */
public class SsoUtils {
    private static final String TAG = "SsoUtils";
    private static final String SSO_AUTHORITY_SUFFIX = ".provider.sso";
    /**
     * The security app's authorities carry this word, as TMPWPWiFiService.isTMMSVPNEnabled looks
     * them up for its VPN state.
     */
    private static final String TMMS_AUTHORITY_WORD = "tmmspersonal";
    private static final String TOKEN_PATH = "token";
    private static final String OIDC_PATH = "oidc";
    /**
     * The security app keeps the SafetyNet token (a JWT) in a table of its own, one row, in the
     * same "token" column as the client token.
     */
    private static final String SAFETYNET_PATH = "safetynet";

    /**
     * The first client token found, this app's provider first; "" when no provider holds one.
     */
    public static String getClientToken(Context context) {
        for (String authority : ssoAuthorities(context)) {
            for (String token : queryColumn(context, contentUri(authority, TOKEN_PATH),
                    SsoTokenMetaData.PrivateTable.CONTENT)) {
                if (!TextUtils.isEmpty(token)) {
                    return token;
                }
            }
        }
        return "";
    }

    /**
     * One OIDCToken per account (OIDCToken equality is the consumer account ID), made from the
     * access token of each stored AuthState. Each token's uri is the provider table it came from,
     * so this app's own tokens carry SsoTokenMetaData.OIDC_URI. States without a JWT access token
     * are left out.
     */
    public static List<OIDCToken> getOIDCTokenList(Context context) {
        List<OIDCToken> tokens = new ArrayList<>();
        for (String authority : ssoAuthorities(context)) {
            Uri uri = contentUri(authority, OIDC_PATH);
            for (String state : queryColumn(context, uri, SsoTokenMetaData.AuthStateTable.OIDC_STATE)) {
                JWT jwt = parseJwt(accessTokenOf(state));
                if (jwt == null) {
                    continue;
                }
                OIDCToken token = new OIDCToken(jwt, uri);
                if (!tokens.contains(token)) {
                    tokens.add(token);
                }
            }
        }
        Log.d(TAG, "OIDC tokens found: " + tokens.size());
        return tokens;
    }

    /**
     * The access token this app itself stored in its provider, or null when there is none.
     */
    public static String queryOIDCTokenFromLocal(Context context) {
        for (String state : queryColumn(context, SsoTokenMetaData.OIDC_URI,
                SsoTokenMetaData.AuthStateTable.OIDC_STATE)) {
            String accessToken = accessTokenOf(state);
            if (!TextUtils.isEmpty(accessToken)) {
                return accessToken;
            }
        }
        return null;
    }

    /**
     * Publishes the signed-in AuthState in this app's provider for the sister apps. The table
     * holds this app's one state, so earlier rows are removed first.
     */
    public static void saveOIDCToken(Context context, AuthState state) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(SsoTokenMetaData.OIDC_URI, null, null);
        ContentValues values = new ContentValues();
        values.put(SsoTokenMetaData.AuthStateTable.OIDC_STATE, state.jsonSerializeString());
        resolver.insert(SsoTokenMetaData.OIDC_URI, values);
    }

    public static void deleteOIDCToken(Context context, Uri uri) {
        int count = context.getContentResolver().delete(uri, null, null);
        Log.d(TAG, "deleted " + count + " OIDC token(s) at " + uri);
    }

    /**
     * The SafetyNet token the security app left, or null when that app, its token or a readable
     * JWT is missing.
     */
    public static SafetyNetToken getSafetynetTokenFromTmmsProvider(Context context) {
        for (String authority : ssoAuthorities(context)) {
            if (!authority.contains(TMMS_AUTHORITY_WORD)) {
                continue;
            }
            Uri uri = contentUri(authority, SAFETYNET_PATH);
            for (String token : queryColumn(context, uri, SsoTokenMetaData.PrivateTable.CONTENT)) {
                JWT jwt = parseJwt(token);
                if (jwt != null) {
                    return new SafetyNetToken(jwt, uri);
                }
            }
        }
        return null;
    }

    /**
     * This app's authority, then every other provider authority with the SSO ending installed by a
     * package signed like this app.
     * From Android 11 only the packages this app may see are listed.
     */
    private static List<String> ssoAuthorities(Context context) {
        List<String> authorities = new ArrayList<>();
        authorities.add(SsoTokenMetaData.PROTECTION);
        try {
            for (PackageInfo info : context.getPackageManager()
                    .getInstalledPackages(PackageManager.GET_PROVIDERS)) {
                if (info.providers == null || context.getPackageManager().checkSignatures(
                        context.getPackageName(), info.packageName) != PackageManager.SIGNATURE_MATCH) {
                    continue;
                }
                for (ProviderInfo provider : info.providers) {
                    if (provider.authority != null && provider.authority.endsWith(SSO_AUTHORITY_SUFFIX)
                            && !authorities.contains(provider.authority)) {
                        authorities.add(provider.authority);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unable to list SSO providers", e);
        }
        return authorities;
    }

    private static Uri contentUri(String authority, String path) {
        return Uri.parse("content://" + authority + "/" + path);
    }

    /**
     * The column's values in row order. A provider that is missing, refuses this app or lacks the
     * table gives none.
     */
    private static List<String> queryColumn(Context context, Uri uri, String column) {
        List<String> values = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null) {
                int index = cursor.getColumnIndex(column);
                while (index >= 0 && cursor.moveToNext()) {
                    values.add(cursor.getString(index));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "unable to read " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

    private static String accessTokenOf(String serializedState) {
        if (TextUtils.isEmpty(serializedState)) {
            return null;
        }
        try {
            return AuthState.jsonDeserialize(serializedState).getAccessToken();
        } catch (JSONException e) {
            Log.w(TAG, "stored auth state is not readable: " + e);
            return null;
        }
    }

    private static JWT parseJwt(String token) {
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        try {
            return new JWT(token);
        } catch (DecodeException e) {
            Log.w(TAG, "token is not a JWT: " + e.getMessage());
            return null;
        }
    }
}
