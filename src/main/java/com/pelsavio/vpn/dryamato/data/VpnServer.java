/*
 * Holds one VPN server entry as public fields and derives from them the strongSwan VpnType and the
 * endpoint to connect to.
 */
package com.pelsavio.vpn.dryamato.data;

import android.util.Log;

import java.util.ArrayList;

import org.strongswan.android.data.VpnType;

public class VpnServer {
    private final static String TAG = "VpnServer";

    public String location;
    public String auth_type;
    public String mode;
    public ArrayList<EndPoint> end_point;

    /**
     * Returns null only when auth_type is null or empty; any other value, "ike_v2" in any letter
     * case or not, maps to IKEV2_CERT, and unrecognised values are also logged.
     */
    public VpnType getVpnType(){
        VpnType ret = null;
        if( (auth_type != null) && !(auth_type.isEmpty()) ){  // have to check auth type here
            if( auth_type.equalsIgnoreCase("ike_v2")){
                ret = VpnType.IKEV2_CERT;
            }else{
                ret = VpnType.IKEV2_CERT;
                Log.e(TAG, "[VpnServer] unhandled vpn type: " +auth_type);
            }
        }

        return ret;
    }

    /**
     * Only the first endpoint in the list is used; a null or empty list gives null and an error
     * log.
     */
    public EndPoint getEndpoint(){
        EndPoint rEndPoint = null;

        if((end_point != null) && !(end_point.isEmpty())){
            rEndPoint = end_point.get(0);
        }else{
            Log.e(TAG,"[getVpnProfile] endPointList is null!");
        }

        return rEndPoint;
    }

    /**
     * Shows the first endpoint's name, falling back to Object's default text when there is no
     * endpoint.
     */
    public String toString(){
        if(getEndpoint() == null){
            return super.toString();
        }else{
            return getEndpoint().name;
        }
    }
}
