/*
 * Sends the device's product registration and product-type updates to a VPN domain over a
 * client-certificate TLS connection. A shared instance holds the context that the request methods
 * use to find the p12 file and device ID, so getInstance must run before them. Each method builds
 * a list of parameter maps and passes it to YamatoBaseSSLRequest.doPostRequest, which blocks the
 * calling thread.
 */
package com.pelsavio.vpn.demo.interfaces.impl;

import android.content.Context;
import android.util.Log;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class YamatoSSLClientAuthRequest {

    private  static final String TAG = YamatoSSLClientAuthRequest.class.getSimpleName();

    private static YamatoSSLClientAuthRequest authRequest = null;

    private static Context context = null;
    /**
     * Every call overwrites the stored context, even when the instance already exists, so later
     * requests use whichever context was passed last.
     */
    public static YamatoSSLClientAuthRequest getInstance(Context ctx) {
        context = ctx;
        if (authRequest == null) {
            authRequest = new YamatoSSLClientAuthRequest();
        }
        return authRequest;
    }


    /**
     * register
     * @param token
     * @param productType
     */
    public void register(String token, String pwd, String domain, String productType) {

        String p12Path = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);

        Log.d(TAG, "p12 path:" + p12Path);

        YamatoBaseSSLRequest request = new YamatoBaseSSLRequest();
        String baseDomain = YamatoCertManager.getCurrentUseVpnDomain(domain);
        String endPoint;
        endPoint = baseDomain + YamatoBaseSSLRequest.API_REGISTER_PATH;

        ArrayList<Map<String, String>> paramsList = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", DrYamatoTaskImpl.getDeviceID(context));
        params.put("productType", productType);
        try {
            // Only the token is URL-encoded, because the base request joins keys and values into
            // the form body without encoding; deviceId and productType go out as they are.
            params.put("token", URLEncoder.encode(token,"utf-8"));
            paramsList.add(params);
            Log.d(TAG, "register-->endpoint:" + endPoint + " params:" + params.toString());
            // The response string, including error text or null, is discarded.
            request.doPostRequest(endPoint, paramsList, p12Path, pwd);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    /**
     * updateProductType
     *
     */
    public void updateProductType(ArrayList<String> productTypes, String domain, String pwd) {
        Log.d(TAG, "updateProductType");
        String p12Path = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
        Log.d(TAG, "p12 path:" + p12Path);

        YamatoBaseSSLRequest request = new YamatoBaseSSLRequest();
        String baseDomain = YamatoCertManager.getCurrentUseVpnDomain(domain);
        String endPoint = baseDomain + YamatoBaseSSLRequest.API_UPDATE_PATH;

        // Each product type becomes its own single-entry map, so the key repeats in the body; for
        // ["a","b"] the body is productType=a&productType=b&deviceId=<id>.
        ArrayList<Map<String, String>> productTypesParsmList = getProductTypesParsmList(productTypes);

        Log.d(TAG, "updateProductType endPoint: " + endPoint);
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", DrYamatoTaskImpl.getDeviceID(context));

        // deviceId is appended after the product-type maps, so it is always the last field sent.
        productTypesParsmList.add(params);
        Log.d(TAG, "update-->endpoint:" + endPoint + " params:" + params.toString());
        request.doPostRequest(endPoint, productTypesParsmList, p12Path, pwd);
    }

    public ArrayList<Map<String, String>> getProductTypesParsmList(ArrayList<String> productTypes) {

        ArrayList<Map<String, String>> productTypesList = new ArrayList<>();
        for(String productType : productTypes) {

            Map<String, String> productTypeParams = new HashMap<>();
            productTypeParams.put("productType", productType);
            Log.d(TAG, "productType:" +productType);
            productTypesList.add(productTypeParams);
        }

        return productTypesList;
    }


}
