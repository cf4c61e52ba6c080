/*
 * Response for getGatewayList that reads the gateway array from either an ovpn or a wg JSON key.
 * getGatewayMap turns those entries into a map from name to fqdn.
 */
package com.pelsavio.vpn.cloud.model.response;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class RespGateWayList extends AbstractResponse {
    public String protocol;

    /**
     * Gson fills the list from whichever of the two keys appears. If both appear, the key parsed
     * last wins.
     */
    @SerializedName(value = "ovpn", alternate = "wg")
    public List<Gateway> gatewayLists;

    public static class Gateway {
        public String name;
        public String fqdn;
    }
    /**
     * Returns an empty map when no list was parsed. If a name repeats, the map keeps the fqdn of
     * its last entry.
     */
    public Map<String, String> getGatewayMap() {
        Map<String, String> result = new ArrayMap<>();
        if (gatewayLists != null) {
            for (Gateway gateway : gatewayLists) {
                result.put(gateway.name, gateway.fqdn);
            }
        }
        return result;
    }
}
