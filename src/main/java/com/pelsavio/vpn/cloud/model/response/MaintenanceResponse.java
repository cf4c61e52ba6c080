/*
 * Gson model for the maintenance list, where each entry of the maintenance array holds a region
 * and a reason. The list stays null if that key is absent.
 */
package com.pelsavio.vpn.cloud.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MaintenanceResponse {

    @SerializedName ("maintenance")
    public List<MaintenanceRegion> maintenanceRegions;
    public static class MaintenanceRegion{
        @SerializedName ("region")
        public String region;
        @SerializedName ("reason")
        public String reason;
    }
}
