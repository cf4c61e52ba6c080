/*
 * Fetches this month's per-product traffic counts from the gateway over a client-certificate POST.
 * getProductStats waits for the answer; getAsyncProductStats hands it to a callback. Both build
 * the same request: url() turns the gateway into its stats endpoint, params() makes a single form
 * map of device id and product codes, and p12File() points at this app's stored P12 file. Both
 * pass the body through parse(), which turns it into ProductStatsResultObject or null.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.cloud.utils.YamatoVpnTaskImpl;
import com.pelsavio.vpn.demo.interfaces.SSLRequest;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoBaseSSLRequest;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the VPN gateway for this month's traffic of the device's products (bytes used and saved
 * per product, images blocked by web threat protection): a POST of deviceId and productTypes to
 * <gateway>/1.0/stats with the client certificate. The answer is
 * {"productStats":[{"productType":..,"bytesSavedThisMonth":{"count":..},"bytesUsagedThisMonth":{"count":..}}],
 *  "wtpBlocked":{"count":..}}; null when the request or its answer fails.
 */
public class StatAPIHelper extends YamatoBackendHelper {
    private static final String TAG = StatAPIHelper.class.getSimpleName();

    /**
     * Whether the caller asks for one product (the list holds its code) or all enabled ones.
     */
    public enum INTERESTED_PRODUCT_TYPE {
        SINGLE_PRODUCT,
        ALL_ENABLED
    }

    public static class StatCount {
        public String count;
    }

    public static class ProductStatsResult {
        public String productType;
        public StatCount bytesSavedThisMonth;
        public StatCount bytesUsagedThisMonth;
    }

    public static class ProductStatsResultObject {
        public ArrayList<ProductStatsResult> productResultList = new ArrayList<>();
        public StatCount wtpBlocked;
    }

    public interface ProductStateCallback {
        void productResult(ProductStatsResultObject resultObj);
    }

    public StatAPIHelper(Context context) {
        super(context);
    }

    public ProductStatsResultObject getProductStats(INTERESTED_PRODUCT_TYPE type, ArrayList<String> productList,
                                                    String p12Pwd, String gateway) {
        Log.d(TAG, "getProductStats " + type + " " + productList);
        // Runs on the calling thread until the request returns, so callers should keep it off the
        // main thread.
        return parse(new YamatoBaseSSLRequest().doPostRequest(url(gateway), params(productList), p12File(), p12Pwd));
    }

    public void getAsyncProductStats(INTERESTED_PRODUCT_TYPE type, ArrayList<String> productList, String p12Pwd,
                                     String gateway, final ProductStateCallback cb) {
        Log.d(TAG, "getAsyncProductStats " + type + " " + productList);
        new YamatoBaseSSLRequest().doAsyncPostRequest(url(gateway), params(productList), p12File(), p12Pwd,
                new SSLRequest.YamatoAPICallback() {
                    @Override
                    public void YamatoAPIResult(String result) {
                        // With a null callback the request is still sent but its result is
                        // dropped; a failed parse reaches the callback as null.
                        if (cb != null) {
                            cb.productResult(parse(result));
                        }
                    }
                });
    }

    private String url(String gateway) {
        return YamatoCertManager.getCurrentUseVpnDomain(gateway) + YamatoBaseSSLRequest.API_STATS_PATH;
    }

    private String p12File() {
        return YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
    }

    private ArrayList<Map<String, String>> params(ArrayList<String> productList) {
        String deviceId = PreferenceUtils.getCurrentDeviceId(context);
        Map<String, String> para = new HashMap<>();
        // The stored device id wins; only a null one falls back to computing it, so an empty
        // stored id is sent as it is.
        para.put("deviceId", deviceId == null ? YamatoVpnTaskImpl.getDeviceID(context) : deviceId);
        // Products are sent as one comma-joined field, e.g. ["10","20"] becomes "10,20"; an empty
        // list sends "".
        para.put("productTypes", TextUtils.join(",", productList));
        ArrayList<Map<String, String>> paraList = new ArrayList<>();
        paraList.add(para);
        return paraList;
    }

    private static ProductStatsResultObject parse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            ProductStatsResultObject result = new ProductStatsResultObject();
            // getJSONArray throws when productStats is absent, so such an answer yields null
            // rather than an empty result. Likewise, one product lacking either count object fails
            // the whole parse.
            JSONArray products = json.getJSONArray("productStats");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                ProductStatsResult r = new ProductStatsResult();
                r.productType = p.getString("productType");
                r.bytesSavedThisMonth = count(p.getJSONObject("bytesSavedThisMonth"));
                r.bytesUsagedThisMonth = count(p.getJSONObject("bytesUsagedThisMonth"));
                result.productResultList.add(r);
            }
            // wtpBlocked is optional; without it the field stays null while the product list is
            // still returned.
            if (json.has("wtpBlocked")) {
                result.wtpBlocked = count(json.getJSONObject("wtpBlocked"));
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "stats answer: " + response + ", " + e);
            return null;
        }
    }

    private static StatCount count(JSONObject obj) throws Exception {
        StatCount c = new StatCount();
        // getString also accepts a numeric count and returns its text form, e.g. 1024 becomes
        // "1024".
        c.count = obj.getString("count");
        return c;
    }
}
