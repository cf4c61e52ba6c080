/*
 * Stand-in for the upload endpoints of the Maven service (https://maven.example: log repository
 * PUT /api/v1/logrepo, Wi-Fi scan reports POST /api/v1/scan/wifi) and the analytics events service
 * (https://telemetry.example/api/v1/events): they accept what is sent. The log repository keeps
 * each zip it receives (the upload's Base64 "content", decoded) for receivedLogs(); an upload with
 * no uid, content_name or valid content is refused (400). The Maven licence service (SLS,
 * /api/v2/vpn/device) is a licence call and always refuses: 403 with a yamato_response whose
 * Message is not "ok" (LicenseResponseModelV2).
 */
package com.pelsavio.stubs;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class Sink {
    private static final List<byte[]> sLogs = new CopyOnWriteArrayList<>();

    private Sink() {
    }

    /** The zips the log repository received, oldest first. */
    public static List<byte[]> receivedLogs() {
        return sLogs;
    }

    static StubServers.Reply answer(String method, String path, String body) throws JSONException {
        if (path.startsWith("/api/v2/vpn/device")) {
            return new StubServers.Reply(403, new JSONObject().put("yamato_response",
                    new JSONObject().put("Message", "refused: this service grants no licence")));
        }
        switch (method + " " + path) {
            case "PUT /api/v1/logrepo": {
                JSONObject upload = new JSONObject(body);
                if (upload.optString("uid").isEmpty() || upload.optString("content_name").isEmpty()) {
                    return new StubServers.Reply(400, null);
                }
                // A content that is not Base64 throws here, which the server answers with 400.
                sLogs.add(Base64.getDecoder().decode(upload.getString("content")));
                return new StubServers.Reply(200, new JSONObject().put("Message", "OK"));
            }
            case "POST /api/v1/scan/wifi":
            case "POST /api/v1/events":
                return new StubServers.Reply(200, new JSONObject().put("Message", "OK"));
            default:
                return new StubServers.Reply(404, null);
        }
    }
}
