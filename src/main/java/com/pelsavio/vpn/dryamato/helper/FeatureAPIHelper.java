/*
 * Reports the device's product codes and feature states to the backend and turns the reply into a
 * success flag. updateFeatures builds one form map from the comma-joined product codes, the device
 * id and the caller's feature map. It posts that map over SSL with the stored P12 client
 * certificate and password, then hands the reply text to parseFeatureResponse. Any failure along
 * the way yields false rather than an exception.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.util.Log;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.cloud.utils.YamatoVpnTaskImpl;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoBaseSSLRequest;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureAPIHelper extends YamatoBackendHelper {
    private static final String TAG = FeatureAPIHelper.class.getSimpleName();
    public FeatureAPIHelper(Context context) {
        super(context);
    }

    /**
     * The password is passed only to the request and is masked in the log; scheme selects which
     * VPN domain the request path is built on.
     */
    public boolean updateFeatures(ArrayList<String> productTypeList, HashMap<String,String> productFeaureList , String p12Pwd, String scheme) {
        Log.d(TAG, "updateFeatures( obj, ***, " + scheme + ")");
        boolean result = false;
        try {
            StringBuilder sb = new StringBuilder();
            String strProductTypes = "";
            if (productTypeList != null && productTypeList.size() > 0) {
                for (String type : productTypeList) {
                    Log.d(TAG, "type:" + type);
                    sb.append(type + ",");
                }
                // Drops the trailing comma left by the loop, so ["2","5"] becomes "2,5"; an empty
                // or null list leaves the value as "".
                strProductTypes = sb.replace(sb.length() - 1, sb.length(), "").toString().trim();

            } else {
                Log.d(TAG, "productList is null or size < 0  ");
            }

            String p12File = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
            YamatoBaseSSLRequest ivBaseSSLRequest = new YamatoBaseSSLRequest();
            String requestPath = YamatoCertManager.getCurrentUseVpnDomain(scheme) + "/1.0/feature/update";
            ArrayList<Map<String, String>> paraList = new ArrayList<Map<String, String>>();
            Map<String, String> para = new HashMap<String, String>();
            // Uses the device id saved in preferences and falls back to
            // YamatoVpnTaskImpl.getDeviceID only when none is saved.
            final String deviceId = PreferenceUtils.getCurrentDeviceId(context) == null?YamatoVpnTaskImpl.getDeviceID(context):PreferenceUtils.getCurrentDeviceId(context);
            Log.d(TAG, "deviceId:" + deviceId + " productType:" + strProductTypes);
            para.put("deviceId", deviceId);
            para.put("productTypes",strProductTypes);
            // feature name is key, feature status is value
            para.putAll(productFeaureList);

            // Feature entries were added after deviceId and productTypes, so a feature key with
            // either name replaces that value; a null feature map throws here and the method
            // returns false.
            paraList.add(para);
            String receiveStr = ivBaseSSLRequest.doPostRequest(requestPath, paraList, p12File, p12Pwd);
            result = parseFeatureResponse(receiveStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
 
    private boolean parseFeatureResponse(String receiveStr) {
        boolean result = false;
        try {
            JSONObject jsonDeviceInfo = new JSONObject(receiveStr);
            String returnCode = null;
            if (jsonDeviceInfo.has("ReturnCode")) {
                returnCode = jsonDeviceInfo.getString("ReturnCode");
            }
            // Only the exact string UPDATE200 counts as success; a missing ReturnCode, any other
            // code or unparsable JSON gives false.
            if (returnCode != null && returnCode.equals("UPDATE200")) {
                result = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
