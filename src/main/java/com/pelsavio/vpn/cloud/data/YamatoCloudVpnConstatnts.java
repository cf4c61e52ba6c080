/*
 * Holds shared string keys, action names and numeric codes for VPN state, errors, service
 * commands, network and Wi-Fi details, database results and feature flags. Values in different
 * groups reuse the same numbers, so an int is only meaningful alongside the key it was stored
 * under. The class has no behavior of its own.
 */
package com.pelsavio.vpn.cloud.data;

public class YamatoCloudVpnConstatnts {
    public static final String VPN_DETAILS = "VPN_DETAILS";
    public static final String VPN_ERROR_CODE = "VPN_ERROR_CODE";
    public static final String VPN_MSG = "VPN_MSG";
    public static final String VPN_REGION = "VPN_REGION";
    public static final String VPN_IS_SWITCH_REGION = "VPN_IS_SWITCH_REGION";
    public static final String VPN_RETRY_INFO ="VPN_RETRY_INFO";

    /**
     * Error codes are 2 to 4. These numbers also appear in other groups, such as
     * VPN_PROTOCOL_OVPN, which is 2.
     */
    public static final int VPN_COMMON_ERROR = 2;
    public static final int VPN_SERVER_DOWNLOAD_CERT_ERROR = 3;
    public static final int VPN_TEST_INTERNET_ERROR = 4;

    /**
     * The value 1 is shared with CODE_SERVICE_START_LOCAL and NETWORK_TYPE_WIFI.
     */
    public static final int VPN_MANUAL_DISCONNECT = 1;

    public static final String VPN_PROTOCOL = "VPN_PROTOCOL";
    /**
     * -1 marks no protocol chosen, while 2 and 3 select the two protocols.
     */
    public static final int VPN_PROTOCOL_UNKNOWN = -1;
    public static final int VPN_PROTOCOL_OVPN = 2;
    public static final int VPN_PROTOCOL_WG = 3;

    public static final String VPN_STATE = "VPN_STATE";
    public static final String VPN_STATE_ACTION = "com.pelsavio.vpn.cloud.VPN_STATE_ACTION";
    /**
     * State codes span 17 to 21, and VPN_REVOKE is 21 even though it is listed first. The values
     * 17, 18 and 19 also appear among the CODE_SERVICE_CHARON codes.
     */
    public static final int VPN_REVOKE = 21;
    public static final int VPN_CONNECTED = 17;
    public static final int VPN_DISCONNECTED = 18;
    public static final int VPN_DISCONNECTING = 19;
    public static final int VPN_CONNECTING = 20;
    /**
     * Database results are long values: 0 is success, and 1 to 4 are distinct failure kinds.
     */
    public static final long DB_OPERATION_SUCCESS = 0;
    public static final long DB_INSERT_FAILS = 1;
    public static final long DB_INSERT_FAILS_RECORD_EXIST = 2;
    public static final long DB_DELETE_FAILS = 3;
    public static final long DB_INSERT_FAILS_EXCEED_QUOTA = 4;

    // For Service Command stuff
    public static final String CHARON_VPN_PROXY_PORTS = "CHARON_VPN_PROXY_PORTS";
    public static final String CHARON_VPN_SERVICE_COMMAND = "CHARON_VPN_SERVICE_COMMAND";
    public static final String CLOUD_SERVICE_VPN_COMMAND = "com.pelsavio.cloud.vpn.command.INTENT";
    /**
     * Plain service commands are 1 to 3. In the charon range, start-cloud is 17 and start-local is
     * 18, which reverses the local-then-cloud order of 1 and 2.
     */
    public static final int CODE_SERVICE_START_LOCAL = 1;
    public static final int CODE_SERVICE_START_CLOUD = 2;
    public static final int CODE_SERVICE_STOP = 3;
    public static final int CODE_SERVICE_CHARON_START_LOCAL = 18;
    public static final int CODE_SERVICE_CHARON_START_CLOUD = 17;
    public static final int CODE_SERVICE_CHARON_STOP = 19;
    // For network stuff
    public static final String NETWORK_STATE_ACTION = "com.pelsavio.vpn.cloud.NETWORK_STATE_ACTION";
    public static final String NETWORK_STATUS ="com.pelsavio.vpn.cloud.NETWORK_STATUS";
    public static final String NETWORK_TYPE ="com.pelsavio.vpn.cloud.NETWORK_TYPE";
    public static final String VPN_SMART_SWITCH = "com.pelsavio.vpn.cloud.VPN_SMART_SWITCH";
    public static final String NETWORK_WIFI_CONNECTIVITY = "com.pelsavio.vpn.cloud.NETWORK_WIFI_CONNECTIVITY";
    public static final String NETWORK_MOBILE_CONNECTIVITY = "com.pelsavio.vpn.cloud.NETWORK_MOBILE_CONNECTIVITY";
    /**
     * Network type, status and connectivity codes run 1 to 7 without overlapping one another.
     */
    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_MOBILE = 2;
    public static final int NETWORK_TYPE_NONE = 3;
    public static final int NETWORK_STATUS_CONNECTED = 4;
    public static final int NETWORK_STATUS_DISCONNECTED = 5;
    public static final int NETWORK_CONNECTIVITY_ENABLED = 6;
    public static final int NETWORK_CONNECTIVITY_DISABLED = 7;
    public static final String WIFI_DETAIL_SSID ="WIFI_DETAIL_STATE_SSID";
    public static final String WIFI_DETAIL_BSSID ="WIFI_DETAIL_STATE_BSSID";
    public static final String WIFI_DETAIL_STATE ="WIFI_DETAIL_STATE";
    public static final String WIFI_DETAIL_AUTH_TYPE ="WIFI_DETAIL_AUTH_TYPE";
    public static final String WIFI_DETAIL_LINK_SPEED ="WIFI_DETAIL_LINK_SPEED";
    public static final String WIFI_DETAIL_RSSI ="WIFI_DETAIL_RSSI";

    //Type
    public static final int WIFI_AUTH_TYPE_UNKNOWN = 49;//type 1
    public static final int WIFI_AUTH_TYPE_NO_PASS = 50;//type 2
    public static final int WIFI_AUTH_TYPE_WEP = 51;//type 3
    public static final int WIFI_AUTH_TYPE_WPA = 52;//type 4
    public static final int WIFI_AUTH_TYPE_WPA2 = 53;//type 5
    public static final int WIFI_AUTH_TYPE_EAP = 54;//type 6
    public static final int WIFI_AUTH_TYPE_WPA3 = 55;//type 7
    public static final int WIFI_AUTH_TYPE_WPA_WPA2 = 56;//type 8


    public static final String KEY_RESTART_COUNTER = "KEY_RESTART_COUNTER";

    /**
     * These four keys are lowercase names, unlike the uppercase extra keys above, and readers must
     * use the same exact strings.
     */
    public static final String SUCCESS_KEY = "success";
    public static final String MSG_KEY = "errMsg";
    public static final String ENABLED_KEY = "enabled";
    public static final String FEATURE_KEY = "feature";
    public static final String FEATURE_UPDATE_ACTION = "com.pelsavio.vpn.cloud.FEATURE_UPDATE_ACTION";
}
