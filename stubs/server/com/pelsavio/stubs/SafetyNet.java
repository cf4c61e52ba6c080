/*
 * Stand-in for the SafetyNet service (https://safetynet.example, the app's safetynet_uri), which
 * SafetyNetHelper asks about the SafetyNet token a sister app holds for an account under recovery
 * (a JWT with a safetynet_id claim).
 * - GET /api/v1/token/validate?token=: 200 for a readable, unexpired token with a safetynet_id;
 *   400 for an unreadable one, 404 for one without an ID, 403 for an expired one.
 * - GET /api/v1/token/recovered?token=: the same checks, then the account's recovery state:
 *   {"data_status": 0} while it waits for recovery, {"data_status": 1, "can_auto_login": ...}
 *   once recovered. An account waits until recover() marks it, as the service's operators do.
 */
package com.pelsavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class SafetyNet {
    /** Recovered accounts, with whether their user may sign in again at once. */
    private static final Map<Long, Boolean> sRecovered = new ConcurrentHashMap<>();

    private SafetyNet() {
    }

    /** The recovery of the account with this SafetyNet ID is done. */
    public static void recover(long safetynetId, boolean canAutoLogin) {
        sRecovered.put(safetynetId, canAutoLogin);
    }

    static StubServers.Reply answer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        if (!path.equals("/api/v1/token/validate") && !path.equals("/api/v1/token/recovered")) {
            return new StubServers.Reply(404, null);
        }
        JSONObject claims;
        try {
            String token = URLDecoder.decode(query.replaceFirst("^token=", ""), "UTF-8");
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            return new StubServers.Reply(400, new JSONObject().put("error_message", "token invalid"));
        }
        if (!claims.has("safetynet_id")) {
            return new StubServers.Reply(404, new JSONObject().put("error_message", "token not found"));
        }
        if (claims.optLong("exp", Long.MAX_VALUE) <= System.currentTimeMillis() / 1000) {
            return new StubServers.Reply(403, new JSONObject().put("error_message", "token expired"));
        }
        if (path.endsWith("/validate")) {
            return new StubServers.Reply(200, new JSONObject());
        }
        Boolean autoLogin = sRecovered.get(claims.getLong("safetynet_id"));
        return new StubServers.Reply(200, autoLogin == null ? new JSONObject().put("data_status", 0)
                : new JSONObject().put("data_status", 1).put("can_auto_login", autoLogin));
    }
}
