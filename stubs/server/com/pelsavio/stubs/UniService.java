/*
 * Stand-in for the UNI service, https://uniservice.example/UniService/<Name>. The UNI jobs (UniAPI,
 * HTTPPostJob) POST {"<Name>Request": {...}} and read, through ProtocolJsonParser,
 * {"<Name>Response": {"ReturnCode": "0", "Response": {...}}}; any other ReturnCode is an error code.
 * Account and sign-in calls are answered from the request: the auth key comes from the account and
 * password (or credential) sent, the account ID from the account. It keeps no account store, so every
 * account exists. Licence calls are always refused with ReturnCode 91000006 (the client has no
 * permission), which no job retries.
 */
package com.pelsavio.stubs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class UniService {
    static final String REFUSED = "91000006";
    private static final String INVALID_ACCOUNT = "95000505";
    private static final String INVALID_AUTHKEY = "95000507";

    private static final List<String> LICENCE_CALLS = Arrays.asList("GetLicense", "SetLicense",
            "RegisterWithExistDevice", "RegisterWithExistAccount", "ExtRegisterWithNewAccount",
            "ExtTransferLicense", "ExtGetTransferLicenseList", "GetProductInfoList");

    /** Auth keys handed out, with the account ID and hashed password they were issued for. */
    private static final Map<String, String[]> sSessions = new ConcurrentHashMap<>();

    private UniService() {
    }

    static StubServers.Reply answer(String path, String body) throws JSONException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!path.startsWith("/UniService/")) {
            return new StubServers.Reply(404, null);
        }
        if (LICENCE_CALLS.contains(name)) {
            return reply(name, REFUSED, name + " refused: this service grants no licence");
        }
        JSONObject request = new JSONObject(body).getJSONObject(name + "Request");
        JSONObject response = new JSONObject();
        switch (name) {
            case "GetAuthKey":
            case "GetAuthKeyForDeviceTrial": {
                String account = request.optString("Account");
                String password = request.optString("Password");
                if (account.isEmpty() || password.isEmpty()) {
                    return reply(name, INVALID_ACCOUNT, "account and password needed");
                }
                return reply(name, "0", signIn(account, StubServers.derive("password", account, password)));
            }
            case "GetAuthKeyByCredential": {
                String credential = request.optString("Credential");
                if (credential.isEmpty()) {
                    return reply(name, INVALID_ACCOUNT, "credential needed");
                }
                return reply(name, "0", signIn(credential, StubServers.derive("password", credential)));
            }
            case "GetClientAuthentication": {
                String clientID = StubServers.derive("client", request.optString("ClientHeader"),
                        request.optString("ProjectCode"));
                response.put("ClientAuthentication", new JSONObject().put("ClientID", clientID)
                        .put("ClientToken", StubServers.derive("client-token", clientID)));
                return reply(name, "0", response);
            }
            case "ExtCheckAccountExist":
                if (!request.optString("ClientToken").equals(
                        StubServers.derive("client-token", request.optString("ClientID")))) {
                    return reply(name, "91000004", "client ID or token wrong");
                }
                response.put("IsAccountExist", request.optString("Email").contains("@") ? "Y" : "N");
                return reply(name, "0", response);
            case "SyncPassword": {
                String[] session = sSessions.get(request.optString("AuthKey"));
                if (session == null || !session[0].equals(request.optString("AccountID"))) {
                    return reply(name, INVALID_AUTHKEY, "unknown auth key");
                }
                return reply(name, "0", response.put("Password", session[1]));
            }
            default:
                return new StubServers.Reply(404, null);
        }
    }

    private static JSONObject signIn(String account, String hashedPassword) throws JSONException {
        String accountID = StubServers.derive("account", account);
        String authKey = StubServers.derive("authkey", accountID, hashedPassword);
        sSessions.put(authKey, new String[]{accountID, hashedPassword});
        return new JSONObject().put("AuthKey", authKey).put("AccountID", accountID);
    }

    private static StubServers.Reply reply(String name, String code, Object response) throws JSONException {
        JSONObject inner = new JSONObject().put("ReturnCode", code).put("Response", response);
        return new StubServers.Reply(200, new JSONObject().put(name + "Response", inner));
    }
}
