/*
 * Builds a JSON POST asking the server whether a popup should be shown for this device, and
 * handles the reply. The constructor fixes the endpoint, actions, recoverable error set and retry
 * limit. genRequestString gathers device and license fields plus four Base64 token/value pairs
 * under a "GetPopupByDeviceRequest" wrapper. processResponseBody turns a non-zero response code
 * into a ServiceErrorException, records the popup name and time, and hands popup content to
 * onSuccess. The name and date saved here are read back into the next request, so the two methods
 * share state through the preferences helper.
 */
package com.pelsavio.service;

import com.pelsavio.billing.BuyNowURLFactory;
import com.pelsavio.util.Base64;
import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.Log;
import com.pelsavio.wifiprotection.us.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPopupByDeviceV2Request extends HTTPPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(GetPopupByDeviceV2Request.class);
    private String transactionId;

    public GetPopupByDeviceV2Request(Boolean bHasUI, String transactionId, String jobID) {
        // The second flag is always the inverse of bHasUI, and no failed action is given.
        super(bHasUI, !bHasUI, true,
                /* start action */
                "com.pelsavio.start.GetPopupByDeviceV2Request",
                /* success action */
                "com.pelsavio.GetPopupByDeviceV2Request.succ",
                /* failed action */
                null,
                /* URL */
                ServiceConfig.PMAC_SERVER + "GetPopupByDevice_v2", jobID);

        this.recoverableErrorSet = ServiceConfig.PMAC_RECOVERABLE_ERROR_SET;
        this.transactionId = transactionId;
        // Overrides the inherited retry limit for this job.
        maxRetry = 5;
    }

    /**
     * expireDate is treated as seconds, since it is compared with currentTimeMillis divided by
     * 1000. For example, 1,000,000 minus a current 827,200 leaves 172,800 seconds, which divides
     * by 86,400 to "2". Integer division truncates, so 1.9 days gives "1", and a past date gives
     * "0" or a negative count. An empty or null date yields "". A non-numeric date makes
     * Long.valueOf throw NumberFormatException.
     */
    private String getExpireDays() {
        String timestamp = serviceDelegate.prefHelper.licenseStatus().expireDate;
        if (timestamp == null || timestamp.equals("")) {
            return "";
        }
        long expDate = Long.valueOf(timestamp);
        long nowDate = System.currentTimeMillis() / 1000;
        long expireTime = expDate - nowDate;
        long expireDay = expireTime / (24 * 60 * 60);
        return String.valueOf(expireDay);
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        String simID = "";
        // A null refKey is sent as an empty SN, never omitted.
        if (serviceDelegate.prefHelper.licenseStatus().refKey != null) {
            simID = serviceDelegate.prefHelper.licenseStatus().refKey;
        }
        paramsMap.put("SN", simID);
        paramsMap.put("UniqueID", GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext()));
        paramsMap.put("PID", serviceDelegate.prefHelper.pid());
        paramsMap.put("Locale", serviceDelegate.prefHelper.locale());
        paramsMap.put("VID", serviceDelegate.prefHelper.vid());
        paramsMap.put("IsSSL", "1");
        paramsMap.put("LastPopupName", serviceDelegate.prefHelper.lastPopupName());
        paramsMap.put("LastPopupDate", serviceDelegate.prefHelper.lastPopupDate());
        paramsMap.put("CID", ServiceConfig.PMAC_CID);
        paramsMap.put("TransactionID", transactionId);

        // Each token entry is a key/value map whose value is Base64 of the string's bytes in the
        // platform default charset.
        Map<String, String> productName = new HashMap<String, String>();
        productName.put("key", "PRODUCTNAME");
        productName.put("value", Base64.encode(serviceDelegate.getString(R.string.summary_version).getBytes()));

        Map<String, String> remainDay = new HashMap<String, String>();
        remainDay.put("key", "REMAININGDAYS");
        // An empty expire date still sends a REMAININGDAYS entry, holding the encoding of an empty
        // string.
        remainDay.put("value", Base64.encode(getExpireDays().getBytes()));

        Map<String, String> buyUrl = new HashMap<String, String>();
        Map<String, String> renewUrl = new HashMap<String, String>();
        String account = serviceDelegate.prefHelper.account();
        // One buy-now URL is encoded once and used for both BUYURL and RENEWURL.
        String url_base64 = Base64.encode(BuyNowURLFactory.createBuynowURL(serviceDelegate.getApplicationContext(), account,
                serviceDelegate.prefHelper.locale(), serviceDelegate.prefHelper.authKey()).getBytes());
        buyUrl.put("key", "BUYURL");
        buyUrl.put("value", url_base64);
        renewUrl.put("key", "RENEWURL");
        renewUrl.put("value", url_base64);

        // The array keeps the tokens in a fixed order: product name, remaining days, buy URL,
        // renew URL.
        Map<String, String> tv_array[] = new HashMap[4];
        tv_array[0] = productName;
        tv_array[1] = remainDay;
        tv_array[2] = buyUrl;
        tv_array[3] = renewUrl;
        paramsMap.put("TokenValueForReplacement", tv_array);
        JSONObject jsonContent = ProtocolJsonParser.createJsonObjectFromMap(paramsMap);

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("GetPopupByDeviceRequest", jsonContent);
        String requestJson = jsonBody.toString();
        Log.d(TAG, "Get popup V2 by device request is " + requestJson);
        return requestJson;
    }

    @Override
    protected String processResponseBody(String httpBody) throws ResponseDecodingException, ServiceErrorException {
        Log.d(TAG, httpBody);
        ProtocolJsonParser.GetPopupByDeviceResponse response = ProtocolJsonParser.parseResponse(
                ProtocolJsonParser.GetPopupByDeviceResponse.class, httpBody);
        String isError = response.responseCode;
        Log.d(TAG, response.toString());

        // Only "0" counts as success. Any other code is parsed as an int for the exception, so a
        // non-numeric code throws NumberFormatException here instead.
        if (!isError.equals("0")) {
            Log.e(TAG, "Get popup by device error! " + isError);
            int errorType = Integer.parseInt(isError);
            throw new ServiceErrorException(errorType);
        }

        // Without both NeedPopup and content, onSuccess is not called, but the job is still
        // deleted and "0" returned.
        if (response.NeedPopup == true && response.PopupContent != null) {
            Log.d(TAG, "Need to send popup to UI!");

            // Name and date are stored only for a non-empty name, and they become LastPopupName
            // and LastPopupDate in the next request.
            if (response.PopupName != null && response.PopupName.equals("") == false) {
                serviceDelegate.prefHelper.setLastPopupName(response.PopupName);

                final String currentTimestamp = String.valueOf(System.currentTimeMillis() / 1000L);
                serviceDelegate.prefHelper.setLastPopupDate(currentTimestamp);
            }

            JobResult result = new JobResult();
            result.result = response.PopupContent;
            onSuccess(result);
        }
        Log.d(TAG, "finished getPopupByDevice");
        // Reached only after a zero response code, so error replies leave the job in the store.
        serviceDelegate.jobStore.deleteJob(jobID);
        return isError;
    }
}
