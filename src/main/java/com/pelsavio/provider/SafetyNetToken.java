/*
 * Extends OIDCToken with the license and safetynet_id claims; if reading either claim throws, the
 * error is logged and any field not yet set keeps null or 0.
 */
package com.pelsavio.provider;

import android.net.Uri;

import com.auth0.android.jwt.JWT;
import com.pelsavio.util.Log;

public class SafetyNetToken extends OIDCToken {

    private final String TAG = "SafetyNetToken";

    public String license;
    public long safetynetId;

    public SafetyNetToken(JWT jwtToken, Uri uri) {
        super(jwtToken, uri);
        try {
            this.license = jwtToken.getClaim("license").asString();
            this.safetynetId = jwtToken.getClaim("safetynet_id").asLong();
        } catch (Exception e) {
            Log.e(TAG, "unable to get jwt claim", e);
        }
    }
}
