/*
 * Stand-in for the push registration service TMPN (https://tmpn.example/TMPN/<Name>) and the PMAC
 * pop-up service (https://pmac.example/PMAC/GetPopupByDevice[_v2]). Both take {"<Name>Request": {...}}
 * and answer {"<Name>Response": {"ReturnCode": ..., "Response": {...}}} (ProtocolJsonParser); TMPN
 * reports success as "200", PMAC as "0".
 * - RegisterDestinationID registers the device's push token (UniqueID, DestinationID) and
 *   ConfirmCommand answers the command pushed under a transaction ID: this stand-in pushes nothing,
 *   so it confirms with no command.
 * - GetPopupByDevice: no pop-up is scheduled for any device.
 */
package com.pelsavio.stubs;

import org.json.JSONException;
import org.json.JSONObject;

final class Push {
    private static final String WRONG_PARAMETER = "98000004";

    private Push() {
    }

    static StubServers.Reply answer(String path, String body) throws JSONException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        JSONObject in = new JSONObject(body);
        switch (path) {
            case "/TMPN/RegisterDestinationID": {
                JSONObject request = in.getJSONObject(name + "Request");
                boolean given = !request.optString("UniqueID").isEmpty() && !request.optString("DestinationID").isEmpty();
                return reply(name, given ? "200" : WRONG_PARAMETER, new JSONObject());
            }
            case "/TMPN/ConfirmCommand": {
                JSONObject request = in.getJSONObject(name + "Request");
                return reply(name, request.optString("TransactionID").isEmpty() ? WRONG_PARAMETER : "200", new JSONObject());
            }
            case "/PMAC/GetPopupByDevice":
            case "/PMAC/GetPopupByDevice_v2":
                // Both versions send their fields under "GetPopupByDeviceRequest".
                in.getJSONObject("GetPopupByDeviceRequest");
                return reply("GetPopupByDevice", "0", new JSONObject().put("NeedPopup", "N"));
            default:
                return new StubServers.Reply(404, null);
        }
    }

    private static StubServers.Reply reply(String name, String code, JSONObject response) throws JSONException {
        JSONObject inner = new JSONObject().put("ReturnCode", code).put("Response", response);
        return new StubServers.Reply(200, new JSONObject().put(name + "Response", inner));
    }
}
