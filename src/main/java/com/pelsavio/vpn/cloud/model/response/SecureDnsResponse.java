/*
 * Gson model for getSupportRegions in which each securedns entry holds only a region. Despite its
 * name, maintenanceRegions holds these securedns entries.
 */
package com.pelsavio.vpn.cloud.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SecureDnsResponse {

    @SerializedName ("securedns")
    public List<SupportRegion> maintenanceRegions;
    public static class SupportRegion{
        @SerializedName ("region")
        public String region;
    }
}
