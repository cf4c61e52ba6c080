/*
 * Stand-in for the upload endpoints of the Maven service (https://maven.example: log repository
 * PUT /api/v1/logrepo, Wi-Fi scan reports POST /api/v1/scan/wifi) and the analytics events service
 * (https://telemetry.example/api/v1/events): they accept what is sent. The Maven licence service
 * (SLS, /api/v2/vpn/device) is a licence call and always refuses: 403 with a yamato_response whose
 * Message is not "ok" (LicenseResponseModelV2).
 */
package com.pelsavio.stubs;

import org.json.JSONException;
import org.json.JSONObject;

final class Sink {
    private Sink() {
    }

    static StubServers.Reply answer(String method, String path) throws JSONException {
        if (path.startsWith("/api/v2/vpn/device")) {
            return new StubServers.Reply(403, new JSONObject().put("yamato_response",
                    new JSONObject().put("Message", "refused: this service grants no licence")));
        }
        switch (method + " " + path) {
            case "PUT /api/v1/logrepo":
            case "POST /api/v1/scan/wifi":
            case "POST /api/v1/events":
                return new StubServers.Reply(200, new JSONObject().put("Message", "OK"));
            default:
                return new StubServers.Reply(404, null);
        }
    }
}
