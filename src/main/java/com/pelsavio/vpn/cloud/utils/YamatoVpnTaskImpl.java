/*
 * Fetches VPN credentials for a profile through a chain of HTTP calls on one shared Volley queue:
 * an optional token request, a certificate-key request, a certificate bundle request, and then
 * per-region profile templates fetched with the stored p12 file. Each step's success callback
 * starts the next step. Failures of the key, certificate and template steps, and of the
 * gateway-based token step, end the chain by posting an integer code to the caller's Handler
 * through sendBackResult. The instance fields ctx, mainHandler, vpnErrorHandler and gateWay are
 * set by downloadCerts and read by every later step, so the chain only works after downloadCerts
 * has filled them. The other public methods fetch data-center lists and gateway maps or switch a
 * feature flag, and report through EventBus events or callbacks; their v3 URLs take a host prefix
 * chosen from the stored development stage.
 */
package com.pelsavio.vpn.cloud.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelsavio.vpn.cloud.YamatoCloudVpnFragment;
import com.pelsavio.vpn.demo.interfaces.DrYamatoTask;
import com.pelsavio.vpn.demo.interfaces.impl.YamatoBaseSSLRequest;
import com.pelsavio.vpn.dryamato.data.RequestCertKeyParams;
import com.pelsavio.vpn.dryamato.data.RequestTokenParams;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.helper.DeviceEmailFetcher;
import com.pelsavio.vpn.dryamato.helper.VpnErrorHandler;
import com.pelsavio.vpn.event.DownDCGateway;
import com.pelsavio.vpn.event.DownDCListEvent;
import com.pelsavio.vpn.event.DownloadCertEvent;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of a single download chain in its fields, while the token, the
 * certificate password and the request queue are static and so are shared by every instance.
 */
public class YamatoVpnTaskImpl implements DrYamatoTask {
    private static final String TAG = "YamatoVPNTask";
    /**
     * Written by both token steps, even when it is null, and sent as msg.obj with every result.
     * Because it is static, device-mode downloads carry whatever token an earlier MU-mode run on
     * any instance left here.
     */
    private static String deviceToken;
    /**
     * Set only in downloadCerts; sendBackResult checks it for null, so results are dropped for
     * chains started without it.
     */
    private Handler mainHandler;
    /**
     * Application context stored by downloadCerts and used by the callbacks of every later step,
     * which run after downloadCerts has returned.
     */
    private Context ctx;
    /**
     * Set only in downloadCerts; sendBackResult calls it for every failure code without a null
     * check.
     */
    private VpnErrorHandler vpnErrorHandler;
    /**
     * Taken from profile.getGateway(). It is the base for the /1.0 and /certs URLs, and it is also
     * the name and content prefix of the credential file and the value saved as the current
     * gateway.
     */
    private String gateWay;

    /**
     * Pairs a product type with the signature string sent in the form-based token request.
     */
    static class ProductHandler {
        public String signature;
        public int productType;
    }

    /**
     * Keys 1 to 10, each mapped to a ProductHandler of the same type. The non-v3 MU branch of
     * downloadCerts reads the signature from here; any other productType gives null, and the
     * .signature access then throws inside that branch's try, so no request is sent and no result
     * reaches the handler.
     */
    private static final HashMap<Integer, ProductHandler> productMappingList = new HashMap<>();
    static{
        ProductHandler productHandler = new ProductHandler();
        productHandler.productType = 1;
        productHandler.signature = "31006a41706f4c4d72684f45633d003100756241457237452b4c7230546a4e756e416f4a6a483363562f6746436a5774784e7841743668664c3937553d";
        productMappingList.put(1, productHandler);

        productHandler = new ProductHandler();
        productHandler.productType = 2;
        productHandler.signature = "31006a4a4b3438672f385764493d0032006f32527a696d6c4f58334b54505566377478786d3444493041756a6c466f4f2f706347587a746a466238493d";
        productMappingList.put(2, productHandler);

        productHandler = new ProductHandler();
        productHandler.productType = 3;
        productHandler.signature = "310059747478616f454200330071756a4c4369504c394a7671574b4b4a312b6852632f494673354d666152734e785243585858494b7852413d";
        productMappingList.put(3, productHandler);

        productHandler = new ProductHandler();
        productHandler.productType = 4;
        productHandler.signature = "31005930446f7a3768620034006554437175557a754e343132352f634548433061507a4d56484f6d6f797950705a4647626e4b4d454161633d";
        productMappingList.put(4, productHandler);

        productHandler = new ProductHandler();
        productHandler.productType = 5;
        productHandler.signature = "3100366f4b6d6e42754a0035003874736145394b53626d5a33336f79414a6453573053526c4874695841734b53367a73766c496b335971593d";
        productMappingList.put(5, productHandler);

        productHandler = new ProductHandler();
        productHandler.productType = 6;
        productHandler.signature = "31004152757269337772003600526a473248327968765433304b596541752f6d755939504f782b6e5359454d4a3747655a51694a2b4662553d";
        productMappingList.put(6, productHandler);

        productHandler = new ProductHandler();
        productHandler.productType = 7;
        productHandler.signature = "310063374478707064430037006155455a59767435702b337864684249793270523949384d4939583333316d396c6d6f46575542556453673d";
        productMappingList.put(7, productHandler);

        productHandler = new ProductHandler();
        productHandler.productType = 8;
        productHandler.signature = "3100306f706d7a796d7900380078475043444635504b61304a6c314c7764673264593631634a4248374b57626c57584f6364536636574f4d3d";
        productMappingList.put(8, productHandler);

        productHandler = new ProductHandler();
        productHandler.productType = 9;
        productHandler.signature = "310074684e4b794f72310039007a662f6a4e304b4276786d4e6a335771544c394b374e496f7a353862515735656f6a48725178777a6d6b343d";
        productMappingList.put(9, productHandler);

        productHandler = new ProductHandler();
        productHandler.productType = 10;
        productHandler.signature = "3100474b536c676e66490031300052685a524c5a6368654749546b676d74624d4b774c774c7267646c39584e4b616c414b725866514a76444d3d";
        productMappingList.put(10, productHandler);
    }

    /**
     * Parameter names shared by the token request and the key request, used both as form fields
     * and as JSON keys.
     */
    private static final String PARAM_DEVICE_ID = "deviceId";
    private static final String PARAM_PRODUCT_TYPE = "productType";
    private static final String PARAM_ACCOUNT_ID = "accountId";
    private static final String PARAM_TIMEZONE = "timezone";
    private static final String PARAM_TIMESTAMP = "timestamp";
    private static final String PARAM_SIGNITURE = "signature";

    /**
     * Extra parameter names used only by the key requests.
     */
    private static final String PARAM_CERT_TOKEN = "token";
    private static final String PARAM_CERT_OS_TYPE = "osType";

    /**
     * Created lazily by getRequestQueue and shared by all instances and all methods in this class.
     */
    private static RequestQueue mQueue;

    /**
     * sendBackResult maps these codes to Message.what values: OK 0, TOKEN_FAIL 1, KEY_FAIL 2,
     * CERT_FAIL 3, PROFILE_TEMPLATE_FAIL 4. SERVER_API_OK and SERVER_API_FAIL also give 0.
     */
    public static enum RESULT_CODE {
        OK, CERT_FAIL, KEY_FAIL, TOKEN_FAIL, SERVER_API_OK, SERVER_API_FAIL, PROFILE_TEMPLATE_FAIL
    }

    /**
     * Set from CertificateCode by both key steps and also copied to preferences; the later steps
     * read the password from preferences rather than from this field.
     */
    public static String p12Pwd;

    /**
     * Starts a chain. It stores the application context, the handler and the error handler, then
     * resolves deviceId and account, falling back to the device values when the profile has none.
     * In MU mode it first requests a token; otherwise it passes profile.token straight to the key
     * request. The two branches differ only in the signature and in which token method they call.
     * Both device-mode branches use the gateway-based doDownloadCertKey.
     */
    @Override
    public void downloadCerts(Context ctx, Handler handler, YamatoVPNProfile profile) {
        // Keeping the application context means the stored context is not tied to the lifetime of
        // the caller's own context.
        this.ctx = ctx.getApplicationContext();
        this.mainHandler = handler;
        // Creates the shared queue early; the return value is not needed here.
        getRequestQueue(ctx);
        vpnErrorHandler = VpnErrorHandler.getInstance(ctx);

        // profile is read here, outside both try blocks, so a null profile throws to the caller
        // instead of being logged.
        if (profile.isV3Profile) {
            try {
                gateWay = profile.getGateway();
                Log.d(TAG, "download gateway URL: " + gateWay);

                // ANDROID_ID is the fallback when the profile carries no device id; the same value
                // is then used in both the request URL and the parameters.
                String deviceId = profile.deviceId == null ? getDeviceID(this.ctx) : profile.deviceId;
                String account = profile.account == null ? DeviceEmailFetcher.getEmail(ctx) : profile.account;
                Log.w(TAG, "device_id:" + deviceId + " account:" + account);

                if(profile.isMuMode) {
                    Log.w(TAG, "MU MODE, need to download token");
                    RequestTokenParams reqTokenParams = new RequestTokenParams();
                    reqTokenParams.deviceId = deviceId;
                    reqTokenParams.productType = String.valueOf(profile.productType);
                    reqTokenParams.accountId = account;
                    reqTokenParams.timezone = "utc";
                    // The v3 branch sends this one fixed signature for every product type, instead
                    // of looking it up in productMappingList.
                    reqTokenParams.signature = "31006d59544f356f65510031310046664e7074325a7a4377786d6464386a7663516261635669354f4c6831367a4e45544f6d7663734b4261593d";
                    // Whole seconds since the epoch, with the milliseconds dropped by integer
                    // division; for example, 5,999 ms gives "5".
                    reqTokenParams.timestamp = String.valueOf((System.currentTimeMillis() / 1000));
                    Log.d(TAG, "..........TYPE:" + String.valueOf(profile.productType));
                    // On success, the v3 token step goes on to doDownloadCertKey_V3, not to
                    // doDownloadCertKey.
                    doDownloadToken_V3(reqTokenParams, profile);
                } else {
                    Log.w(TAG, "Device MODE, use token to download certificate");
                    RequestCertKeyParams reqCertParams = new RequestCertKeyParams();
                    reqCertParams.token = profile.token;
                    reqCertParams.deviceId = deviceId;
                    reqCertParams.accountId = account;
                    // The form-based key request hard-codes osType "4" in getParams, so this field
                    // is not what is sent.
                    reqCertParams.osType = "4";
                    reqCertParams.productType = String.valueOf(profile.productType);
                    // Device mode goes to the gateway-based key endpoint in the v3 branch as well.
                    doDownloadCertKey(reqCertParams, profile);
                }
            } catch (Exception e) {
                // Any exception in this branch is only logged, so the handler receives no message.
                Log.d(TAG, "downloadCerts: v3", e);
            }
        } else {
            try {
                gateWay = profile.getGateway();
                Log.d(TAG, "download gateway URL: " + gateWay);

                String deviceId = profile.deviceId == null ? getDeviceID(this.ctx) : profile.deviceId;
                String account = profile.account == null ? DeviceEmailFetcher.getEmail(ctx) : profile.account;
                Log.w(TAG, "device_id:" + deviceId + " account:" + account);

                if(profile.isMuMode) {
                    Log.w(TAG, "MU MODE, need to download token");
                    RequestTokenParams reqTokenParams = new RequestTokenParams();
                    reqTokenParams.deviceId = deviceId;
                    reqTokenParams.productType = String.valueOf(profile.productType);
                    reqTokenParams.accountId = account;
                    reqTokenParams.timezone = "utc";
                    // Looked up by product type; a type with no entry makes this line throw, which
                    // the catch below logs.
                    reqTokenParams.signature = productMappingList.get(profile.productType).signature;
                    reqTokenParams.timestamp = String.valueOf((System.currentTimeMillis() / 1000));
                    Log.d(TAG, "..........TYPE:" + String.valueOf(profile.productType));
                    doDownloadToken(reqTokenParams, profile);
                } else {
                    Log.w(TAG, "Device MODE, use token to download certificate");
                    RequestCertKeyParams reqCertParams = new RequestCertKeyParams();
                    reqCertParams.token = profile.token;
                    reqCertParams.deviceId = deviceId;
                    reqCertParams.accountId = account;
                    reqCertParams.osType = "4";
                    reqCertParams.productType = String.valueOf(profile.productType);
                    doDownloadCertKey(reqCertParams, profile);
                }
            } catch (Exception e) {
                Log.d(TAG, "downloadCerts: ", e);
            }
        }
    }

    /**
     * Runs on a new thread and reads the stored certificate password, the stored gateway and the
     * p12 file name. It GETs /2.0/profile for the device, saves the body as the profile template
     * and passes true to the callback only if it saved. profile.deviceId is used with no fallback,
     * so a null id makes the encode call throw, and the callback gets false. The callback runs on
     * this worker thread.
     */
    @Override
    public void downloadProfileTemplate(final Context ctx, final DownloadProfileTemplateCb cb, final YamatoVPNProfile profile) {
        new Thread(new Runnable() {
            public void run() {
                boolean result = false;
                try {
                    String pwd = PreferenceUtils.getCertPwd(ctx);
                    String cServerName = PreferenceUtils.getCurrentVPNGateway(ctx);
                    String keyFile = YamatoCertManager.getShareFileName(ctx, YamatoCertManager.CERT_TYPE.P12_FILE);
                    String deviceId = profile.deviceId;
                    YamatoBaseSSLRequest ysr = new YamatoBaseSSLRequest();
                    // The one-argument URLEncoder.encode uses the platform default charset.
                    String url = YamatoCertManager.getCurrentUseVpnDomain(cServerName) + "/2.0/profile?deviceId=" + URLEncoder.encode(deviceId);
                    String response = ysr.doGetRequest(url, null, keyFile, pwd);
                    if (response != null) {
                        YamatoCertManager.saveYamatoFile(ctx, response, YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE);
                        result = true;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "downloadProfileTemplate: ", e);
                }
                if (cb != null) {
                    cb.getResult(result);
                }
            }
        }).start();
    }

    /**
     * Returns the Settings.Secure ANDROID_ID. Callers use it as the device id whenever the profile
     * does not carry one.
     */
    public static String getDeviceID(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "deviceId:" + androidId);
        return androidId;
    }

    /**
     * POSTs a form to the gateway's /1.0/token. On success it reads Response.Token, stores it in
     * deviceToken and starts doDownloadCertKey with the token, product type and device id.
     * accountId is not copied because the key request does not send it. Any Volley error ends the
     * chain with TOKEN_FAIL.
     */
    private void doDownloadToken(final RequestTokenParams reqTokenParams, final YamatoVPNProfile profile) {
        Log.d(TAG, "CERT TOKEN URL: " + YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/token");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/token", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "doDownloadToken response received: " + (response != null));

                // On a null body nothing further happens and the handler receives no message.
                if (response != null) {
                    String token = null;
                    JSONObject jsonResp = null;
                    try {
                        // A body that is not JSON, or has no Response.Token, only logs a stack
                        // trace; token stays null and is still passed on to the key step.
                        jsonResp = new JSONObject(response);
                        JSONObject resp = jsonResp.getJSONObject("Response");
                        token = resp.getString("Token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Token received: " + (token != null));
                    // Overwrites any token left from an earlier run, even with null.
                    deviceToken = token;

                    RequestCertKeyParams reqCertParams = new RequestCertKeyParams();
                    reqCertParams.token = token;
                    reqCertParams.productType = reqTokenParams.productType;
                    reqCertParams.deviceId = reqTokenParams.deviceId;
                    doDownloadCertKey(reqCertParams, profile);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.e(TAG, "doDownloadToken response:" + error.getMessage() + ", " + error.toString());
                    if (error.networkResponse != null) {
                        String jsonString = new String(error.networkResponse.data);
                        Log.d(TAG, "doDownloadToken detail error message :" + jsonString);
                    } else {
                        Log.e(TAG, "networkResponse is null");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "doDownloadToken onErrorResponse", e);
                }
                sendBackResult(RESULT_CODE.TOKEN_FAIL);
            }
        }) {
            // Volley calls this while building the form body, so the fields are read from
            // reqTokenParams only when the request is sent. The log line shows ANDROID_ID, which
            // differs from the deviceId sent whenever the profile supplies its own id.
            protected Map<String, String> getParams() throws AuthFailureError {
                Log.e(TAG, "getParams  deviceId:" + getDeviceID(ctx));
                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put(PARAM_DEVICE_ID, reqTokenParams.deviceId);
                    params.put(PARAM_PRODUCT_TYPE, reqTokenParams.productType);
                    params.put(PARAM_ACCOUNT_ID, reqTokenParams.accountId);
                    params.put(PARAM_TIMEZONE, reqTokenParams.timezone);
                    params.put(PARAM_TIMESTAMP, reqTokenParams.timestamp);
                    params.put(PARAM_SIGNITURE, reqTokenParams.signature);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Logs only the keys, through debugParams.
                debugParams(params);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Content-Type", "application/x-www-form-urlencoded");
                return map;
            }
        };
        // Volley performs the request off the calling thread; this method returns before any
        // callback runs.
        getRequestQueue(ctx).add(stringRequest);
    }

    /**
     * POSTs a JSON body to the v3 token URL, with product type and device id in the path. On
     * success it reads Response.Token into deviceToken and starts doDownloadCertKey_V3. On error
     * it posts a DownloadCertEvent instead of calling sendBackResult, so the handler receives no
     * message for this failure.
     */
    private void doDownloadToken_V3(final RequestTokenParams reqTokenParams, final YamatoVPNProfile profile) {
        // Any development stage other than BETA or PRODUCTION keeps this default prefix. The same
        // three-way choice is repeated in every v3 method below.
        String urlMiddle = "profile.geovpn-alpha";
        switch (PreferenceUtils.getDevelopmentStage(ctx)){
            case BETA:
                urlMiddle = "profile.geovpn-beta";
                break;
            case PRODUCTION:
                urlMiddle = "profile.geovpn";
                break;
            default:
                break;
        }
        // The path takes productType from the profile and the fallback-resolved deviceId from
        // reqTokenParams. For example, type 3 and id "abc" give
        // ".../v3/token/3/abc".
        String urlToken = "https://" + urlMiddle + ".vpnvendor.example/v3/token/" + profile.productType + "/" + reqTokenParams.deviceId;
        Log.d(TAG, urlToken);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAM_ACCOUNT_ID, reqTokenParams.accountId);
        // Sent as a JSON number rather than a string; a timestamp that is not a number throws
        // here, inside downloadCerts' try.
        params.put(PARAM_TIMESTAMP, Long.parseLong(reqTokenParams.timestamp));
        params.put(PARAM_SIGNITURE, reqTokenParams.signature);

        JSONObject jsonObjectParams = new JSONObject(params);
        // Only the key names are logged, not the values.
        Log.d(TAG, "params: " + jsonObjectParams.names());

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, urlToken, jsonObjectParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResp) {
                if (jsonResp == null) {
                    Log.d(TAG, "doDownloadToken_V3 response: null");
                }
                // On a null object the chain stops with only a log, and no result reaches the
                // handler.
                if(jsonResp != null) {
                    String token = null;
                    JSONObject resp = null;
                    try {
                        resp = jsonResp.getJSONObject("Response");
                        token = resp.getString("Token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Token received: " + (token != null));
                    deviceToken = token;

                    RequestCertKeyParams reqCertParams = new RequestCertKeyParams();
                    reqCertParams.token = token;
                    reqCertParams.productType = reqTokenParams.productType;
                    reqCertParams.deviceId = reqTokenParams.deviceId;
                    doDownloadCertKey_V3(reqCertParams, profile);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "doDownloadToken_V3 error");

                try {
                    Log.e(TAG, "doDownloadToken response:" + error.getMessage() + ", " + error.toString());
                    if (error.networkResponse != null) {
                        String jsonString = new String(error.networkResponse.data);
                        Log.d(TAG, "doDownloadToken detail error message :" + jsonString);
                    } else {
                        Log.e(TAG, "networkResponse is null");
                    }
                    // Posted after the logging, inside the try, so an exception while logging
                    // skips the event.
                    EventBus.getDefault().post(new DownloadCertEvent());
                } catch (Exception e) {
                    Log.e(TAG, "doDownloadToken_V3 onErrorResponse:" + error, e);
                }
            }
        });
        getRequestQueue(ctx).add(stringRequest);
    }

    /**
     * POSTs a form to the gateway's /1.0/certificate with token, device id, osType and product
     * type. On success it reads Response.CertificateKey and CertificateCode, keeps the password,
     * and starts doDownloadCertificate with the key. A body that gives no key, and any Volley
     * error, end the chain with KEY_FAIL.
     */
    private void doDownloadCertKey(final RequestCertKeyParams reqCertParams, final YamatoVPNProfile profile) {
        Log.d(TAG, "doDownloadCertKey URL: " + YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/certificate");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/certificate", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "doDownloadKey response received: " + (response != null));

                String certKey = null;
                if (response != null) {
                    JSONObject jsonResp = null;
                    try {
                        jsonResp = new JSONObject(response);
                        JSONObject resp = jsonResp.getJSONObject("Response");
                        // getJSONObject throws rather than returning null, so a missing Response
                        // goes to the catch and certKey stays null.
                        if (resp != null) {
                            certKey = resp.getString("CertificateKey");
                            // If CertificateCode is missing, getString throws after certKey has
                            // already been set. The saves below are then skipped, but the chain
                            // still goes on with that key.
                            p12Pwd = resp.getString("CertificateCode");

                            // save gateway & cert password as credential file
                            if (YamatoCertManager.isCertFileExist(ctx, gateWay
                                    , YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL) == false) {
                                YamatoCertManager.saveFile(ctx, ctx.getPackageName(), gateWay + ":" + p12Pwd
                                        , YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL, gateWay);
                            }

                            // save cert / gateway info
                            if (p12Pwd != null) {
                                PreferenceUtils.setCertPwd(ctx, p12Pwd);
                            }
                            if (gateWay != null) {
                                PreferenceUtils.setCurrentVPNGateway(ctx, gateWay);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "certKey received: " + (certKey != null));
                // A missing certKey is reported as a key failure and ends the chain.
                if (certKey == null) {
                    sendBackResult(RESULT_CODE.KEY_FAIL);
                    return;
                }
                // Only a non-null key reaches the certificate download.
                doDownloadCertificate(certKey, profile);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    Log.e(TAG, "doDownloadCertKey ERROR:" + error.getMessage() + " err: " + error.networkResponse.statusCode, error);
                }
                try {
                    if (error.networkResponse != null) {
                        // The error body is logged twice, once decoded as UTF-8 and once with the
                        // platform charset.
                        String jsonString = new String(error.networkResponse.data, "UTF-8");
                        Log.e(TAG, "doDownloadCertKey ERROR MSG:" + jsonString);
                        Log.d(TAG, "doDownloadCertKey detail error message :" + new String(error.networkResponse.data));
                    } else {
                        Log.e(TAG, "networkResponse is null");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "doDownloadCertKey onErrorResponse", e);
                }
                // Every error path reports KEY_FAIL after logging, whatever the status code.
                sendBackResult(RESULT_CODE.KEY_FAIL);
            }
        }) {
            // osType is always the literal "4" here, and accountId is not sent.
            protected Map<String, String> getParams() throws AuthFailureError {
                Log.e(TAG, "getParams token present:" + (reqCertParams.token != null));

                Map<String, String> params = new HashMap<String, String>();
                try {
                    params.put(PARAM_CERT_TOKEN, reqCertParams.token);
                    params.put(PARAM_DEVICE_ID, reqCertParams.deviceId);
                    params.put(PARAM_CERT_OS_TYPE, "4");
                    params.put(PARAM_PRODUCT_TYPE, reqCertParams.productType);
                } catch (Exception e) {
                    Log.e(TAG, "doDownloadCertKey ERROR MSG:" + e.toString());
                    e.printStackTrace();
                }
                debugParams(params);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Content-Type", "application/x-www-form-urlencoded");
                return map;
            }
        };
        getRequestQueue(ctx).add(stringRequest);
    }

    /**
     * POSTs a JSON body with the token and osType to the v3 certificate URL, with product type and
     * device id in the path. It stores the password and gateway exactly as doDownloadCertKey does,
     * then starts doDownloadCertificate_V3. gateWay here is still the value downloadCerts took
     * from the profile.
     */
    private void doDownloadCertKey_V3(final RequestCertKeyParams reqCertParams, final YamatoVPNProfile profile) {
        String urlMiddle = "profile.geovpn-alpha";
        switch (PreferenceUtils.getDevelopmentStage(ctx)){
            case BETA:
                urlMiddle = "profile.geovpn-beta";
                break;
            case PRODUCTION:
                urlMiddle = "profile.geovpn";
                break;
            default:
                break;
        }
        // For example, product type 3 and device id "abc" give ".../v3/certificate/3/abc".
        String urlCertificate = "https://" + urlMiddle + ".vpnvendor.example/v3/certificate/" + profile.productType + "/" + reqCertParams.deviceId;
        Log.d(TAG, urlCertificate);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(PARAM_CERT_TOKEN, reqCertParams.token);
        // Sends osType as the JSON number 4 rather than the string "4".
        params.put(PARAM_CERT_OS_TYPE, Long.parseLong("4"));

        JSONObject jsonObjectParams = new JSONObject(params);
        Log.d(TAG, "params: " + jsonObjectParams.names());

        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, urlCertificate, jsonObjectParams, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResp) {
                Log.d(TAG, "doDownloadCertKey_V3 response received: " + (jsonResp != null));

                String certKey = null;
                // A null object leaves certKey null, which ends the chain with KEY_FAIL below.
                if (jsonResp != null) {
                    try {
                        JSONObject resp = jsonResp.getJSONObject("Response");
                        if (resp != null) {
                            certKey = resp.getString("CertificateKey");
                            p12Pwd = resp.getString("CertificateCode");

                            // save gateway & cert password as credential file
                            if (YamatoCertManager.isCertFileExist(ctx, gateWay
                                    , YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL) == false) {
                                YamatoCertManager.saveFile(ctx, ctx.getPackageName(), gateWay + ":" + p12Pwd
                                        , YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL, gateWay);
                            }

                            // save cert / gateway info
                            if (p12Pwd != null) {
                                PreferenceUtils.setCertPwd(ctx, p12Pwd);
                            }
                            if (gateWay != null) {
                                PreferenceUtils.setCurrentVPNGateway(ctx, gateWay);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "certKey received: " + (certKey != null));
                if (certKey == null) {
                    sendBackResult(RESULT_CODE.KEY_FAIL);
                    return;
                }
                doDownloadCertificate_V3(certKey, profile);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null && error.networkResponse != null) {
                    Log.e(TAG, "doDownloadCertKey_V3 ERROR:" + error.getMessage() + " err: " + error.networkResponse.statusCode, error);
                }
                try {
                    if (error.networkResponse != null) {
                        String jsonString = new String(error.networkResponse.data, "UTF-8");
                        Log.e(TAG, "doDownloadCertKey_V3 ERROR MSG:" + jsonString);
                        Log.d(TAG, "doDownloadCertKey_V3 detail error message :" + new String(error.networkResponse.data));
                    } else {
                        Log.e(TAG, "networkResponse is null");
                        Log.e(TAG, error.getMessage());
                    }
                } catch (Exception e) {
                    Log.d(TAG, "doDownloadCertKey_V3 onErrorResponse: ", e);
                }
                // Logging failures are caught above, so KEY_FAIL is sent on every error path.
                sendBackResult(RESULT_CODE.KEY_FAIL);
            }
        });
        getRequestQueue(ctx).add(stringRequest);
    }

    /**
     * GETs <gateway domain>/certs/<certKey>.json, saves the CA cert, client key, client cert and
     * p12 file, then runs downloadProfileTemplate_V3, whose result becomes OK or
     * PROFILE_TEMPLATE_FAIL. For key "k1" the path ends in "/certs/k1.json". A request error ends
     * the chain with CERT_FAIL and skips the template step.
     */
    private void doDownloadCertificate(String certKey, final YamatoVPNProfile profile) {
        Log.d(TAG, "doDownloadCertificate [certKey present:" + (certKey != null) + "]");
        Log.d(TAG, "cert URI:" + YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/certs/");

        StringRequest stringRequest = new StringRequest(Request.Method.GET
                , YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/certs/" + certKey + ".json"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "doDownloadCertificate response received: " + (response != null));
                String caStr = null;
                String clientKeyStr = null;
                String clientCertStr = null;
                String p12Str = null;
                if (response != null) {
                    JSONObject jsonResp = null;
                    try {
                        jsonResp = new JSONObject(response);
                        if (jsonResp != null) {
                            caStr = jsonResp.getString("CACert");
                            // The first three files are written only if they do not exist yet; the
                            // p12 is always replaced, as its password was just replaced too.
                            // getString throws on a missing field, which skips that field and all
                            // later ones. The template step still runs afterwards.
                            if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.CA_CERT)) {
                                YamatoCertManager.saveYamatoFile(ctx, caStr, YamatoCertManager.CERT_TYPE.CA_CERT);
                            }
                            clientKeyStr = jsonResp.getString("ClientKey");
                            if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.CLIENT_KEY)) {
                                YamatoCertManager.saveYamatoFile(ctx, clientKeyStr, YamatoCertManager.CERT_TYPE.CLIENT_KEY);
                            }
                            clientCertStr = jsonResp.getString("ClientCert");
                            if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.CLIENT_CERT)) {
                                YamatoCertManager.saveYamatoFile(ctx, clientCertStr, YamatoCertManager.CERT_TYPE.CLIENT_CERT);
                            }
                            p12Str = jsonResp.getString("p12");
                            if (p12Str != null) {
                                byte[] p12Bytes = null;
                                try {
                                    // The p12 arrives as Base64 text and is stored as the decoded
                                    // bytes; UTF-8 is always supported, so the catch does not run
                                    // in practice.
                                    p12Bytes = Base64.decode(p12Str.getBytes("UTF-8"), Base64.DEFAULT);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                YamatoCertManager.saveYamatoFile(ctx, p12Bytes, YamatoCertManager.CERT_TYPE.P12_FILE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // getResult is called on the template worker thread; sendBackResult posts through
                // the Handler, which delivers on the handler's own thread.
                DrYamatoTask.DownloadProfileTemplateCb cb = new DrYamatoTask.DownloadProfileTemplateCb() {
                    @Override
                    public void getResult(boolean result) {
                        if(result){
                            sendBackResult(RESULT_CODE.OK);
                        }else{
                            sendBackResult(RESULT_CODE.PROFILE_TEMPLATE_FAIL);
                        }
                    }
                };
                // Runs even when the body was null or could not be parsed, so in those cases the
                // template download alone decides the result.
                downloadProfileTemplate_V3(ctx, cb,  profile);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.e(TAG, "doDownloadCertificate error" + error.getMessage(), error);
                    if (error.networkResponse != null) {
                        String jsonString = new String(error.networkResponse.data);
                        Log.d(TAG, "doDownloadCertificate detail error message :" + jsonString);
                    } else {
                        Log.e(TAG, "networkResponse is null");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "doDownloadCertificate onErrorResponse", e);
                }
                sendBackResult(RESULT_CODE.CERT_FAIL);
            }
        });
        getRequestQueue(ctx).add(stringRequest);
    }

    /**
     * Same steps as doDownloadCertificate, but the bundle comes from the v3 host chosen by
     * development stage rather than from the gateway domain.
     */
    private void doDownloadCertificate_V3(String certKey, final YamatoVPNProfile profile) {
        Log.d(TAG, "doDownloadCertificate_V3 [certKey present:" + (certKey != null) + "]");
        String urlMiddle = "profile.geovpn-alpha";
        switch (PreferenceUtils.getDevelopmentStage(ctx)){
            case BETA:
                urlMiddle = "profile.geovpn-beta";
                break;
            case PRODUCTION:
                urlMiddle = "profile.geovpn";
                break;
            default:
                break;
        }
        // For key "k1" the URL ends in "/v3/certs/k1.json".
        String url = "https://" + urlMiddle + ".vpnvendor.example/v3/certs/" + certKey + ".json";


        StringRequest stringRequest = new StringRequest(Request.Method.GET
                , url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "doDownloadCertificate response received: " + (response != null));
                String caStr = null;
                String clientKeyStr = null;
                String clientCertStr = null;
                String p12Str = null;
                if (response != null) {
                    JSONObject jsonResp = null;
                    try {
                        jsonResp = new JSONObject(response);
                        if (jsonResp != null) {
                            caStr = jsonResp.getString("CACert");
                            if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.CA_CERT)) {
                                YamatoCertManager.saveYamatoFile(ctx, caStr, YamatoCertManager.CERT_TYPE.CA_CERT);
                            }
                            clientKeyStr = jsonResp.getString("ClientKey");
                            if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.CLIENT_KEY)) {
                                YamatoCertManager.saveYamatoFile(ctx, clientKeyStr, YamatoCertManager.CERT_TYPE.CLIENT_KEY);
                            }
                            clientCertStr = jsonResp.getString("ClientCert");
                            if (!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.CERT_TYPE.CLIENT_CERT)) {
                                YamatoCertManager.saveYamatoFile(ctx, clientCertStr, YamatoCertManager.CERT_TYPE.CLIENT_CERT);
                            }
                            p12Str = jsonResp.getString("p12");
                            if (p12Str != null) {
                                byte[] p12Bytes = null;
                                try {
                                    p12Bytes = Base64.decode(p12Str.getBytes("UTF-8"), Base64.DEFAULT);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                YamatoCertManager.saveYamatoFile(ctx, p12Bytes, YamatoCertManager.CERT_TYPE.P12_FILE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                DrYamatoTask.DownloadProfileTemplateCb cb = new DrYamatoTask.DownloadProfileTemplateCb() {
                    @Override
                    public void getResult(boolean result) {
                        if(result){
                            sendBackResult(RESULT_CODE.OK);
                        }else{
                            sendBackResult(RESULT_CODE.PROFILE_TEMPLATE_FAIL);
                        }
                    }
                };
                downloadProfileTemplate_V3(ctx, cb,  profile);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Unlike the gateway version, the exception itself is not passed to the log
                    // here.
                    Log.e(TAG, "doDownloadCertificate error" + error.getMessage());
                    if (error.networkResponse != null) {
                        String jsonString = new String(error.networkResponse.data);
                        Log.d(TAG, "doDownloadCertificate detail error message :" + jsonString);
                    } else {
                        Log.e(TAG, "networkResponse is null");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "doDownloadCertificate_V3 onErrorResponse", e);
                }
                // Any error skips the template step and reports CERT_FAIL.
                sendBackResult(RESULT_CODE.CERT_FAIL);
            }
        });
        getRequestQueue(ctx).add(stringRequest);
    }


    /**
     * Each region is fetched in list order with the stored p12 file and its password, and each
     * response is saved as that region's template. The result flag is never reset to false. If the
     * first region saves, every remaining region is tried and the callback gets true even when
     * later ones fail. If the first region fails, the loop ends and the callback gets false. An
     * empty region list makes it.next() throw, which is caught, so the result is false. A null
     * list skips the loop, and the callback also gets false. The thread first waits one second,
     * off the thread Volley delivers responses on.
     */
    public void downloadProfileTemplate_V3(final Context ctx, final DownloadProfileTemplateCb cb, final YamatoVPNProfile profile) {
        new Thread(new Runnable() {
            public void run() {
                try{
                    // An interrupt only cuts the wait short; the download still runs afterwards.
                    Thread.sleep(1000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
                boolean result = false;
                if(profile.regionList!=null) {
                    Iterator it = profile.regionList.iterator();
                    // goes on with the next region only while a template has been saved
                    do {
                        try {
                            String pwd = PreferenceUtils.getCertPwd(ctx);
                            // The return value is discarded; the gateway is not part of these
                            // URLs.
                            PreferenceUtils.getCurrentVPNGateway(ctx);
                            String keyFile = YamatoCertManager.getShareFileName(ctx, YamatoCertManager.CERT_TYPE.P12_FILE);
                            long type = profile.productType;
                            // Unlike downloadProfileTemplate, this falls back to ANDROID_ID when
                            // the profile carries no device id.
                            String deviceId = profile.deviceId == null ? getDeviceID(ctx) : profile.deviceId;
                            // An element that is not a String throws ClassCastException, which is
                            // caught below like any other failure of this region.
                            String region = (String) it.next();
                            YamatoBaseSSLRequest ysr = new YamatoBaseSSLRequest();
                            String urlMiddle = "profile.geovpn-alpha";
                            switch (PreferenceUtils.getDevelopmentStage(ctx)) {
                                case BETA:
                                    urlMiddle = "profile.geovpn-beta";
                                    break;
                                case PRODUCTION:
                                    urlMiddle = "profile.geovpn";
                                    break;
                                default:
                                    break;
                            }
                            // For region "r1", type 3 and device "abc" the URL ends in
                            // "/v3/profile/r1/3/abc".
                            String url = "https://" + urlMiddle + ".vpnvendor.example/v3/profile/" + region + "/" + type + "/" + deviceId;
                            String response = ysr.doGetRequest(url, null, keyFile, pwd);
                            if (response != null) {
                                Log.d("YamatoVPNTask", "not null");
                                // Saved under the region name, so each region keeps its own
                                // template.
                                YamatoCertManager.saveYamatoFile(ctx, response, YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE, region);
                                result = true;
                            }
                        } catch (Exception e) {
                            try {
                                Log.d(TAG, "downloadProfileTemplate_V3 1: ", e);
                            } catch (Exception e2) {
                                Log.d(TAG, "downloadProfileTemplate_V3: ", e2);
                            }
                        }
                    } while (result && it.hasNext());
                }
                if (cb != null) {
                    cb.getResult(result);
                }
            }
        }).start();
    }

    /**
     * Turns a result code into an error report and a handler message. Each failure code first
     * reports its own fixed number to vpnErrorHandler, then sets what from 1 to 4. OK and both
     * SERVER_API codes report nothing and leave what at 0, so the handler cannot tell them apart.
     * The message carries deviceToken in obj. Failure codes need the vpnErrorHandler that
     * downloadCerts sets.
     */
    private void sendBackResult(RESULT_CODE result) {
        int what = 0;
        switch (result) {
            case OK:
                break;
            case CERT_FAIL:
                vpnErrorHandler.sendError(553648136);
                what = 3;
                break;
            case TOKEN_FAIL:
                vpnErrorHandler.sendError(553648134);
                what = 1;
                break;
            case KEY_FAIL:
                vpnErrorHandler.sendError(553648135);
                what = 2;
                break;
            case SERVER_API_OK:
                break;
            case SERVER_API_FAIL:
                break;
            case PROFILE_TEMPLATE_FAIL:
                vpnErrorHandler.sendError(553648137);
                what = 4;
                break;
        }

        // Logs the enum name, not the numeric what.
        Log.d(TAG, " msg.what:" + result);
        if (mainHandler != null) {
            // obtainMessage takes a Message from the global pool, already targeted at this
            // handler.
            Message msg = mainHandler.obtainMessage();
            msg.what = what;
            msg.obj = deviceToken;
            mainHandler.sendMessage(msg);
        }
    }

    public interface SslRequestResult {
        void result(String result);
    }

    /**
     * Builds a key-only summary for the log. For example, keys token and deviceId give
     * "token&deviceId&", or the reverse, since HashMap iteration order is not defined.
     */
    private void debugParams(Map<String, String> params) {
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        StringBuilder sb = new StringBuilder();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            // values may hold tokens or signatures, so only the keys are logged
            sb.append(pair.getKey() + "&");
        }

        Log.d(TAG, "params ==> " + sb.toString());
    }

    /**
     * Runs on a new thread. It PUTs the wtp flag to the v3 feature URL for this product and
     * device, using the stored p12 file and password. The callback gets true only when the reply
     * has Message "OK" and a numeric Response.wtp. An exception during the request reports false
     * and returns early, so the callback is called at most once.
     */
    public void setWtp(final Context ctx, final YamatoVPNProfile profile, final boolean enable, final YamatoCloudVpnFragment.SetServerResult cb) {
        new Thread(new Runnable() {
            public void run() {
                String response = null;
                try {
                    String pwd = PreferenceUtils.getCertPwd(ctx);
                    String keyFile = YamatoCertManager.getShareFileName(ctx, YamatoCertManager.CERT_TYPE.P12_FILE);
                    String deviceId = profile.deviceId == null ? getDeviceID(ctx) : profile.deviceId;
                    int productType = profile.productType;
                    YamatoBaseSSLRequest ysr = new YamatoBaseSSLRequest();
                    String urlMiddle = "profile.geovpn-alpha";
                    switch (PreferenceUtils.getDevelopmentStage(ctx)) {
                        case BETA:
                            urlMiddle = "profile.geovpn-beta";
                            break;
                        case PRODUCTION:
                            urlMiddle = "profile.geovpn";
                            break;
                        default:
                            break;
                    }
                    String url = "https://" + urlMiddle + ".vpnvendor.example/v3/feature/" + productType + "/" + deviceId;
                    if (enable) {
                        // enable true sends {"wtp":1}; false sends {"wtp":0}.
                        response = ysr.doPutRequest(url, "{\"wtp\":" + 1 + "}", keyFile, pwd);
                    } else {
                        response = ysr.doPutRequest(url, "{\"wtp\":" + 0 + "}", keyFile, pwd);
                    }

                    Log.d(TAG, response);
                } catch (Exception e) {
                    try {
                        Log.d(TAG, "setWtp", e);
                        if(cb!=null){cb.result(false);}
                    } catch (Exception e2) {
                        Log.d(TAG, "setWtp 1", e2);
                        if(cb!=null){cb.result(false);}
                    }
                    return;
                }

                if (cb != null) {
                    if (response != null) {
                        try {
                            new ArrayList<String>();
                            JSONObject resp = new JSONObject(response);
                            // A reply without Message or Response throws and falls through to
                            // false.
                            String status = resp.getString("Message");
                            JSONObject jResponse = resp.getJSONObject("Response");
                            if (status.equals("OK")) {
                                // The value is discarded; the call only checks that wtp exists and
                                // is numeric, and throws otherwise, which also gives false.
                                jResponse.getInt("wtp");
                                cb.result(true);
                                return;
                            }
                        } catch (JSONException e) {
                        }
                        cb.result(false);
                    } else {
                        cb.result(false);
                    }
                }
            }
        }).start();
    }

    /**
     * GETs the v3 data-center list for the given type and always answers with a DownDCListEvent
     * carrying the trial flag. The set is attached only when dataCenters is present and every
     * element parses. A missing or null array, a parse error, a request error or a failure to
     * queue the request each post the event without a set. Volley delivers the response on the
     * main thread by default, so the event is posted from there.
     */
    public void downloadDCList(Context ctx, int type, final boolean isTrial) {
        String urlMiddle = "profile.geovpn-alpha";
        switch (PreferenceUtils.getDevelopmentStage(ctx)) {
            case BETA:
                urlMiddle = "profile.geovpn-beta";
                break;
            case PRODUCTION:
                urlMiddle = "profile.geovpn";
                break;
            default:
                break;
        }
        String urlString = "https://" + urlMiddle + ".vpnvendor.example/v3/datacenter/" + type;
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlString, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // isNull is true both when the key is absent and when it holds JSON null.
                    if (!response.isNull("dataCenters")) {
                        JSONArray dcAry = response.getJSONArray("dataCenters");
                        // Keeps the first-seen order and drops repeats; for example, ["a","b","a"]
                        // becomes {a, b}.
                        LinkedHashSet<String> dcSetAry = new LinkedHashSet<String>();
                        for (int i = 0; i < dcAry.length(); i++) {
                            dcSetAry.add(dcAry.getString(i));
                        }

                        DownDCListEvent event = new DownDCListEvent();
                        event.setDCArray(dcSetAry).setTrial(isTrial);
                        EventBus.getDefault().post(event);
                    } else {
                        DownDCListEvent event = new DownDCListEvent();
                        EventBus.getDefault().post(event.setTrial(isTrial));
                    }
                } catch (Exception e) {
                    DownDCListEvent event = new DownDCListEvent();
                    EventBus.getDefault().post(event.setTrial(isTrial));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DownDCListEvent event = new DownDCListEvent();
                EventBus.getDefault().post(event.setTrial(isTrial));
                Log.d(TAG, "downloadDCList onErrorResponse: " + error.toString());
            }
        }) {
            // Asks the server for JSON; the request body is null for this GET.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("accept", "application/json");
                return headers;
            }
        };

        try {
            // If queuing throws, the fallback event below still reaches subscribers.
            getRequestQueue(ctx).add(jsonRequest);
        } catch (Exception e) {
            Log.d(TAG, "downloadDCList", e);
            DownDCListEvent event = new DownDCListEvent();
            EventBus.getDefault().post(event.setTrial(isTrial));
        }
    }

    /**
     * Same request and parsing as downloadDCList, but the result goes to the callback instead of
     * EventBus: the ordered set of names on success, and null on a missing array, a parse error, a
     * request error or a queuing failure.
     */
    public void downloadDCListCB(Context ctx, int type, final YamatoCloudVpnFragment.SetDCListResult cb) {
        String urlMiddle = "profile.geovpn-alpha";
        switch (PreferenceUtils.getDevelopmentStage(ctx)) {
            case BETA:
                urlMiddle = "profile.geovpn-beta";
                break;
            case PRODUCTION:
                urlMiddle = "profile.geovpn";
                break;
            default:
                break;
        }
        String urlString = "https://" + urlMiddle + ".vpnvendor.example/v3/datacenter/" + type;
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, urlString, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.isNull("dataCenters")) {
                        JSONArray dcAry = response.getJSONArray("dataCenters");
                        LinkedHashSet<String> dcSetAry = new LinkedHashSet<String>();
                        for (int i = 0; i < dcAry.length(); i++) {
                            dcSetAry.add(dcAry.getString(i));
                        }
                        if (cb != null) {
                            cb.result(dcSetAry);
                        }
                    } else {
                        if (cb != null) {
                            cb.result(null);
                        }
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.result(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (cb != null) {
                    cb.result(null);
                }
                Log.d(TAG, "downloadDCListCB onErrorResponse", error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("accept", "application/json");
                return headers;
            }
        };

        try {
            getRequestQueue(ctx).add(jsonRequest);
        } catch (Exception e) {
            Log.d(TAG, "downloadDCListCB", e);
            if (cb != null) {
                cb.result(null);
            }
        }
    }

    /**
     * Runs on a new thread. It GETs the ovpn gateway list for the product and account, using the
     * stored p12 file and password, and posts a DownDCGateway event with a name-to-fqdn map. When
     * the reply has no ovpn array it waits one second and calls itself, which starts a new thread;
     * this repeats with no count limit until ovpn appears or an exception occurs. Any exception,
     * such as a failed request or a body that is not JSON, ends the attempts with only a log and
     * no event.
     */
    public void downloadDCGateway(final Context ctx, final String account, final int productType) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "YamatoVpnTaskImpl - downloadDCGateway :: enter");
                    String pwd = PreferenceUtils.getCertPwd(ctx);
                    String keyFile = YamatoCertManager.getShareFileName(ctx, YamatoCertManager.CERT_TYPE.P12_FILE);
                    YamatoBaseSSLRequest ysr = new YamatoBaseSSLRequest();
                    String urlMiddle = "profile.geovpn-alpha";
                    switch (PreferenceUtils.getDevelopmentStage(ctx)) {
                        case BETA:
                            urlMiddle = "profile.geovpn-beta";
                            break;
                        case PRODUCTION:
                            urlMiddle = "profile.geovpn";
                            break;
                        default:
                            break;
                    }
                    String urlString = "https://" + urlMiddle + ".vpnvendor.example/v3/gateway/ovpn/" + productType + "/" + account;
                    String response = ysr.doGetRequest(urlString, null, keyFile, pwd);
                    JSONObject jResponse = new JSONObject(response);
                    if (!jResponse.isNull("ovpn")) {
                        JSONArray dcAry = jResponse.getJSONArray("ovpn");
                        // Keeps insertion order. A repeated name keeps its first position but
                        // takes the later fqdn; for example, a→x then a→y gives {a=y}.
                        LinkedHashMap<String, String> gwAry = new LinkedHashMap<String, String>();

                        for (int i = 0; i < dcAry.length(); i++) {
                            JSONObject dcObj = dcAry.getJSONObject(i);
                            // Entries missing either name or fqdn, or holding JSON null for
                            // either, are skipped rather than failing the whole list.
                            if (!dcObj.isNull("name") && !dcObj.isNull("fqdn")) {
                                gwAry.put(dcObj.getString("name"), dcObj.getString("fqdn"));
                            }
                        }
                        DownDCGateway event = new DownDCGateway();
                        event.setDcGwMap(gwAry);
                        EventBus.getDefault().post(event);
                    } else {
                        Log.e(TAG, "YamatoVpnTaskImpl - downloadDCGateway :: Error!No ovpn sector");
                        Thread.sleep(1000);
                        // The account is placed into the URL path as given, without URL encoding.
                        downloadDCGateway(ctx, account, productType);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "YamatoVpnTaskImpl - downloadDCGateway :: Error!Exception: " + e.toString(), e);
                }
            }
        }).start();

        return;
    }

    /**
     * Creates the shared queue on first use with the caller's context; later contexts are ignored.
     * Volley.newRequestQueue also starts the queue's dispatcher threads.
     */
    private static RequestQueue getRequestQueue(Context ctx) {
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(ctx);
        }

        return mQueue;
    }
}
