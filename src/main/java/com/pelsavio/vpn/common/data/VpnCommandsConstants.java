package com.pelsavio.vpn.common.data;

public class VpnCommandsConstants {

    /**
     * Constant name and string value are identical.
     */
    public static final String CHARON_VPN_COMMAND = "CHARON_VPN_COMMAND";

    //Command codes
    public static final int CODE_STOP_AND_KILL_CHARON = 7;

    /**
     * Timeout in milliseconds for the VPN stop command.
     */
    public static final long VPN_STOP_COMMAND_TIMEOUT = 10000;

}
