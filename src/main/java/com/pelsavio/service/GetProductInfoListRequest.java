/*
 * Fetches the product list from the GetProductInfoList endpoint using the stored auth key and
 * device details, and passes the returned ProductInfoList to onSuccess. genRequestString fails
 * with error 1010 when no auth key is stored, before any body is built. processResponseBody
 * deletes the job only after a successful reply.
 */
package com.pelsavio.service;

import com.pelsavio.util.Log;
import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.wifiprotection.us.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

@Deprecated
public class GetProductInfoListRequest extends UniAPI {
    public static final String TAG = ServiceConfig.makeLogTag(GetProductInfoListRequest.class);

    public GetProductInfoListRequest(Boolean isRetryWhenPossible, String jobID) {
        super(isRetryWhenPossible,
                !isRetryWhenPossible,
                true,
                "com.pelsavio.start.GetProductInfoListRequest",
                "com.pelsavio.GetProductInfoListRequest.succ",
                "com.pelsavio.GetProductInfoListRequest.erro",
                ServiceConfig.HTTP_UNI_URL + "GetProductInfoList",
                jobID
        );

    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        String authKey = serviceDelegate.prefHelper.authKey();
        // An empty stored auth key aborts with 1010. Unlike GetLicenseRequest, no sign-out happens
        // here.
        if (authKey.equals("")) {
            Log.e(TAG, "No authKey to get product info list!");
            throw new ServiceErrorException(1010);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("AuthKey", authKey);
        map.put("PID", serviceDelegate.prefHelper.pid());
        map.put("VID", serviceDelegate.prefHelper.vid());
        map.put("Locale", serviceDelegate.prefHelper.locale());
        map.put("UniqueID", serviceDelegate.prefHelper.uid());
        map.put("Model", serviceDelegate.prefHelper.model());
        map.put("APPVER", VersionInfo.getFullVerString());
        map.put("Store", serviceDelegate.getString(R.string.store_type));
        map.put("Merchant", serviceDelegate.getString(R.string.merchant_type));
        // The country is fixed to US rather than read from the device.
        map.put("DeviceCountryIso", "US");

        map.put("CID", serviceDelegate.getString(R.string.url_parameter_CID_INAPP_value));
        map.put("IAPAccount", "");

        map.put("ProjectCode", serviceDelegate.getString(R.string.project_code));

        String result = ProtocolJsonParser.genRequest(this.getClass(), map);

        Log.d(TAG, "Get product info list request is send!");
        return result;
    }

    @Override
    protected String processResponseBody(String responseBody) throws JSONException,
            ResponseDecodingException, ServiceErrorException,
            UnsupportedEncodingException, IOException {
        Log.d(TAG, "Get product info list response is " + responseBody);
        ProtocolJsonParser.GetProductInfoListResponse response = ProtocolJsonParser.parseResponse
                (ProtocolJsonParser.GetProductInfoListResponse.class, responseBody);
        String responseCode = response.responseCode;
        if (responseCode.equals("0")) {
            // A raw JobResult is used, so the element type of the product list is not checked
            // here.
            JobResult result = new JobResult<>();
            result.result = response.ProductInfoList;
            onSuccess(result);
            serviceDelegate.jobStore.deleteJob(jobID);

            Log.d(TAG, "finished get product info list");
        } else {
            Log.e(TAG, "Get product info list error! " + responseCode + " " + response.responseError);
            int errorCode = Integer.parseInt(responseCode);
            // Code 95000507 returns normally without onSuccess or deleting the job. Any other
            // non-zero code is thrown, and a non-numeric one fails in parseInt first.
            if (errorCode != 95000507) {
                throw new ServiceErrorException(errorCode);
            }
        }
        return responseCode;
    }

}
