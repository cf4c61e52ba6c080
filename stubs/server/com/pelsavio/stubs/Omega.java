/*
 * Stand-in for the OMEGA service (https://omega.example/v2/<resource>) and the account service
 * (https://account.example/c2/<resource>), which answer in plain JSON with the HTTP status as the
 * result (ProtocolJsonParser.parseOmegaResponse, the HTTPOmega*Job classes).
 * - api_auth.access_token: 201 with an access token and its secret, derived from the app key and the
 *   omega-request-id sent. The other /v2/ calls must carry "omega_auth2 <that token>...", else 401.
 * - account.*: credentials, accounts and login, answered from the request. It keeps no account store:
 *   every account exists, its consumer account ID derived from its e-mail; credentials created here
 *   are listed by their client token. An account's password is the first one it is given (account,
 *   credential or login); a login with another is refused (401).
 * - GET <build>.skus: the product catalogue, the SKUs in stubs/server/skus.json that fit the query
 *   (each parameter with a value, e.g. app_id, channel_id, license_id, must equal the SKU's field
 *   of that name where the SKU has one).
 * - <build>.seats.signin / .seats.signout of a device: the account's sign-in on this device and
 *   its sign-out. A sign-in that names no licence (the trial sign-in) takes the seat with no
 *   licence on it: the answer's licence has no key, status, type or expiry.
 * - every other product resource (<build>.seats*, .licenses*, .emails: licences, seats, licence
 *   mails) is a licence call and always refused: 403 {"type": "license", "code": "403"}.
 * - the account site's pages (https://account.example/account/...), plain HTML: the deletion page
 *   (delete_account_url) links "Delete account" to the site's rtbf success page and "Cancel" to its
 *   logout page; each of those answers with a plain page.
 */
package com.pelsavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Omega {
    private static final Set<String> sTokens = ConcurrentHashMap.newKeySet();
    /** E-mail of each consumer account ID handed out, for the look-up by ID. */
    private static final Map<String, String> sEmails = new ConcurrentHashMap<>();
    /** Each account's password, by e-mail. */
    private static final Map<String, String> sPasswords = new ConcurrentHashMap<>();
        /** Devices signed in, with their account's consumer account ID. */
    private static final Map<String, String> sSeats = new ConcurrentHashMap<>();
        /** Credentials created, under their client token. */
    private static final Map<String, JSONArray> sCredentials = new ConcurrentHashMap<>();

    private Omega() {
    }

    static StubServers.Reply answer(HttpExchange ex, String path, String body) throws JSONException, IOException {
        String method = ex.getRequestMethod();
        String auth = ex.getRequestHeaders().getFirst("authorization");
        String resource = path.replaceFirst("^/(v2|c2)/", "");
        if (path.startsWith("/account/")) {
            return page(path);
        }
        if (path.startsWith("/c2/")) {
            // The account service takes the OIDC bearer token of the signed-in user.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
                return error(401, "auth");
            }
            if (method.equals("GET") && resource.startsWith("account.accounts/consumer_account_id=")) {
                // The sign-in's ID is "<consumer account ID>.<signature>" (OIDCToken.getCAID).
                String caid = resource.substring(resource.indexOf('=') + 1);
                String id = caid.replaceFirst("\\..*", "");
                return new StubServers.Reply(200, account(sEmails.getOrDefault(id, id + "@account.example"))
                        .put("consumer_account_id", caid));
            }
            return error(404, "resource");
        }
        if (!path.startsWith("/v2/")) {
            return error(404, "resource");
        }
        if (resource.equals("api_auth.access_token")) {
            JSONObject app = new JSONObject(body);
            if (app.optString("app_key").isEmpty() || app.optString("app_secret").isEmpty()) {
                return error(401, "auth");
            }
            String token = StubServers.derive("access", app.getString("app_key"),
                    String.valueOf(ex.getRequestHeaders().getFirst("omega-request-id")));
            sTokens.add(token);
            return new StubServers.Reply(201, new JSONObject().put("access_token", token)
                    .put("token_secret_key", StubServers.derive("secret", token)).put("expires_in", 3600));
        }
        if (auth == null || !auth.startsWith("omega_auth2 ") || auth.length() < 44
                || !sTokens.contains(auth.substring(12, 44))) {
            return error(401, "auth");
        }
        String query = ex.getRequestURI().getQuery();
        if (method.equals("GET") && resource.endsWith(".skus")) {
            return new StubServers.Reply(200, skus(query));
        }
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        if (resource.matches("[^./]+\\.seats\\.sign(in|out)/device_guid=.+")) {
            String device = resource.substring(resource.indexOf('=') + 1);
            if (resource.contains(".signout/")) {
                return sSeats.remove(device) == null ? error(404, "seat") : new StubServers.Reply(200, new JSONObject());
            }
            JSONObject licence = in.getJSONObject("license");
            if (!licence.has("license_id") && !licence.has("key") && !licence.optString("consumer_account_id").isEmpty()) {
                sSeats.put(device, licence.getString("consumer_account_id"));
                return new StubServers.Reply(200, new JSONObject().put("pid", in.optString("pid"))
                        .put("license", new JSONObject().put("consumer_account_id", licence.get("consumer_account_id"))
                                .put("sku", licence.optJSONObject("sku"))));
            }
        }
        if (!resource.startsWith("account.")) {
            return error(403, "license");
        }
        switch (method + " " + resource) {
            case "GET account.credentials": {
                String clientToken = query == null ? "" : query.replaceFirst("^client_token=", "");
                return new StubServers.Reply(200, sCredentials.getOrDefault(clientToken, new JSONArray()));
            }
            case "POST account.credentials": {
                sPasswords.putIfAbsent(in.getString("email"), in.optString("password"));
                JSONObject account = account(in.getString("email"));
                String credentialID = StubServers.derive("credential", account.getString("consumer_account_id"),
                        in.optString("application_id"));
                String clientToken = StubServers.derive("client-token", credentialID);
                JSONObject credential = new JSONObject().put("credential_id", credentialID)
                        .put("consumer_account_id", account.get("consumer_account_id"))
                        .put("email", account.get("email")).put("account_info", account).put("client_token", clientToken)
                        .put("expiry", String.valueOf(System.currentTimeMillis() / 1000 + 30 * 86400));
                sCredentials.computeIfAbsent(clientToken, k -> new JSONArray()).put(credential);
                return new StubServers.Reply(201, credential);
            }
            case "DELETE account.credentials":
            case "PUT account.credentials.choice":
                return new StubServers.Reply(200, new JSONObject().put("credential_id", in.getString("credential_id")));
            case "POST account.accounts":
                sPasswords.putIfAbsent(in.getString("email"), in.optString("password"));
                return new StubServers.Reply(201, account(in.getString("email")));
            case "POST account.login":
                if (!sPasswords.computeIfAbsent(in.getString("email"), k -> in.optString("password"))
                        .equals(in.optString("password"))) {
                    return error(401, "auth");
                }
                return new StubServers.Reply(200, account(in.getString("email")));
            default:
                if (method.equals("GET") && resource.startsWith("account.accounts/email=")) {
                    return new StubServers.Reply(200, account(resource.substring(resource.indexOf('=') + 1)));
                }
                return error(404, "resource");
        }
    }

    private static StubServers.Reply page(String path) throws JSONException {
        switch (path) {
            case "/account/delete":
                return StubServers.Reply.page("<p>Delete your account and all its data?</p>\n"
                        + "<a href=\"/account/rtbf/success\">Delete account</a>\n<a href=\"/account/logout\">Cancel</a>");
            case "/account/rtbf/success":
                return StubServers.Reply.page("<p>Your account has been deleted.</p>");
            case "/account/logout":
                return StubServers.Reply.page("<p>You have left the account site.</p>");
            default:
                return error(404, "resource");
        }
    }

    private static JSONArray skus(String query) throws JSONException, IOException {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/skus.json")), StandardCharsets.UTF_8));
        JSONArray fit = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject sku = all.getJSONObject(i);
            boolean fits = true;
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                String[] pair = parameter.split("=", 2);
                if (pair.length == 2 && !pair[1].isEmpty() && sku.has(pair[0])
                        && !String.valueOf(sku.get(pair[0])).equals(pair[1])) {
                    fits = false;
                }
            }
            if (fits) {
                fit.put(sku);
            }
        }
        return fit;
    }

    static JSONObject account(String email) throws JSONException {
        String caid = email.endsWith("@account.example") ? email.substring(0, email.indexOf('@'))
                : StubServers.derive("caid", email);
        sEmails.put(caid, email);
        return new JSONObject().put("consumer_account_id", caid).put("email", email)
                .put("first_name", "").put("last_name", "");
    }

    private static StubServers.Reply error(int status, String type) throws JSONException {
        return new StubServers.Reply(status, new JSONObject().put("type", type).put("code", String.valueOf(status)));
    }
}
