/*
 * A GET job that lists the SKUs currently on sale; its URL and signed authorization header are
 * built entirely in the constructor. It reads the license ID from NetworkJobManager and the token
 * pair that GenerateAccessTokenRequest saved in ServiceUtil, so that request must have succeeded
 * first for the header to carry real values. A JP build uses a query with channel_id=G and no
 * license_id. The response array becomes skuObject entries delivered through onSuccess, after
 * which the job is removed from the job store.
 */
package com.pelsavio.service;

import com.pelsavio.util.GUIDGenerate;
import com.pelsavio.util.GlobalConstraints;
import com.pelsavio.util.Log;
import com.pelsavio.util.ServiceUtil;
import com.pelsavio.util.Utils;
import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllSKUsRequest extends HTTPOmegaGetJob {
    public final static String TAG = ServiceConfig.makeLogTag(GetAllSKUsRequest.class);

    public GetAllSKUsRequest(Boolean isRetryWhenPossible, String jobId) {
        // The empty URL passed here is replaced by setRequest further down.
        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.start.GetAllSKUsRequest", "com.pelsavio.GetAllSKUsRequest.succ", "com.pelsavio.GetAllSKUsRequest.erro", "", jobId);

        NetworkJobManager networkJobManager = NetworkJobManager.getInstance(Global.get(AppKeys.KeyAppContext));
        NetworkJobManager.LicenseInformation licenseInformation = networkJobManager.getLicenseStatus();

        String app_id = "com.pelsavio.wifiprotection.us";
        // The JP branch changes both url and original_url, and the two must keep the same query
        // string for the signature to match the request.
        String url = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".skus?is_selling=true&app_id=com.pelsavio.wifiprotection.us&license_id=" + licenseInformation.licenseID;
        if (GlobalConstraints.isJPBuild()) {
            app_id = "com.pelsavio.wifiprotection";
            url = ServiceConfig.HTTP_OMEGA_URL + ServiceConfig.OMEGA_URL_BUILD + ".skus?channel_id=G&is_selling=true&app_id=com.pelsavio.wifiprotection";
        }

        Log.e(TAG, "GetAllSKUsRequest");

        Log.e(TAG, url);

        setRequest(url);

        String requestId = (new SimpleDateFormat("yyyyMMdd_HHmmssss", Locale.US).format(new Date())) + "-" + GUIDGenerate.guidGenerate(Global.get(AppKeys.KeyAppContext));

        requestBuilder.addHeader("Content-Type", "application/json;charset=utf-8");
        requestBuilder.addHeader("omega-request-id", requestId);

        String access_token = ServiceUtil.access_token;
        String secret_key = ServiceUtil.token_secret_key;
        // The signed string is the relative path and query plus OMEGA_SERVER, not the full URL
        // that is sent.
        String original_url = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".skus?is_selling=true&app_id=" + app_id + "&license_id=" + licenseInformation.licenseID + ServiceConfig.OMEGA_SERVER;

        if (GlobalConstraints.isJPBuild()) {
            original_url = ServiceConfig.URL_OMEGA_PATH + ServiceConfig.OMEGA_URL_BUILD + ".skus?channel_id=G&is_selling=true&app_id=" + app_id + ServiceConfig.OMEGA_SERVER;
        }

        // Because the HMAC key includes the per-request id, the signature is different for every
        // request even when the URL is the same.
        String first_part_signature = secret_key + requestId;

        // The header is "omega_auth2 " followed by the token and then the HMAC, with no separator
        // between them.
        String authorization = "omega_auth2 " + access_token + Utils.calculateRFC2104HMAC(first_part_signature, original_url);

        requestBuilder.addHeader("authorization", authorization);
    }

    @Override
    protected String processResponseBody(int httpResponseCode, String responseBody) throws JSONException, ResponseDecodingException, ServiceErrorException, IOException {
        Log.d(TAG, "responseBody is " + responseBody);
        Log.d(TAG, "statusCode is " + httpResponseCode);

        // Accepts both 200 and 201, unlike the token request, which accepts only 201.
        if (httpResponseCode != 201 && httpResponseCode != 200) {
            Log.e(TAG, "error! " + httpResponseCode);
            throw new ServiceErrorException(httpResponseCode);
        }

        JSONArray jsonArray = new JSONArray(responseBody);

        // Entries keep the order of the response; an empty array yields an empty result array.
        NetworkJobManager.skuObject skuObjects[] = new NetworkJobManager.skuObject[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsobject = jsonArray.getJSONObject(i);
            NetworkJobManager.skuObject skuObject = new NetworkJobManager.skuObject(jsobject);
            skuObjects[i] = skuObject;
        }

        JobResult result = new JobResult();
        result.result = skuObjects;

        // onSuccess runs before the job is deleted, so a throw from it leaves the stored job in
        // place.
        this.onSuccess(result);

        serviceDelegate.jobStore.deleteJob(this.jobID);

        return String.valueOf(httpResponseCode);
    }
}
