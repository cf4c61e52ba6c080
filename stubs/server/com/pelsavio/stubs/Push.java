/*
 * Stand-in for the push registration service TMPN (https://tmpn.example/TMPN/<Name>) and the PMAC
 * pop-up service (https://pmac.example/PMAC/GetPopupByDevice[_v2]). Both take {"<Name>Request": {...}}
 * and answer {"<Name>Response": {"ReturnCode": ..., "Response": {...}}} (ProtocolJsonParser); TMPN
 * reports success as "200", PMAC as "0".
 * - RegisterDestinationID registers the device's push token (UniqueID, DestinationID) and
 *   ConfirmCommand answers the command pushed under a transaction ID.
 * - A campaign (a test's own call to queuePopup) queues a pop-up under a new transaction ID, to be
 *   pushed to the device: ConfirmCommand answers that ID with the command "PMAC", and
 *   GetPopupByDevice_v2 with that TransactionID hands out the pop-up once. Any other ID confirms
 *   with no command, and a device asking with no queued pop-up gets NeedPopup "N".
 */
package com.pelsavio.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class Push {
    private static final String WRONG_PARAMETER = "98000004";

    /** Queued pop-ups {name, content} under the transaction ID pushed with them. */
    private static final Map<String, String[]> sPopups = new ConcurrentHashMap<>();

    private Push() {
    }

    /**
     * Queues a PMAC pop-up; content is the Base64 message the app decodes. Returns the transaction
     * ID that the push to the device carries.
     */
    public static String queuePopup(String name, String content) {
        String transactionID = StubServers.derive("transaction", name, content, String.valueOf(System.nanoTime()));
        sPopups.put(transactionID, new String[]{name, content});
        return transactionID;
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
                String transactionID = in.getJSONObject(name + "Request").optString("TransactionID");
                JSONObject command = new JSONObject();
                if (sPopups.containsKey(transactionID)) {
                    command.put("Command", "PMAC");
                }
                return reply(name, transactionID.isEmpty() ? WRONG_PARAMETER : "200", command);
            }
            case "/PMAC/GetPopupByDevice":
            case "/PMAC/GetPopupByDevice_v2": {
                // Both versions send their fields under "GetPopupByDeviceRequest".
                String[] popup = sPopups.remove(in.getJSONObject("GetPopupByDeviceRequest").optString("TransactionID"));
                if (popup == null) {
                    return reply("GetPopupByDevice", "0", new JSONObject().put("NeedPopup", "N"));
                }
                return reply("GetPopupByDevice", "0", new JSONObject().put("NeedPopup", "Y")
                        .put("PopupName", popup[0]).put("PopupContent", popup[1]));
            }
            default:
                return new StubServers.Reply(404, null);
        }
    }

    private static StubServers.Reply reply(String name, String code, JSONObject response) throws JSONException {
        JSONObject inner = new JSONObject().put("ReturnCode", code).put("Response", response);
        return new StubServers.Reply(200, new JSONObject().put(name + "Response", inner));
    }
}
