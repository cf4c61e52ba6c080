/*
 * Stand-in for the account service's OpenID Connect sign-in (https://account.example/oauth2/...,
 * the endpoints in res/values/signin.xml), which LoginOIDC reaches through AppAuth.
 * - GET authorize: the login page. No one types into it here, so it signs in at once and
 *   redirects (302) to redirect_uri with a one-time code and the request's state: the account
 *   named by login_hint, else a new account made for this request (user-<id>@account.example).
 * - POST token: the code (checked against the client, redirect URI and PKCE verifier it was
 *   issued for), a refresh token, or a token exchange (RFC 8693) of an access token issued here,
 *   answered with a new access token, ID token and refresh token. Anything else is 400
 *   invalid_grant / invalid_request, as OAuth answers it.
 * The access token is a JWT with the claims the app reads (email, ConsumerAccountID, Signature,
 * FirstName, LastName); both tokens are signed with HS256 under this stand-in's key.
 */
package com.pelsavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class Oidc {
    static final String ISSUER = "https://account.example";
    private static final byte[] KEY = "account.example stand-in key".getBytes(StandardCharsets.UTF_8);
    private static final String TOKEN_EXCHANGE = "urn:ietf:params:oauth:grant-type:token-exchange";
    /** Codes not yet redeemed: e-mail, client, redirect URI, PKCE challenge, nonce. */
    private static final Map<String, String[]> sCodes = new ConcurrentHashMap<>();
    /** Refresh tokens issued: e-mail, client. */
    private static final Map<String, String[]> sRefresh = new ConcurrentHashMap<>();

    private Oidc() {
    }

    static StubServers.Reply answer(HttpExchange ex, String path, String body) throws Exception {
        if (path.equals("/oauth2/authorize") && ex.getRequestMethod().equals("GET")) {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String client = q.get("client_id");
            String redirect = q.get("redirect_uri");
            if (!"code".equals(q.get("response_type")) || empty(client) || empty(redirect)) {
                return error("invalid_request");
            }
            String email = empty(q.get("login_hint"))
                    ? "user-" + StubServers.derive("user", String.valueOf(q.get("state")), String.valueOf(q.get("nonce")))
                            .substring(0, 12) + "@account.example"
                    : q.get("login_hint");
            String code = StubServers.derive("code", email, client, redirect, String.valueOf(System.nanoTime()));
            sCodes.put(code, new String[]{email, client, redirect, q.get("code_challenge"), q.get("nonce")});
            String location = redirect + "?code=" + code
                    + (q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), "UTF-8"));
            return StubServers.Reply.redirect(location);
        }
        if (!path.equals("/oauth2/token") || !ex.getRequestMethod().equals("POST")) {
            return new StubServers.Reply(404, null);
        }
        Map<String, String> f = form(body);
        String grant = String.valueOf(f.get("grant_type"));
        if (grant.equals("authorization_code")) {
            String[] issued = f.get("code") == null ? null : sCodes.remove(f.get("code"));
            if (issued == null || !issued[1].equals(f.get("client_id")) || !issued[2].equals(f.get("redirect_uri"))
                    || (issued[3] != null && !issued[3].equals(s256(f.get("code_verifier"))))) {
                return error("invalid_grant");
            }
            return tokens(issued[0], issued[1], issued[4]);
        } else if (grant.equals("refresh_token")) {
            String[] issued = f.get("refresh_token") == null ? null : sRefresh.get(f.get("refresh_token"));
            return issued == null ? error("invalid_grant") : tokens(issued[0], issued[1], null);
        } else if (grant.equals(TOKEN_EXCHANGE)) {
            JSONObject claims = verify(f.get("subject_token"));
            if (claims == null || empty(f.get("client_id"))) {
                return error("invalid_grant");
            }
            return tokens(claims.getString("email"), f.get("client_id"), null);
        }
        return error("unsupported_grant_type");
    }

    private static StubServers.Reply tokens(String email, String client, String nonce) throws Exception {
        String caid = Omega.account(email).getString("consumer_account_id");
        long now = System.currentTimeMillis() / 1000;
        JSONObject access = new JSONObject().put("iss", ISSUER).put("sub", caid).put("aud", client)
                .put("iat", now).put("exp", now + 3600).put("email", email).put("ConsumerAccountID", caid)
                .put("Signature", StubServers.derive("signature", caid)).put("FirstName", "").put("LastName", "");
        JSONObject id = new JSONObject().put("iss", ISSUER).put("sub", caid).put("aud", client)
                .put("iat", now).put("exp", now + 3600).put("email", email);
        if (nonce != null) {
            id.put("nonce", nonce);
        }
        String refresh = StubServers.derive("refresh", email, client, String.valueOf(System.nanoTime()));
        sRefresh.put(refresh, new String[]{email, client});
        return new StubServers.Reply(200, new JSONObject().put("access_token", jwt(access)).put("token_type", "Bearer")
                .put("expires_in", 3600).put("refresh_token", refresh).put("id_token", jwt(id))
                .put("scope", "openid email profile offline_access"));
    }

    static String jwt(JSONObject claims) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String signed = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + sign(signed);
    }

    /** The claims of an unexpired token signed here, else null. */
    static JSONObject verify(String token) {
        try {
            int dot = token.lastIndexOf('.');
            String signed = token.substring(0, dot);
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(
                    signed.substring(signed.indexOf('.') + 1)), StandardCharsets.UTF_8));
            boolean ours = sign(signed).equals(token.substring(dot + 1));
            return ours && claims.getLong("exp") > System.currentTimeMillis() / 1000 ? claims : null;
        } catch (Exception notOurs) {
            return null;
        }
    }

    private static String sign(String signed) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
    }

    private static String s256(String verifier) throws Exception {
        if (verifier == null) {
            return "";
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    private static Map<String, String> form(String encoded) throws Exception {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static StubServers.Reply error(String code) throws JSONException {
        return new StubServers.Reply(400, new JSONObject().put("error", code));
    }
}
