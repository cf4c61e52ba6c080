package com.pelsavio.vpn.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the settings DirectPass hands to the VPN when it enables it: its server, locale and
 * device GUID, which go to the local proxy through setNginxConf.
 */
public class VpnInfoParser {

    public static class DynamicDirectPassInfo {
        public String serverURL;
        public String locale;
        public String guid;
    }

    public static DynamicDirectPassInfo getDirectPassInfo(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        DynamicDirectPassInfo info = new DynamicDirectPassInfo();
        info.serverURL = obj.getString("serverURL");
        info.locale = obj.getString("locale");
        info.guid = obj.getString("guid");
        return info;
    }
}
