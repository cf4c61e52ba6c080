/*
 * Builds Retrofit clients for several cloud hosts, with each host chosen by the stored development
 * stage, and wraps their calls in RxJava Observables. Most public methods fetch on the io
 * scheduler and deliver on the main thread. A single shared instance is handed out by get().
 * startDownloadCertsChain fetches a token, generates a certificate and downloads it, then saves
 * the certificate files and password. initServerAPIWithCerts reads that saved file and password
 * later, so the lazily cached gateway client uses whatever certificate material exists when it is
 * first built.
 */
package com.pelsavio.vpn.cloud.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.ArrayMap;

import com.pelsavio.vpn.cloud.api.EarthAPI;
import com.pelsavio.vpn.cloud.api.GatewayAPI;
import com.pelsavio.vpn.cloud.api.MaintenanceAPI;
import com.pelsavio.vpn.cloud.api.SecureDnsAPI;
import com.pelsavio.vpn.cloud.api.WGTemplateAPI;
import com.pelsavio.vpn.cloud.model.request.ReqCertificateKey;
import com.pelsavio.vpn.cloud.model.request.ReqToken;
import com.pelsavio.vpn.cloud.model.request.ReqWtp;
import com.pelsavio.vpn.cloud.model.response.AbstractResponse;
import com.pelsavio.vpn.cloud.model.response.DataCenterList;
import com.pelsavio.vpn.cloud.model.response.MaintenanceResponse;
import com.pelsavio.vpn.cloud.model.response.RespCertificateKey;
import com.pelsavio.vpn.cloud.model.response.RespGateWayList;
import com.pelsavio.vpn.cloud.model.response.SecureDnsResponse;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;
import com.wireguard.android.model.TunnelManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

/**
 * Provide multiple services to manipulate API with a singleton instance.
 */
public class RetrofitYamatoTaskImpl {
    private static final String TAG = "RetrofitYamatoTaskImpl";
    /**
     * Shared instance, created and read only under the class lock in get().
     */
    private static RetrofitYamatoTaskImpl mInstance;
    private final Context context;
    private final EarthAPI earthAPI;
    /**
     * Not built in the constructor because it needs the client certificate. initGatewayAPI creates
     * it on first use and keeps it after that.
     */
    private GatewayAPI gatewayAPI;
    private MaintenanceAPI maintenanceAPI;
    private SecureDnsAPI secureDnsAPI;


    /**
     * All hosts are computed once from the development stage at construction, so a later stage
     * change does not affect these clients. Only the application context is kept, so the singleton
     * does not hold on to the caller's context.
     */
    private RetrofitYamatoTaskImpl(Context context) {
        String initialProdUrl = getWseFqdnString(context);
        this.context = context.getApplicationContext();
        earthAPI = ServiceGenerator.createService(initialProdUrl, EarthAPI.class);
        maintenanceAPI = ServiceGenerator.createService(getFqdnWithPrefix(context, "maintenance"), MaintenanceAPI.class);
        secureDnsAPI = ServiceGenerator.createService(getFqdnWithPrefix(context, "securedns"), SecureDnsAPI.class);
    }

    /**
     * Only the first caller's context is used; contexts passed on later calls are ignored.
     */
    public static RetrofitYamatoTaskImpl get(Context context) {
        synchronized (RetrofitYamatoTaskImpl.class) {
            if (mInstance == null) {
                mInstance = new RetrofitYamatoTaskImpl(context);
            }
            return mInstance;
        }
    }

    public Observable<DataCenterList> downloadDCList() {
        return earthAPI.getDataCenterList(PreferenceUtils.getProductType(context))
                .map(response -> {
                    // In the ALPHA stage the server's list is discarded, so a reply of [east,
                    // west] is emitted as [uswest].
                    if (PreferenceUtils.getDevelopmentStage(context).equals(PreferenceUtils.DEVELOPMENT_STAGE.ALPHA)) {
                        response.dataCenters.clear();
                        response.dataCenters.add("uswest");  // uswest is for alpha
                    }
                    Log.d(TAG, "get dataCenterList " + response.dataCenters);
                    return response;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Requests the ovpn and wg gateway lists through flatMap, so the result emits two responses
     * whose order is not fixed. A failure in either request ends the whole stream with that error.
     */
    public Observable<RespGateWayList> getGatewayList(String dc, String protocol) {
        initGatewayAPI();
        return Observable.just("ovpn", "wg")
                .flatMap(protocol1 -> getGatewayListInternal(protocol1, dc))
                .map(response -> {
                    if ("wg".equals(response.protocol)) {
                        // Only the wg response is handed to TunnelManager; the ovpn response
                        // passes through unchanged.
                        TunnelManager.addWGGatewayList(context, response);
                    }
                    return response;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }

    private void initGatewayAPI() {
        if (gatewayAPI == null) {
            // Uses the profile host and whatever P12 file and password are saved at this moment.
            // The client is then reused even if the certificates are replaced later.
            gatewayAPI = initServerAPIWithCerts(context, getWseFqdnString(context), GatewayAPI.class);
        }
    }

    private Observable<RespGateWayList> getGatewayListInternal(String protocol, String dc) {
        return gatewayAPI.getGatewayList(protocol, PreferenceUtils.getProductType(context), dc)
                .map(resp -> {
                    if (resp.isSuccessful()) {
                        // The response is tagged with the protocol that requested it, so the
                        // merged stream in getGatewayList can tell the two replies apart.
                        resp.protocol = protocol;
                        return resp;
                    }
                    // An unsuccessful body is wrapped in a success Response inside ErrorResponse
                    // and sent down the error channel.
                    throw new ErrorResponse(Response.success(resp));
                });


    }

    private void downloadOvpnProfileTemplate(RespGateWayList gatewayList, String dataCenter) {

        // Fire-and-forget: the subscription is not returned, and the outcome is only logged. Only
        // gateways whose saved template has expired are downloaded.
        Observable.fromIterable(gatewayList.gatewayLists)
                .filter(gateway -> YamatoCertManager.isOvpnProfileTemplateExpire(context, gateway.name))
                .flatMap(gateway -> gatewayAPI.downloadOvpnProfileTemplate(gateway.name, PreferenceUtils.getProductType(context), dataCenter).
                        map(s -> {
                            if (TextUtils.isEmpty(s)) {
                                Log.d(TAG, "Empty template file");
                                // An empty template raises an error, which ends the merged stream,
                                // so later gateways in the list are not saved either.
                                throw new ErrorResponse(Response.success(s));
                            } else {
                                // Pairs the gateway name with its content so the next map knows
                                // which file to write.
                                return new String[]{gateway.name, s};
                            }
                        }))
                .map(strings -> YamatoCertManager.saveYamatoFile(context, strings[1], YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE, strings[0]))
                .subscribeOn(Schedulers.io())
                .subscribe(result -> Log.d(TAG, "downloadOvpnProfileTemplate: " + result)
                        , throwable -> Log.e(TAG, "downloadOvpnProfileTemplate: " + throwable.getMessage(), throwable));
    }

    public Observable<String> downloadWGProfileTemplate(RespGateWayList.Gateway gateway) {
        // Builds a new client-certificate client for the gateway's own host on every call.
        WGTemplateAPI wgTemplateAPI = initServerAPIWithCerts(context, "https://" + gateway.fqdn, WGTemplateAPI.class);
        File file = new File(context.getFilesDir(), context.getPackageName() + YamatoCertManager.TEMPLATE_TYPE.WG_TEMPLATE + gateway.name);
        if (YamatoCertManager.isWGProfileTemplateExpire(context, gateway.name)) {
            // When the template has expired it is downloaded and saved, and the same path is
            // emitted. Otherwise the existing path is emitted without any network call. No
            // schedulers are applied here, so the caller chooses the thread.
            return wgTemplateAPI.downloadProfileTemplate()
                    .map(s -> {
                        YamatoCertManager.saveYamatoFile(context, s, YamatoCertManager.TEMPLATE_TYPE.WG_TEMPLATE, gateway.name);
                        return file.getPath();
                    });
        } else {
            return Observable.just(file.getPath());
        }
    }

    public Observable<Boolean> startDownloadCertsChain(String dataCenter, String cloudPwd, boolean isRegister) {


        // Three requests run in sequence: the token feeds certificate generation, and the returned
        // key feeds the download. A failed step becomes an ErrorResponse and skips the rest.
        return earthAPI.getToken(PreferenceUtils.getProductType(context), dataCenter, new ReqToken(cloudPwd, isRegister))
                .flatMap(respToken -> {
                    if (respToken.isSuccessful()) {
                        return earthAPI.genCertificate(PreferenceUtils.getProductType(context), dataCenter,
                                new ReqCertificateKey(respToken.response.token));
                    } else {
                        return Observable.error(new ErrorResponse(Response.success(respToken)));
                    }
                })
                .flatMap(resp -> {
                    if (resp.isSuccessful()) {
                        RespCertificateKey.Certs certs = resp.response;
                        if (!YamatoCertManager.isCertFileExist(context, YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL)) {
                            YamatoCertManager.saveYamatoFile(context, getWseFqdnString(context) + ":" + certs.certificateCode, YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL);
                        }
                        // An empty code leaves the previously stored password in place.
                        if (!TextUtils.isEmpty(certs.certificateCode)) {
                            PreferenceUtils.setCertPwd(context, certs.certificateCode);
                        }
                        return earthAPI.downloadCertificate(certs.certificateKey);
                    } else {
                        return Observable.error(new ErrorResponse(Response.success(resp)));
                    }
                })
                .flatMap(certificates -> {
                    if (certificates != null) {
                        // Each file is written only when it does not exist yet, so files saved
                        // earlier are never overwritten by a new download.
                        if (!YamatoCertManager.isCertFileExist(context, YamatoCertManager.CERT_TYPE.CA_CERT)) {
                            YamatoCertManager.saveYamatoFile(context, certificates.caCert, YamatoCertManager.CERT_TYPE.CA_CERT);
                        }
                        if (!YamatoCertManager.isCertFileExist(context, YamatoCertManager.CERT_TYPE.CLIENT_KEY)) {
                            YamatoCertManager.saveYamatoFile(context, certificates.clientKey, YamatoCertManager.CERT_TYPE.CLIENT_KEY);
                        }
                        if (!YamatoCertManager.isCertFileExist(context, YamatoCertManager.CERT_TYPE.CLIENT_CERT)) {
                            YamatoCertManager.saveYamatoFile(context, certificates.clientCert, YamatoCertManager.CERT_TYPE.CLIENT_CERT);
                        }
                        if (!YamatoCertManager.isCertFileExist(context, YamatoCertManager.CERT_TYPE.P12_FILE)) {
                            // The P12 bundle arrives as base64 text and is decoded to raw bytes
                            // before it is saved.
                            byte[] p12 = Base64.decode(certificates.p12.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                            YamatoCertManager.saveYamatoFile(context, p12, YamatoCertManager.CERT_TYPE.P12_FILE);
                        }
                        return Observable.just(true);
                    } else {
                        return Observable.just(false);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }

    public Observable<Boolean> enableFeature(String dc, boolean enable) {
        initGatewayAPI();
        // The first ReqWtp argument is always true; only the second follows the enable flag. The
        // call emits whether the server reported success.
        return gatewayAPI.enableFeature(PreferenceUtils.getProductType(context), dc, new ReqWtp(true, enable))
                .map(AbstractResponse::isSuccessful)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Map<String, String>> getMaintenanceServerMap() {
        return maintenanceAPI.getMaintenanceList()
                .map(benefitsData -> {
                    // Maps each region to its maintenance reason. A null list yields an empty map,
                    // and a repeated region keeps the last reason.
                    Map<String, String> mapData = new ArrayMap<>();
                    if (benefitsData.maintenanceRegions != null) {
                        for (MaintenanceResponse.MaintenanceRegion region : benefitsData.maintenanceRegions) {
                            mapData.put(region.region, region.reason);
                        }
                    }
                    return mapData;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<List<String>> getSecureDnsList() {
        return secureDnsAPI.getSupportRegions()
                .map(response -> {
                    List<SecureDnsResponse.SupportRegion> list = response.maintenanceRegions;
                    List<String> listData = new ArrayList<>();
                    // A null or empty region list is replaced by the single entry uswest.
                    if (list == null || list.isEmpty()) {
                        listData.add("uswest");
                    } else {
                        for (SecureDnsResponse.SupportRegion region : list) {
                            listData.add(region.region);
                        }

                    }
                    return listData;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * The client authenticates with the saved P12 file and the stored certificate password, so
     * both must be present before the client is built.
     */
    public static <S> S initServerAPIWithCerts(Context ctx, String fqdnString, Class<S> serviceClass) {
        return ServiceGenerator.createServiceWithCerts(fqdnString
                , serviceClass, YamatoCertManager.getShareFileName(ctx, YamatoCertManager.CERT_TYPE.P12_FILE), PreferenceUtils.getCertPwd(ctx));
    }

    public static String getWseFqdnString(Context context) {
        return getFqdnWithPrefix(context, "profile");
    }

    private static String getFqdnWithPrefix(Context context, String prefix) {
        String fqdnString;
        switch (PreferenceUtils.getDevelopmentStage(context)) {
            case ALPHA:
                fqdnString = "https://" + prefix + ".alpha.cloud.example/";
                break;
            case PRODUCTION:
                fqdnString = "https://" + prefix + ".cloud.example/";
                break;
            default: //BETA
                fqdnString = "https://" + prefix + ".beta.cloud.example/";
                break;
        }
        return fqdnString;

    }

    /**
     * Extends Throwable so a failed API reply can travel through the Rx error channel. The
     * Retrofit Response is kept, so subscribers can inspect the body that failed.
     */
    public static class ErrorResponse extends Throwable {

        private final Response<?> response;

        public ErrorResponse(Response<?> response) {
            super("Response error");
            this.response = response;
        }

        public Response<?> getResponse() {
            return response;
        }

    }

}
