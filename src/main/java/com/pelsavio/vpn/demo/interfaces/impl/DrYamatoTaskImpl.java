/*
 * Downloads VPN client certificates and a profile template from a gateway through a chain of
 * asynchronous HTTP requests, and reports each outcome to the caller's Handler. downloadCerts
 * starts the chain in one of two places: a token request in MU mode, or the certificate-key
 * request in device mode. The key response supplies a certificate key and a p12 password, and a
 * GET of the certificate JSON then saves the CA certificate, client key, client certificate and
 * p12 file. After that, OK is sent and the profile template is fetched on its own thread. All
 * requests share one static Volley queue, and each step reads the context, handler and gateway
 * from fields set when the chain starts.
 */
package com.pelsavio.vpn.demo.interfaces.impl;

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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.demo.interfaces.DrYamatoTask;
import com.pelsavio.vpn.dryamato.data.RequestCertKeyParams;
import com.pelsavio.vpn.dryamato.data.RequestTokenParams;
import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;
import com.pelsavio.vpn.dryamato.helper.DeviceEmailFetcher;
import com.pelsavio.vpn.dryamato.helper.VpnErrorHandler;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps the state of one download in its fields, while the request queue, the p12
 * password and the device token are static and shared by every instance.
 */
public class DrYamatoTaskImpl implements DrYamatoTask {
  private final static String TAG = "DyYamatoTask";
  
  /**
   * Set by each downloadCerts call and read later by the request listeners and getParams when they
   * run, so it must be assigned before any request is queued.
   */
  private Context ctx;
  /**
   * Receives one Message per reported result; when it is null, failures are reported only through
   * vpnErrorHandler.
   */
  private Handler mainHandler;
  /**
   * Builds every request URL through getCurrentUseVpnDomain and, through getCurrentUseKey, names
   * where certificate files are stored; the key step also saves it in preferences for the template
   * download.
   */
  private String gateWay;
  /**
   * Assigned before any request is queued because every failure case in sendBackResult calls it.
   */
  private VpnErrorHandler vpnErrorHandler;
  /**
   * Static, so the password from the most recent key response is visible to all instances.
   */
  public static String p12Pwd = null;
  /**
   * Static and placed in msg.obj of every result message; only the MU-mode token response assigns
   * it, so in device mode messages carry the value from an earlier run, or null.
   */
  public static String deviceToken = null;
  
  /**
   * Created by the first downloadCerts call and reused by all later calls and instances.
   */
  static RequestQueue mQueue;
  /**
   * Keyed by product type. In MU mode downloadCerts reads the signature from here, so a product
   * type with no entry throws inside the try in downloadCerts and a failure result is sent.
   */
  private static HashMap<Integer, ProductHandler> productMappingList;
  
  /**
   * sendBackResult turns these into ApiResponseConstants codes: OK to 0, TOKEN_FAIL to 1, KEY_FAIL
   * to 2, CERT_FAIL to 3, PROFILE_TEMPLATE_FAIL to 4; the two SERVER_API values have no case
   * there.
   */
  public static enum RESULT_CODE {
    OK,
    CERT_FAIL,
    KEY_FAIL,
    TOKEN_FAIL,
    SERVER_API_OK,  // VPN server API OK
    SERVER_API_FAIL,// VPN server API FAIL
    PROFILE_TEMPLATE_FAIL,   // profile template download FAIL
  }
  
  static {
    // Fills the map with ten entries, product types 1 to 10, each holding a fixed signature
    // string; a new ProductHandler is created for each put, so reusing the local variable does not
    // overwrite earlier entries.
    productMappingList = new HashMap<Integer, ProductHandler>();
    ProductHandler mPHandler = new ProductHandler();
    mPHandler.productType = 1;
    mPHandler.signature = "31006a41706f4c4d72684f45633d003100756241457237452b4c7230546a4e756e416f4a6a483363562f6746436a5774784e7841743668664c3937553d";
    productMappingList.put(mPHandler.productType, mPHandler);
    
    mPHandler = new ProductHandler();
    mPHandler.productType = 2;
    mPHandler.signature = "31006a4a4b3438672f385764493d0032006f32527a696d6c4f58334b54505566377478786d3444493041756a6c466f4f2f706347587a746a466238493d";
    productMappingList.put(mPHandler.productType, mPHandler);
    
    mPHandler = new ProductHandler();
    mPHandler.productType = 3;
    mPHandler.signature = "310059747478616f454200330071756a4c4369504c394a7671574b4b4a312b6852632f494673354d666152734e785243585858494b7852413d";
    productMappingList.put(mPHandler.productType, mPHandler);
    
    mPHandler = new ProductHandler();
    mPHandler.productType = 4;
    mPHandler.signature = "31005930446f7a3768620034006554437175557a754e343132352f634548433061507a4d56484f6d6f797950705a4647626e4b4d454161633d";
    productMappingList.put(mPHandler.productType, mPHandler);
    
    mPHandler = new ProductHandler();
    mPHandler.productType = 5;
    mPHandler.signature = "3100366f4b6d6e42754a0035003874736145394b53626d5a33336f79414a6453573053526c4874695841734b53367a73766c496b335971593d";
    productMappingList.put(mPHandler.productType, mPHandler);
    
    mPHandler = new ProductHandler();
    mPHandler.productType = 6;
    mPHandler.signature = "31004152757269337772003600526a473248327968765433304b596541752f6d755939504f782b6e5359454d4a3747655a51694a2b4662553d";
    productMappingList.put(mPHandler.productType, mPHandler);
    
    mPHandler = new ProductHandler();
    mPHandler.productType = 7;
    mPHandler.signature = "310063374478707064430037006155455a59767435702b337864684249793270523949384d4939583333316d396c6d6f46575542556453673d";
    productMappingList.put(mPHandler.productType, mPHandler);
    
    mPHandler = new ProductHandler();
    mPHandler.productType = 8;
    mPHandler.signature = "3100306f706d7a796d7900380078475043444635504b61304a6c314c7764673264593631634a4248374b57626c57584f6364536636574f4d3d";
    productMappingList.put(mPHandler.productType, mPHandler);
    
    mPHandler = new ProductHandler();
    mPHandler.productType = 9;
    mPHandler.signature = "310074684e4b794f72310039007a662f6a4e304b4276786d4e6a335771544c394b374e496f7a353862515735656f6a48725178777a6d6b343d";
    productMappingList.put(mPHandler.productType, mPHandler);
    
    mPHandler = new ProductHandler();
    mPHandler.productType = 10;
    mPHandler.signature = "3100474b536c676e66490031300052685a524c5a6368654749546b676d74624d4b774c774c7267646c39584e4b616c414b725866514a76444d3d";
    productMappingList.put(mPHandler.productType, mPHandler);
  }
  
  
  /*
   * Used to save the signature and product type
   */
  static class ProductHandler {
    public int productType;
    /**
     * Sent unchanged as the signature form field of the token request.
     */
    public String signature;
  }

  @Override
  public void downloadCerts(final Context context, Handler handler, YamatoVPNProfile profile ) {
    Log.d(TAG, "downloadCerts");
    // Callbacks read ctx, mainHandler, gateWay and mQueue from these fields, not from captured
    // values. A second call before the first chain finishes therefore changes where the first
    // chain's later steps save files and report. Any exception here is printed and a failure
    // result is sent.
    try{
      this.gateWay = profile.getGateway();
      Log.d(TAG,"download cert gateway:" + this.gateWay);
      this.ctx = context;
      this.mainHandler = handler;
      
      if(mQueue == null){
        mQueue = Volley.newRequestQueue(context);
      }
      vpnErrorHandler = VpnErrorHandler.getInstance(context);
      
      // MU mode must first obtain a token from the gateway, while device mode already has
      // profile.token and goes straight to the certificate-key request.
      if(profile.isMuMode){
        Log.w(TAG, "MU MODE, need to download token");
        String accountId;
        // With no account on the profile, the device e-mail account becomes the accountId form
        // field.
        if (profile.account == null){
          // Get the device e-mail account
          accountId = DeviceEmailFetcher.getEmail(context);
        }else{
          accountId = profile.account;
        }
        RequestTokenParams rTokenParam = new RequestTokenParams();
        rTokenParam.deviceId = getDeviceID(this.ctx);
        rTokenParam.productType = String.valueOf( profile.productType);
        rTokenParam.accountId = accountId;
        rTokenParam.timezone = "utc";
        rTokenParam.signature = productMappingList.get( profile.productType).signature;
        // Whole seconds, e.g. 12345678 ms gives "12345".
        rTokenParam.timestamp = String.valueOf( System.currentTimeMillis()/1000 );
        Log.d(TAG,"..........TYPE:" + String.valueOf(profile.productType)); 
        // Only queues the request; the rest of the chain continues later in Volley callbacks.
        doDownloadToken(rTokenParam, profile);
      }else{
        Log.w(TAG, "Device MODE, use token to download certificate");
        
        // The token comes from the profile, and productType is sent as its decimal string, e.g. 3
        // becomes "3".
        RequestCertKeyParams rCKeyParams = new RequestCertKeyParams();
        rCKeyParams.token = profile.token;
        rCKeyParams.accountId = getDeviceID(this.ctx);
        rCKeyParams.osType = String.valueOf(4); 
        rCKeyParams.productType = String.valueOf(profile.productType);
        doDownloadCertKey(rCKeyParams, profile);
      }
      
      
    }catch(Exception ex){
      ex.printStackTrace();
      // A null vpnErrorHandler means the exception came before it was assigned, and every failure
      // case in sendBackResult would call it, so no result is sent in that case.
      if(vpnErrorHandler != null){
        // A null profile falls to KEY_FAIL, because the condition needs a non-null profile in MU
        // mode to choose TOKEN_FAIL.
        sendBackResult(profile != null && profile.isMuMode ? RESULT_CODE.TOKEN_FAIL : RESULT_CODE.KEY_FAIL);
      }
    }
      
  }
  
  /*
   * Download the profile template
   */
  @Override
  public void downloadProfileTemplate(final Context context,
      final DownloadProfileTemplateCb cb , final YamatoVPNProfile userProfile) {
    
    // Runs off the caller's thread, so cb.getResult is also called on this new thread.
    new Thread(new Runnable(){


      @Override
      public void run() {
        boolean isSuccessful = false;
        try {
          // download profile template
          String pwd = PreferenceUtils.getCertPwd(context);
          String gateWay = PreferenceUtils.getCurrentVPNGateway(context);
          // The saved p12 file and its password are passed to the SSL request along with the URL.
          String fileName = YamatoCertManager.getShareFileName(context, YamatoCertManager.CERT_TYPE.P12_FILE);
          String deviceId = userProfile.deviceId;
          
          YamatoBaseSSLRequest sslReq = new YamatoBaseSSLRequest();
          // For deviceId "abc" the URL is the gateway domain followed by
          // "/2.0/profile?deviceId=abc"; a null deviceId throws here and the result is false.
          String url = YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/2.0/profile?deviceId=" + URLEncoder.encode(deviceId);
          String content = sslReq.doGetRequest(url, null, fileName, pwd);
          // A null body saves nothing and reports false.
          if(content != null){
            YamatoCertManager.saveYamatoFile(context, content, YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE);
            isSuccessful = true;
          }
        } catch (Exception e) {
          try {
            e.printStackTrace();
          } catch (Exception e1) {
            e1.printStackTrace();
          }
        }
       // Called once with false after any exception, because the catch only prints the error.
       if(cb != null){
          cb.getResult(isSuccessful);
        }  
      }
      
    }).start();
    
  }
  
  /**
   * Reads Settings.Secure.ANDROID_ID each time; the request getParams methods call it again when
   * Volley builds the body.
   */
  public static String getDeviceID(Context context){
    String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
    Log.d(TAG,"deviceId:" + android_id);
    return android_id;
  }
  
  /*
   * Request the device token, then download the certificate key with it
   */
  private void doDownloadToken(final RequestTokenParams reqTokenParams, final YamatoVPNProfile profile) {
    Log.d(TAG, "CERT TOKEN URL: " + YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/token");
    StringRequest certTokenRequest = new StringRequest(Request.Method.POST,
        YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/token", new Response.Listener<String>() {
          @Override 
          public void onResponse(String response) {
            Log.d(TAG,"doDownloadToken response received");
            // A null response sends no result and starts no next step.
            if(response != null){
              String token = null;
              JSONObject jsonObject;
              try {
                jsonObject = new JSONObject(response);
                // Expects the token under Response.Token; if parsing fails, token stays null and
                // the key request is still made with it.
                token = jsonObject.getJSONObject("Response").getString("Token");
              } catch (JSONException e) {
                e.printStackTrace();
              }
              Log.d(TAG,"Token received: " + (token != null));
              // Stored before the next step so that every later result message carries this token.
              deviceToken = token;
              RequestCertKeyParams reqCertParams = new RequestCertKeyParams();
              reqCertParams.token = token;
              // Only the token and product type are carried over; getParams adds deviceId and
              // osType.
              reqCertParams.productType = reqTokenParams.productType;
              doDownloadCertKey(reqCertParams, profile);
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            try{
              Log.e(TAG,"doDownloadToken response:" + error.getMessage()+", "+error.toString());
              if (error.networkResponse != null) {
                String errorMsg = new String(error.networkResponse.data);
                Log.d(TAG,"doDownloadToken detail error message :" + errorMsg);
              }else {
                Log.e(TAG,"networkResponse is null");
              }    
            }catch(Exception ex){
              ex.printStackTrace();
            }
            
            // Any network or HTTP error in this step ends the chain with TOKEN_FAIL.
            sendBackResult(RESULT_CODE.TOKEN_FAIL);
          }
        }) {
          @Override
          protected Map<String, String> getParams() {
            Log.e(TAG, "getParams  deviceId:" + getDeviceID(ctx));
            
            Map<String, String> params = new HashMap<String, String>();
            try{
                params.put("deviceId", getDeviceID(ctx));
                params.put("productType", reqTokenParams.productType );
                params.put("accountId",reqTokenParams.accountId);
                params.put("timezone",reqTokenParams.timezone);
                params.put("timestamp", reqTokenParams.timestamp);
                params.put("signature", reqTokenParams.signature);         
            }catch(Exception ex){
              ex.printStackTrace();
            }
            
            debugParams(params);
            return params;
          }
          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<String, String>();  
            // Declares the form encoding that Volley uses for the map returned by getParams.
            headers.put("Content-Type","application/x-www-form-urlencoded");  
            return headers;  
          }  
        };
        
        mQueue.add(certTokenRequest);
  }

  
  /**
   * POSTs the token to the certificate endpoint and passes the returned certificate key on to
   * doDownloadCertificate.
   */
  private void doDownloadCertKey(final RequestCertKeyParams reqCertParams, final YamatoVPNProfile profile){
    Log.d(TAG, "doDownloadCertKey URL: " + YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/certificate");
    StringRequest certKeyrequest = new StringRequest(Request.Method.POST,
        YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/1.0/certificate", new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            Log.d(TAG,"doDownloadKey response received");
            String certKey = null;
            // If the response is null, certKey stays null and doDownloadCertificate is still
            // called. The next URL then ends in "/certs/null.json". If it cannot be parsed,
            // KEY_FAIL is sent and the chain stops.
            if(response != null){
              JSONObject jsonObject;
              try {
                jsonObject = new JSONObject(response);
                jsonObject = jsonObject.getJSONObject("Response");
                certKey = jsonObject.getString("CertificateKey");
                // CertificateCode is the p12 password; if either field is missing, JSONException
                // is thrown before anything below is saved.
                p12Pwd = jsonObject.getString("CertificateCode");
                // Save the p12 file password
                if(!YamatoCertManager.isCertFileExist(ctx, gateWay, YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL)){
                  YamatoCertManager.saveFile(ctx, ctx.getPackageName(), gateWay + ":" + p12Pwd,
                      YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL, gateWay);
                }
                
                if(null != p12Pwd){
                  PreferenceUtils.setCertPwd(ctx, p12Pwd);
                }
                
                // Saved so downloadProfileTemplate, which reads only preferences, uses the same
                // gateway.
                if(gateWay != null){
                  PreferenceUtils.setCurrentVPNGateway(ctx, gateWay);
                }
                
              } catch (JSONException e) {
                e.printStackTrace();
                // Stops the chain here, so the certificate download never starts.
                sendBackResult(RESULT_CODE.KEY_FAIL);
                return;
              }

            }
            Log.d(TAG,"certKey received: " + (certKey != null));
            doDownloadCertificate(certKey, profile);
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if (error != null && error.networkResponse != null) {
              Log.e(TAG,"doDownloadCertKey ERROR:" + error.getMessage()
                  + " err: " + error.networkResponse.statusCode);
            }
            
            try {
              if (error.networkResponse != null) {
                Log.e(TAG,"doDownloadCertKey ERROR MSG:"
                    + new String(error.networkResponse.data,"UTF-8"));
                String errorMsg = new String(error.networkResponse.data);
                Log.d(TAG,"doDownloadCertKey detail error message :" + errorMsg);
              }else {
                Log.e(TAG,"networkResponse is null");
              }
            } catch (UnsupportedEncodingException e) {
              e.printStackTrace();
            }catch(Exception ex){
              ex.printStackTrace();
            }
            
            error.printStackTrace();
            // Every error in this step ends the chain with KEY_FAIL.
            sendBackResult(RESULT_CODE.KEY_FAIL);
          }
        }) {
          @Override
          protected Map<String, String> getParams() {
            Log.e(TAG,"getParams token present:" + (reqCertParams.token != null));
            Map<String, String> params = new HashMap<String, String>();
            try {
              params.put("token", reqCertParams.token);
              params.put("deviceId", getDeviceID(ctx));
              // The same fixed osType value is sent in both modes.
              params.put("osType", String.valueOf(4));
              params.put("productType", reqCertParams.productType);
            } catch (Exception e) {
              e.printStackTrace();
              Log.e(TAG,"doDownloadCertKey ERROR MSG:" + e.toString());
            }
            
            
            debugParams(params);
            return params;
          }
          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<String, String>();  
            headers.put("Content-Type","application/x-www-form-urlencoded");  
            return headers;  
          }  
        };
        
        mQueue.add(certKeyrequest);
    
  }
  
  private void doDownloadCertificate(String certKey, final YamatoVPNProfile profile){
    Log.d(TAG,"doDownloadCertificate");
    // For certKey "k1" the URI is the gateway domain followed by "/certs/k1.json".
    final String certRequestUri = YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/certs/" + certKey + ".json";
    Log.d(TAG,"cert URI:" + YamatoCertManager.getCurrentUseVpnDomain(gateWay) + "/certs/");
    
    StringRequest request = new StringRequest(Request.Method.GET, certRequestUri, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        Log.d(TAG,"doDownloadCertificate response received");
        JSONObject jsonObject;
        if(response != null){
          try {
            jsonObject = new JSONObject(response);
            // Save the content to local files
            String caCert = jsonObject.getString("CACert");
            // Each file is written only when none exists under the current key, so files already
            // on the device are kept and the new content is dropped.
            if(!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.getCurrentUseKey(gateWay), YamatoCertManager.CERT_TYPE.CA_CERT)){
              YamatoCertManager.saveFile(ctx, YamatoCertManager.getCurrentUseKey(gateWay), caCert, YamatoCertManager.CERT_TYPE.CA_CERT, gateWay);
            }
            String clientKey = jsonObject.getString("ClientKey");
            if(!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.getCurrentUseKey(gateWay), YamatoCertManager.CERT_TYPE.CLIENT_KEY)){
              YamatoCertManager.saveFile(ctx, YamatoCertManager.getCurrentUseKey(gateWay), clientKey, YamatoCertManager.CERT_TYPE.CLIENT_KEY, gateWay);
            }
            String clientCert = jsonObject.getString("ClientCert");
            if(!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.getCurrentUseKey(gateWay), YamatoCertManager.CERT_TYPE.CLIENT_CERT)){
              YamatoCertManager.saveFile(ctx, YamatoCertManager.getCurrentUseKey(gateWay), clientCert, YamatoCertManager.CERT_TYPE.CLIENT_CERT, gateWay);
            }
            // The p12 arrives as Base64 text and is stored as the decoded bytes.
            String p12Content = jsonObject.getString("p12");
            if(!YamatoCertManager.isCertFileExist(ctx, YamatoCertManager.getCurrentUseKey(gateWay), YamatoCertManager.CERT_TYPE.P12_FILE)){
              byte[] data = null;
              try {
                data = Base64.decode(p12Content.getBytes("UTF-8"), Base64.DEFAULT);
              } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
              }
              YamatoCertManager.saveFile(ctx, YamatoCertManager.getCurrentUseKey(gateWay),
                  data, YamatoCertManager.CERT_TYPE.P12_FILE, gateWay);
            }
           
          } catch (JSONException e) {
            e.printStackTrace();
            sendBackResult(RESULT_CODE.CERT_FAIL);
            return;
          }
        }
        
        // Pauses the response thread for one second before OK is reported.
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // This first OK reports the certificates; the template callback below then sends a second
        // message, OK or PROFILE_TEMPLATE_FAIL, so the handler gets two results on this path.
        sendBackResult(RESULT_CODE.OK);
        
        DownloadProfileTemplateCb profileTemplateCb = new DownloadProfileTemplateCb(){

          @Override
          public void getResult(boolean isSuccessful) {
            if(isSuccessful){
              sendBackResult(RESULT_CODE.OK);
              // Success
            }else{
              sendBackResult(RESULT_CODE.PROFILE_TEMPLATE_FAIL);
            }
          }
          
        };
        
        // Uses the gateway and password saved in preferences by the key step, and the p12 file
        // saved just above.
        downloadProfileTemplate(ctx, profileTemplateCb, profile);
        
      }
    }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            try{
              Log.e(TAG,"doDownloadCertificate error" + error.getMessage());
              if (error.networkResponse != null) {
                String errorMsg = new String(error.networkResponse.data);
                Log.d(TAG,"doDownloadCertificate detail error message :" + errorMsg);
              } else {
                Log.e(TAG,"networkResponse is null");
              }
            }catch(Exception ex){
              ex.printStackTrace();
            }
            
            // Every error in this step ends the chain with CERT_FAIL.
            sendBackResult(RESULT_CODE.CERT_FAIL);
          }
        });
    
    mQueue.add(request);
  }
  
  /** Send the Result Back */
  private void sendBackResult(RESULT_CODE resultCode){
    // OK is the starting value, so a result with no case below keeps CERT_DOWNLOAD_OK. Each
    // failure case also raises an error through vpnErrorHandler.
    int msgCode = ApiResponseConstants.CERT_DOWNLOAD_OK;
    // For example, KEY_FAIL sets msgCode to 2 and raises its error through vpnErrorHandler before
    // the message is sent.
    switch(resultCode){
    case OK:
      msgCode = ApiResponseConstants.CERT_DOWNLOAD_OK;
      break;
    case CERT_FAIL:
      msgCode = ApiResponseConstants.CERT_DOWNLOAD_FAIL;
      vpnErrorHandler.sendError(553648136);
      break;
    case KEY_FAIL:
      msgCode = ApiResponseConstants.CERT_DOWNLOAD_KEY_FAIL;
      vpnErrorHandler.sendError(553648135);
      break;
    case TOKEN_FAIL:
      msgCode = ApiResponseConstants.CERT_DOWNLOAD_TOKEN_FAIL;
      vpnErrorHandler.sendError(553648134);
      break;
    case PROFILE_TEMPLATE_FAIL:
      msgCode = ApiResponseConstants.CERT_DOWNLOAD_PROFILE_TEMPLATE_FAIL;
      vpnErrorHandler.sendError(553648137);
      break;
      
    }
    Log.d(TAG," msg.what:" + resultCode);
    // Handler.sendMessage queues the message on the handler's own thread, so callers on background
    // threads, such as the template callback, still deliver there.
    if(mainHandler != null){
      Message msg = mainHandler.obtainMessage();
      msg.what = msgCode;
      msg.obj = deviceToken;
      mainHandler.sendMessage(msg);
      
    }
  }
  
  /*
   * Print the parameter names
   */
  private void debugParams(Map<String, String> params) {
    // Logs only the keys, each followed by "&" in HashMap iteration order, e.g.
    // "token&deviceId&osType&productType&" in some order; values are never written to the log.
    Set<Entry<String, String>> entrys = params.entrySet();
    Iterator<Entry<String, String>> it = entrys.iterator();
    StringBuilder builder = new StringBuilder();
    while (it.hasNext()) {
      Entry<String, String> entry = it.next();
      builder.append(entry.getKey() + "&");
    }
    Log.d(TAG,"params ==> " + builder.toString());
  }

}
