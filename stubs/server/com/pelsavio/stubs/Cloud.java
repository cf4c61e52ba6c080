/*
 * Stand-in for the VPN cloud (https://<service>.cloud.example, RetrofitYamatoTaskImpl), a service
 * that commands gateways. Its data centres are the lines of stubs/server/cloud-regions.txt
 * (code, secure DNS yes/no, reason for maintenance), read on each request; from them it answers:
 *   profile      GET /v3/datacenter/<productType>  {"Message": "OK", "dataCenters": [code, ...]}
 *   maintenance  GET /list.json                    {"maintenance": [{"region", "reason"}, ...]}
 *   securedns    GET /list.json                    {"securedns": [{"region"}, ...]}
 * The cloud's other calls (token, certificate, gateway lists, templates, feature) go into answer()
 * beside these; anything else is 404.
 */
package com.pelsavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class Cloud {
    static final String REGIONS = "stubs/server/cloud-regions.txt";

    private Cloud() {
    }

    static StubServers.Reply answer(HttpExchange ex, String host, String path, String body)
            throws IOException, JSONException {
        String service = host.substring(0, host.indexOf('.'));
        String call = service + " " + ex.getRequestMethod() + " " + path;
        if (call.matches("profile GET /v3/datacenter/\\w+")) {
            JSONArray codes = new JSONArray();
            for (String[] region : regions()) {
                codes.put(region[0]);
            }
            return new StubServers.Reply(200, new JSONObject().put("Message", "OK").put("dataCenters", codes));
        }
        switch (call) {
            case "maintenance GET /list.json": {
                JSONArray list = new JSONArray();
                for (String[] region : regions()) {
                    if (region.length > 2) {
                        list.put(new JSONObject().put("region", region[0]).put("reason", region[2]));
                    }
                }
                return new StubServers.Reply(200, new JSONObject().put("maintenance", list));
            }
            case "securedns GET /list.json": {
                JSONArray list = new JSONArray();
                for (String[] region : regions()) {
                    if (region[1].equals("yes")) {
                        list.put(new JSONObject().put("region", region[0]));
                    }
                }
                return new StubServers.Reply(200, new JSONObject().put("securedns", list));
            }
            default:
                return new StubServers.Reply(404, null);
        }
    }

    /** The data centres: code, secure DNS, and the reason for maintenance when there is one. */
    static List<String[]> regions() throws IOException {
        List<String[]> regions = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(REGIONS))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                regions.add(line.trim().split("\\s+", 3));
            }
        }
        return regions;
    }
}
