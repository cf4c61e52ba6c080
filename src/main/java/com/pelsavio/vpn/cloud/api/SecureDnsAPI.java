/*
 * Fetches list.json from the client's base URL and parses it into the regions under securedns.
 */
package com.pelsavio.vpn.cloud.api;

import com.pelsavio.vpn.cloud.model.response.SecureDnsResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;

public interface SecureDnsAPI {
    @GET("list.json")
    Observable<SecureDnsResponse> getSupportRegions ();
}
