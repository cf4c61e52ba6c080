/*
 * Fetches the template at v3/wg/conf as an unparsed String.
 */
package com.pelsavio.vpn.cloud.api;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;

public interface WGTemplateAPI {
    @GET("v3/wg/conf")
    Observable<String> downloadProfileTemplate();
}
