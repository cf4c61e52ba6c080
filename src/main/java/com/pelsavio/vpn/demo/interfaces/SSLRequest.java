package com.pelsavio.vpn.demo.interfaces;

import java.util.ArrayList;
import java.util.Map;

/**
 * Requests to the VPN gateway's API, authenticated with the device's client certificate (a P12
 * file and its password). Parameters go as form fields, the maps in list order.
 */
public interface SSLRequest {

    interface YamatoAPICallback {
        void YamatoAPIResult(String result);
    }

    String doGetRequest(String urlAddr, ArrayList<Map<String, String>> strParms, String p12Path, String pwd);

    String doPostRequest(String urlAddr, ArrayList<Map<String, String>> strParms, String p12Path, String pwd);

    void doAsyncPostRequest(String urlAddr, ArrayList<Map<String, String>> strParms, String p12Path, String pwd, YamatoAPICallback cb);

    void doAsyncGetRequest(String urlAddr, ArrayList<Map<String, String>> strParms, String p12Path, String pwd, YamatoAPICallback cb);
}
