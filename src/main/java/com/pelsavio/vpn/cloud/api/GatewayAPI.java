/*
 * Declares Retrofit endpoints for three tasks: listing gateways per protocol, downloading a
 * profile template as raw text, and reading or updating per-device feature flags. listFeature and
 * enableFeature use the same path and response type. They differ only in GET versus PUT with a
 * ReqWtp body.
 */
package com.pelsavio.vpn.cloud.api;

import com.pelsavio.vpn.cloud.model.request.ReqWtp;
import com.pelsavio.vpn.cloud.model.response.RespGateWayList;
import com.pelsavio.vpn.cloud.model.response.RespWtp;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface GatewayAPI {
    /**
     * Protocol, product type and account fill the path in that order. The response may carry its
     * list under either of two JSON keys.
     */
    @GET("v3/gateway/{protocol}/{productType}/{account}")
    Observable<RespGateWayList> getGatewayList(@Path("protocol") String protocol,
                                               @Path("productType") String productType,
                                               @Path("account") String account);

    /**
     * The profile arrives as an unparsed String, not as a model object.
     */
    @GET("v3/profile/{region}/{productType}/{deviceId}")
    Observable<String> downloadOvpnProfileTemplate(@Path("region") String region,
                                                   @Path("productType") String productType,
                                                   @Path("deviceId") String deviceId);

    @GET("v3/feature/{productType}/{deviceId}")
    Observable<RespWtp> listFeature(@Path("productType") String productType,
                                    @Path("deviceId") String deviceId);

    /**
     * Sends both flags as 0 or 1 via ReqWtp. The reply carries wtp and adblock as ints.
     */
    @PUT("v3/feature/{productType}/{deviceId}")
    Observable<RespWtp> enableFeature(@Path("productType") String productType,
                                      @Path("deviceId") String deviceId,
                                      @Body ReqWtp wtp);
}
