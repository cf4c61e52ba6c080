/*
 * Fetches list.json from the client's base URL and parses it into maintenance regions with
 * reasons.
 */
package com.pelsavio.vpn.cloud.api;

import com.pelsavio.vpn.cloud.model.response.MaintenanceResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.GET;

public interface MaintenanceAPI {
    @GET("list.json")
    Observable<MaintenanceResponse> getMaintenanceList ();
}
