/*
 * Declares Retrofit endpoints that return RxJava Observables for four calls: getting a device
 * certificate key, downloading the certificate a key names, fetching a token, and listing data
 * centers. Each call builds its path from the method arguments, and the request objects are sent
 * as bodies.
 */
package com.pelsavio.vpn.cloud.api;

import com.pelsavio.vpn.cloud.model.request.ReqCertificateKey;
import com.pelsavio.vpn.cloud.model.request.ReqToken;
import com.pelsavio.vpn.cloud.model.response.DataCenterList;
import com.pelsavio.vpn.cloud.model.response.RespCertificate;
import com.pelsavio.vpn.cloud.model.response.RespCertificateKey;
import com.pelsavio.vpn.cloud.model.response.RespToken;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface EarthAPI {
    /**
     * productType and devId become the last two path segments. The body carries a token and a
     * fixed OS type.
     */
    @POST("v3/certificate/{productType}/{devId}")
    Observable<RespCertificateKey> genCertificate(@Path("productType") String productType,
                                                  @Path("devId") String devId,
                                                  @Body ReqCertificateKey certificateRequest);

    /**
     * A key such as "abc" requests v3/certs/abc.json relative to the Retrofit base URL.
     */
    @GET("v3/certs/{certKey}.json")
    Observable<RespCertificate> downloadCertificate(@Path("certKey") String certKey);

    /**
     * The ReqToken body carries the account id, a timestamp in seconds and a signature string.
     */
    @POST("v3/token/{productType}/{devId}")
    Observable<RespToken> getToken(@Path("productType") String productType, @Path("devId") String devId,
                                   @Body ReqToken token);

    /**
     * Only productType selects the list, and no device id is sent.
     */
    @GET("v3/datacenter/{productType}")
    Observable<DataCenterList> getDataCenterList(@Path("productType") String productType);
}
