/*
 * Asks the popup server whether this device should show a popup and forwards any returned popup
 * content as the job's success result. The request carries device identifiers, the last popup
 * shown and four Base64-encoded replacement tokens. The error broadcast action is null, retries
 * are capped at five and the popup server's recoverable error set applies. getExpireDays derives
 * the remaining-days token from the stored license. processResponseBody records the popup name and
 * time, so the next request reports them as the last popup.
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

public class GetPopupByDeviceRequest extends HTTPPostJob {
    public static final String TAG = ServiceConfig.makeLogTag(GetPopupByDeviceRequest.class);
    private String transactionId;

    public GetPopupByDeviceRequest(Boolean isRetryWhenPossible, String transactionId, String jobID) {
        super(isRetryWhenPossible,
                !isRetryWhenPossible,
                true,
                "com.pelsavio.start.GetPopupByDeviceRequest",
                "com.pelsavio.GetPopupByDeviceRequest.succ",
                null,
                ServiceConfig.PMAC_SERVER + "GetPopupByDevice",
                jobID
        );

        recoverableErrorSet = ServiceConfig.PMAC_RECOVERABLE_ERROR_SET;

        this.transactionId = transactionId;
        // Sets this job's retry limit to five.
        this.maxRetry = 5;
    }

    /**
     * The stored expireDate is read as epoch seconds, and its distance from now is divided by
     * 86400 with integer division, which truncates toward zero. Examples: 3 days and 5 hours ahead
     * gives 3, 12 hours past gives 0, and 2 days past gives -2. A null or empty date gives an
     * empty string; a non-numeric one makes Long.valueOf throw.
     */
    private String getExpireDays() {
        String expireDate = serviceDelegate.prefHelper.licenseStatus().expireDate;
        String expireDays = "";
        if (!(expireDate == null || expireDate.equals(""))) {
            long now = System.currentTimeMillis() / 1000;
            expireDays = String.valueOf((Long.valueOf(expireDate) - now) / (24 * 60 * 60));
        }
        return expireDays;
    }

    @Override
    protected String genRequestString() throws JSONException, ServiceErrorException {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("UniqueID", GUIDGenerate.guidGenerate(serviceDelegate.getApplicationContext()));
        map.put("PID", serviceDelegate.prefHelper.pid());
        map.put("Locale", serviceDelegate.prefHelper.locale());
        map.put("VID", serviceDelegate.prefHelper.vid());
        map.put("IsSSL", "1");
        map.put("LastPopupName", serviceDelegate.prefHelper.lastPopupName());
        map.put("LastPopupDate", serviceDelegate.prefHelper.lastPopupDate());
        map.put("CID", ServiceConfig.PMAC_CID);
        map.put("TransactionID", transactionId);

        // Each token is a key/value map whose value is the Base64 of the string's bytes in the
        // platform default charset. All four maps are sent as the TokenValueForReplacement array.
        HashMap<String, String> token1 = new HashMap<String, String>();
        token1.put("key", "PRODUCTNAME");
        token1.put("value", Base64.encode(serviceDelegate.getString(R.string.summary_version).getBytes()));

        HashMap<String, String> token2 = new HashMap<String, String>();
        token2.put("key", "REMAININGDAYS");
        String remaining = getExpireDays();
        token2.put("value", Base64.encode(remaining.getBytes()));

        // add buyurl
        HashMap<String, String> token3 = new HashMap<String, String>();
        HashMap<String, String> token4 = new HashMap<String, String>();
        String account = serviceDelegate.prefHelper.account();
        // The buy URL is built from the stored account, locale and auth key.
        String url = BuyNowURLFactory.createBuynowURL(serviceDelegate.getApplicationContext(), account, serviceDelegate.prefHelper.locale(), serviceDelegate.prefHelper.authKey());
        String buyUrl = Base64.encode(url.getBytes());
        token3.put("key", "BUYURL");
        token3.put("value", buyUrl);
        token4.put("key", "RENEWURL");
        token4.put("value", buyUrl);
        // #BUYURL# and #RENEWURL# has same value (buyurl)

        HashMap<String, String>[] tokens = new HashMap[]{token1, token2, token3, token4};

        map.put("TokenValueForReplacement", tokens);

        String result = ProtocolJsonParser.genRequest(this.getClass(), map);
        Log.d(TAG, "Get popup by device request is " + result);
        return result;
    }

    @Override
    protected String processResponseBody(String responseBody) throws ResponseDecodingException,
            ServiceErrorException {
        Log.d(TAG, responseBody);
        ProtocolJsonParser.GetPopupByDeviceResponse response = ProtocolJsonParser.parseResponse
                (ProtocolJsonParser.GetPopupByDeviceResponse.class, responseBody);
        String responseCode = response.responseCode;
        Log.d(TAG, response.toString());
        if (responseCode.equals("0")) {
            // Content is passed on only when the server sets NeedPopup and supplies content.
            // Otherwise the job finishes without calling onSuccess.
            if (response.NeedPopup && response.PopupContent != null) {
                Log.d(TAG, "Need to send popup to UI!");

                // The name and the current epoch-second time are saved only for a named popup. The
                // next genRequestString then sends them as LastPopupName and LastPopupDate.
                if (!(response.PopupName == null || response.PopupName.equals(""))) {
                    serviceDelegate.prefHelper.setLastPopupName(response.PopupName);
                    serviceDelegate.prefHelper.setLastPopupDate(String.valueOf(System.currentTimeMillis() / 1000));
                }

                JobResult<String> result = new JobResult<String>();
                result.result = response.PopupContent;
                onSuccess(result);
            }

            Log.d(TAG, "finished getPopupByDevice");

            // The job is deleted on every zero response, whether or not a popup was delivered.
            serviceDelegate.jobStore.deleteJob(jobID);

        } else {
            Log.e(TAG, "Get popup by device error! " + responseCode);
            // Non-zero codes are thrown as ServiceErrorException. A non-numeric code fails in
            // parseInt first.
            int errorCode = Integer.parseInt(responseCode);
            throw new ServiceErrorException(errorCode);
        }

        return responseCode;
    }

}
